/*
 * Draws a grey hint over an empty text field: setEmptyText stores the hint and repaints, and
 * paintComponent draws the hint after the normal field.
 */
package unnamed;

import base.CommonTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty.
 */
public class BasicTextField extends JTextField implements CommonTextField {
	private static final long serialVersionUID = 1L;
	private static final Color HINT_COLOR = new Color(150, 150, 150);

	private String emptyText;

	public BasicTextField(String text) {
		super(text);
	}

	public Component getComponent() {
		return this;
	}

	public void setEmptyText(String hint) {
		emptyText = hint;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (emptyText == null || getDocument().getLength() > 0) {
			return;
		}
		// Draws on a copy of the graphics so the colour, font and hint setting do not carry over
		// to later painting; the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(HINT_COLOR);
		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		Insets in = getInsets();
		int h = getHeight() - in.top - in.bottom;
		// The baseline centres the text in the inner height: with insets 3 and 3, height 26 and a
		// 16 pixel font of ascent 12, y is 3 + 2 + 12 = 17.
		g2.drawString(emptyText, in.left + 2, in.top + (h - fm.getHeight()) / 2 + fm.getAscent());
		g2.dispose();
	}
}
