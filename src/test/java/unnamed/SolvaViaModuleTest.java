/*
 * Lets the client load the room module from the server, opens the profile of the nick "alice" on
 * the tab TAB, and checks the room's sprites, layout, click commands, overlays, hover editors and
 * the module's handling of room messages. The module is found among the listeners for
 * "W2_TAB_CHANGED" on GroupChat.propertySupport, so the @Before step waits until it has registered
 * there before opening the window. ask opens a second raw connection to fetch server messages that
 * tests alter and feed back through treat on the event thread or through the server's first
 * session. Positions come from sprites' stage bounds, clicks are dispatched to the stage, and the
 * hover tests move the real pointer with Robot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.ChatTestSupport;
import base.GroupChat;
import base.module.Protocol;
import base.whois2.Whois2Frame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JScrollBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The room module as GroupChat loads it from the stand-in and feeds it, with alice's profile open
 * on the room tab.
 */
public class SolvaViaModuleTest {
	/**
	 * Tab the room is shown on, used both for visitMe and for the REQUEST_W2 in ask.
	 */
	private static final String TAB = "Weihnachten";
	private ChatTestSupport.Client chat;
	/**
	 * Size of the sent list when the last window was opened, so texts(mark) holds only what was
	 * sent after that.
	 */
	private int mark;
	private SolvaViaModule module;
	private Stage alice;

	@Before
	public void openAlicesRoom() throws Exception {
		// the module reads where the pointer really is: away from the windows
		new Robot().mouseMove(0, 0);
		ChatTestSupport.startServer();
		chat = ChatTestSupport.connect("alice");
		waitFor("the module", new Callable<Boolean>() {
			public Boolean call() {
				List<SolvaViaModule> now = modules();
				// Keeps the first registered module in the field for treat and replacePresent.
				module = now.isEmpty() ? null : now.get(0);
				return module != null;
			}
		});
		// The first tree segment "seg:1" showing means the room is built.
		alice = open("alice", "seg:1");
	}

	/** Closing the channel closes the windows; the modules' listeners go with the client. */
	@After
	public void close() throws Exception {
		ChatTestSupport.closeAll(chat);
	}

	private static List<SolvaViaModule> modules() {
		List<SolvaViaModule> l = new ArrayList<SolvaViaModule>();
		// Counts each registration, so a module added twice would show up twice.
		for (PropertyChangeListener p : GroupChat.propertySupport.getPropertyChangeListeners("W2_TAB_CHANGED")) {
			if (p instanceof SolvaViaModule) {
				l.add((SolvaViaModule) p);
			}
		}
		return l;
	}

	private static void waitFor(String what, Callable<Boolean> c) throws Exception {
		ChatTestSupport.waitFor(what, c);
	}

	private static Callable<Boolean> shown(final Stage s, final String id, final boolean shown) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Compares presence with the wanted state, so one callable waits for a sprite to
				// appear or to go.
				return (s.getSprite(id) != null) == shown;
			}
		};
	}

	/** Opens nick's profile as "/w2 nick" does and goes to the room tab, waiting for the sprite id. */
	private Stage open(final String nick, String id) throws Exception {
		chat.send(null, "/w2 " + nick);
		waitFor(nick + "'s window", new Callable<Boolean>() {
			public Boolean call() {
				return !chat.getW2Manager().getOpenWhois2Frames(nick).isEmpty();
			}
		});
		final Whois2Frame f = frame(nick);
		ChatTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				// visitMe moves the new window to TAB; the wait after it is for the given sprite
				// on that window's stage.
				chat.visitMe(nick, f, TAB, null, false);
				return null;
			}
		});
		waitFor(id, shown(f.getStage(), id, true));
		// The mark is taken after the window is open, so what opening sent is left out.
		mark = chat.sent.size();
		return f.getStage();
	}

	private Whois2Frame frame(String nick) {
		return chat.getW2Manager().getOpenWhois2Frames(nick).get(0);
	}

	/** Presses (or moves over) the middle of the sprite, as the mouse does. */
	private static void mouse(final Stage s, final String id, final int type) throws Exception {
		ChatTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				Rectangle r = s.getSprite(id).getStageBounds();
				// x lies a third of the way across and y at the middle: bounds 100, 20, 90, 40
				// give the point 130, 40.
				s.dispatchEvent(new MouseEvent(s, type, System.currentTimeMillis(), 0, r.x + r.width / 3, (int) r.getCenterY(), 1, false, MouseEvent.BUTTON1));
				return null;
			}
		});
	}

	private static Rectangle bounds(Stage s, String id) {
		return s.getSprite(id).getStageBounds();
	}

	/** What the stand-in answers to msgs sent as alice, up to the message of type last, decoded. */
	private static Map<String, Protocol> ask(String last, String... texts) throws Exception {
		// A separate connection logging in as "alice"; the 5 second read timeout makes a missing
		// answer fail with SocketTimeoutException instead of hanging.
		Socket so = new Socket("localhost", ChatTestSupport.port);
		so.setSoTimeout(5000);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(so.getOutputStream(), "UTF-8"), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), "UTF-8"));
		Protocol p = new Protocol("LOGIN");
		p.setString("NICK", "alice");
		out.println(p.encodeInString(p));
		p = new Protocol("REQUEST_W2");
		p.setString("NICK", "alice");
		Protocol tab = new Protocol("W2_SELECTED_CENTER_TAB");
		tab.setString("STRING_ID", TAB);
		p.set("W2_SELECTED_CENTER_TAB", tab);
		out.println(p.encodeInString(p));
		for (String t : texts) {
			p = new Protocol("SEND_TEXT");
			p.setString("TEXT", t);
			out.println(p.encodeInString(p));
		}
		Map<String, Protocol> got = new HashMap<String, Protocol>();
		// Reads until a message of type last arrives; a later message of a type replaces an
		// earlier one in the map, and the rest of the stream is dropped on close.
		while (!got.containsKey(last)) {
			p = Protocol.decodeFromString(in.readLine());
			got.put(p.getType(), p);
		}
		so.close();
		return got;
	}

	private void treat(final Protocol p) throws Exception {
		ChatTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				// The module's treat runs on the event thread through onEdt, like the other stage
				// work here.
				module.treat(p);
				return null;
			}
		});
	}

	@Test
	public void loadRegistersOnceAndALaterLoadOnlyChangesTheConfig() throws Exception {
		// The module is registered exactly once for "W2_CLOSED".
		assertEquals(1, Collections.frequency(Arrays.asList(GroupChat.propertySupport.getPropertyChangeListeners("W2_CLOSED")), module));
		int count = modules().size();
		Protocol load = ask("LOAD_MODULE").get("LOAD_MODULE");
		((Protocol) load.getArray("STRING_MAP_ENTRY").get(0)).setString("STRING_VALUE", "Start");
		ChatTestSupport.server.sessions().get(0).send(load);
		waitFor("no room on the Weihnachten tab", shown(alice, "roomRoot", false));
		assertEquals(count, modules().size());
	}

	@Test
	public void theRoomIsLaidOutOnTheRoomTabOfNicksWithATree() throws Exception {
		for (String id : new String[] { "calendar", "fire", "phLeft", "phRight", "helpLink", "pres7", "tag3", "btnDecorate" }) {
			assertNotNull(id, alice.getSprite(id));
		}
		assertNull(alice.getSprite("tag4"));
		// the trunk stands on y 310 of the room (top-left 184,107), the next segment 35 higher
		assertEquals(new Rectangle(359, 372, 40, 45), bounds(alice, "seg:5"));
		assertEquals(382, bounds(alice, "seg:4").getMaxY(), 0);
		Rectangle first = bounds(alice, "btnOpenPresent");
		Rectangle last = bounds(alice, "btnDecorate");
		assertEquals(507, first.y);
		// The row of buttons at y 507 has equal outer gaps within 1 pixel: from the room's left
		// edge 184 to the first button, and from the last button's right end to x 574.
		assertEquals(first.x - 184, 574 - last.getMaxX(), 1);
		// The buttons touch: btnOpenOrnament starts where btnOpenPresent ends.
		assertEquals(first.getMaxX(), bounds(alice, "btnOpenOrnament").x, 0);
		assertTrue(bounds(alice, "tag3Txt").width <= 65);
		// bob's window shows no room, only the middle text panel.
		Stage bob = open("bob", "MiddleTextPanel");
		// the stand-in answers in order: carol's room comes after bob's answer
		Stage carol = open("carol", "seg:8");
		assertNull(bob.getSprite("roomRoot"));
		// carol's room offers giving a present and not opening one.
		assertNotNull(carol.getSprite("btnGivePresent"));
		assertNull(carol.getSprite("btnOpenPresent"));
		JScrollBar sb = (JScrollBar) ((ScrollBarSprite) carol.getSprite("roomScrollbar")).getScrollComponent();
		assertTrue(sb.isEnabled());
		int y = bounds(carol, "seg:1").y;
		// Setting carol's room scroll bar to -100 moves seg:1 down by 100, while alice's room
		// scroll bar stays disabled.
		sb.setValue(-100);
		assertEquals(y + 100, bounds(carol, "seg:1").y);
		assertFalse(((JScrollBar) ((ScrollBarSprite) alice.getSprite("roomScrollbar")).getScrollComponent()).isEnabled());
	}

	@Test
	public void clicksSendTheirCommands() throws Exception {
		// the upgrade's unpaid answer covers the room, so it comes last
		for (String id : new String[] { "calendar", "helpLink", "tag1", "btnDecorate", "btnUpgradeTree" }) {
			mouse(alice, id, MouseEvent.MOUSE_PRESSED);
		}
		waitFor("five texts", new Callable<Boolean>() {
			public Boolean call() {
				return chat.texts(mark).size() == 5;
			}
		});
		// tag1 sends the present command with number 2; the upgrade's command carries the owner's
		// nick.
		assertEquals("[/kalender sid~solvaviaWall, /h solvavia, /solvavia openpresent:alice:2, /solvavia decorate, "
				+ "/solvavia sid~solvaViaOwnUpgrade:upgradetree:alice]", chat.texts(mark).toString());
	}

	@Test
	public void openingAPresentPopsItAndMovesTheOthers() throws Exception {
		// pres1's place before opening; pres2's group must end there at full alpha.
		final Point place = bounds(alice, "pres1Grp").getLocation();
		mouse(alice, "pres1", MouseEvent.MOUSE_PRESSED);
		waitFor("the opened present gone", shown(alice, "pres1Grp", false));
		waitFor("present 2 in the first place", new Callable<Boolean>() {
			public Boolean call() {
				Sprite g = alice.getSprite("pres2Grp");
				return g != null && g.getStageBounds().getLocation().equals(place) && g.getCurrentAnimationStep().getAlpha() == 255;
			}
		});
		// Opening sends one command and patches the room without another click command.
		assertEquals("[/solvavia openpresent:alice:1]", chat.texts(mark).toString());
		// a rebuild from the patched tree (here: toggling the debug labels) shows the same
		mouse(alice, "test17", MouseEvent.MOUSE_PRESSED);
		assertNull(alice.getSprite("pres1Grp"));
		assertEquals(place, bounds(alice, "pres2Grp").getLocation());
	}

	@Test
	public void aShopAnswerCoversTheWindowUntilClosedThenTheNextShows() throws Exception {
		mouse(alice, "btnOpenPresent", MouseEvent.MOUSE_PRESSED);
		// Two shop presses: the first answer's overlay covers the room and the second waits.
		mouse(alice, "btnOpenOrnament", MouseEvent.MOUSE_PRESSED);
		waitFor("the overlay", shown(alice, "overlayText", true));
		final Sprite first = alice.getSprite("waOverlay");
		final Whois2Frame f = frame("alice");
		ChatTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				chat.sendWithAppletCommands("/solvavia closeoverlay", f);
				return null;
			}
		});
		waitFor("the next overlay", new Callable<Boolean>() {
			public Boolean call() {
				// A different waOverlay object than the first one means the next answer is shown.
				return alice.getSprite("waOverlay") != null && alice.getSprite("waOverlay") != first;
			}
		});
		assertEquals(2, chat.texts(mark).size());
	}

	@Test
	public void aWindowOfTheNickOnAnotherTabLeavesShopAndPresentsToTheRoomAndKeepsItsText() throws Exception {
		chat.type("/w2 alice");
		waitFor("a second window of alice", new Callable<Boolean>() {
			public Boolean call() {
				return chat.getW2Manager().getOpenWhois2Frames("alice").size() == 2;
			}
		});
		final Vector<Whois2Frame> fl = chat.getW2Manager().getOpenWhois2Frames("alice");
		ChatTestSupport.onEdt(new Callable<Object>() {
			public Object call() {
				// Two windows of the same nick: the first goes to Start, the second to the room
				// tab.
				chat.visitMe("alice", fl.get(0), "Start", null, false);
				chat.visitMe("alice", fl.get(1), TAB, null, false);
				return null;
			}
		});
		final Stage start = fl.get(0).getStage();
		final Stage room = fl.get(1).getStage();
		waitFor("the room in the second window", shown(room, "seg:1", true));
		waitFor("the first window on Start", shown(start, "roomRoot", false));
		mouse(room, "btnOpenPresent", MouseEvent.MOUSE_PRESSED);
		waitFor("the shop over the room", shown(room, "overlayText", true));
		// Typed rather than clicked, since the shop overlay covers the room; the present still
		// leaves the room.
		chat.type("/solvavia openpresent:alice:1");
		waitFor("the opened present gone", shown(room, "pres1Grp", false));
		// The window on Start still has text in its middle panel.
		assertTrue(((TextPanelSprite) start.getSprite("MiddleTextPanel")).getPanel().getContentHeight() > 0);
	}

	/** Moves the real pointer to and fro at dx, dy of segment 4's top-left corner until the sprite is shown or gone. */
	private void hover(int dx, int dy, String id, boolean shown) throws Exception {
		final Whois2Frame f = frame("alice");
		Point at = ChatTestSupport.onEdt(new Callable<Point>() {
			public Point call() {
				// Brought to front so the pointer lands on this window; the point is seg:4's
				// top-left corner on screen.
				ClientSettings.bringToFront(f);
				Point p = alice.getLocationOnScreen();
				Rectangle r = bounds(alice, "seg:4");
				return new Point(p.x + r.x, p.y + r.y);
			}
		});
		Robot robot = new Robot();
		for (int i = 0; i < 100 && !ChatTestSupport.onEdt(shown(alice, id, shown)); i++) {
			// Up to 100 moves 100 ms apart, about 10 seconds in all; i % 2 shifts x by one pixel
			// each time so every move is a real motion.
			robot.mouseMove(at.x + dx + i % 2, at.y + dy);
			Thread.sleep(100);
		}
		// Asserts the final state once the loop ends.
		waitFor(id, shown(alice, id, shown));
	}

	@Test
	public void editButtonsShowOnlyWhileOverASegmentWithCandles() throws Exception {
		hover(3, 3, "editor:ORNAMENT:4:0", true);
		// The editor button's click function sends a shop command naming the slot ORNAMENT:4:0.
		assertEquals("chat:/shop sid~solvaViaItem:shop:selectmode:ORNAMENT:4:0", alice.getSprite("editor:ORNAMENT:4:0").getClickFunction());
		assertNull(alice.getSprite("editor:CANDLE:4:0"));
		// 150 pixels left of the segment the editor button goes again.
		hover(-150, 3, "editor:ORNAMENT:4:0", false);
	}

	@Test
	public void afterTheLastPresentIsOpenedTheTreeTakesInputAgain() throws Exception {
		// in test mode the debug buttons lie over the last place, so the present's command is typed
		chat.type("/solvavia openpresent:alice:7");
		waitFor("the opened present gone", shown(alice, "pres7Grp", false));
		hover(3, 3, "editor:ORNAMENT:4:0", true);
	}

	@Test
	public void aHoveredPresentGrowsAndShowsItsTag() throws Exception {
		// tag5 is hidden until pres6 is hovered; then pres6 scales to 1.1 and tag5 reaches alpha
		// 255.
		assertEquals(0, alice.getSprite("tag5").getCurrentAnimationStep().getAlpha());
		mouse(alice, "pres6", MouseEvent.MOUSE_MOVED);
		waitFor("the grown present", new Callable<Boolean>() {
			public Boolean call() {
				return alice.getSprite("pres6").getCurrentAnimationStep().getScale() == 1.1f
						&& alice.getSprite("tag5").getCurrentAnimationStep().getAlpha() == 255;
			}
		});
	}

	@Test
	public void testModeShowsDebugCommandsThatToggleTheSlotLabels() throws Exception {
		// The debug buttons sit at alpha 1 until hovered, then at 255.
		assertEquals(1, alice.getSprite("debugButtons").getCurrentAnimationStep().getAlpha());
		mouse(alice, "test17", MouseEvent.MOUSE_MOVED);
		assertEquals(255, alice.getSprite("debugButtons").getCurrentAnimationStep().getAlpha());
		assertEquals(0, labels(alice, "seg:4"));
		// Pressing test17 adds nine text sprites to segment 4's group, where there were none.
		mouse(alice, "test17", MouseEvent.MOUSE_PRESSED);
		waitFor("slot labels", new Callable<Boolean>() {
			public Boolean call() {
				return labels(alice, "seg:4") == 9;
			}
		});
		// carol's room has no debug buttons.
		assertNull(open("carol", "seg:8").getSprite("debugButtons"));
	}

	private static int labels(Stage s, String group) {
		int n = 0;
		for (Object o : s.getSpritesOfGroup(group)) {
			// Counts only TextSprite members of the group.
			n += o instanceof TextSprite ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theCalendarAndFireConfigsMayBeMissing() throws Exception {
		Protocol config = ask("ROOM_CONFIG").get("ROOM_CONFIG");
		// Both arrays set to null and the message round-tripped: the calendar goes, no fire is
		// shown, and the tree stays.
		config.setArray("XMAS_CALENDAR_CONFIG", null);
		config.setArray("XMAS_FIRE_CONFIG", null);
		treat(Protocol.decodeFromString(config.encodeInString(config)));
		waitFor("no calendar", shown(alice, "calendar", false));
		assertNull(alice.getSprite("fire"));
		assertNotNull(alice.getSprite("seg:1"));
	}

	@Test
	public void anUnknownSegmentAbortsTheRebuild() throws Exception {
		Protocol room = ask("SERVE_W2_ROOM").get("SERVE_W2_ROOM");
		// A segment id at index 2 that the module doesn't know: roomRoot stays, but seg:5 and
		// pres1 aren't built.
		room.getArray("SEGMENT_ID").set(2, Short.valueOf((short) 99));
		treat(Protocol.decodeFromString(room.encodeInString(room)));
		assertNotNull(alice.getSprite("roomRoot"));
		assertNull(alice.getSprite("seg:5"));
		assertNull(alice.getSprite("pres1"));
	}

	@Test
	public void movedPresentsLeaveEmptySlotsAndAreNotAddedPastTheEnd() throws Exception {
		Map<String, Protocol> got = ask("UPDATE_W2_ROOM", "/solvavia openpresent:alice:1");
		Protocol room = got.get("SERVE_W2_ROOM");
		// Treating the room and then its update leaves all seven present slots of this room
		// message null.
		treat(room);
		treat(got.get("UPDATE_W2_ROOM"));
		Vector presents = room.getArray("XMAS_PRESENT");
		assertEquals(Arrays.asList(null, null, null, null, null, null, null), presents);
		Protocol p = new Protocol("XMAS_PRESENT");
		// Index 7 adds nothing past the seven slots; after index 6 the list still has seven
		// entries and entry 6 is p.
		module.replacePresent(room, p, (short) 7);
		module.replacePresent(room, p, (short) 6);
		assertEquals(7, presents.size());
		assertEquals(p, presents.get(6));
	}
}
