package unnamed;

import ani.Sprite;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A line of text with an optional outline and hover colour. Its size is the size of the text,
 * the outline added on every side. Style is a Font style (0 plain, 1 bold, 2 italic).
 */
public class TextSprite extends Sprite {
	private static final Canvas METRICS = new Canvas();

	private String text;
	private final Font font;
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
		this.text = text == null ? "" : text;
		this.font = ClientSettings.getFont((style & Font.BOLD) != 0, (style & Font.ITALIC) != 0, fontSize);
		this.color = color == null ? Color.BLACK : color;
		this.outlineColor = outlineColor;
		this.outlineWidth = outlineWidth;
		updateSize();
	}

	public String getText() {
		return text;
	}

	private void updateSize() {
		int o = outlineColor == null ? 0 : Math.max(0, outlineWidth);
		FontMetrics fm = METRICS.getFontMetrics(font);
		setSize(fm.stringWidth(text) + 2 * o, fm.getAscent() + fm.getDescent() + 2 * o);
	}

	public void setHoverColor(Color c) {
		hoverColor = c;
		repaint();
	}

	public void setOutlineColor(Color c) {
		outlineColor = c;
		updateSize();
	}

	public void setOutlineWidth(int w) {
		outlineWidth = w;
		updateSize();
	}

	/** Shortens the text so that it and the ellipsis fit into maxWidth pixels. */
	public void truncate(String ellipsis, int maxWidth) {
		if (TextMetrics.stringWidth(text, font) <= maxWidth) {
			return;
		}
		String t = text;
		while (t.length() > 0 && TextMetrics.stringWidth(t + ellipsis, font) > maxWidth) {
			t = t.substring(0, t.length() - 1);
		}
		text = t + ellipsis;
		updateSize();
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		int o = outlineColor == null ? 0 : Math.max(0, outlineWidth);
		int base = o + g.getFontMetrics().getAscent();
		if (o > 0) {
			g.setColor(outlineColor);
			for (int dx = -o; dx <= o; dx++) {
				for (int dy = -o; dy <= o; dy++) {
					if (dx != 0 || dy != 0) {
						g.drawString(text, o + dx, base + dy);
					}
				}
			}
		}
		g.setColor(hovered && hoverColor != null ? hoverColor : color);
		g.drawString(text, o, base);
	}
}
