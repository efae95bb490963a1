package unnamed;

import ani.Sprite;

import base.ImageBox;

/**
 * A box drawn in an ImageBox style.
 */
public class BoxSprite extends Sprite {
	private final ImageBox box;

	public BoxSprite(int zIndex, String id, int width, int height, ImageBox box) {
		super(zIndex, id, width, height);
		this.box = box;
	}
}
