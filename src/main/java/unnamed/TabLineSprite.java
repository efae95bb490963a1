package unnamed;

import ani.Sprite;

import base.KImage;

/**
 * The line that ends the tab row, drawn from a left, middle and right image.
 */
public class TabLineSprite extends Sprite {
	private final KImage[] images;

	public TabLineSprite(int zIndex, String id, KImage[] images, int width, int height) {
		super(zIndex, id, width, height);
		this.images = images;
	}
}
