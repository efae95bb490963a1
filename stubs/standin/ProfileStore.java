// Stand-in for the chat server, which is not part of this project (see README).
package standin;

import base.module.Protocol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the chat server: the profiles and groups of stubs/data. A data file holds
 * key=value lines; '#' starts a comment line. A text value is "fontSize|r,g,b|markup", where
 * ${name} stands for the value the owner saved under that name in the profile editor.
 */
public class ProfileStore {
	final Map<String, String> config;
	private final Map<String, Profile> profiles = new HashMap<String, Profile>();
	private final List<Map<String, String>> groups = new ArrayList<Map<String, String>>();

	/** One profile: its settings, tabs (name|parent|edit command) and the owner's saved values. */
	static class Profile {
		String nick;
		final Map<String, String> settings = new LinkedHashMap<String, String>();
		final List<String[]> tabs = new ArrayList<String[]>();
		final Map<String, String> values = new HashMap<String, String>();

		String tabOrDefault(String tab, String defaultTab) {
			for (String name : new String[] { tab, defaultTab }) {
				for (String[] t : tabs) {
					if (t[0].equalsIgnoreCase(String.valueOf(name))) {
						return t[0];
					}
				}
			}
			return tabs.isEmpty() ? null : tabs.get(0)[0];
		}

		/** The text with the saved values put in. */
		String text(String key) {
			String t = settings.get(key);
			if (t == null) {
				return null;
			}
			for (Map.Entry<String, String> v : values.entrySet()) {
				t = t.replace("${" + v.getKey() + "}", v.getValue());
			}
			return t.replaceAll("\\$\\{[^}]*\\}", "");
		}
	}

	ProfileStore(File profileDir, File groupDir) throws IOException {
		config = read(new File(profileDir.getParentFile(), "config.txt"));
		for (File f : list(profileDir)) {
			Profile p = new Profile();
			p.nick = f.getName().replace(".txt", "");
			for (Map.Entry<String, String> e : read(f).entrySet()) {
				if (e.getKey().startsWith("tab.")) {
					String[] t = (e.getValue() + "||").split("\\|", -1);
					p.tabs.add(new String[] { e.getKey().substring(4), t[0], t[1] });
				} else if (e.getKey().startsWith("value.")) {
					p.values.put(e.getKey().substring(6), e.getValue());
				} else {
					p.settings.put(e.getKey(), e.getValue());
				}
			}
			profiles.put(p.nick.toLowerCase(), p);
		}
		for (File f : list(groupDir)) {
			Map<String, String> g = read(f);
			g.put("name", f.getName().replace(".txt", ""));
			groups.add(g);
		}
	}

	private static File[] list(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new File[0] : files;
	}

	static Map<String, String> read(File f) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (!f.isFile()) {
			return m;
		}
		for (String line : Files.readAllLines(f.toPath(), Charset.forName("UTF-8"))) {
			int eq = line.indexOf('=');
			if (!line.startsWith("#") && eq > 0) {
				m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return m;
	}

	Profile get(String nick) {
		return nick == null ? null : profiles.get(nick.toLowerCase());
	}

	Map<String, String> findGroup(int id, String name) {
		for (Map<String, String> g : groups) {
			if (String.valueOf(id).equals(g.get("id")) || g.get("name").equalsIgnoreCase(String.valueOf(name))) {
				return g;
			}
		}
		return null;
	}

	/** A TEXTPANELTEXT of "fontSize|r,g,b|markup". */
	static Protocol textPanelText(String value) {
		String[] v = value.split("\\|", 3);
		Protocol t = new Protocol("TEXTPANELTEXT");
		t.setInt("FONT_SIZE", Integer.parseInt(v[0].trim()));
		t.setString("COLOR", v[1].trim());
		t.setString("TEXT", v[2]);
		return t;
	}

	private static int hash(String content) {
		int h = content == null ? 0 : content.hashCode();
		return h == 0 ? 1 : h;
	}

	private static int held(Protocol held, String key) {
		return held != null && held.getBoolean("VALID") ? held.getInt(key) : 0;
	}

	/** Puts hashes and content of the profile on tab into m; parts whose hash is held are left out. */
	void fill(Protocol m, Profile p, String tab, Protocol held, boolean own) {
		StringBuilder tabContent = new StringBuilder();
		for (String[] t : p.tabs) {
			tabContent.append(t[0]).append('|').append(t[1]).append('|').append(own ? t[2] : "").append('\n');
		}
		String[][] parts = { { "HASH_W2_HEADER", "W2_HEADER", "header" }, { "HASH_W2_LEFTCOLUMN", "W2_LEFT_COLUMN", "left" },
				{ "HASH_W2_CENTERCOLUMN", "W2_CENTER_COLUMN", "middle." + tab }, { "HASH_W2_RIGHTCOLUMN", "W2_RIGHT_COLUMN", "right" } };
		Protocol hashes = new Protocol("W2_HASHCODES");
		hashes.setBoolean("VALID", true);
		Protocol content = new Protocol("W2_CONTENT");
		Protocol selected = new Protocol("W2_SELECTED_CENTER_TAB");
		selected.setString("STRING_ID", tab);
		content.set("W2_SELECTED_CENTER_TAB", selected);
		content.setBoolean("W2_CAN_SEND_MESSAGE", !"false".equals(p.settings.get("messages")));
		int tabHash = hash(tabContent.toString());
		hashes.setInt("HASH_W2_TABS", tabHash);
		if (tabHash != held(held, "HASH_W2_TABS")) {
			Protocol tabs = new Protocol("W2_TABS");
			tabs.setArray("W2_TAB", new Vector());
			for (String[] t : p.tabs) {
				Protocol tp = new Protocol("W2_TAB");
				tp.setString("STRING_ID", t[0]);
				Protocol parent = new Protocol("W2_PARENTTAB_ID");
				parent.setString("STRING_ID", t[1].length() == 0 ? null : t[1]);
				tp.set("W2_PARENTTAB_ID", parent);
				tp.setString("W2_EDIT_COMMAND", own && t[2].length() > 0 ? t[2] : null);
				tabs.addToArray("W2_TAB", tp);
			}
			content.set("W2_TABS", tabs);
		}
		for (String[] part : parts) {
			String text = p.text(part[2]);
			int h = hash(text);
			hashes.setInt(part[0], h);
			if (text != null && h != held(held, part[0])) {
				Protocol column = new Protocol(part[1]);
				column.addToArray("TEXTPANELTEXT", textPanelText(text));
				content.set(part[1], column);
			}
		}
		String bg = p.settings.get("background");
		if (bg != null) {
			Protocol select = new Protocol("W2_SELECTED_BG");
			select.setString("IMAGE", bg);
			select.setConst("SHOW_PARAMETER", p.settings.containsKey("backgroundShow") ? p.settings.get("backgroundShow") : "STRETCHED");
			select.setArray("STRING_MAP_ENTRY", new Vector());
			if (p.settings.get("animation") != null) {
				Protocol anim = new Protocol("STRING_MAP_ENTRY");
				anim.setString("STRING_KEY", "animation");
				anim.setString("STRING_VALUE", p.settings.get("animation"));
				select.addToArray("STRING_MAP_ENTRY", anim);
			}
			content.addToArray("W2_SELECTED_BG", select);
		}
		m.set("W2_HASHCODES", hashes);
		m.set("W2_CONTENT", content);
	}
}
