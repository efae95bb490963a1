/*
 * A sprite that paints its ImageBox across its whole current width and height.
 */
package unnamed;

import ani.Sprite;

import base.ImageBox;

import java.awt.Graphics2D;

/**
 * A box drawn in an ImageBox style.
 */
public class BoxSprite extends Sprite {
	private final ImageBox box;

	public BoxSprite(int zIndex, String id, int width, int height, ImageBox box) {
		super(zIndex, id, width, height);
		this.box = box;
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		// Off stage, the box gets a null server and stage.
		box.paint(g, 0, 0, width, height, stage == null ? null : stage.getServer(), stage);
	}
}
