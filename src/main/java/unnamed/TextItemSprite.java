package unnamed;

import ani.TextPanelSprite;

import base.module.Server;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * A text of the profile editor. Once the editor has put its whole group on the stage, it grows or
 * shrinks to its content, keeping its top, and fires "HEIGHT" (old and new height) before each
 * change, so the editor moves the items below it while it still has its old size.
 */
public class TextItemSprite extends TextPanelSprite implements ObservableSprite, InitializableSprite {
	private static final int MAX_HEIGHT = 4000;

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final String text;
	private final Font font;
	private final Color color;

	public TextItemSprite(int zIndex, Server server, String id, int width, int height, String text, Font font, Color color) {
		super(zIndex, server, id, width, height, false);
		this.text = text;
		this.font = font;
		this.color = color;
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return support;
	}

	public void init() {
		setScrolling(false);
		getPanel().setFont(font);
		if (color != null) {
			getPanel().setStandardTextColor(color);
		}
		print(text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setDynamicResizeHeightEnabled(true, MAX_HEIGHT, false);
			}
		});
	}

	@Override
	public void setSize(int w, int h) {
		int old = height;
		if (support != null && h >= 0 && h != old) {
			support.firePropertyChange("HEIGHT", Integer.valueOf(old), Integer.valueOf(h));
		}
		super.setSize(w, h);
	}
}
