/*
 * Draws a centred label on a rounded fill and notifies its action listeners of each accepted
 * click. A mouse listener keeps the hover and pressed flags that choose the fill shade in
 * paintComponent, and turns a release inside the button into click. click checks the cooldown
 * before it notifies a copy of the listener list. The size comes from the label's font metrics
 * until setWidth or setHeight replaces one side.
 */
package base;

import base.module.Server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import unnamed.ClientSettings;

/**
 * A flat button with rounded corners drawn in a colour theme. A click within the cooldown interval
 * after the last accepted click is dropped.
 */
public class GraphicalButton extends JComponent {
	private static final long serialVersionUID = 1L;

	private final String label;
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	private Color fill = new Color(225, 225, 232);
	private Color textColor = Color.BLACK;
	/**
	 * Milliseconds; zero until set, so no click is dropped then.
	 */
	private long cooldown;
	/**
	 * Time of the last accepted click; zero means none yet.
	 */
	private long lastClick;
	private boolean hovered;
	private boolean pressed;

	public GraphicalButton(Server server, String label) {
		this.label = label == null ? "" : label;
		setFont(ClientSettings.getFont(true, false, 13));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				hovered = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hovered = false;
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				pressed = true;
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A release counts only when the press began on the button and the pointer is
				// still inside, so dragging off cancels the click.
				boolean inside = pressed && contains(e.getPoint());
				pressed = false;
				repaint();
				if (inside) {
					click(e.getWhen());
				}
			}
		};
		addMouseListener(mouse);
		FontMetrics fm = getFontMetrics(getFont());
		// Pads the label by 12 px left and right and 6 px above and below.
		setPreferredSize(new Dimension(fm.stringWidth(this.label) + 24, fm.getHeight() + 12));
	}

	private void click(long when) {
		// An event time of 0 falls back to the clock.
		long now = when > 0 ? when : System.currentTimeMillis();
		// Dropped clicks leave lastClick alone; with cooldown 500 and a click accepted at 1000, a
		// click at 1300 is dropped (300 < 500) and one at 1500 is accepted.
		if (lastClick != 0 && now - lastClick < cooldown) {
			return;
		}
		lastClick = now;
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label);
		// Iterates a copy so a listener can add listeners while being notified.
		for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
			l.actionPerformed(e);
		}
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	/** "flatBlue": white text on blue; the colours given override the theme's text and fill colour. */
	public void applyColorTheme(String theme, Object textColor, Object backgroundColor) {
		if ("flatBlue".equals(theme)) {
			fill = new Color(45, 105, 215);
			this.textColor = Color.WHITE;
		}
		if (textColor instanceof Color) {
			this.textColor = (Color) textColor;
		}
		if (backgroundColor instanceof Color) {
			fill = (Color) backgroundColor;
		}
		repaint();
	}

	/** Clicks within ms after the last accepted click are dropped. */
	public void setCooldownInterval(long ms) {
		cooldown = ms;
	}

	public void setHeight(int h) {
		// Sets the actual size as well as the preferred one, so the change shows even without a
		// layout manager.
		Dimension d = new Dimension(getPreferredSize().width, h);
		setPreferredSize(d);
		setSize(d);
		revalidate();
	}

	public void setWidth(int w) {
		Dimension d = new Dimension(w, getPreferredSize().height);
		setPreferredSize(d);
		setSize(d);
		revalidate();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		int w = getWidth();
		int h = getHeight();
		// The corners outside the rounded fill are painted only when a background was set
		// explicitly; otherwise they stay transparent.
		if (isBackgroundSet()) {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h);
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Pressed wins over hovered; hover moves each channel 20% of the way to white.
		Color c = pressed ? fill.darker() : hovered ? blend(fill, Color.WHITE, 0.2f) : fill;
		g2.setColor(c);
		g2.fillRoundRect(0, 0, w, h, 10, 10);
		g2.setColor(textColor);
		g2.setFont(getFont());
		FontMetrics fm = g2.getFontMetrics();
		// Baseline centring: with h 30, font height 17 and ascent 13, the baseline is 6 + 13 = 19.
		g2.drawString(label, (w - fm.stringWidth(label)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
		g2.dispose();
	}

	private static Color blend(Color a, Color b, float f) {
		// Per-channel linear mix; for example red 225 toward 255 at 0.2 gives 231, and the result
		// is opaque.
		return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * f), Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f), Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f));
	}
}
