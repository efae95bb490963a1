package base.whois2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ani.Stage;

import base.CommonTextField;
import base.GroupChat;
import base.module.Protocol;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ChatServer;
import standin.EditorPages;
import unnamed.MenuSprite;
import unnamed.ScrollBarSprite;
import unnamed.SliderSprite;

/** The profile editor against the stand-in's editor pages, as GroupChat hands it the messages. */
public class Whois2EditTest {
	/** The client core without a connection: what it puts is kept. */
	static class Chat extends GroupChat {
		final List<Protocol> sent = new ArrayList<Protocol>();
		String nick = "alice";
		boolean online = true;
		String rejoined;

		Chat() {
			super("localhost", 1, "alice");
		}

		@Override
		public void put(Protocol p) {
			sent.add(Protocol.decodeFromString(p.encodeInString(p)));
		}

		@Override
		public String getNick() {
			return nick;
		}

		@Override
		public boolean hasActiveGroupsIntern() {
			return online;
		}

		@Override
		public void rejoinChannel(String name) {
			rejoined = name;
		}

		Protocol last(String type) {
			for (int i = sent.size() - 1; i >= 0; i--) {
				if (sent.get(i).isType(type)) {
					return sent.get(i);
				}
			}
			return null;
		}
	}

	interface Body {
		void run() throws Exception;
	}

	private Chat chat;
	private EditorPages pages;
	private Whois2Edit.ProtocolProcessor pp;

	private static void edt(final Body b) throws Exception {
		final Exception[] ex = new Exception[1];
		final Error[] err = new Error[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					b.run();
				} catch (Exception e) {
					ex[0] = e;
				} catch (Error e) {
					err[0] = e;
				}
			}
		});
		if (ex[0] != null) {
			throw ex[0];
		}
		if (err[0] != null) {
			throw err[0];
		}
	}

	private static Protocol arrive(Protocol m) {
		return Protocol.decodeFromString(m.encodeInString(m));
	}

	@Before
	public void setUp() throws Exception {
		edt(new Body() {
			public void run() throws Exception {
				chat = new Chat();
				pages = new EditorPages(new ChatServer(new File("stubs/data")));
				pp = new Whois2Edit.ProtocolProcessor();
				pp.init(chat, chat.protocol);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		edt(new Body() {
			public void run() {
				GroupChat.propertySupport.removePropertyChangeListener("LEAVE_GROUP", pp);
				GroupChat.propertySupport.removePropertyChangeListener("JOIN_GROUP", pp);
				if (frame() != null) {
					frame().dispose();
				}
			}
		});
	}

	private Whois2Edit frame() {
		return pp.getFrameInstance();
	}

	/** Opens the editor as the stand-in answers "/w2edit group anchor" and lets the texts fit. */
	private void open(final String group, final String anchor) throws Exception {
		edt(new Body() {
			public void run() {
				assertTrue(pp.treat(arrive(pages.editPage("alice", group, anchor))));
			}
		});
		edt(new Body() {
			public void run() {
			}
		});
	}

	private Stage stage() {
		return (Stage) frame().getContentPane().getComponent(0);
	}

	private MenuSprite menu() {
		return (MenuSprite) stage().getSprite("menusprite");
	}

	private CommonTextField field(String id) {
		return (CommonTextField) ((ScrollBarSprite) stage().getSprite(id)).getComponent();
	}

	private JScrollBar scrollBar() {
		return (JScrollBar) ((ScrollBarSprite) stage().getSprite("scrollbarSprite")).getScrollComponent();
	}

	/** A mouse press and release on the stage at x, y of the sprite's placed rectangle. */
	private void press(String id, double fx) {
		Stage stage = stage();
		Rectangle r = stage.getSprite(id).getStageBounds();
		int x = r.x + (int) (r.width * fx);
		int y = r.y + r.height / 2;
		for (int type : new int[] { MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			stage.dispatchEvent(new MouseEvent(stage, type, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
		}
	}

	/** Scrolls the sprite into view first, as a user would. */
	private void pressInView(String id) {
		act("scrollTo-" + id);
		press(id, 0.5);
	}

	private void act(String command) {
		frame().actionPerformed(new ActionEvent(frame(), ActionEvent.ACTION_PERFORMED, command));
	}

	private static String entry(Protocol save, String id) {
		for (Object o : save.getArray("W2E_ENTRY")) {
			if (id.equals(((Protocol) o).getString("STRING_ID"))) {
				return ((Protocol) o).getString("STRING_VALUE");
			}
		}
		return null;
	}

	private String storedValue(String id) {
		for (Object m : pages.editPage("alice", null, null).getArray("MENU_ENTRY")) {
			for (Object o : ((Protocol) m).getArray("LAYOUT_ITEM")) {
				Protocol it = (Protocol) o;
				if (id.equals(it.getString("COMPONENT_ID"))) {
					return it.contains("INT_VALUE") ? String.valueOf(it.getInt("INT_VALUE")) : it.getString("STRING_VALUE");
				}
			}
		}
		return null;
	}

	@Test
	public void opensWithMenuSelectedGroupAndAnchorInView() throws Exception {
		open("gaestebuch", null);
		edt(new Body() {
			public void run() {
				assertTrue(frame().isVisible());
				assertArrayEquals(new String[] { "gaestebuch" }, menu().getChangedEntries());
				assertEquals(255, stage().getSprite("grp-gaestebuch").lastAnimationStep().getAlpha());
				assertEquals(0, stage().getSprite("grp-start").lastAnimationStep().getAlpha());
				assertEquals("10", ((SliderSprite) stage().getSprite("guestbookPerPage")).getValue() + "");
				assertNotNull(stage().getSprite("bullet:label:guestbookGreeting"));
			}
		});
		open("start", "slider~1");
		edt(new Body() {
			public void run() {
				assertTrue(scrollBar().isEnabled());
				assertTrue(scrollBar().getValue() > 1);
			}
		});
	}

	@Test
	public void switchingMarksEditedGroupsAndTabWheelMoveAndScroll() throws Exception {
		open("start", null);
		edt(new Body() {
			public void run() {
				field("city").setText("Hamburg");
				field("city").setText("Berlin");
				press("menusprite", 0.5);
				// leaving start back at its baseline marks nothing; the menu press selected fotos
				assertArrayEquals(new String[] { "fotos" }, menu().getChangedEntries());
				act("showContent-start");
				field("city").setText("Hamburg");
				act("showContent-fotos");
				assertArrayEquals(new String[] { "start", "fotos" }, menu().getChangedEntries());
				act("showContent-start");
				Component city = field("city").getComponent();
				city.dispatchEvent(new KeyEvent(city, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
				assertEquals("hobbies", stage().getInternalFocus().getID());
				Component hobbies = field("hobbies").getComponent();
				hobbies.dispatchEvent(new KeyEvent(hobbies, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_TAB, '\t'));
				assertEquals("city", stage().getInternalFocus().getID());
				// the field below the visible part is scrolled into view
				Component languages = field("languages").getComponent();
				languages.dispatchEvent(new KeyEvent(languages, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
				assertEquals("messengerField~0", stage().getInternalFocus().getID());
				int scrolled = scrollBar().getValue();
				assertTrue(scrolled > 1);
				stage().dispatchEvent(new MouseWheelEvent(stage(), MouseWheelEvent.MOUSE_WHEEL, 0, 0, 400, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
				assertTrue(scrollBar().getValue() < scrolled);
			}
		});
	}

	@Test
	public void savesTypedTextsAndMovedSlidersAndClosesOnSuccessOnly() throws Exception {
		open("start", null);
		edt(new Body() {
			public void run() {
				field("city").setText("Hamburg");
				press("mood", 0.95);
				field("age").setText("1234");
				press("safe", 0.5);
				Protocol save = chat.last("SAVE_W2E");
				assertEquals("grp-start", save.getString("STRING_ID"));
				assertEquals("Hamburg", entry(save, "city"));
				assertEquals("10", entry(save, "mood"));
				Protocol refused = pages.save("alice", save);
				assertFalse(refused.getBoolean("SUCCESSFUL"));
				pp.treat(arrive(refused));
				assertNotNull(frame());
				assertEquals("Berlin", storedValue("city"));

				field("age").setText("25");
				press("safe", 0.5);
				Protocol ok = pages.save("alice", chat.last("SAVE_W2E"));
				assertTrue(ok.getBoolean("SUCCESSFUL"));
				Whois2Edit f = frame();
				pp.treat(arrive(ok));
				assertNull(frame());
				assertFalse(f.isDisplayable());
				assertEquals("Hamburg", storedValue("city"));
				assertEquals("10", storedValue("mood"));
			}
		});
	}

	@Test
	public void multiGroupSaveSendsNoIdAndItsResultCloses() throws Exception {
		open("start", null);
		edt(new Body() {
			public void run() {
				field("city").setText("Hamburg");
				act("showContent-fotos");
				field("photoCaption").setText("Am Meer");
				press("safe", 0.5);
				Protocol save = chat.last("SAVE_W2E");
				assertNull(save.getString("STRING_ID"));
				assertEquals("Am Meer", entry(save, "photoCaption"));
				Protocol ok = pages.save("alice", save);
				assertNull(ok.getString("STRING_ID"));
				pp.treat(arrive(ok));
				assertNull(frame());
				assertEquals("Am Meer", storedValue("photoCaption"));
			}
		});
	}

	@Test
	public void closingWithoutChangesOrForcedSendsNothingAndSaveAllSends() throws Exception {
		open("start", null);
		edt(new Body() {
			public void run() {
				act("dispose");
				assertNull(frame());
			}
		});
		open("start", null);
		edt(new Body() {
			public void run() {
				field("city").setText("Hamburg");
				press("cancel", 0.5);
				assertNull(frame());
				assertNull(chat.last("SAVE_W2E"));
			}
		});
		open("start", null);
		edt(new Body() {
			public void run() {
				field("city").setText("Hamburg");
				act("safeAllAndDispose");
				assertNull(frame());
				assertEquals("Hamburg", entry(chat.last("SAVE_W2E"), "city"));
			}
		});
	}

	@Test
	public void addsEntriesUpToTheMaximumAndRemovesThem() throws Exception {
		open("start", null);
		edt(new Body() {
			public void run() {
				int y0 = stage().getSprite("messengerField~0").lastAnimationStep().y;
				for (int i = 0; i < 6; i++) {
					pressInView("messengerButton");
				}
				assertEquals(y0 + 29, stage().getSprite("messengerField~1").lastAnimationStep().y);
				assertNotNull(stage().getSprite("messengerField~4"));
				assertNull(stage().getSprite("messengerField~5"));
				assertEquals(y0 + 4 * 29, stage().getSprite("messengerButton").lastAnimationStep().y);
				for (int i = 0; i < 5; i++) {
					field("messengerField~" + i).setText("m" + i);
				}
				pressInView("messengerRemove~1");
				assertEquals("m2", field("messengerField~1").getText());
				assertEquals("m4", field("messengerField~3").getText());
				assertNull(stage().getSprite("messengerField~4"));
				assertEquals(y0 + 3 * 29, stage().getSprite("messengerButton").lastAnimationStep().y);
				for (int i = 0; i < 3; i++) {
					pressInView("messengerRemove~0");
				}
				pressInView("messengerRemove~0");
				assertEquals("", field("messengerField~0").getText());

				int sliderY = stage().getSprite("slider~1").lastAnimationStep().y;
				pressInView("removeSlider~1");
				assertNull(stage().getSprite("slider~1"));
				assertNull(stage().getSprite("cutomSliderTextL"));
				press("safe", 0.5);
				Protocol save = chat.last("SAVE_W2E");
				assertNull(entry(save, "slider~1"));
				assertNull(entry(save, "messengerField~1"));
				assertTrue(pages.save("alice", save).getBoolean("SUCCESSFUL"));
				assertNull(storedValue("slider~1"));
				assertTrue(sliderY > y0);
			}
		});
	}

	@Test
	public void buttonsRunTheirCommands() throws Exception {
		open("fotos", null);
		edt(new Body() {
			public void run() {
				press("viewProfile", 0.5);
				assertEquals("/w2", chat.last("SEND_TEXT").getString("TEXT"));
				press("photoHelp", 0.5);
				assertEquals("/h w2e", chat.last("SEND_TEXT").getString("TEXT"));
				chat.sent.clear();
				press("help", 0.5);
				assertEquals("/h w2e", chat.last("SEND_TEXT").getString("TEXT"));
			}
		});
	}

	@Test
	public void offlineCoversTheEditorAndRejoinsAndANewNickReplacesIt() throws Exception {
		open("start", null);
		edt(new Body() {
			public void run() {
				chat.send("Lobby", "hallo");
				chat.online = false;
				GroupChat.propertySupport.firePropertyChange("LEAVE_GROUP", "Lobby", null);
				assertNotNull(stage().getSprite("reconnectButton"));
				press("reconnectButton", 0.5);
				assertEquals("Lobby", chat.rejoined);
				chat.online = true;
				GroupChat.propertySupport.firePropertyChange("JOIN_GROUP", null, "Lobby");
				assertNull(stage().getSprite("reconnectButton"));
			}
		});
		final Whois2Edit[] old = new Whois2Edit[1];
		edt(new Body() {
			public void run() {
				old[0] = frame();
				chat.nick = "bob";
				assertTrue(pp.treat(arrive(pages.editPage("bob", "start", null))));
				assertFalse(old[0].isDisplayable());
				assertTrue(frame() != old[0]);
				GroupChat.propertySupport.firePropertyChange("CLOSE_ALL_WINDOWS", null, "Lobby");
				assertFalse(frame().isDisplayable());
			}
		});
	}

	@Test
	public void aheadActionsRunLastFirstAndBangSkipsTheMark() throws Exception {
		open("start", null);
		edt(new Body() {
			public void run() {
				field("city").setText("Hamburg");
				act("showContent-fotos|AheadAction:!showContent-gaestebuch");
				assertArrayEquals(new String[] { "fotos" }, menu().getChangedEntries());
				assertEquals(5, Whois2Edit.findNextFreeID(5, new HashSet(Arrays.asList(1, 2, 3, 4))));
				assertEquals(2, Whois2Edit.findNextFreeID(5, new HashSet(Arrays.asList(1, 3))));
			}
		});
	}
}
