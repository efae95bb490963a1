package base;

import java.awt.Image;

/**
 * An image of the client's image cache; a missing picture is a transparent placeholder.
 */
public class KImage {
	private final Image image;
	private final boolean placeholder;

	public KImage(Image image, boolean placeholder) {
		this.image = image;
		this.placeholder = placeholder;
	}

	public Image getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth(null);
	}

	public int getHeight() {
		return image.getHeight(null);
	}

	public boolean isPlaceholder() {
		return placeholder;
	}
}
