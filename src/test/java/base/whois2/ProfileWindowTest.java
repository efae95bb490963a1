package base.whois2;

import static base.ChatTestSupport.onEdt;
import static base.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ani.Stage;
import ani.TextPanelSprite;

import base.ChatTestSupport;
import base.CommonTextField;
import base.GraphicalButton;
import base.TextPanel;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JScrollBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ButtonSprite;

/** The profile window's jobs, run as a user runs them: alice in the channel Lobby of the stand-in. */
public class ProfileWindowTest {
	private static final String FLAGS = "W2_TARGET_WINDOW_ID_FLAGS";
	private ChatTestSupport.Client chat;

	@Before
	public void connect() throws Exception {
		ChatTestSupport.startServer();
		chat = ChatTestSupport.connect("alice");
	}

	@After
	public void close() throws Exception {
		ChatTestSupport.closeAll(chat);
	}

	/** The newest window showing nick, once there is one. */
	private Whois2Frame frame(String nick) throws Exception {
		// Waits until some window for nick exists, then takes the newest, so a second window for
		// the same nick is the one returned.
		waitFor(nick + "'s window", () -> !chat.getW2Manager().getOpenWhois2Frames(nick).isEmpty());
		return onEdt(() -> chat.getW2Manager().getOpenWhois2Frames(nick).lastElement());
	}

	private static boolean flag(Protocol request, String name) {
		// True when the request's FLAGS constant has the ordinal of the named flag.
		return request.getConstAsOrdinal(FLAGS) == Protocol.constOrdinal(FLAGS, name);
	}

	/** The lines a text panel of the window shows. */
	private static String text(Whois2Frame f, String panel) throws Exception {
		// getLineTexts is reached through reflection because it is not public to this package.
		Method lines = TextPanel.class.getDeclaredMethod("getLineTexts");
		lines.setAccessible(true);
		return String.valueOf(lines.invoke(((TextPanelSprite) f.getStage().getSprite(panel)).getPanel()));
	}

	private static int delta(Whois2Frame f) {
		return ((TextPanelSprite) f.getStage().getSprite("MiddleTextPanel")).getPanel().inhalt.getDelta();
	}

	private static <T> T find(Container c, Class<T> kind) {
		// Depth-first over the component tree; the first match in child order wins.
		for (Component child : c.getComponents()) {
			if (kind.isInstance(child)) {
				return kind.cast(child);
			}
			T t = child instanceof Container ? find((Container) child, kind) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static void press(Whois2Frame f, int x, int y) throws Exception {
		onEdt(() -> {
			Stage st = f.getStage();
			st.dispatchEvent(new MouseEvent(st, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			st.dispatchEvent(new MouseEvent(st, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	private static void press(Whois2Frame f, String sprite) throws Exception {
		Rectangle b = onEdt(() -> f.getStage().getSprite(sprite).getStageBounds());
		// Presses the centre of the sprite's stage bounds, which are read on the Swing thread.
		press(f, b.x + b.width / 2, b.y + b.height / 2);
	}

	private static boolean on(Whois2Frame f, String sprite) {
		return f.getStage().getSprite(sprite) != null;
	}

	@Test
	public void w2ShowsTheProfileInANewWindowWithTheMessageBarOnlyWhereMessagesAreAllowed() throws Exception {
		chat.type("/w2 bob");
		Whois2Frame bob = frame("bob");
		waitFor("bob's texts", () -> text(bob, "HeaderTextPanel").contains("bob (31) aus Hamburg"));
		onEdt(() -> {
			assertTrue(bob.getTitle().endsWith("bob"));
			assertTrue(text(bob, "LeftTextPanel").contains("Beruf: Koch"));
			assertTrue(text(bob, "MiddleTextPanel").contains("Ich koche gern"));
			assertTrue(text(bob, "RightTextPanel").contains("Schachclub"));
			assertEquals("Start", bob.getActiveTab());
			assertEquals(new Color(255, 244, 230), bob.getStage().getBackground());
			// bob's content pane is 564 + 58 px high and carol's is 564, because only bob's window
			// shows the message bar.
			assertEquals(564 + 58, bob.getContentPane().getHeight());
			return null;
		});
		chat.type("/w2 carol");
		Whois2Frame carol = frame("carol");
		onEdt(() -> {
			assertNotSame(bob, carol);
			assertEquals(1, carol.getID());
			assertEquals(564, carol.getContentPane().getHeight());
			return null;
		});
	}

	@Test
	public void tabsAskForTheMiddleOnlyShowSubTabsAndIconsAndKeepTheirScrollPosition() throws Exception {
		chat.type("/w2");
		Whois2Frame f = frame("alice");
		waitFor("the start tab", () -> text(f, "MiddleTextPanel").contains("Über mich"));
		int scrolled = onEdt(() -> {
			JScrollBar bar = (JScrollBar) ((TextPanelSprite) f.getStage().getSprite("MiddleTextPanel")).getSchieber().getComponent();
			// Scrolls the middle panel to its end and writes into the header, so that the header
			// can show later whether the tab change replaced it.
			bar.setValue(bar.getMaximum());
			((TextPanelSprite) f.getStage().getSprite("HeaderTextPanel")).print("unchanged");
			return delta(f);
		});
		assertTrue(scrolled > 0);
		int mark = chat.sent.size();
		String fotos = "Fotos:w2/icon_camera.png";
		press(f, "Tab:" + fotos);
		Protocol request = chat.sentSince(mark, "REQUEST_W2");
		assertEquals(fotos, request.get("W2_SELECTED_CENTER_TAB").getString("STRING_ID"));
		// A tab press asks only for the middle column. It sends the held hashes of the tabs, the
		// header and both side columns, with 0 for the centre.
		assertTrue(request.getBoolean("ONLY_CENTER_COLUMN"));
		Protocol held = request.get("W2_HASHCODES");
		Whois2Profile p = f.getProfile();
		assertEquals(p.getTabHash(), held.getInt("HASH_W2_TABS"));
		assertEquals(p.getHeaderHash(), held.getInt("HASH_W2_HEADER"));
		assertEquals(p.getLeftHash(), held.getInt("HASH_W2_LEFTCOLUMN"));
		assertEquals(p.getRightHash(), held.getInt("HASH_W2_RIGHTCOLUMN"));
		assertEquals(0, held.getInt("HASH_W2_CENTERCOLUMN"));
		waitFor("the photos", () -> text(f, "MiddleTextPanel").contains("Meine Fotos"));
		onEdt(() -> {
			assertTrue(text(f, "HeaderTextPanel").contains("unchanged"));
			// The Fotos tab's icon and its sub-tab Alben are grouped under the tab's own sprite.
			assertEquals("Tab:" + fotos, f.getStage().getSprite("Tab:" + fotos + "Icon").getGroupID());
			assertEquals("Tab:" + fotos, f.getStage().getSprite("Tab:Alben").getGroupID());
			return null;
		});
		press(f, "Tab:Alben");
		// Alben shows its text with no edit button.
		waitFor("the albums without an edit button", () -> text(f, "MiddleTextPanel").contains("Sommer 2026") && !on(f, "EDIT_BUTTON"));
		assertEquals("Alben", onEdt(() -> f.getActiveTab()));
		press(f, "Tab:Start");
		// Start comes back at the scroll offset it had before the tab change.
		waitFor("the start tab again at its scroll position", () -> text(f, "MiddleTextPanel").contains("Über mich") && delta(f) == scrolled);
	}

	@Test
	public void historyButtonsGoBackAndForthAndHomeShowsTheOwnProfile() throws Exception {
		chat.type("/w2 bob");
		Whois2Frame f = frame("bob");
		press(f, "Tab:Rezepte");
		waitFor("the recipes", () -> text(f, "MiddleTextPanel").contains("Kürbissuppe"));
		// A tab change alone adds no history, so both HISTORY_NO_ sprites still show.
		assertTrue(onEdt(() -> on(f, "HISTORY_NO_PREV") && on(f, "HISTORY_NO_NEXT")));
		int mark = chat.sent.size();
		// The press at (33, 40) asks for alice's Start tab in this same window and reports bob's
		// profile as closed.
		press(f, 33, 40);
		Protocol request = chat.sentSince(mark, "REQUEST_W2");
		assertEquals("alice", request.getString("NICK"));
		assertEquals(f.getID(), request.getInt("W2_TARGET_WINDOW_ID"));
		assertEquals("Start", request.get("W2_SELECTED_CENTER_TAB").getString("STRING_ID"));
		waitFor("the own profile", () -> text(f, "HeaderTextPanel").contains("alice (24)"));
		assertEquals("bob", chat.sentSince(mark, "CLOSED_W2").getString("NICK"));
		assertTrue(onEdt(() -> on(f, "HISTORY_PREV") && on(f, "HISTORY_NO_NEXT")));
		// Going back returns to bob on the Rezepte tab he was left on, and going forward returns
		// to alice; the history sprites switch to match each step.
		press(f, 58, 42);
		waitFor("bob on his tab", () -> text(f, "MiddleTextPanel").contains("Kürbissuppe") && "Rezepte".equals(f.getActiveTab()));
		assertTrue(onEdt(() -> on(f, "HISTORY_NO_PREV") && on(f, "HISTORY_NEXT")));
		press(f, 79, 42);
		waitFor("alice again", () -> text(f, "HeaderTextPanel").contains("alice (24)") && on(f, "HISTORY_NO_NEXT"));
	}

	@Test
	public void theEditButtonOfTheOwnProfileRunsTheTabsEditCommand() throws Exception {
		chat.type("/w2");
		Whois2Frame f = frame("alice");
		waitFor("the text edit button", () -> f.getStage().getSprite("EDIT_BUTTON") instanceof ButtonSprite);
		int mark = chat.sent.size();
		press(f, "EDIT_BUTTON");
		// On the own profile, the edit button sends its tab's edit command as chat text.
		waitFor("/w2edit start", () -> chat.texts(mark).contains("/w2edit start"));
	}

	@Test
	public void enterOrSendenSendsAPrivateMessageToTheLastChannel() throws Exception {
		chat.type("/w2 bob");
		Whois2Frame f = frame("bob");
		CommonTextField in = onEdt(() -> find(f, CommonTextField.class));
		GraphicalButton send = onEdt(() -> find(f, GraphicalButton.class));
		int mark = chat.sent.size();
		onEdt(() -> {
			Component c = in.getComponent();
			// Three Enter releases: whitespace alone and Shift+Enter send nothing, while plain
			// Enter sends Hallo and replaces the input with the sent card.
			int[][] tries = { { 0 }, { InputEvent.SHIFT_DOWN_MASK }, { 0 } };
			String[] words = { " \t ", "Hallo", "Hallo" };
			for (int i = 0; i < 3; i++) {
				assertTrue(c.isShowing());
				in.setText(words[i]);
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), tries[i][0], KeyEvent.VK_ENTER, '\n'));
			}
			assertFalse("the sent card shows", c.isShowing());
			long t = System.currentTimeMillis();
			// Two presses of the send button 500 ms apart in event time send only the first text.
			for (String word : new String[] { "eins", "zwei" }) {
				in.setText(word);
				send.dispatchEvent(new MouseEvent(send, MouseEvent.MOUSE_PRESSED, t, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				send.dispatchEvent(new MouseEvent(send, MouseEvent.MOUSE_RELEASED, t, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				t += 500;
			}
			return null;
		});
		// Each message goes out as /pm text naming bob, to Lobby, the channel alice last used.
		assertEquals("[/pm sid~w2pm:bob:Hallo, /pm sid~w2pm:bob:eins]", chat.texts(mark).toString());
		assertEquals("Lobby", chat.sentSince(mark, "SEND_TEXT").getString("CHANNEL"));
	}

	@Test
	public void aSavedProfileIsRequestedAgainForTheWindowThatShowsIt() throws Exception {
		chat.type("/w2");
		Whois2Frame alice = frame("alice");
		chat.type("/w2 bob");
		Whois2Frame bob = frame("bob");
		waitFor("bob's texts", () -> text(bob, "HeaderTextPanel").contains("bob (31) aus Hamburg"));
		chat.type("/w2edit start");
		waitFor("the editor", () -> Whois2EditTest.frame() != null && Whois2EditTest.stage().getSprite("city") != null);
		// The header hash held before saving is compared with the one the follow-up request
		// carries.
		int held = onEdt(() -> alice.getProfile().getHeaderHash());
		int mark = chat.sent.size();
		onEdt(() -> {
			Whois2EditTest.field("city").setText("Potsdam");
			Whois2EditTest.press("safe", 0.5);
			return null;
		});
		Protocol request = chat.sentSince(mark, "REQUEST_W2");
		assertEquals("alice", request.getString("NICK"));
		assertEquals(alice.getID(), request.getInt("W2_TARGET_WINDOW_ID"));
		assertTrue(request.get("W2_HASHCODES").getBoolean("VALID"));
		// Saving in the editor asks for alice's profile again, for her own window, with her old
		// hashes still marked valid.
		assertEquals(held, request.get("W2_HASHCODES").getInt("HASH_W2_HEADER"));
		waitFor("alice's new city", () -> text(alice, "HeaderTextPanel").contains("alice (24) aus Potsdam"));
		onEdt(() -> {
			assertEquals("bob", bob.getLastViewedNick());
			assertTrue(text(bob, "HeaderTextPanel").contains("bob (31) aus Hamburg"));
			return null;
		});
		// Only alice's window is refreshed: bob's keeps its nick and text, and no CLOSED_W2 is
		// sent.
		assertNull(chat.first(mark, "CLOSED_W2"));
	}

	@Test
	public void closingSendsClosedW2AndTheNextWindowTakesTheFreedId() throws Exception {
		chat.type("/w2 bob");
		chat.type("/w2 carol");
		chat.type("/w2 alice");
		Whois2Frame carol = frame("carol");
		// carol, opened second, has ID 1, and alice, opened third, has ID 2.
		assertEquals(2, frame("alice").getID());
		assertEquals(1, carol.getID());
		int mark = chat.sent.size();
		onEdt(() -> {
			// A WINDOW_CLOSING event, as the close box sends, makes the client report carol as
			// closed.
			carol.dispatchEvent(new WindowEvent(carol, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertEquals("carol", chat.sentSince(mark, "CLOSED_W2").getString("NICK"));
		chat.type("/w2 carol");
		Whois2Frame again = frame("carol");
		assertNotSame(carol, again);
		// The reopened carol window is a new frame that takes the freed ID 1.
		assertEquals(1, again.getID());
	}

	@Test
	public void aLinkInAProfileTextRunsItsCommand() throws Exception {
		chat.type("/w2 bob");
		Whois2Frame f = frame("bob");
		waitFor("bob's friends", () -> text(f, "RightTextPanel").contains("alice"));
		Point link = onEdt(() -> {
			Stage st = f.getStage();
			Rectangle b = st.getSprite("RightTextPanel").getStageBounds();
			// Moves the mouse down the panel 10 px in from its left edge until the cursor becomes
			// a hand, which marks the first link.
			for (int y = b.y; y < b.y + b.height; y++) {
				st.dispatchEvent(new MouseEvent(st, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, b.x + 10, y, 0, false));
				if (st.getCursor().getType() == Cursor.HAND_CURSOR) {
					return new Point(b.x + 10, y);
				}
			}
			return null;
		});
		assertNotNull(link);
		int mark = chat.sent.size();
		press(f, link.x, link.y);
		assertEquals("/w2 alice", chat.sentSince(mark, "SEND_TEXT").getString("TEXT"));
		// The link sends /w2 alice as chat text and opens a window other than bob's.
		assertNotSame(f, frame("alice"));
	}

	@Test
	public void requestsFallBackToTheActiveWindowAndAnswersForUnknownIdsOpenOne() throws Exception {
		Whois2Manager m = chat.getW2Manager();
		int mark = chat.sent.size();
		onEdt(() -> {
			m.requestProfile("bob", "Start", 0, false, false);
			return null;
		});
		Protocol request = chat.sentSince(mark, "REQUEST_W2");
		// With no window open, the request targets -1 with the noTarget flag and invalid hashes.
		assertEquals(-1, request.getInt("W2_TARGET_WINDOW_ID"));
		assertTrue(flag(request, "noTarget"));
		assertFalse(request.get("W2_HASHCODES").getBoolean("VALID"));
		Whois2Frame bob = frame("bob");
		mark = chat.sent.size();
		onEdt(() -> {
			m.requestProfile("carol", "Start", 0, 5, false, false, false, false);
			return null;
		});
		request = chat.sentSince(mark, "REQUEST_W2");
		assertEquals(5, request.getInt("W2_TARGET_WINDOW_ID"));
		assertTrue(flag(request, "regularTarget"));
		// The unknown target ID 5 is sent as a regular target and names the active window's nick
		// in CLOSED; the answer opens carol's window with ID 1.
		assertEquals("the active window's nick", "bob", request.getString("CLOSED"));
		Whois2Frame carol = frame("carol");
		assertEquals(1, carol.getID());
		int next = chat.sent.size();
		onEdt(() -> {
			assertEquals("bob", bob.getLastViewedNick());
			assertTrue("any nick for the active window", m.wasRequested("zoe", 1));
			// The same check fails for window 0.
			assertFalse(m.wasRequested("zoe", 0));
			m.requestProfile("alice", "Start", 0, true, false);
			return null;
		});
		request = chat.sentSince(next, "REQUEST_W2");
		assertEquals(1, request.getInt("W2_TARGET_WINDOW_ID"));
		// Asking for a new target sends the active window's ID 1 with the newTargetRequested flag.
		assertTrue(flag(request, "newTargetRequested"));
		int before = chat.sent.size();
		onEdt(() -> {
			m.requestProfile("bob", 0, false, true);
			return null;
		});
		request = chat.sentSince(before, "REQUEST_W2");
		assertEquals("the given window, on its tab", 0, request.getInt("W2_TARGET_WINDOW_ID"));
		// The short form names the window directly and falls back to the Start tab.
		assertEquals("Start", request.get("W2_SELECTED_CENTER_TAB").getString("STRING_ID"));
	}
}
