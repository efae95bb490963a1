package unnamed;

import ani.Sprite;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

/**
 * A line of text with an optional outline and hover colour. Its size is the size of the text,
 * the outline added on every side. Style is a Font style (0 plain, 1 bold, 2 italic). Without a
 * click function the mouse goes through it to what lies below (as to the name tag under its text).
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
		clickThrough = true;
		updateSize();
	}

	@Override
	public void setClickFunction(String clickFunction) {
		super.setClickFunction(clickFunction);
		clickThrough = clickFunction == null;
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
		if (text.length() == 0) {
			return;
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int o = outlineColor == null ? 0 : Math.max(0, outlineWidth);
		float base = o + METRICS.getFontMetrics(font).getAscent();
		Shape glyphs = new TextLayout(text, font, g.getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(o, base));
		if (o > 0) {
			g.setColor(outlineColor);
			g.setStroke(new BasicStroke(2 * o, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(glyphs);
		}
		g.setColor(hovered && hoverColor != null ? hoverColor : color);
		g.fill(glyphs);
	}
}
