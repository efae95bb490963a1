// Stand-in for the chat server, which is not part of this project (see README).
package standin;

import base.module.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Stand-in for the chat server: the Christmas-tree rooms, their module and the shop. At login it
 * loads the room module (LOAD_MODULE) and sends the room config of stubs/data/rooms/config.txt
 * (ROOM_CONFIG); on the room tab of a profile it sends that nick's tree of
 * stubs/data/rooms/trees (SERVE_W2_ROOM); it opens presents (UPDATE_W2_ROOM) and answers the shop
 * like a billing service that is never paid (SOLVAVIA_OVERLAY).
 */
public class Rooms {
	private static final String[] KINDS = { "LAMETTA", "ORNAMENT", "CANDLE" };
	private static final String CLOSE_LINK = "°>Schließen|/solvavia closeoverlay<°";

	private final ChatServer server;
	private final Map<String, String> config;
	private final Map<String, Tree> trees = new HashMap<String, Tree>();
	/** The nicks whose room each client was sent. */
	private final Map<ChatServer.Session, Set<String>> shown = new WeakHashMap<ChatServer.Session, Set<String>>();

	/** A lametta, ornament or candle on a slot of a segment (its place counted from the top). */
	static class Item {
		short id;
		short segment;
		byte slot;
	}

	static class Present {
		short id;
		short wrapping;
		String from;
	}

	static class Tree {
		String nick;
		final List<Short> segments = new ArrayList<Short>();
		String calendar;
		String fire;
		String hills;
		String wishlist;
		String topping;
		final Map<String, List<Item>> items = new HashMap<String, List<Item>>();
		final List<Present> presents = new ArrayList<Present>();
	}

	Rooms(ChatServer server) throws IOException {
		this.server = server;
		File dir = new File(server.dataDir, "rooms");
		config = ProfileStore.read(new File(dir, "config.txt"));
		File[] files = new File(dir, "trees").listFiles();
		for (File f : files == null ? new File[0] : files) {
			Tree t = readTree(ProfileStore.read(f));
			t.nick = f.getName().replace(".txt", "");
			trees.put(t.nick.toLowerCase(), t);
		}
	}

	private static String[] words(String s) {
		return s == null || s.trim().length() == 0 ? new String[0] : s.trim().split("\\s+");
	}

	private static Tree readTree(Map<String, String> m) {
		Tree t = new Tree();
		for (String s : words(m.get("segments"))) {
			t.segments.add(Short.valueOf(s));
		}
		t.calendar = m.get("calendar");
		t.fire = m.get("fire");
		t.hills = m.containsKey("hills") ? m.get("hills") : "NONE";
		t.wishlist = m.get("wishlist");
		t.topping = m.get("topping");
		for (String kind : KINDS) {
			List<Item> l = new ArrayList<Item>();
			for (String w : words(m.get(kind.toLowerCase()))) {
				String[] v = w.split(":");
				Item i = new Item();
				i.segment = Short.parseShort(v[0]);
				i.slot = Byte.parseByte(v[1]);
				i.id = Short.parseShort(v[2]);
				l.add(i);
			}
			t.items.put(kind, l);
		}
		for (String w : words(m.get("presents"))) {
			String[] v = w.split(":", 3);
			Present p = new Present();
			p.id = Short.parseShort(v[0]);
			p.wrapping = Short.parseShort(v[1]);
			p.from = v.length > 2 ? v[2] : null;
			t.presents.add(p);
		}
		return t;
	}

	/** The config lines "prefix.id=value", by id in file order. */
	private Map<String, String> entries(String prefix) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : config.entrySet()) {
			if (e.getKey().startsWith(prefix + ".")) {
				m.put(e.getKey().substring(prefix.length() + 1), e.getValue());
			}
		}
		return m;
	}

	/** A message of type with a POSITION array of the "x,y" slots. */
	private static Protocol positions(String type, String slots) {
		Protocol p = new Protocol(type);
		p.setArray("POSITION", new Vector());
		for (String w : words(slots)) {
			String[] xy = w.split(",");
			Protocol pos = new Protocol("POSITION");
			pos.setShort("XPOS", Short.parseShort(xy[0].trim()));
			pos.setShort("YPOS", Short.parseShort(xy[1].trim()));
			p.addToArray("POSITION", pos);
		}
		return p;
	}

	/** A STRING_KEY, STRING_VALUE entry. */
	private static Protocol mapEntry(String key, String value) {
		Protocol e = new Protocol("STRING_MAP_ENTRY");
		e.setString("STRING_KEY", key);
		e.setString("STRING_VALUE", value);
		return e;
	}

	/** Loads the room module into the client and sends the room config. */
	void onLogin(ChatServer.Session s) {
		Protocol load = server.newMessage("LOAD_MODULE");
		load.setString("CLASS_NAME", config.get("module"));
		load.addToArray("STRING_MAP_ENTRY", mapEntry("roomTabName", config.get("roomTabName")));
		boolean tester = false;
		for (String nick : words(config.get("testers"))) {
			tester |= nick.equalsIgnoreCase(s.nick);
		}
		load.addToArray("STRING_MAP_ENTRY", mapEntry("testMode", tester ? "1" : "0"));
		s.send(load);
		s.send(roomConfig());
	}

	/** The ROOM_CONFIG of the config file; calendars and fires only when it has some. */
	Protocol roomConfig() {
		Protocol m = server.newMessage("ROOM_CONFIG");
		m.setArray("XMAS_SEGMENT_CONFIG", new Vector());
		for (Map.Entry<String, String> e : entries("segment").entrySet()) {
			String[] f = (e.getValue() + "||||").split("\\|", -1);
			Protocol seg = new Protocol("XMAS_SEGMENT_CONFIG");
			seg.setShort("SHORT_ID", Short.parseShort(e.getKey()));
			seg.setString("IMAGE", f[0]);
			seg.setShort("HEIGHT", Short.parseShort(f[1].trim()));
			seg.set("XMAS_ORNAMENTS", positions("XMAS_ORNAMENTS", f[2]));
			seg.set("XMAS_LAMETTAS", positions("XMAS_LAMETTAS", f[3]));
			seg.set("XMAS_CANDLES", positions("XMAS_CANDLES", f[4]));
			m.addToArray("XMAS_SEGMENT_CONFIG", seg);
		}
		m.set("XMAS_PRESENTS", positions("XMAS_PRESENTS", config.get("presents")));
		for (String kind : new String[] { "ORNAMENT", "LAMETTA", "CANDLE", "TOPPING" }) {
			String key = "XMAS_" + kind + "_CONFIG";
			m.setArray(key, new Vector());
			for (Map.Entry<String, String> e : entries(kind.toLowerCase()).entrySet()) {
				Protocol c = new Protocol(key);
				c.setShort("SHORT_ID", Short.parseShort(e.getKey()));
				c.setString("IMAGE", e.getValue());
				m.addToArray(key, c);
			}
		}
		for (String kind : new String[] { "CALENDAR", "FIRE" }) {
			String key = "XMAS_" + kind + "_CONFIG";
			for (Map.Entry<String, String> e : entries(kind.toLowerCase()).entrySet()) {
				Protocol c = new Protocol(key);
				c.setByte("BYTE_ID", Byte.parseByte(e.getKey()));
				c.setString("IMAGE", e.getValue());
				m.addToArray(key, c);
			}
		}
		m.setArray("XMAS_WRAPPING_CONFIG", new Vector());
		for (Map.Entry<String, String> e : entries("wrapping").entrySet()) {
			String[] f = e.getValue().split("\\|", 2);
			Protocol c = new Protocol("XMAS_WRAPPING_CONFIG");
			c.setShort("SHORT_ID", Short.parseShort(e.getKey()));
			c.setConst("XMAS_WRAPPING_SIZE", f[0].trim());
			c.setString("IMAGE", f[1].trim());
			m.addToArray("XMAS_WRAPPING_CONFIG", c);
		}
		return m;
	}

	/** Sends the room of nick when tab is the room tab. */
	void onProfileServed(ChatServer.Session s, String nick, String tab) {
		if (tab == null || !tab.equals(config.get("roomTabName"))) {
			return;
		}
		Tree t = trees.get(nick.toLowerCase());
		if (t == null) {
			ChatServer.log("no room of " + nick);
			return;
		}
		Set<String> nicks = shown.get(s);
		if (nicks == null) {
			nicks = new HashSet<String>();
			shown.put(s, nicks);
		}
		nicks.add(t.nick);
		s.send(room(t));
	}

	private static Protocol present(Present p) {
		Protocol m = new Protocol("XMAS_PRESENT");
		m.setShort("SHORT_ID", p.id);
		m.setShort("XMAS_WRAPPING_ID", p.wrapping);
		m.setString("NICKNAME", p.from);
		return m;
	}

	/** The SERVE_W2_ROOM of the tree as it is now. */
	Protocol room(Tree t) {
		Protocol m = server.newMessage("SERVE_W2_ROOM");
		m.setString("NICKNAME", t.nick);
		m.setArray("SEGMENT_ID", new Vector<Short>(t.segments));
		if (t.calendar != null) {
			m.setByte("XMAS_CALENDAR_ID", Byte.parseByte(t.calendar));
		}
		if (t.fire != null) {
			m.setByte("XMAS_FIRE_ID", Byte.parseByte(t.fire));
		}
		m.setConst("XMAS_PRESENTHILLS", t.hills);
		m.setString("XMAS_WISHLIST", t.wishlist);
		if (t.topping != null) {
			Protocol top = new Protocol("XMAS_TREE_TOPPING");
			top.setShort("SHORT_ID", Short.parseShort(t.topping));
			m.set("XMAS_TREE_TOPPING", top);
		}
		for (String kind : KINDS) {
			String key = "XMAS_TREE_" + kind;
			m.setArray(key, new Vector());
			for (Item i : t.items.get(kind)) {
				Protocol p = new Protocol(key);
				p.setShort("SHORT_ID", i.id);
				p.setShort("SEGMENT_ID", i.segment);
				p.setByte("SLOT_ID", i.slot);
				m.addToArray(key, p);
			}
		}
		m.setArray("XMAS_PRESENT", new Vector());
		for (Present p : t.presents) {
			m.addToArray("XMAS_PRESENT", present(p));
		}
		return m;
	}

	/** Takes the room's and the shop's commands; returns false for other texts. */
	boolean handleText(ChatServer.Session s, String text) {
		if (text.startsWith("/solvavia openpresent:")) {
			String[] v = text.substring("/solvavia ".length()).trim().split(":");
			if (v.length == 3) {
				openPresent(s, v[1], Short.parseShort(v[2]));
				return true;
			}
		} else if (text.startsWith("/shop ") || (text.startsWith("/solvavia ") && text.contains(":upgradetree:"))) {
			shop(s, text.substring(text.indexOf(' ') + 1).trim());
			return true;
		} else if (text.startsWith("/solvavia ") || text.startsWith("/kalender") || text.equals("/h solvavia") || text.startsWith("/bugs xmr:")) {
			ChatServer.log("room: nothing to do for " + text);
			return true;
		}
		return false;
	}

	private void overlay(ChatServer.Session s, String nick, String text) {
		Protocol m = server.newMessage("SOLVAVIA_OVERLAY");
		// only a nick with a room is named; without one the overlay shows on the open profile window
		if (trees.containsKey(nick.toLowerCase())) {
			m.setString("NICKNAME", nick);
		}
		m.setString("TEXT", text + "##" + CLOSE_LINK);
		s.send(m);
	}

	/**
	 * Opening a present (only the owner may) takes it from its place, moves the presents after it
	 * one place up, and burns one candle down: the first one not yet burnt down gets candle 0.
	 */
	private void openPresent(ChatServer.Session s, String nick, short id) {
		Tree t = trees.get(nick.toLowerCase());
		if (t == null) {
			ChatServer.log("room: no room of " + nick);
			return;
		}
		if (!t.nick.equalsIgnoreCase(s.nick)) {
			overlay(s, t.nick, "_Geschenk_#Nur " + t.nick + " kann die Geschenke unter diesem Baum öffnen.");
			return;
		}
		int idx = 0;
		while (idx < t.presents.size() && t.presents.get(idx).id != id) {
			idx++;
		}
		if (idx == t.presents.size()) {
			ChatServer.log("room: " + nick + " has no present " + id);
			return;
		}
		t.presents.remove(idx);
		Protocol m = server.newMessage("UPDATE_W2_ROOM");
		m.setString("NICKNAME", t.nick);
		Vector<Short> opened = new Vector<Short>();
		opened.add(Short.valueOf(id));
		m.setArray("SHORT_ID", opened);
		m.setArray("XMAS_PRESENT_UPDATE", new Vector());
		for (int i = idx; i < t.presents.size(); i++) {
			Protocol u = new Protocol("XMAS_PRESENT_UPDATE");
			u.set("XMAS_PRESENT", present(t.presents.get(i)));
			u.setShort("XMAS_PRESENT_POSITION_ID", (short) i);
			m.addToArray("XMAS_PRESENT_UPDATE", u);
		}
		short segment = -1;
		byte slot = -1;
		for (Item c : t.items.get("CANDLE")) {
			if (c.id != 0) {
				c.id = 0;
				segment = c.segment;
				slot = c.slot;
				break;
			}
		}
		m.setShort("SEGMENT_ID", segment);
		m.setByte("SLOT_ID", slot);
		for (ChatServer.Session other : server.sessions()) {
			Set<String> nicks = shown.get(other);
			if (nicks != null && nicks.contains(t.nick)) {
				other.send(m);
			}
		}
	}

	/**
	 * The shop: every offer is answered as unpaid, on the room of the nick it is for (the own one
	 * unless the command names another).
	 */
	private void shop(ChatServer.Session s, String args) {
		String[] v = args.substring(args.indexOf(':') + 1).split(":");
		String nick = s.nick;
		String offer;
		if (v[0].equals("shop") && v.length >= 5 && v[1].equals("selectmode")) {
			String[][] names = { { "ORNAMENT", "Schmuck" }, { "LAMETTA", "Lametta" }, { "CANDLE", "Eine Kerze" }, { "TOPPING", "Eine Baumspitze" } };
			offer = v[2];
			for (String[] n : names) {
				if (n[0].equals(v[2])) {
					offer = n[1];
				}
			}
			offer += " für Segment " + v[3] + ", Platz " + v[4];
		} else if (v[0].equals("shop")) {
			offer = "Geschenke für deinen Baum";
		} else if (v[0].equals("ornaments")) {
			offer = "Schmuck für deinen Baum";
		} else if ((v[0].equals("present") || v[0].equals("upgradetree")) && v.length > 1) {
			nick = v[1];
			boolean own = nick.equalsIgnoreCase(s.nick);
			offer = v[0].equals("present") ? "Ein Geschenk für " + nick : "Ein größerer Baum für " + (own ? "dich" : nick);
		} else {
			offer = args;
		}
		overlay(s, nick, "_Shop_#" + offer + "##Bezahlt: nein. Dieser Shop ist ein Stand-in und nimmt keine Zahlung an, es wurde nichts gekauft.");
	}
}
