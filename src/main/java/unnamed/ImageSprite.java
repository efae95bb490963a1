package unnamed;

import ani.Sprite;

import base.KImage;

/**
 * An image with optional hover and pressed images and a click function.
 */
public class ImageSprite extends Sprite {
	protected KImage image;
	protected KImage hoverImage;
	protected KImage pressedImage;

	public ImageSprite(int zIndex, KImage image) {
		this(zIndex, null, image, null, null, null);
	}

	public ImageSprite(int zIndex, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		this(zIndex, null, image, hoverImage, pressedImage, clickFunction);
	}

	public ImageSprite(int zIndex, String id, KImage image) {
		this(zIndex, id, image, null, null, null);
	}

	public ImageSprite(int zIndex, String id, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
		super(zIndex, id, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
		this.image = image;
		this.hoverImage = hoverImage;
		this.pressedImage = pressedImage;
		setClickFunction(clickFunction);
	}

	public void setClickThrough(boolean clickThrough) {
		this.clickThrough = clickThrough;
	}

	public void setImageModifiersEnabled(boolean enabled) {
	}
}
