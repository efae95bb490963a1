package base;

import java.awt.Image;

/**
 * An image of the client's image cache; a missing picture is a transparent placeholder.
 */
public class KImage {
	private final Image image;
	private final boolean placeholder;
	private final String name;

	/** name is the path the image was asked for, with its modifiers ("a...mirror.png"). */
	public KImage(Image image, boolean placeholder, String name) {
		this.image = image;
		this.placeholder = placeholder;
		this.name = name;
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

	public String getName() {
		return name;
	}
}
