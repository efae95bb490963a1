/*
 * Tests text panels, their stage sprite, a graphical button and a text field, with no server. The
 * anonymous GroupChat keeps each text given to sendWithAppletCommands in sent, so a link's command
 * can be checked without being sent. press sends a left press and release with fixed event times
 * through the stage's own dispatch.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ani.AnimationStep;
import ani.Stage;
import ani.TextPanelSprite;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollBar;

import org.junit.Test;

import unnamed.BasicTextField;

public class TextPanelTest {
	private final List<String> sent = new ArrayList<String>();
	private final GroupChat chat = new GroupChat("localhost", 0, "me") {
		@Override
		public void sendWithAppletCommands(String text, Frame frame) {
			sent.add(text);
		}
	};

	/** A 200x100 text sprite whose top-left corner is the stage's (0,0). */
	private TextPanelSprite sprite(Stage stage, String text) {
		TextPanelSprite s = new TextPanelSprite(1, chat, "T", 200, 100);
		s.addAnimationStep(new AnimationStep(100, 50));
		stage.addSprite(s);
		s.print(text);
		return s;
	}

	private static void press(Stage stage, int x, int y) {
		stage.dispatchEvent(new MouseEvent(stage, MouseEvent.MOUSE_PRESSED, 1L, 0, x, y, 1, false, MouseEvent.BUTTON1));
		stage.dispatchEvent(new MouseEvent(stage, MouseEvent.MOUSE_RELEASED, 2L, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void markupCodesAreNotShownAsText() {
		TextPanel p = new TextPanel(chat, 10, 100, true, true, false, null, null, null, false, false);
		p.setBounds(0, 0, 400, 200);
		p.doLayout();
		p.print("Hello _bold_#\u00b0B\u00b0blue\u00b0r\u00b0 \u00b014\u00b0x \u00b0W+9508>CENTER<\u00b0y"
				+ "\u00b0>{definetext|page}<\u00b042\u00b0>{definetext|page}<\u00b0 \u00b0>Go on|/w2 bob<\u00b0 \u00b0>a...w_20.png<>|/x<\u00b0");
		// Markup codes vanish from the line texts, a # starts a new line, and the image code shows
		// as [img].
		assertEquals(Arrays.asList("Hello bold", "blue x y Go on [img]"), p.getLineTexts());
	}

	@Test
	public void panelThatDoesNotScrollCentresShortContent() {
		Stage stage = new Stage(chat, 400, 300);
		TextPanelSprite s = sprite(stage, "\u00b0>Go|/w2 bob<\u00b0");
		s.setScrolling(false);
		// With scrolling off, the short link sits in the middle of the 100 px panel. A press at y
		// 5 hits nothing, and one at y 50 sends the link's command.
		press(stage, 4, 5);
		assertTrue(sent.isEmpty());
		press(stage, 4, 50);
		assertEquals(Arrays.asList("/w2 bob"), sent);
	}

	@Test
	public void scrollbarAndDeltaMoveTogether() {
		Stage stage = new Stage(chat, 400, 300);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			sb.append("line ").append(i).append('#');
		}
		TextPanelSprite s = sprite(stage, sb.toString());
		s.checkIfScrollBarEnabled();
		JScrollBar bar = (JScrollBar) s.getSchieber().getComponent();
		assertTrue(bar.isEnabled());
		// The scrollbar and the panel's delta follow each other both ways. Delta is clamped to the
		// content height minus the 100 px panel height.
		s.getSchieber().setValue(40);
		assertEquals(40, s.getPanel().inhalt.getDelta());
		s.getPanel().inhalt.setDelta(60);
		assertEquals(60, bar.getValue());
		int max = s.getPanel().getContentHeight() - 100;
		s.getPanel().inhalt.setDelta(100000);
		assertEquals(max, s.getPanel().inhalt.getDelta());
		assertEquals(max, bar.getValue());
		// After clearing, one short line fits, so the scrollbar is disabled.
		s.clearTextPanel();
		s.print("short");
		s.checkIfScrollBarEnabled();
		assertFalse(bar.isEnabled());
	}

	@Test
	public void buttonDropsClicksWithinItsCooldown() {
		GraphicalButton b = new GraphicalButton(chat, "Senden");
		b.setWidth(91);
		b.setHeight(38);
		b.setCooldownInterval(1000L);
		final int[] clicks = new int[1];
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clicks[0]++;
			}
		});
		// The cooldown counts in event time from the last accepted click. 10500 is 500 ms after
		// 10000 and is dropped; 11100 is 1100 ms after it and counts, which gives 2.
		for (long when : new long[]{10000L, 10500L, 11100L}) {
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, when, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, when, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
		}
		assertEquals(2, clicks[0]);
	}

	private static int[] render(BasicTextField f) {
		f.setSize(300, 30);
		BufferedImage img = new BufferedImage(300, 30, BufferedImage.TYPE_INT_RGB);
		f.paint(img.getGraphics());
		// Paints the field at 300 x 30 into an RGB image and returns its pixels for comparison.
		return img.getRGB(0, 0, 300, 30, null, 0, 300);
	}

	@Test
	public void emptyTextHintShowsOnlyWhileFieldIsEmpty() {
		BasicTextField plain = new BasicTextField(null);
		BasicTextField hinted = new BasicTextField(null);
		hinted.setEmptyText("Schreibe eine Nachricht ...");
		// While the field is empty the hint changes the pixels; once both fields hold text, they
		// render alike.
		assertFalse(Arrays.equals(render(plain), render(hinted)));
		plain.setText("abc");
		hinted.setText("abc");
		assertArrayEquals(render(plain), render(hinted));
	}
}
