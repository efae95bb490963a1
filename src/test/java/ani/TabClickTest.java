/*
 * Builds a profile window from a decoded server message, with no server behind it, and presses its
 * tab sprites with StageTest's helpers. The Chat subclass keeps each outgoing message instead of
 * sending it, and lastRequestedTab reads the newest REQUEST_W2 from that list. Everything runs
 * inside one invokeAndWait on the Swing thread, and the finally block disposes the window even
 * when an assertion fails.
 */
package ani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import base.GroupChat;
import base.module.Protocol;
import base.whois2.Whois2Frame;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import unnamed.TabSprite;

/** Tabs on the profile window's stage: one selected sub-tab, the first tab's place, icons that let the press through. */
public class TabClickTest {
	static class Chat extends GroupChat {
		final List<Protocol> sent = new ArrayList<Protocol>();

		Chat() {
			super("localhost", 1, "me");
		}

		@Override
		public void put(Protocol p) {
			sent.add(p);
		}

		String lastRequestedTab() {
			// Scans backward so that the newest request wins.
			for (int i = sent.size() - 1; i >= 0; i--) {
				if (sent.get(i).isType("REQUEST_W2")) {
					return sent.get(i).get("W2_SELECTED_CENTER_TAB").getString("STRING_ID");
				}
			}
			return null;
		}
	}

	private static String tab(String name, String parent) {
		// An empty parent protocol marks a top-level tab. Urlaub and Familie name Fotos as their
		// parent, so they show as sub-tabs because Fotos is the selected tab.
		return "pX{STRING_ID=s\"" + name + "\";W2_PARENTTAB_ID=pX{" + (parent == null ? "" : "STRING_ID=s\"" + parent + "\"") + "}}";
	}

	@Test
	public void tabPressesRequestTheirTab() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Chat chat = new Chat();
				String text = "pT{TEXT=s\"x\"}";
				String part = "=pX{TEXTPANELTEXT=a[" + text + "]}";
				chat.getW2Manager().treatMessage(Protocol.decodeFromString("SERVE_W2_NEW_WINDOW{NICK=s\"anna\";W2_HASHCODES=pX{VALID=z1;HASH_W2_TABS=i1;"
						+ "HASH_W2_HEADER=i1;HASH_W2_LEFTCOLUMN=i1;HASH_W2_CENTERCOLUMN=i1;HASH_W2_RIGHTCOLUMN=i1};W2_CONTENT=pX{"
						+ "W2_SELECTED_CENTER_TAB=pX{STRING_ID=s\"Fotos\"};W2_TABS=pX{W2_TAB=a[" + tab("Profil", null) + "," + tab("Fotos", null) + ","
						+ tab("Urlaub", "Fotos") + "," + tab("Familie", "Fotos") + "," + tab("Buch:w2/b.png", null) + "]};"
						+ "W2_HEADER" + part + ";W2_LEFT_COLUMN" + part + ";W2_CENTER_COLUMN" + part + ";W2_RIGHT_COLUMN" + part + "}}"));
				Whois2Frame frame = chat.getW2Manager().getOpenWhois2Frames().get(0);
				try {
					Stage st = frame.getStage();
					// the selected tab shows its sub-tabs under it; a pressed one selects itself
					TabSprite urlaub = (TabSprite) st.getSprite("Tab:Urlaub");
					TabSprite familie = (TabSprite) st.getSprite("Tab:Familie");
					Rectangle b = familie.getStageBounds();
					urlaub.setSelected(true);
					// Pressing Familie's centre selects it and deselects Urlaub, so at most one
					// sub-tab is selected at a time.
					StageTest.press(st, b.x + b.width / 2, b.y + b.height / 2);
					assertTrue(familie.isSelected() && !urlaub.isSelected());
					// the first tab's left edge is at x 184, its top at y 69
					StageTest.press(st, 185, 70);
					assertEquals("Profil", chat.lastRequestedTab());
					// Requesting Profil takes Fotos's sub-tabs off the stage.
					assertNull(st.getSprite("Tab:Familie"));
					// the tab's icon lies over it and lets the press through
					b = st.getSprite("Tab:Buch:w2/b.png").getStageBounds();
					StageTest.press(st, b.x + 4, b.y + b.height / 2);
					// The request names the whole tab ID, icon path included.
					assertEquals("Buch:w2/b.png", chat.lastRequestedTab());
				} finally {
					frame.dispose();
				}
			}
		});
	}
}
