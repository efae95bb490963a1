/*
 * A sprite that fills its whole current width and height with one colour.
 */
package unnamed;

import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A rectangle filled with one colour.
 */
public class ColorBoxSprite extends Sprite {
	private final Color color;

	public ColorBoxSprite(int zIndex, String id, Color color, int width, int height) {
		super(zIndex, id, width, height);
		this.color = color;
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		g.setColor(color);
		// Width and height are read on each paint, so later size changes are followed.
		g.fillRect(0, 0, width, height);
	}
}
