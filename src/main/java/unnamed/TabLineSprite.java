/*
 * Paints pieces 0, 1 and 2 of the image array as left end, stretched middle and right end. A
 * missing or placeholder piece counts as absent, and with all three absent a 2-pixel line fills
 * the bottom instead.
 */
package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The line that ends the tab row, drawn from a left, middle and right image; without them a thin
 * line at its bottom.
 */
public class TabLineSprite extends Sprite {
	private static final Color LINE_COLOR = new Color(150, 158, 222);

	private final KImage[] images;

	public TabLineSprite(int zIndex, String id, KImage[] images, int width, int height) {
		super(zIndex, id, width, height);
		this.images = images;
	}

	private KImage piece(int i) {
		KImage k = images != null && images.length > i ? images[i] : null;
		return k == null || k.isPlaceholder() ? null : k;
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		KImage left = piece(0);
		KImage centre = piece(1);
		KImage right = piece(2);
		if (left == null && centre == null && right == null) {
			g.setColor(LINE_COLOR);
			g.fillRect(0, height - 2, width, 2);
			return;
		}
		// The ends keep their own widths and the middle fills the gap: with width 200, left 10 and
		// right 12, the middle runs from x 10 and is 178 wide.
		int lw = left == null ? 0 : left.getWidth();
		int rw = right == null ? 0 : right.getWidth();
		if (centre != null) {
			g.drawImage(centre.getImage(), lw, 0, width - lw - rw, height, stage);
		}
		// The ends are drawn after the middle, so they lie over it.
		if (left != null) {
			g.drawImage(left.getImage(), 0, 0, lw, height, stage);
		}
		if (right != null) {
			g.drawImage(right.getImage(), width - rw, 0, rw, height, stage);
		}
	}
}
