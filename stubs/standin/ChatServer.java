// Stand-in for the chat server, which is not part of this project (see README).
package standin;

import base.module.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the chat server, which is not part of this project: it speaks the client's
 * protocol (a message a line, see base.module.Protocol), keeps the data of stubs/data and logs
 * every message it gets. Profiles are served by ProfileStore, editor pages by EditorPages, the
 * Christmas-tree rooms by Rooms.
 */
public class ChatServer {
	final File dataDir;
	final ProfileStore profiles;
	final EditorPages editor;
	final Rooms rooms;
	private final List<Session> sessions = new ArrayList<Session>();
	private ServerSocket serverSocket;

	/** One connected client. */
	public class Session {
		public String nick;
		public String channel;
		private final Socket socket;
		private final PrintWriter out;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		}

		public synchronized void send(Protocol p) {
			out.println(p.encodeInString(p));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4711;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		ChatServer server = new ChatServer(data);
		server.serverSocket = new ServerSocket(port);
		log("stand-in chat server listening on port " + server.serverSocket.getLocalPort());
		server.accept();
	}

	public ChatServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		profiles = new ProfileStore(new File(dataDir, "profiles"), new File(dataDir, "groups"));
		editor = new EditorPages(this);
		rooms = new Rooms(this);
	}

	/** Listens on port (0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "standin-accept");
		t.setDaemon(true);
		t.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		for (Session s : sessions()) {
			s.socket.close();
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Session s = new Session(serverSocket.accept());
				synchronized (sessions) {
					sessions.add(s);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "standin-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Session s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				log((s.nick == null ? "?" : s.nick) + " > " + line);
				try {
					handle(s, Protocol.decodeFromString(line));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			log("connection closed: " + e);
		}
		synchronized (sessions) {
			sessions.remove(s);
		}
	}

	static void log(String text) {
		System.out.println("[standin] " + text);
	}

	public List<Session> sessions() {
		synchronized (sessions) {
			return new ArrayList<Session>(sessions);
		}
	}

	public Protocol newMessage(String type) {
		return new Protocol(type);
	}

	synchronized void handle(Session s, Protocol p) {
		if (p.isType("LOGIN")) {
			s.nick = p.getString("NICK");
			s.channel = p.getString("CHANNEL");
			s.send(appletConfig());
			rooms.onLogin(s);
		} else if (p.isType("REQUEST_W2")) {
			serveProfile(s, "SERVE_W2", p.getString("NICK"), p.get("W2_SELECTED_CENTER_TAB").getString("STRING_ID"), p.get("W2_HASHCODES"), p.getInt("W2_TARGET_WINDOW_ID"), p.getBoolean("WAS_REQUESTED"));
		} else if (p.isType("REQUEST_W2GROUP")) {
			serveGroup(s, profiles.findGroup(p.getInt("INT_ID"), p.getString("STRING_ID")));
		} else if (p.isType("SEND_TEXT")) {
			handleText(s, p.getString("TEXT"));
		} else if (!editor.handle(s, p)) {
			log("no answer to " + p.getType());
		}
	}

	private void handleText(Session s, String text) {
		if (text.equals("/w2") || text.startsWith("/w2 ")) {
			String nick = text.length() > 4 ? text.substring(4).trim() : s.nick;
			serveProfile(s, "SERVE_W2_NEW_WINDOW", nick, null, null, -1, true);
		} else if (text.startsWith("/w2group ")) {
			serveGroup(s, profiles.findGroup(-1, text.substring(9).trim()));
		} else if (!editor.handleText(s, text) && !rooms.handleText(s, text)) {
			log("text not answered: " + text);
		}
	}

	/** Sends the profile of nick on tab (null: the default tab), leaving out the parts held. */
	void serveProfile(Session s, String type, String nick, String tab, Protocol held, int target, boolean wasRequested) {
		ProfileStore.Profile profile = profiles.get(nick);
		if (profile == null) {
			log("no profile of " + nick);
			return;
		}
		tab = profile.tabOrDefault(tab, profiles.config.get("w2DefaultTab"));
		Protocol m = newMessage(type);
		m.setString("NICK", profile.nick);
		m.setInt("W2_TARGET_WINDOW_ID", target);
		m.setBoolean("WAS_REQUESTED", wasRequested);
		profiles.fill(m, profile, tab, held, profile.nick.equals(s.nick));
		s.send(m);
		rooms.onProfileServed(s, profile.nick, tab);
	}

	void serveGroup(Session s, Map<String, String> group) {
		if (group == null) {
			log("no such group");
			return;
		}
		Protocol m = newMessage("SERVE_W2GROUP");
		m.setString("STRING_ID", group.get("name"));
		m.setString("TITLE", group.get("title"));
		String[][] parts = { { "W2GROUP_HEADER", "header" }, { "W2GROUP_LEFT_COLUMN", "left" }, { "W2GROUP_CENTER_COLUMN", "center" } };
		for (String[] part : parts) {
			if (group.get(part[1]) != null) {
				Protocol sub = newMessage(part[0]);
				sub.set("TEXTPANELTEXT", ProfileStore.textPanelText(group.get(part[1])));
				m.set(part[0], sub);
			}
		}
		s.send(m);
	}

	/** The client settings of stubs/data/config.txt. */
	private Protocol appletConfig() {
		Protocol m = newMessage("APPLET_CONFIG");
		Map<String, String> c = profiles.config;
		for (String key : c.keySet()) {
			if (Protocol.constOrdinal("APPLET_STRING_CONFIG_KEY", key) >= 0) {
				Protocol e = newMessage("CONFIG_ENTRY");
				e.setConst("APPLET_STRING_CONFIG_KEY", key);
				e.setString("STRING_VALUE", c.get(key));
				m.addToArray("CONFIG_ENTRY", e);
			} else if (Protocol.constOrdinal("APPLET_INT_CONFIG_KEY", key) >= 0) {
				Protocol e = newMessage("CONFIG_ENTRY");
				e.setConst("APPLET_INT_CONFIG_KEY", key);
				e.setInt("INT_VALUE", Integer.parseInt(c.get(key)));
				m.addToArray("CONFIG_ENTRY", e);
			}
		}
		m.setArray("FEATURE", new Vector());
		if (c.get("features") != null) {
			for (String f : c.get("features").split(",")) {
				Protocol e = newMessage("FEATURE");
				e.setString("STRING_ID", f.trim());
				m.addToArray("FEATURE", e);
			}
		}
		return m;
	}

	/** Tells every client that the profile of nick changed. */
	void profileChanged(String nick) {
		for (Session s : sessions()) {
			Protocol m = newMessage("SERVE_W2_UPDATE");
			m.setString("NICK", nick);
			s.send(m);
		}
	}
}
