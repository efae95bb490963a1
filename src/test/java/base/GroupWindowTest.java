package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.module.Protocol;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.W2GroupHandler;
import unnamed.Whois2Window;

public class GroupWindowTest {
	static List<Whois2Window> windows(String title) {
		List<Whois2Window> l = new ArrayList<Whois2Window>();
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Whois2Window && f.isShowing() && f.getTitle().equals(title)) {
				l.add((Whois2Window) f);
			}
		}
		return l;
	}

	private static Protocol group(String id, String title, String... panels) {
		Protocol m = new Protocol("SERVE_W2GROUP");
		m.setString("STRING_ID", id);
		m.setString("TITLE", title);
		for (String panel : panels) {
			// Each named panel gets a TEXTPANELTEXT sub-message whose TEXT is the panel's own
			// name.
			Protocol sub = m.newProtocol(panel);
			Protocol t = sub.newProtocol("TEXTPANELTEXT");
			t.setString("TEXT", panel);
			sub.set("TEXTPANELTEXT", t);
			m.set(panel, sub);
		}
		return Protocol.decodeFromString(m.encodeInString(m));
	}

	private static W2GroupHandler handler(GroupChat chat) {
		// Relies on the W2GroupHandler being the first entry in handlers.
		return (W2GroupHandler) chat.handlers.get(0);
	}

	@Test
	public void typedW2GroupAndRequestGroupOpenTheGroupWindow() throws Exception {
		ChatTestSupport.startServer();
		final GroupChat chat = ChatTestSupport.connect("alice");
		ChatTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				chat.sendWithAppletCommands("/w2group schach", null);
				// The test then waits for exactly one showing window per group, found by the
				// titles that come back.
				handler(chat).requestGroup(2, "wandern", 40000, 7, "bob");
				return null;
			}
		});
		ChatTestSupport.waitFor("both group windows", new Callable<Boolean>() {
			public Boolean call() {
				return windows("Schachclub").size() == 1 && windows("Wanderfreunde").size() == 1;
			}
		});
		ChatTestSupport.server.stop();
	}

	@Test
	public void requestGroupNarrowsTheMembersToShort() {
		GroupChatTest.Recording chat = new GroupChatTest.Recording();
		handler(chat).requestGroup(5, "title", 40000, 3, "bob");
		Protocol p = chat.sent.get(0);
		assertEquals("REQUEST_W2GROUP", p.getType());
		assertEquals("title", p.getString("STRING_ID"));
		assertEquals(5, p.getInt("INT_ID"));
		// MEMBERTYPE is sent as a short, so 40000 wraps to 40000 - 65536 = -25536.
		assertEquals(-25536, p.getShort("MEMBERTYPE"));
		assertEquals(3, p.getShort("PAGE"));
		assertEquals("bob", p.getString("SOURCEID"));
	}

	@Test
	public void oneWindowPerGroupKeptUntilItCloses() throws Exception {
		final W2GroupHandler h = handler(new GroupChatTest.Recording());
		Whois2Window first = ChatTestSupport.onEdt(new Callable<Whois2Window>() {
			public Whois2Window call() {
				// treat reports the first message as handled. The second, with a null title, goes
				// to the same window and leaves its title Eins.
				assertTrue(h.treat(group("g1", "Eins", "W2GROUP_HEADER")));
				h.treat(group("g1", null, "W2GROUP_CENTER_COLUMN"));
				return windows("Eins").get(0);
			}
		});
		assertEquals("a message without a title keeps it, and no second window opens", 1, windows("Eins").size());
		Whois2Window again = ChatTestSupport.onEdt(new Callable<Whois2Window>() {
			public Whois2Window call() {
				h.treat(group("g1", "Eins"));
				return windows("Eins").get(0);
			}
		});
		// A later message for g1 returns the very window that opened first.
		assertSame(first, again);
		final boolean[] closed = new boolean[1];
		ChatTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				first.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						closed[0] = true;
					}
				});
				first.dispose();
				return null;
			}
		});
		// the handler heard the close before this later listener
		ChatTestSupport.waitFor("the closed window", new Callable<Boolean>() {
			public Boolean call() {
				return closed[0];
			}
		});
		Whois2Window reopened = ChatTestSupport.onEdt(new Callable<Whois2Window>() {
			public Whois2Window call() {
				// Once the first window has closed, the next message for g1 opens a new one.
				h.treat(group("g1", "Eins"));
				return windows("Eins").get(0);
			}
		});
		assertNotSame(first, reopened);
	}
}
