package base;

import static org.junit.Assert.fail;

import base.module.Protocol;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import standin.ChatServer;

/**
 * Starts the stand-in chat server and clients against it, and waits for the Swing thread.
 */
public class ChatTestSupport {
	public static ChatServer server;
	public static int port;

	/** A client that keeps what it writes to the server. */
	public static class Client extends GroupChat {
		public final Vector<Protocol> sent = new Vector<Protocol>();
		public GroupFrame channel;

		public Client(String nick) {
			super("localhost", port, nick);
		}

		@Override
		public void put(Protocol p) {
			sent.add(p);
			super.put(p);
		}

		/** Types the line into the channel window, as a user does. */
		public void type(final String line) throws Exception {
			onEdt(new Callable<Object>() {
				public Object call() {
					channel.input.setText(line);
					channel.input.postActionEvent();
					return null;
				}
			});
		}

		/** The first message of the type sent since mark, once there is one. */
		public Protocol sentSince(final int mark, final String type) throws Exception {
			waitFor(type, new Callable<Boolean>() {
				public Boolean call() {
					return first(mark, type) != null;
				}
			});
			return first(mark, type);
		}

		/** The first message of the type sent since mark, or null. */
		public Protocol first(int mark, String type) {
			for (Protocol p : new ArrayList<Protocol>(sent.subList(mark, sent.size()))) {
				if (p.isType(type)) {
					return p;
				}
			}
			return null;
		}

		/** The texts sent since mark. */
		public List<String> texts(int mark) {
			List<String> l = new ArrayList<String>();
			for (Protocol p : new ArrayList<Protocol>(sent.subList(mark, sent.size()))) {
				if (p.isType("SEND_TEXT")) {
					l.add(p.getString("TEXT"));
				}
			}
			return l;
		}
	}

	public static void startServer() throws Exception {
		server = new ChatServer(new File("stubs/data"));
		port = server.start(0);
	}

	/** A client logged in as nick in the channel Lobby. */
	public static Client connect(final String nick) throws Exception {
		return onEdt(new Callable<Client>() {
			public Client call() {
				Client c = new Client(nick);
				c.channel = c.openChannel("Lobby");
				return c;
			}
		});
	}

	/** Closes the channel window, which closes every window, stops the server and drops the clients' listeners. */
	public static void closeAll(final Client c) throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				c.channel.dispose();
				return null;
			}
		});
		// the client closes its windows once the channel window's close event is handled
		onEdt(new Callable<Object>() {
			public Object call() {
				return null;
			}
		});
		server.stop();
		for (PropertyChangeListener l : GroupChat.propertySupport.getPropertyChangeListeners()) {
			GroupChat.propertySupport.removePropertyChangeListener(l);
		}
	}

	public static <T> T onEdt(final Callable<T> job) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(job.call());
				} catch (Throwable e) {
					error.set(e);
				}
			}
		});
		if (error.get() instanceof Error) {
			throw (Error) error.get();
		} else if (error.get() != null) {
			throw (Exception) error.get();
		}
		return result.get();
	}

	/** Waits up to 10 s, checking on the Swing thread, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(onEdt(condition))) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}
