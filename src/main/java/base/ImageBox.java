package base;

/**
 * A box style named by its images and modifiers ("boxS", "w2_sidebox.path_w2.mx_-7",
 * ".noImages.bgColor_207,203,254.bgCornerRadius_9").
 */
public class ImageBox {
	private final String name;

	private ImageBox(String name) {
		this.name = name;
	}

	public static ImageBox getInstance(String name) {
		return new ImageBox(name);
	}
}
