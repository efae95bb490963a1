/*
 * Draws a labelled button whose width follows its label: box images when they paint, else a
 * rounded fallback, then the label, centred, with an optional shadow.
 */
package unnamed;

import ani.Sprite;

import base.ImageBox;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A button of box images with a label; its click function is its command. Without its images it
 * is a rounded box, blue when the image name says so and grey otherwise, lighter while hovered.
 */
public class ButtonSprite extends Sprite {
	private static final int LABEL_PADDING = 5;
	private static final Color BLUE = new Color(0, 53, 217);
	private static final Color GREY = new Color(214, 212, 226);

	/**
	 * Shared by all buttons; when it is unset, painting falls back to the server of the sprite's
	 * stage.
	 */
	protected static Server server;
	private final String image;
	private final ImageBox box;
	private final ImageBox hoverBox;
	private final int inset;
	private final String label;
	private final Font font;
	private final Color textColor;
	private final Color shadowColor;

	public ButtonSprite(int zIndex, String id, String image, String hoverImage, int height, int inset, String label, int fontSize, Color textColor, Color shadowColor, String command) {
		super(zIndex, id, 0, height);
		this.image = image == null ? "" : image;
		this.box = ImageBox.getInstance(this.image);
		this.hoverBox = hoverImage == null ? box : ImageBox.getInstance(hoverImage);
		this.inset = inset;
		this.label = label == null ? "" : label;
		this.font = ClientSettings.getFont(true, false, fontSize);
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		// The width is fixed here from the label: a label 40 pixels wide with inset 3 gives 40 + 2
		// * (3 + 5) = 56.
		this.width = preferredWidth();
		setClickFunction(command);
	}

	/** Hands the server, which loads the button images, to the class. */
	public static void init(Server s) {
		server = s;
	}

	private int preferredWidth() {
		return TextMetrics.stringWidth(label, font) + 2 * (inset + LABEL_PADDING);
	}

	/** With auto size the width follows the label. */
	@Override
	public void setAutoSize(boolean autoSize) {
		super.setAutoSize(autoSize);
		if (autoSize) {
			setSize(preferredWidth(), -1);
		}
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		// A pressed button is drawn with its hover look too.
		boolean hover = hovered || pressed;
		Server s = server != null ? server : stage == null ? null : stage.getServer();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The fallback box is drawn only when paintImage returns false.
		if (!(hover ? hoverBox : box).paintImage(g, 0, 0, width, height, s, stage)) {
			Color c = image.toLowerCase().contains("blue") ? BLUE : GREY;
			if (hover) {
				// Each channel moves a quarter of the way to 255: GREY's 214 becomes 224 and BLUE
				// becomes (63, 103, 226).
				c = new Color(c.getRed() + (255 - c.getRed()) / 4, c.getGreen() + (255 - c.getGreen()) / 4, c.getBlue() + (255 - c.getBlue()) / 4);
			}
			// Corners round by the height, capped at 14 pixels.
			int arc = Math.min(height, 14);
			g.setColor(c);
			g.fillRoundRect(0, 0, width, height, arc, arc);
		}
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int x = (width - fm.stringWidth(label)) / 2;
		// Centred vertically on the baseline; pressing shifts the label down one pixel.
		int y = (height - fm.getHeight()) / 2 + fm.getAscent() + (pressed ? 1 : 0);
		if (shadowColor != null) {
			g.setColor(shadowColor);
			// The shadow goes first, one pixel down and right, so the label covers it.
			g.drawString(label, x + 1, y + 1);
		}
		g.setColor(textColor == null ? Color.BLACK : textColor);
		g.drawString(label, x, y);
	}
}
