package unnamed;

import ani.Sprite;

import java.awt.Color;

/**
 * A line of text with an optional outline and hover colour.
 */
public class TextSprite extends Sprite {
	private String text;
	private final int fontSize;
	private final int style;
	private Color color;
	private Color outlineColor;
	private int outlineWidth;
	private Color hoverColor;

	public TextSprite(String id, int zIndex, String text, int fontSize, int style) {
		this(id, zIndex, text, fontSize, style, Color.BLACK, null, 0);
	}

	public TextSprite(int zIndex, String text, int fontSize, int style, Color color, Color outlineColor) {
		this(null, zIndex, text, fontSize, style, color, outlineColor, outlineColor == null ? 0 : 1);
	}

	public TextSprite(String id, int zIndex, String text, int fontSize, int style, Color color, Color outlineColor, int outlineWidth) {
		super(zIndex, id, 0, 0);
		this.text = text;
		this.fontSize = fontSize;
		this.style = style;
		this.color = color;
		this.outlineColor = outlineColor;
		this.outlineWidth = outlineWidth;
	}

	public void setHoverColor(Color c) {
		hoverColor = c;
	}

	public void setOutlineColor(Color c) {
		outlineColor = c;
	}

	public void setOutlineWidth(int w) {
		outlineWidth = w;
	}

	public void truncate(String ellipsis, int maxWidth) {
	}
}
