/*
 * Keeps an int value within [min, max] and a saved copy of it. Every change goes through setValue,
 * which clamps it. Mouse presses and drags turn an x position into a value, and painting turns the
 * value back into the knob's x. onSaved resets the saved copy, so the knob shows orange only while
 * the value differs from it.
 */
package unnamed;


import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

/**
 * A value between bounds, moved with the mouse, with a text at each end under the track. The knob
 * shows orange while the value differs from the one last put into a save.
 */
public class SliderSprite extends SizeReportingSprite implements SaveableSprite {
	private static final int MARGIN = 8;
	private static final int TRACK_Y = 10;
	private static final Color TRACK_COLOR = new Color(170, 165, 220);
	private static final Color KNOB_COLOR = new Color(0, 53, 217);
	private static final Color CHANGED_COLOR = new Color(230, 120, 0);

	private final String leftText;
	private final String rightText;
	private final int min;
	private final int max;
	private final Font font;
	private int value;
	private int savedValue;

	public SliderSprite(int zIndex, String id, int width, int height, String leftText, String rightText, int min, int max, int value, Font font) {
		super(zIndex, id, width, height);
		// Empty texts are the "" literal: Whois2Edit.removeSlider compares them with ==.
		this.leftText = leftText == null || leftText.length() == 0 ? "" : leftText;
		this.rightText = rightText == null || rightText.length() == 0 ? "" : rightText;
		this.min = min;
		// A max below min is raised to min, so the range is never negative; with min 5 and max 2
		// the only value is 5 and the knob sits at MARGIN.
		this.max = Math.max(min, max);
		this.font = font;
		setValue(value);
		// Taken after setValue, so the saved value is the clamped start value and a new slider
		// starts unchanged.
		savedValue = this.value;
		setMouseCursor(HAND_CURSOR);
	}

	public String getLeftText() {
		return leftText;
	}

	public String getRightText() {
		return rightText;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int v) {
		value = Math.max(min, Math.min(max, v));
		repaint();
	}

	public void onSaved() {
		savedValue = value;
		repaint();
	}

	private int knobX() {
		// Integer division: with width 116 the track is 100 wide; with min 0, max 10 and value 3
		// the knob is at 8 + 100 * 3 / 10 = 38.
		return max == min ? MARGIN : MARGIN + (width - 2 * MARGIN) * (value - min) / (max - min);
	}

	@Override
	protected void processMouseEvent(MouseEvent e, Point local) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_DRAGGED) {
			// At least 1, so a sprite 16 pixels wide or less never divides by zero.
			int track = Math.max(1, width - 2 * MARGIN);
			// Inverse of knobX: x 38 on a 100-wide track with range 0 to 10 gives round(30 * 10 /
			// 100f) = 3; clicks beyond the ends are clamped by setValue.
			setValue(min + Math.round((local.x - MARGIN) * (max - min) / (float) track));
		}
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(TRACK_COLOR);
		g.fillRoundRect(MARGIN, TRACK_Y - 2, width - 2 * MARGIN, 5, 5, 5);
		g.setColor(value == savedValue ? KNOB_COLOR : CHANGED_COLOR);
		g.fillOval(knobX() - 7, TRACK_Y - 7, 14, 14);
		g.setColor(Color.WHITE);
		g.fillOval(knobX() - 3, TRACK_Y - 3, 6, 6);
		g.setFont(font);
		g.setColor(new Color(30, 30, 60));
		FontMetrics fm = g.getFontMetrics();
		// The texts' baseline lies 10 pixels under the track's centre line.
		int y = TRACK_Y + 10 + fm.getAscent();
		g.drawString(leftText, 0, y);
		// Right-aligned, so the right text ends at the sprite's right edge.
		g.drawString(rightText, width - fm.stringWidth(rightText), y);
	}
}
