/*
 * Drives the profile editor window through its action commands and synthetic mouse, key and wheel
 * events, then checks the sprites on its stage, the menu's changed-entry marks and the SAVE_W2E
 * messages the client sends. Each test starts a server and connects one client in the @Before step
 * and closes it in the @After step, so windows and sent messages don't carry over between tests.
 * The helpers find the showing editor among all AWT frames, take its stage as the content pane's
 * first component, and reach text fields and scroll bars through the sprites that wrap them. Tests
 * do their stage work inside onEdt blocks and read sent messages past a mark taken before the
 * action, so earlier traffic doesn't count.
 */
package base.whois2;

import static base.ChatTestSupport.onEdt;
import static base.ChatTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ani.Stage;

import base.ChatTestSupport;
import base.CommonTextField;
import base.module.Protocol;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ChatServer;
import unnamed.MenuSprite;
import unnamed.ScrollBarSprite;
import unnamed.SliderSprite;

/** The profile editor as alice opens it in the channel Lobby of the stand-in ("/w2edit group"). */
public class Whois2EditTest {
	/**
	 * The connected client; its sent list, sentSince, first and texts are how the tests see what
	 * the editor sent.
	 */
	private ChatTestSupport.Client chat;

	@Before
	public void connect() throws Exception {
		ChatTestSupport.startServer();
		// Every test acts as the nick "alice", which the save's OWNER_NICK and the reconnect's
		// LOGIN are later checked against.
		chat = ChatTestSupport.connect("alice");
	}

	@After
	public void close() throws Exception {
		// JUnit runs this after every test, failed ones included, so no editor or connection is
		// left for the next test.
		ChatTestSupport.closeAll(chat);
	}

	/**
	 * Returns the first showing Whois2Edit among all frames, or null when none shows; a disposed
	 * editor therefore reads as null, which the close checks depend on.
	 */
	static Whois2Edit frame() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Whois2Edit && f.isShowing()) {
				return (Whois2Edit) f;
			}
		}
		return null;
	}

	/** Types "/w2edit group anchor" and waits for the group, then lets the texts fit. */
	private void open(String group, String anchor) throws Exception {
		// The anchor is added only when given, so a null anchor sends just "/w2edit group".
		chat.type("/w2edit " + group + (anchor == null ? "" : " " + anchor));
		// Ready once the frame shows, the sprite "grp-" plus the group exists, and that sprite's
		// last animation step has reached alpha 255.
		waitFor(group, () -> frame() != null && stage().getSprite("grp-" + group) != null
				&& stage().getSprite("grp-" + group).lastAnimationStep().getAlpha() == 255);
		// An empty task passed through onEdt, run after the wait so that work already queued on
		// the event thread, such as fitting the texts, is done before the test goes on.
		onEdt(() -> null);
	}

	static Stage stage() {
		// Expects a showing editor; with none, frame() is null and this throws
		// NullPointerException.
		return (Stage) frame().getContentPane().getComponent(0);
	}

	private static MenuSprite menu() {
		return (MenuSprite) stage().getSprite("menusprite");
	}

	static CommonTextField field(String id) {
		// A text field sits inside a ScrollBarSprite as its component, while the scroll bar
		// further down is that sprite's scroll component.
		return (CommonTextField) ((ScrollBarSprite) stage().getSprite(id)).getComponent();
	}

	private static JScrollBar scrollBar() {
		return (JScrollBar) ((ScrollBarSprite) stage().getSprite("scrollbarSprite")).getScrollComponent();
	}

	/** A mouse press and release on the stage at x, y of the sprite's placed rectangle. */
	static void press(String id, double fx) {
		Stage stage = stage();
		Rectangle r = stage.getSprite(id).getStageBounds();
		int x = r.x + (int) (r.width * fx);
		int y = r.y + r.height / 2;
		// The move comes first so any hover state is set before the press and release, as with a
		// real pointer; these events carry no button mask.
		for (int type : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			stage.dispatchEvent(new MouseEvent(stage, type, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
		}
	}

	/** Scrolls the sprite into view first, as a user would. */
	private static void pressInView(String id) {
		// The command "scrollTo-" plus the id makes the editor scroll the sprite into view first,
		// so its stage bounds lie where the press lands.
		act("scrollTo-" + id);
		press(id, 0.5);
	}

	private static void act(String command) {
		// Commands reach the editor directly as action events from the frame itself, with no
		// button involved.
		frame().actionPerformed(new ActionEvent(frame(), ActionEvent.ACTION_PERFORMED, command));
	}

	/** A click at the field's left end, given to the window as the mouse gives it. */
	private static void click(String id) {
		Whois2Edit f = frame();
		Component c = field(id).getComponent();
		// Two pixels in from the field's left edge at half its height, converted to frame
		// coordinates so the window routes the event as it would a real click; only the press
		// carries BUTTON1_DOWN_MASK.
		Point p = SwingUtilities.convertPoint(c, 2, c.getHeight() / 2, f);
		for (int type : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			f.dispatchEvent(new MouseEvent(f, type, System.currentTimeMillis(), type == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
		}
	}

	/** An X typed where the keyboard focus is. */
	private static void typeX() {
		// With no focus owner nothing is typed, so a field that didn't get the focus keeps its
		// text.
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (owner != null) {
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'X'));
		}
	}

	/**
	 * Returns the STRING_VALUE of the first W2E_ENTRY whose STRING_ID equals id, or null when none
	 * has it, so an omitted entry can be told apart from an empty "" one.
	 */
	private static String entry(Protocol save, String id) {
		for (Object o : save.getArray("W2E_ENTRY")) {
			if (id.equals(((Protocol) o).getString("STRING_ID"))) {
				return ((Protocol) o).getString("STRING_VALUE");
			}
		}
		return null;
	}

	/** The stand-in answers in order: once bob's profile window opens, what was sent before is answered. */
	private void answered() throws Exception {
		chat.type("/w2 bob");
		waitFor("bob's profile window", () -> !chat.getW2Manager().getOpenWhois2Frames("bob").isEmpty());
	}

	@Test
	public void opensWithMenuSelectedGroupAndAnchorInView() throws Exception {
		// Opened on a group other than start: the menu marks only that group, start's group sprite
		// has alpha 0, and the guestbook slider shows 10.
		open("gaestebuch", null);
		onEdt(() -> {
			assertArrayEquals(new String[] { "gaestebuch" }, menu().getChangedEntries());
			assertEquals(0, stage().getSprite("grp-start").lastAnimationStep().getAlpha());
			assertEquals(10, ((SliderSprite) stage().getSprite("guestbookPerPage")).getValue());
			assertNotNull(stage().getSprite("bullet:label:guestbookGreeting"));
			return null;
		});
		// With the anchor "slider~1", a sprite far down the start group, the scroll bar is enabled
		// and moved past 1.
		open("start", "slider~1");
		assertTrue(onEdt(() -> scrollBar().isEnabled() && scrollBar().getValue() > 1));
	}

	@Test
	public void switchingMarksEditedGroupsAndTabWheelMoveAndScroll() throws Exception {
		open("start", null);
		onEdt(() -> {
			// Changed and then set back to its loaded text "Berlin", so start counts as unchanged
			// when it is left.
			field("city").setText("Hamburg");
			field("city").setText("Berlin");
			press("menusprite", 0.5);
			// leaving start back at its baseline marks nothing; the menu press selected fotos
			assertArrayEquals(new String[] { "fotos" }, menu().getChangedEntries());
			// Start now really differs from its baseline, so leaving it marks it next to the
			// selected fotos.
			act("showContent-start");
			field("city").setText("Hamburg");
			act("showContent-fotos");
			assertArrayEquals(new String[] { "start", "fotos" }, menu().getChangedEntries());
			act("showContent-start");
			Component city = field("city").getComponent();
			// Tab moves the stage's internal focus from city to hobbies and Shift-Tab moves it
			// back, checked by sprite id.
			city.dispatchEvent(new KeyEvent(city, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
			assertEquals("hobbies", stage().getInternalFocus().getID());
			Component hobbies = field("hobbies").getComponent();
			hobbies.dispatchEvent(new KeyEvent(hobbies, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t'));
			assertEquals("city", stage().getInternalFocus().getID());
			// the field below the visible part is scrolled into view
			Component languages = field("languages").getComponent();
			// Tab from languages goes to messengerField~0, which lies below the visible part, so
			// the scroll bar moves past 1.
			languages.dispatchEvent(new KeyEvent(languages, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
			assertEquals("messengerField~0", stage().getInternalFocus().getID());
			int scrolled = scrollBar().getValue();
			assertTrue(scrolled > 1);
			// A wheel event with rotation -1 and 3 units at point 400,300 must scroll back up,
			// lowering the value.
			stage().dispatchEvent(new MouseWheelEvent(stage(), MouseWheelEvent.MOUSE_WHEEL, 0, 0, 400, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
			assertTrue(scrollBar().getValue() < scrolled);
			return null;
		});
	}

	@Test
	public void savesTypedTextsAndMovedSlidersAndClosesOnSuccessOnly() throws Exception {
		open("start", null);
		// Size of the sent list before the save, so sentSince finds only the SAVE_W2E sent after
		// it.
		int mark = chat.sent.size();
		onEdt(() -> {
			field("city").setText("Hamburg");
			// A press at 95% of the slider's width, sent in the save as "10".
			press("mood", 0.95);
			// This age is sent along; the editor stays open after the save, so the answer to this
			// save keeps it.
			field("age").setText("1234");
			press("safe", 0.5);
			return null;
		});
		// Saving one group sends that group's sprite id "grp-start" as STRING_ID and the owner's
		// nick.
		Protocol save = chat.sentSince(mark, "SAVE_W2E");
		assertEquals("grp-start", save.getString("STRING_ID"));
		assertEquals("alice", save.getString("OWNER_NICK"));
		assertEquals("Hamburg", entry(save, "city"));
		assertEquals("10", entry(save, "mood"));
		// Only after the answer to the later "/w2 bob" arrives is the answer to the first save
		// sure to have been handled.
		answered();
		int again = chat.sent.size();
		onEdt(() -> {
			assertNotNull("a refused save keeps the editor", frame());
			field("age").setText("25");
			press("safe", 0.5);
			return null;
		});
		// The second save carries the new age, and after it the editor closes.
		assertEquals("25", entry(chat.sentSince(again, "SAVE_W2E"), "age"));
		waitFor("the editor closed", () -> frame() == null);
	}

	@Test
	public void multiGroupSaveSendsNoIdAndItsResultCloses() throws Exception {
		open("start", null);
		int mark = chat.sent.size();
		onEdt(() -> {
			field("city").setText("Hamburg");
			act("showContent-fotos");
			// Edits in two groups, start and fotos, before one save.
			field("photoCaption").setText("Am Meer");
			press("safe", 0.5);
			return null;
		});
		Protocol save = chat.sentSince(mark, "SAVE_W2E");
		// A save spanning two groups sends no STRING_ID, yet it holds the entries of both groups
		// and still closes the editor.
		assertNull(save.getString("STRING_ID"));
		assertEquals("Hamburg", entry(save, "city"));
		assertEquals("Am Meer", entry(save, "photoCaption"));
		waitFor("the editor closed", () -> frame() == null);
	}

	@Test
	public void closingWithoutChangesOrForcedSendsNothingAndSaveAllSends() throws Exception {
		open("start", null);
		int mark = chat.sent.size();
		onEdt(() -> {
			// With no changes, "dispose" closes at once.
			act("dispose");
			assertNull(frame());
			return null;
		});
		open("start", null);
		onEdt(() -> {
			field("city").setText("Hamburg");
			// Cancel with a changed field closes too and sends no SAVE_W2E, which first(mark, ...)
			// confirms.
			press("cancel", 0.5);
			assertNull(frame());
			assertNull(chat.first(mark, "SAVE_W2E"));
			return null;
		});
		open("start", null);
		onEdt(() -> {
			field("city").setText("Hamburg");
			// "safeAllAndDispose" closes and sends the change, so the only SAVE_W2E after the mark
			// holds city "Hamburg".
			act("safeAllAndDispose");
			assertNull(frame());
			return null;
		});
		assertEquals("Hamburg", entry(chat.sentSince(mark, "SAVE_W2E"), "city"));
	}

	@Test
	public void addsEntriesUpToTheMaximumAndRemovesThem() throws Exception {
		open("start", null);
		int mark = chat.sent.size();
		onEdt(() -> {
			// Row height is 29: each added messenger field sits 29 below the last, so field 1 is
			// at y0 + 29.
			int y0 = stage().getSprite("messengerField~0").lastAnimationStep().y;
			// Six presses, but only fields ~0 to ~4 exist afterwards, so a press beyond five
			// fields adds nothing.
			for (int i = 0; i < 6; i++) {
				pressInView("messengerButton");
			}
			assertEquals(y0 + 29, stage().getSprite("messengerField~1").lastAnimationStep().y);
			assertNotNull(stage().getSprite("messengerField~4"));
			assertNull(stage().getSprite("messengerField~5"));
			// The add button moves with the list to the last row's y, y0 + 4 * 29.
			assertEquals(y0 + 4 * 29, stage().getSprite("messengerButton").lastAnimationStep().y);
			for (int i = 0; i < 5; i++) {
				field("messengerField~" + i).setText("m" + i);
			}
			// Removing field 1 shifts the later texts up one place: m2 is now in field 1, m4 in
			// field 3, field 4 is gone and the button rises one row.
			pressInView("messengerRemove~1");
			assertEquals("m2", field("messengerField~1").getText());
			assertEquals("m4", field("messengerField~3").getText());
			assertNull(stage().getSprite("messengerField~4"));
			assertEquals(y0 + 3 * 29, stage().getSprite("messengerButton").lastAnimationStep().y);
			// Three more removals at index 0 leave one field.
			for (int i = 0; i < 3; i++) {
				pressInView("messengerRemove~0");
			}
			// Removing the last remaining field doesn't drop it but empties its text.
			pressInView("messengerRemove~0");
			assertEquals("", field("messengerField~0").getText());

			int sliderY = stage().getSprite("slider~1").lastAnimationStep().y;
			assertTrue(sliderY > y0);
			// Removing slider 1 also removes the sprite "cutomSliderTextL".
			pressInView("removeSlider~1");
			assertNull(stage().getSprite("slider~1"));
			assertNull(stage().getSprite("cutomSliderTextL"));
			press("safe", 0.5);
			return null;
		});
		// The save holds the emptied field ~0 as "", and neither the removed slider nor field ~1.
		Protocol save = chat.sentSince(mark, "SAVE_W2E");
		assertNull(entry(save, "slider~1"));
		assertEquals("", entry(save, "messengerField~0"));
		assertNull(entry(save, "messengerField~1"));
		waitFor("the editor closed", () -> frame() == null);
	}

	@Test
	public void buttonsRunTheirCommands() throws Exception {
		open("fotos", null);
		int mark = chat.sent.size();
		onEdt(() -> {
			press("viewProfile", 0.5);
			press("photoHelp", 0.5);
			press("help", 0.5);
			return null;
		});
		// Each button sends one chat text: "viewProfile" sends "/w2", and both help buttons send
		// "/h w2e".
		assertEquals(Arrays.asList("/w2", "/h w2e", "/h w2e"), chat.texts(mark));
	}

	@Test
	public void offlineCoverTakesTheMouseFromTheFieldsUntilReconnected() throws Exception {
		open("start", null);
		// Stopping the server makes the editor lay its offline cover, waited for by its reconnect
		// button.
		ChatTestSupport.server.stop();
		waitFor("the offline cover", () -> stage().getSprite("reconnectButton") != null);
		onEdt(() -> {
			click("city");
			return null;
		});
		onEdt(() -> {
			typeX();
			JTextField city = (JTextField) field("city").getComponent();
			// Under the cover the click reaches no field: the caret stays at the end and the typed
			// X doesn't change "Berlin".
			assertEquals("the click did not place the caret", city.getText().length(), city.getCaretPosition());
			assertEquals("Berlin", city.getText());
			return null;
		});
		int port = ChatTestSupport.port;
		// A new server on the same port, so the reconnect finds it where the first one was.
		ChatTestSupport.server = new ChatServer(new File("stubs/data"));
		ChatTestSupport.server.start(port);
		int mark = chat.sent.size();
		onEdt(() -> {
			press("reconnectButton", 0.5);
			return null;
		});
		// Reconnecting logs in again as the same nick.
		assertEquals("alice", chat.sentSince(mark, "LOGIN").getString("NICK"));
		waitFor("the cover gone", () -> stage().getSprite("reconnectButton") == null);
		onEdt(() -> {
			click("city");
			return null;
		});
		// Once the cover is gone, a click focuses the field and places the caret at its left end,
		// so the X lands first: "XBerlin".
		waitFor("the field's focus", () -> field("city").getComponent().isFocusOwner());
		onEdt(() -> {
			typeX();
			assertEquals("XBerlin", field("city").getText());
			return null;
		});
	}

	@Test
	public void aheadActionsRunLastFirstAndBangSkipsTheMark() throws Exception {
		open("start", null);
		onEdt(() -> {
			field("city").setText("Hamburg");
			// The part after "|AheadAction:" runs before showContent-fotos, and its "!" leaves the
			// group it leaves unmarked, so start, though changed, and gaestebuch stay unmarked and
			// only fotos is marked.
			act("showContent-fotos|AheadAction:!showContent-gaestebuch");
			assertArrayEquals(new String[] { "fotos" }, menu().getChangedEntries());
			// With 1 and 3 taken and 5 given, the free id found is 2.
			assertEquals(2, Whois2Edit.findNextFreeID(5, new HashSet(Arrays.asList(1, 3))));
			return null;
		});
	}
}
