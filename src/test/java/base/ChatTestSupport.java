package base;

import static org.junit.Assert.fail;

import java.io.File;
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

	public static void startServer() throws Exception {
		server = new ChatServer(new File("stubs/data"));
		port = server.start(0);
	}

	/** A client logged in as nick in the channel Lobby, as GroupChat.main starts it. */
	public static GroupChat connect(final String nick) throws Exception {
		return onEdt(new Callable<GroupChat>() {
			public GroupChat call() {
				GroupChat c = new GroupChat("localhost", port, nick);
				c.openChannel("Lobby");
				return c;
			}
		});
	}

	public static <T> T onEdt(final Callable<T> job) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(job.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		if (error.get() != null) {
			throw error.get();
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
