package unnamed;

import ani.Sprite;

import base.module.Server;

import java.awt.Shape;

/**
 * A button of images named under a path prefix and loaded through the server.
 */
public class ImageButtonSprite extends Sprite {
	private final String pathPrefix;
	private final Server server;
	private String[] images;
	private String[] hoverImages;

	public ImageButtonSprite(int zIndex, String id, String pathPrefix, String[] images, String[] hoverImages, Server server) {
		super(zIndex, id, 0, 0);
		this.pathPrefix = pathPrefix;
		this.images = images;
		this.hoverImages = hoverImages;
		this.server = server;
	}

	public void setImages(String[] images) {
		this.images = images;
	}

	public void setHoverImages(String[] hoverImages) {
		this.hoverImages = hoverImages;
	}

	public void setClip(Shape clip) {
	}

	public void setHitShape(Shape shape) {
	}

	public void setHoverHighlight(boolean highlight) {
	}
}
