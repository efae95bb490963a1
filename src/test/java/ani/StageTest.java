/*
 * Drives a Stage directly, with no window. The paint helper renders the stage into an ARGB image
 * so that single pixels can be read. Press and move send AWT mouse events through the stage's own
 * dispatch, and TabClickTest reuses them. The tests cover animation steps merged into a sprite's
 * current step, a fade that removes its sprite, group clips, a mirrored image, hover and where a
 * click ends up.
 */
package ani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import base.ImageBox;
import base.KImage;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import unnamed.ColorBoxSprite;
import unnamed.FadeStep;
import unnamed.ImageSprite;

public class StageTest {
	private static BufferedImage paint(Stage st) {
		BufferedImage img = new BufferedImage(st.getWidth(), st.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		st.paintComponent(g);
		g.dispose();
		return img;
	}

	@Test
	public void fadeStepKeepsWhatItDoesNotNameAndTimedRemoveTakesTheSpriteOff() throws Exception {
		Stage st = new Stage(null, 100, 100);
		Sprite s = new ColorBoxSprite(0, "s", Color.BLACK, 10, 10);
		s.addAnimationStep(new AnimationStep(30, 40));
		st.addSprite(s);
		// The merged current step keeps x 30 from the first step and alpha 128 from the first
		// fade, and reads y 70 after the last one.
		s.addAnimationStep(new FadeStep(0, 128, false));
		s.addAnimationStep(new FadeStep(Integer.MAX_VALUE, 70));
		AnimationStep now = s.getCurrentAnimationStep();
		assertEquals(30, now.x);
		assertEquals(70, now.y);
		assertEquals(128, now.getAlpha());
		final boolean[] stopped = new boolean[1];
		// With its last flag true, this fade takes the sprite off the stage once it stops; the
		// loop below polls up to 100 times 20 ms for the observer to see that stop.
		FadeStep out = new FadeStep(100, 0, true);
		out.setStopObserver(new AnimationStepStopObserver() {
			public void animationStoped(Sprite sp) {
				stopped[0] = true;
			}
		});
		s.addAnimationStep(out);
		assertTrue(st.getSprite("s") == s);
		for (int i = 0; i < 100 && !stopped[0]; i++) {
			Thread.sleep(20);
		}
		assertTrue(stopped[0]);
		assertNull(st.getSprite("s"));
		assertEquals(30, s.getCurrentAnimationStep().x);
	}

	@Test
	public void groupClipIsRelativeToTheParentCentreAndAlphaIsUnsigned() {
		Stage st = new Stage(null, 100, 100);
		st.setBackgroundTrend(new Color[] {Color.WHITE});
		Sprite room = st.addGroup("room");
		room.setSize(100, 100);
		room.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
		Sprite view = st.addGroup("view", "room");
		view.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
		// The clip is relative to room's centre (50, 50), so (-50, -50, 50, 100) covers stage x 0
		// to 50. Pixel x 25 is painted and takes hits, while x 75 stays white and takes none.
		view.addAnimationStep(new AnimationStep(0, 0, new Rectangle(-50, -50, 50, 100)));
		Sprite box = new ColorBoxSprite(0, "box", Color.BLACK, 100, 100);
		box.setGroupID("view");
		box.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
		box.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
		// An alpha of -128 counts as unsigned 128, so half-opaque black over white gives a green
		// of about 255 - 128 = 127.
		box.addAnimationStep(new AnimationStep(0, 0, 0, -128));
		st.addSprite(box);
		BufferedImage img = paint(st);
		assertEquals(127, new Color(img.getRGB(25, 50)).getGreen(), 1);
		assertEquals(Color.WHITE.getRGB(), img.getRGB(75, 50));
		assertEquals(1, st.getSpritesAt(25, 50).size());
		assertTrue(st.getSpritesAt(75, 50).isEmpty());
	}

	@Test
	public void mirroredImageAndColourBoxPaint() {
		BufferedImage two = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		two.setRGB(0, 0, Color.RED.getRGB());
		two.setRGB(1, 0, Color.BLUE.getRGB());
		Stage st = new Stage(null, 40, 40);
		ImageSprite s = new ImageSprite(1, "img", new KImage(two, false, "a/tag...mirror.png"));
		s.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
		s.setImageModifiersEnabled(true);
		st.addSprite(s);
		// Pixel (0, 0) shows the source's right, blue pixel, so with modifiers on the image is
		// drawn flipped left to right.
		assertEquals(Color.BLUE.getRGB(), paint(st).getRGB(0, 0));

		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		ImageBox.getInstance(".noImages.bgColor_207,203,254.bgCornerRadius_9").paint(g, 0, 0, 40, 40, null, null);
		assertEquals(new Color(207, 203, 254).getRGB(), img.getRGB(20, 20));
		assertEquals(0, img.getRGB(0, 0));
	}

	@Test
	public void hoverAndClicks() {
		Stage st = new Stage(null, 100, 100);
		Sprite s = new ColorBoxSprite(0, "s", Color.BLACK, 40, 40);
		s.addAnimationStep(new AnimationStep(20, 20));
		s.setMouseCursor(Sprite.HAND_CURSOR);
		final int[] seen = new int[2];
		s.setMouseEventListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				seen[0]++;
			}

			public void mouseExited(MouseEvent e) {
				seen[1]++;
			}
		});
		st.addSprite(s);
		move(st, 10, 10);
		move(st, 30, 30);
		assertEquals(1, seen[0]);
		assertTrue(s.hovered);
		assertEquals(Cursor.HAND_CURSOR, st.getCursor().getType());
		// Entry and exit are each counted once, and the cursor follows the hovered sprite and goes
		// back to the default when it leaves.
		move(st, 80, 80);
		assertEquals(1, seen[1]);
		assertFalse(s.hovered);
		assertEquals(Cursor.DEFAULT_CURSOR, st.getCursor().getType());
		// a sprite without a click function lets the click through; one with a function blocks it
		final List<String> clicks = new ArrayList<String>();
		st.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clicks.add(((Sprite) e.getSource()).getID() + ":" + e.getActionCommand());
			}
		});
		s.setClickFunction("go");
		Sprite cover = new ColorBoxSprite(1, "cover", Color.BLACK, 100, 100);
		// The cover has the higher z-index 1. Without a click function the first press falls
		// through to s; once it has one, the second press stops at the cover.
		st.addSprite(cover);
		press(st, 20, 20);
		cover.setClickFunction("block");
		press(st, 20, 20);
		assertEquals(Arrays.asList("s:go", "cover:block"), clicks);
	}

	static void press(Stage st, int x, int y) {
		// A press and then a release at one point, as a left click arrives.
		st.dispatchEvent(new MouseEvent(st, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
		st.dispatchEvent(new MouseEvent(st, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void move(Stage st, int x, int y) {
		st.dispatchEvent(new MouseEvent(st, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
	}
}
