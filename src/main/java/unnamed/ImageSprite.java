/*
 * Draws one of three images stretched to the sprite's size, chosen by pressed and hover state, and
 * can flip it by modifiers read from the image name on every paint.
 */
package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * An image with optional hover and pressed images and a click function. With image modifiers
 * enabled, "mirror" in the image name flips it left to right and "mirrorh" top to bottom.
 */
public class ImageSprite extends Sprite {
	protected KImage image;
	protected KImage hoverImage;
	protected KImage pressedImage;
	private boolean imageModifiersEnabled;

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
		// The size is taken from the first image once; a null image gives 0 by 0.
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
		imageModifiersEnabled = enabled;
		repaint();
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		// Pressed prefers the pressed image, then the hover image; hovered uses the hover image;
		// missing images fall back to the base image.
		KImage k = pressed && pressedImage != null ? pressedImage : (hovered || pressed) && hoverImage != null ? hoverImage : image;
		if (k == null) {
			return;
		}
		// Push-down shifts the whole image one pixel down without changing its height.
		int down = pushDownEffect && pressed ? 1 : 0;
		boolean mirror = false;
		boolean mirrorh = false;
		if (imageModifiersEnabled && k.getName() != null) {
			Hashtable info = ClientSettings.parseImageInfo(k.getName());
			mirror = info.containsKey("mirror");
			mirrorh = info.containsKey("mirrorh");
		}
		int iw = k.getWidth();
		int ih = k.getHeight();
		// Swapping a pair of source corners flips that axis: with mirror on, source x runs from
		// the image width back to 0.
		g.drawImage(k.getImage(), 0, down, width, height + down, mirror ? iw : 0, mirrorh ? ih : 0, mirror ? 0 : iw, mirrorh ? 0 : ih, stage);
	}
}
