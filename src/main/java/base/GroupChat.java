/*
 * Keeps one socket to the chat server and routes messages both ways. rejoinChannel opens the
 * socket on first use and starts a daemon reader thread; each line read is decoded and passed to
 * dispatch on the Swing thread. dispatch gives profile messages to the profile window manager,
 * applies config and module-load messages itself, and offers the rest to the handlers and then to
 * the loaded modules. Outgoing text passes through executeChatFunction or send to put, which
 * writes one encoded line. When the reader stops, connectionLost resets the connection state, and
 * the static propertySupport reports joins, leaves and closing.
 */
package base;

import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;
import base.whois2.Whois2Edit;
import base.whois2.Whois2Frame;
import base.whois2.Whois2Manager;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import unnamed.ChatFrame;
import unnamed.ClientSettings;
import unnamed.MessageHandler;
import unnamed.W2GroupHandler;
import unnamed.Whois2Settings;
import unnamed.Whois2WindowManager;

/**
 * The chat client core: one connection to the chat server (a message a line), the channel window,
 * the profile window manager, the message handlers and the modules the server loads.
 */
public class GroupChat implements Server {
	/**
	 * Static, so it is shared by every instance; events carry the channel name as their value.
	 */
	public static PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);

	/** The factory of new messages. */
	public Protocol protocol = new Protocol("");

	private final String host;
	private final int port;
	private final String nick;
	private final Whois2WindowManager w2Manager;
	private final Whois2Settings settings = new Whois2Settings();
	private final ClientConfig clientConfig = new ClientConfig();
	/**
	 * The first handler whose treat returns true ends dispatch, so list order matters.
	 */
	final List<MessageHandler> handlers = new ArrayList<MessageHandler>();
	private final List<Module> modules = new ArrayList<Module>();
	private final Map<String, AppletCommandObserver> observers = new HashMap<String, AppletCommandObserver>();
	private final Map<String, KImage> images = new HashMap<String, KImage>();
	private final Vector<GroupFrame> channelFrames = new Vector<GroupFrame>();
	private final File imageDir = new File(System.getProperty("chat.imageDir", "images"));
	/**
	 * Null while not connected; volatile so a thread calling put sees the latest writer.
	 */
	private volatile PrintWriter out;
	private Socket socket;
	/**
	 * The channel of the last rejoinChannel call, used as the fallback send target and given to
	 * loaded modules.
	 */
	private String channel;
	private String lastSendChannel;
	private boolean joined;
	/**
	 * Set only by main.
	 */
	boolean exitOnClose;

	public static void main(String[] args) {
		if (args.length < 4) {
			System.err.println("usage: GroupChat host port nick channel");
			return;
		}
		// Builds the client on the Swing thread because it opens windows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GroupChat chat = new GroupChat(args[0], Integer.parseInt(args[1]), args[2]);
				chat.exitOnClose = true;
				chat.openChannel(args[3]);
			}
		});
	}

	public GroupChat(String host, int port, String nick) {
		this.host = host;
		this.port = port;
		this.nick = nick;
		w2Manager = new Whois2WindowManager(this, protocol);
		handlers.add(new W2GroupHandler());
		handlers.add(new Whois2Edit.ProtocolProcessor());
		for (MessageHandler h : handlers) {
			h.init(this, protocol);
		}
	}

	/** Opens the channel window and joins the channel. */
	public GroupFrame openChannel(String name) {
		GroupFrame f = new GroupFrame(name, this);
		channelFrames.add(f);
		f.setVisible(true);
		rejoinChannel(name);
		return f;
	}

	/** Called by the channel window when it closes: every window closes, and a client started by main ends. */
	void channelClosed(GroupFrame f) {
		channelFrames.remove(f);
		// Fires with old value null and the channel name as new value.
		propertySupport.firePropertyChange("CLOSE_ALL_WINDOWS", null, f.getChannelName());
		disconnect();
		// Disposes every window of the JVM, not only this client's.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		if (exitOnClose) {
			System.exit(0);
		}
	}

	/** Connects when not connected and logs in to the channel. */
	public void rejoinChannel(String name) {
		channel = name;
		try {
			// An open connection is reused; only a new login is sent.
			if (out == null) {
				socket = new Socket(host, port);
				// The reader and connectionLost keep this socket, so a reader of a replaced socket
				// can be told apart.
				final Socket s = socket;
				// Autoflush makes each println go out at once.
				out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
				Thread reader = new Thread(new Runnable() {
					public void run() {
						read(s);
					}
				}, "chat-reader");
				// Daemon, so the reader does not keep the JVM alive.
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException e) {
			// On failure no login is sent and no modules or listeners are told.
			debug("cannot connect to " + host + ":" + port + ": " + e);
			updateTitles();
			return;
		}
		Protocol login = protocol.newProtocol("LOGIN");
		login.setString("NICK", nick);
		login.setString("CHANNEL", name);
		put(login);
		// Counts as joined once the login is written, not when the server answers.
		joined = true;
		updateTitles();
		for (Module m : modules) {
			m.setConnected(true);
		}
		propertySupport.firePropertyChange("JOIN_GROUP", null, name);
	}

	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			// readLine returns null when the server closes the stream.
			while ((line = in.readLine()) != null) {
				final Protocol p = Protocol.decodeFromString(line);
				// invokeLater keeps messages in arrival order and runs dispatch on the Swing
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dispatch(p);
					}
				});
			}
		} catch (IOException e) {
			debug("connection lost: " + e);
		} catch (RuntimeException e) {
			debug(e);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				connectionLost(s);
			}
		});
	}

	private void connectionLost(Socket s) {
		// Ignores the end of an older socket's reader after a reconnect.
		if (s != socket) {
			return;
		}
		disconnect();
		for (Module m : modules) {
			m.setConnected(false);
		}
		propertySupport.firePropertyChange("LEAVE_GROUP", channel, null);
	}

	private void disconnect() {
		// Clears the writer first so put drops messages instead of writing to a closing socket;
		// close errors are ignored.
		out = null;
		joined = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		updateTitles();
	}

	private void updateTitles() {
		for (GroupFrame f : channelFrames) {
			f.setTitle(f.getChannelName() + (joined ? "" : " (getrennt)"));
		}
	}

	/** Hands a message from the server to whoever takes it, on the Swing thread. */
	void dispatch(Protocol p) {
		// Profile messages, config and module loads are taken here; everything else goes to the
		// handlers, and only if none takes it, to all modules.
		if (p.isType("SERVE_W2") || p.isType("SERVE_W2_NEW_WINDOW") || p.isType("SERVE_W2_UPDATE")) {
			w2Manager.treatMessage(p);
			return;
		}
		if (p.isType("APPLET_CONFIG")) {
			applyConfig(p);
			return;
		}
		if (p.isType("LOAD_MODULE")) {
			loadModule(p);
			return;
		}
		for (MessageHandler h : handlers) {
			if (h.treat(p)) {
				return;
			}
		}
		// Iterates a copy so the module list may change while modules treat the message.
		for (Module m : new ArrayList<Module>(modules)) {
			m.treat(p);
		}
	}

	private void applyConfig(Protocol p) {
		// A missing array counts as empty.
		Vector entries = p.getArray("CONFIG_ENTRY");
		for (int i = 0; entries != null && i < entries.size(); i++) {
			Protocol e = (Protocol) entries.get(i);
			if (e.contains("APPLET_STRING_CONFIG_KEY")) {
				settings.setDefaultTab(e, e.getConstAsOrdinal("APPLET_STRING_CONFIG_KEY"), e.getString("STRING_VALUE"));
			} else if (e.contains("APPLET_INT_CONFIG_KEY")) {
				settings.setMapWToW2(e, e.getConstAsOrdinal("APPLET_INT_CONFIG_KEY"), e.getInt("INT_VALUE"));
			}
		}
		Set<String> features = new HashSet<String>();
		Vector f = p.getArray("FEATURE");
		for (int i = 0; f != null && i < f.size(); i++) {
			features.add(((Protocol) f.get(i)).getString("STRING_ID"));
		}
		// Replaces the whole feature set rather than adding to it.
		clientConfig.setFeatures(features);
	}

	private void loadModule(Protocol p) {
		Hashtable config = new Hashtable();
		Vector entries = p.getArray("STRING_MAP_ENTRY");
		for (int i = 0; entries != null && i < entries.size(); i++) {
			Protocol e = (Protocol) entries.get(i);
			// Entries lacking a key or a value are skipped.
			if (e.getString("STRING_KEY") != null && e.getString("STRING_VALUE") != null) {
				config.put(e.getString("STRING_KEY"), e.getString("STRING_VALUE"));
			}
		}
		try {
			// Needs a public no-argument constructor; any failure, such as an unknown class or one
			// that is no Module, is logged and the module skipped.
			Module m = (Module) Class.forName(p.getString("CLASS_NAME")).newInstance();
			Channel c = channelFrames.isEmpty() ? null : channelFrames.get(0);
			// Only a module whose init returns true is kept, and it is told the current connection
			// state.
			if (m.init(channel, this, c, p, config)) {
				modules.add(m);
				m.setConnected(joined);
			}
		} catch (Exception e) {
			debug("cannot load module " + p.getString("CLASS_NAME") + ": " + e);
		}
	}

	/**
	 * Throwables print their stack trace; anything else prints its string form to standard error.
	 */
	public static void debug(Object o) {
		if (o instanceof Throwable) {
			((Throwable) o).printStackTrace();
		} else {
			System.err.println(o);
		}
	}

	/** Sizes the frame so that its content pane is w x h. */
	public static void setInnerSize(ChatFrame frame, int width, int height) {
		// Packing after sizing the content pane adds the frame decorations around it.
		frame.getContentPane().setPreferredSize(new Dimension(width, height));
		frame.pack();
	}

	public void put(Protocol p) {
		// Reads the volatile writer once, so a concurrent disconnect cannot null it between check
		// and write.
		PrintWriter w = out;
		if (w == null) {
			debug("not connected, dropped " + p.getType());
			return;
		}
		w.println(p.encodeInString(p));
	}

	/** Sends a text to the channel (null: the last one sent to); "/w nick" becomes "/w2 nick" while mapWToW2 is on. */
	public void send(String channelName, String text) {
		// Only "/w" alone or followed by a space is mapped, so "/w bob hi" becomes "/w2 bob hi"
		// while "/wx" is left alone.
		if (settings.mapWToW2 && (text.equals("/w") || text.startsWith("/w "))) {
			text = "/w2" + text.substring(2);
		}
		// Target order is the given channel, then the last one sent to, then the current channel.
		String target = channelName != null ? channelName : lastSendChannel != null ? lastSendChannel : channel;
		lastSendChannel = target;
		Protocol p = protocol.newProtocol("SEND_TEXT");
		p.setString("CHANNEL", target);
		p.setString("TEXT", text);
		put(p);
	}

	public String getLastSendChannelName() {
		return lastSendChannel;
	}

	public void addAppletCommandObserver(String action, AppletCommandObserver observer) {
		observers.put(action, observer);
	}

	public void sendWithAppletCommands(String text, Frame frame) {
		executeChatFunction(text, null, frame, false, true, false);
	}

	/** A "/action cmd params" text goes to the observer of action first; if none takes it, it is sent. */
	public void executeChatFunction(String text, Channel ch, Frame frame, boolean quiet, boolean userInput, boolean forced) {
		if (text.startsWith("/")) {
			String rest = text.substring(1);
			int sp = rest.indexOf(' ');
			String action = sp < 0 ? rest : rest.substring(0, sp);
			String args = sp < 0 ? "" : rest.substring(sp + 1).trim();
			// The command ends at the first ':' or space, whichever comes first: "/game play:3 x"
			// gives action "game", cmd "play", params "3 x".
			int sep = args.indexOf(':');
			int sep2 = args.indexOf(' ');
			if (sep < 0 || (sep2 >= 0 && sep2 < sep)) {
				sep = sep2;
			}
			String cmd = sep < 0 ? args : args.substring(0, sep);
			String params = sep < 0 ? "" : args.substring(sep + 1);
			AppletCommandObserver o = observers.get(action);
			// A text with no observer, or one the observer declines, is sent as typed.
			if (o != null && o.handle(action, cmd, params, frame, text)) {
				return;
			}
		}
		// With no channel and no Channel frame, send picks the target itself.
		Channel target = ch != null ? ch : frame instanceof Channel ? (Channel) frame : null;
		send(target == null ? null : target.getChannelName(), text);
	}

	/** Shows the profile of nick (the own one when null) in the given profile window, on its tab or the default tab. */
	public void visitMe(String visitNick, Frame frame, String tab, String command, boolean newWindow) {
		// -1 when the frame is not a Whois2Frame.
		int frameId = frame instanceof Whois2Frame ? ((Whois2Frame) frame).getID() : -1;
		w2Manager.requestProfile(visitNick == null ? nick : visitNick, tab == null ? settings.defaultTab : tab, 0, frameId, newWindow, false, false, false, command);
	}

	public ClientConfig getClientConfig() {
		return clientConfig;
	}

	/**
	 * Reads the image from the image folder (the setting chat.imageDir, default "images"), without
	 * the modifiers of its name; a missing one is a transparent placeholder sized by the w_ and h_
	 * modifiers. Images are cached by name.
	 */
	public KImage getImageFromCacheOrInitAsyncLoading(String path, Component observer) {
		// Locking the cache makes concurrent calls load each name only once.
		synchronized (images) {
			KImage k = images.get(path);
			if (k != null) {
				return k;
			}
			String file = path;
			// Cuts the modifiers but keeps the extension: "icon...w_20.png" reads the file
			// "icon.png".
			int mods = path.indexOf("...");
			if (mods >= 0) {
				int ext = path.lastIndexOf('.');
				file = path.substring(0, mods) + (ext >= mods + 2 ? path.substring(ext) : "");
			}
			try {
				File f = new File(imageDir, file);
				// A missing file, or one ImageIO cannot decode, leaves k null and gets the
				// placeholder.
				BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
				if (img != null) {
					k = new KImage(img, false, path);
				}
			} catch (IOException e) {
				debug("cannot read image " + file + ": " + e);
			}
			if (k == null) {
				Hashtable info = ClientSettings.parseImageInfo(path);
				int w = info.get("w") instanceof Integer ? (Integer) info.get("w") : 16;
				int h = info.get("h") instanceof Integer ? (Integer) info.get("h") : 16;
				// Defaults to 16 by 16; sizes below 1 are raised to 1 because BufferedImage
				// rejects them.
				k = new KImage(new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB), true, path);
			}
			images.put(path, k);
			return k;
		}
	}

	public String getNick() {
		return nick;
	}

	public Protocol getProtocolTranscoder() {
		return protocol;
	}

	public Whois2Manager getW2Manager() {
		return w2Manager;
	}

	/** Opens the address in the system browser where the desktop has one. */
	public void showURL(String url, String target) {
		try {
			// A malformed address throws inside the try and is only logged.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				debug("no browser to show " + url);
			}
		} catch (Exception e) {
			debug("cannot show " + url + ": " + e);
		}
	}

	/** The open channel windows. */
	public Enumeration getOpenButOverFrames() {
		// A snapshot, so windows opening or closing do not disturb the caller's enumeration.
		return new Vector<GroupFrame>(channelFrames).elements();
	}

	public boolean hasActiveGroupsIntern() {
		// True from a sent login until the connection is dropped.
		return joined;
	}
}
