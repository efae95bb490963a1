// Stand-in for the chat server, which is not part of this project (see README).
package standin;

import base.module.Protocol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Stand-in for the chat server: the profile editor's pages (WHOIS2_EDIT) and their saving. The
 * groups are read from stubs/data/editor; their values are the owner's saved profile values
 * (ProfileStore.Profile.values), which the profile texts show through ${name}. The items are laid
 * out here, top-down in the editor's content area.
 */
public class EditorPages {
	private static final int LEFT = 226;
	private static final int TOP = 112;
	private static final int LABEL_WIDTH = 150;
	private static final int FIELD_X = LEFT + LABEL_WIDTH;
	private static final int ROW = 24;
	private static final int SPACING = 10;
	private static final int LIST_SPACING = 5;
	private static final String MESSENGER_FIELD = "messengerField~";

	private final ChatServer server;
	private final Map<String, String> settings;
	private final List<Group> groups = new ArrayList<Group>();
	private final Set<String> started = new HashSet<String>();

	/** One menu group of the editor. */
	private static class Group {
		String id;
		String title;
		String image;
		final List<Item> items = new ArrayList<Item>();
	}

	/** One line of a group: kind, id, text and options. */
	private static class Item {
		String kind;
		String id;
		String text;
		final Map<String, String> options = new HashMap<String, String>();

		int option(String name, int def) {
			return options.containsKey(name) ? Integer.parseInt(options.get(name)) : def;
		}
	}

	public EditorPages(ChatServer server) throws IOException {
		this.server = server;
		File dir = new File(server.dataDir, "editor");
		settings = ProfileStore.read(new File(dir, "editor.txt"));
		String order = settings.get("groups");
		for (String id : order == null ? new String[0] : order.split(",")) {
			Group g = new Group();
			g.id = id.trim();
			for (String line : Files.readAllLines(new File(dir, g.id + ".txt").toPath(), Charset.forName("UTF-8"))) {
				String[] f = line.split("\\|", line.startsWith("text") ? 3 : 4);
				if (line.startsWith("#") || f.length < 2) {
					continue;
				}
				String kind = f[0].trim();
				if (kind.equals("title")) {
					g.title = f[1].trim();
				} else if (kind.equals("image")) {
					g.image = f[1].trim();
				} else {
					Item it = new Item();
					it.kind = kind;
					it.id = f[1].trim().length() == 0 ? null : f[1].trim();
					it.text = f.length > 2 ? f[2].trim() : null;
					for (String o : f.length > 3 ? f[3].split(";") : new String[0]) {
						int eq = o.indexOf('=');
						if (eq > 0) {
							it.options.put(o.substring(0, eq).trim(), o.substring(eq + 1).trim());
						}
					}
					g.items.add(it);
				}
			}
			groups.add(g);
		}
	}

	/** The profile of nick; a removable slider is there until its owner removes it. */
	private ProfileStore.Profile profile(String nick) {
		ProfileStore.Profile p = server.profiles.get(nick);
		if (p != null && started.add(p.nick)) {
			for (Group g : groups) {
				for (Item it : g.items) {
					if (it.kind.equals("customslider") && !p.values.containsKey(it.id)) {
						p.values.put(it.id, it.options.get("value"));
					}
				}
			}
		}
		return p;
	}

	/** Takes SAVE_W2E; returns false for other messages. */
	boolean handle(ChatServer.Session s, Protocol p) {
		if (!p.isType("SAVE_W2E")) {
			return false;
		}
		s.send(save(s.nick, p));
		return true;
	}

	/** Takes an edit command ("/w2edit group [component]"); returns false for other texts. */
	boolean handleText(ChatServer.Session s, String text) {
		if (!text.equals("/w2edit") && !text.startsWith("/w2edit ")) {
			return false;
		}
		String[] a = text.substring(7).trim().split("\\s+");
		Protocol m = editPage(s.nick, a[0], a.length > 1 ? a[1] : null);
		if (m == null) {
			ChatServer.log("no profile of " + s.nick + " to edit");
		} else {
			s.send(m);
		}
		return true;
	}

	/** The WHOIS2_EDIT of the nick's own profile with the group selected and the component as anchor. */
	public Protocol editPage(String nick, String group, String anchor) {
		ProfileStore.Profile p = profile(nick);
		if (p == null) {
			return null;
		}
		Protocol m = new Protocol("WHOIS2_EDIT");
		Protocol header = new Protocol("W2E_HEADER");
		header.set("TEXTPANELTEXT", ProfileStore.textPanelText(settings.get("header").replace("${nick}", p.nick)));
		m.set("W2E_HEADER", header);
		String selected = null;
		for (Group g : groups) {
			Protocol e = new Protocol("MENU_ENTRY");
			e.setString("STRING_ID", g.id);
			e.setString("IMAGE", g.image);
			e.setString("TEXT", g.title);
			e.setArray("LAYOUT_ITEM", layout(g, p));
			m.addToArray("MENU_ENTRY", e);
			if (g.id.equalsIgnoreCase(String.valueOf(group))) {
				selected = g.id;
			}
		}
		Protocol sel = new Protocol("SELECTED_ID");
		sel.setString("STRING_ID", selected);
		m.set("SELECTED_ID", sel);
		Protocol anc = new Protocol("ANCHOR_ID");
		anc.setString("COMPONENT_ID", anchor);
		m.set("ANCHOR_ID", anc);
		m.setString("OWNER_NICK", p.nick);
		return m;
	}

	private static Protocol item(String kind, String id, int x, int y, int w, int h) {
		Protocol p = new Protocol("LAYOUT_ITEM");
		p.setString("KIND", kind);
		p.setString("COMPONENT_ID", id);
		Protocol pos = new Protocol("POSITION");
		pos.setShort("XPOS", (short) x);
		pos.setShort("YPOS", (short) y);
		p.set("POSITION", pos);
		if (w > 0) {
			p.setInt("WIDTH", w);
		}
		p.setInt("HEIGHT", h);
		return p;
	}

	private static Protocol button(String id, int x, int y, int w, String label, String command) {
		Protocol b = item("button", id, x, y, w, ROW);
		b.setString("TEXT", label);
		b.setString("COMMAND", command);
		return b;
	}

	private static Protocol map(String type, String... keyValues) {
		Protocol m = new Protocol(type);
		for (int i = 0; i < keyValues.length; i += 2) {
			Protocol e = new Protocol("STRING_MAP_ENTRY");
			e.setString("STRING_KEY", keyValues[i]);
			e.setString("STRING_VALUE", keyValues[i + 1]);
			m.addToArray("STRING_MAP_ENTRY", e);
		}
		return m;
	}

	/** The numbered values of a list (prefix~n), in number order. */
	private static TreeMap<Integer, String> numbered(Map<String, String> values, String prefix) {
		TreeMap<Integer, String> t = new TreeMap<Integer, String>();
		for (Map.Entry<String, String> v : values.entrySet()) {
			if (v.getKey().startsWith(prefix)) {
				try {
					t.put(Integer.valueOf(v.getKey().substring(prefix.length())), v.getValue());
				} catch (NumberFormatException e) {
				}
			}
		}
		return t;
	}

	/** The group's items, top-down. */
	private Vector layout(Group g, ProfileStore.Profile p) {
		Vector v = new Vector();
		int y = TOP;
		for (Item it : g.items) {
			String value = p.values.get(it.id);
			if (it.kind.equals("text")) {
				String[] t = it.text.split("\\|", 3);
				int size = Integer.parseInt(t[0].trim());
				int lines = 0;
				for (String l : t[2].split("#", -1)) {
					lines += 1 + l.length() * size * 6 / 10 / 400;
				}
				int h = lines * (size + 5);
				Protocol q = item("text", it.id, LEFT, y, 400, h);
				q.set("TEXTPANELTEXT", ProfileStore.textPanelText(it.text));
				v.add(q);
				y += h + SPACING;
			} else if (it.kind.equals("label")) {
				Protocol q = item("label", it.id, LEFT, y, 400, ROW);
				q.setString("TEXT", it.text);
				q.setBoolean("BULLET", true);
				v.add(q);
				y += ROW + SPACING;
			} else if (it.kind.equals("field")) {
				Protocol q = item("field", it.id, LEFT, y, 234, ROW);
				q.setString("TEXT", it.text);
				q.setInt("LABEL_WIDTH", LABEL_WIDTH);
				q.setString("STRING_VALUE", value == null ? "" : value);
				v.add(q);
				y += ROW + SPACING;
			} else if (it.kind.equals("slider")) {
				Protocol q = item("slider", it.id, LEFT, y, 234, 36);
				q.setString("TEXT", it.text);
				q.setInt("LABEL_WIDTH", LABEL_WIDTH);
				q.setInt("MIN_VALUE", it.option("min", 0));
				q.setInt("MAX_VALUE", it.option("max", 10));
				q.setInt("INT_VALUE", value == null ? it.option("value", 0) : Integer.parseInt(value));
				q.setString("LEFT_TEXT", it.options.get("left"));
				q.setString("RIGHT_TEXT", it.options.get("right"));
				v.add(q);
				y += 36 + SPACING;
			} else if (it.kind.equals("button")) {
				v.add(button(it.id, FIELD_X, y, 0, it.text, it.options.get("cmd")));
				y += ROW + SPACING;
			} else if (it.kind.equals("messengers")) {
				List<String> rows = new ArrayList<String>(numbered(p.values, MESSENGER_FIELD).values());
				if (rows.isEmpty()) {
					rows.add("");
				}
				for (int n = 0; n < rows.size(); n++) {
					Protocol label = item("label", it.id + "~" + n, LEFT, y, LABEL_WIDTH, ROW);
					label.setString("TEXT", it.text);
					label.setBoolean("BULLET", true);
					Protocol field = item("field", MESSENGER_FIELD + n, FIELD_X, y, 200, ROW);
					field.setString("STRING_VALUE", rows.get(n));
					v.add(label);
					v.add(field);
					v.add(button("messengerRemove~" + n, FIELD_X + 204, y, ROW, "-", "removeMessenger"));
					if (n == rows.size() - 1) {
						Protocol add = button("messengerButton", FIELD_X + 232, y, ROW, "+", null);
						add.set("VARIABLES", map("VARIABLES", "copy", "messenger,messengerField,messengerRemove:" + it.option("max", 4)));
						v.add(add);
					}
					y += ROW + (n == rows.size() - 1 ? SPACING : LIST_SPACING);
				}
			} else if (it.kind.equals("customslider") && value != null) {
				String n = it.id.substring(it.id.indexOf('~') + 1);
				Protocol left = item("label", "cutomSliderTextL", LEFT, y, LABEL_WIDTH - 4, ROW);
				left.setString("TEXT", it.options.get("left"));
				Protocol q = item("slider", it.id, FIELD_X, y, 140, ROW);
				q.setInt("MIN_VALUE", it.option("min", 0));
				q.setInt("MAX_VALUE", it.option("max", 10));
				q.setInt("INT_VALUE", Integer.parseInt(value));
				Protocol right = item("label", "cutomSliderTextR", FIELD_X + 144, y, 80, ROW);
				right.setString("TEXT", it.options.get("right"));
				v.add(left);
				v.add(q);
				v.add(right);
				v.add(button("removeSlider~" + n, FIELD_X + 228, y, ROW, "-", "removeSlider"));
				y += ROW + SPACING;
			}
		}
		return v;
	}

	/** The item of the groups that saves under id, or null. */
	private Item itemFor(String id) {
		for (Group g : groups) {
			for (Item it : g.items) {
				if (id.equals(it.id) || (it.kind.equals("messengers") && id.startsWith(MESSENGER_FIELD))) {
					return it;
				}
			}
		}
		return null;
	}

	/**
	 * Stores the values of a SAVE_W2E as the owner's profile values and answers WHOIS2_SAFE_RESULT;
	 * a save that is not the owner's own, a text over its length or a slider value out of its
	 * bounds is refused as a whole. A saved group's messenger list and removable slider are what
	 * the save holds of them.
	 */
	public Protocol save(String nick, Protocol p) {
		Protocol r = new Protocol("WHOIS2_SAFE_RESULT");
		r.setString("STRING_ID", p.getString("STRING_ID"));
		ProfileStore.Profile profile = profile(nick);
		boolean ok = profile != null && profile.nick.equalsIgnoreCase(p.getString("OWNER_NICK"));
		Map<String, String> sent = new LinkedHashMap<String, String>();
		Vector entries = p.getArray("W2E_ENTRY");
		for (int i = 0; ok && entries != null && i < entries.size(); i++) {
			Protocol e = (Protocol) entries.get(i);
			String id = e.getString("STRING_ID");
			String value = e.getString("STRING_VALUE") == null ? "" : e.getString("STRING_VALUE");
			Item it = id == null ? null : itemFor(id);
			if (it == null) {
				continue;
			}
			if (it.kind.endsWith("slider")) {
				try {
					int n = Integer.parseInt(value);
					ok = n >= it.option("min", 0) && n <= it.option("max", 10);
				} catch (NumberFormatException ex) {
					ok = false;
				}
			} else {
				ok = value.length() <= it.option(it.kind.equals("messengers") ? "length" : "max", Integer.MAX_VALUE);
			}
			sent.put(id, value);
		}
		if (ok) {
			String gid = p.getString("STRING_ID");
			for (Group g : groups) {
				boolean saved = gid != null && gid.equals("grp-" + g.id);
				for (Item it : g.items) {
					saved |= gid == null && (sent.containsKey(it.id) || (it.kind.equals("messengers") && !numbered(sent, MESSENGER_FIELD).isEmpty()));
				}
				for (Item it : saved ? g.items : new ArrayList<Item>()) {
					if (it.kind.equals("messengers")) {
						profile.values.keySet().removeAll(keys(profile.values, MESSENGER_FIELD));
						StringBuilder all = new StringBuilder();
						int n = 0;
						for (String m : numbered(sent, MESSENGER_FIELD).values()) {
							profile.values.put(MESSENGER_FIELD + n++, m);
							all.append(all.length() > 0 && m.length() > 0 ? ", " : "").append(m);
						}
						profile.values.put("messengers", all.toString());
					} else if (it.id != null && sent.containsKey(it.id)) {
						profile.values.put(it.id, sent.get(it.id));
					} else if (it.kind.equals("customslider")) {
						profile.values.remove(it.id);
					}
				}
			}
			server.profileChanged(profile.nick);
		}
		r.setBoolean("SUCCESSFUL", ok);
		return r;
	}

	private static List<String> keys(Map<String, String> values, String prefix) {
		List<String> l = new ArrayList<String>();
		for (String k : values.keySet()) {
			if (k.startsWith(prefix)) {
				l.add(k);
			}
		}
		return l;
	}
}
