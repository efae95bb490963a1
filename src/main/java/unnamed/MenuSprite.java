package unnamed;

import ani.Sprite;
import ani.Stage;

import base.ImageBox;
import base.KImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * The profile editor's menu of groups: one entry a row with its image and label. The selected
 * entry is filled, a changed one carries an orange dot, a saved one a green tick. A click on an
 * entry fires its command (an ActionEvent from the menu) to the listeners.
 */
public class MenuSprite extends Sprite {
	private static final Color CHANGED_COLOR = new Color(230, 120, 0);
	private static final Color SAVED_COLOR = new Color(0, 150, 60);

	private final Stage menuStage;
	private final ImageBox box;
	private final ImageBox topBox;
	private final ImageBox bottomBox;
	private final ImageBox hoverBox;
	private final Color selectedColor;
	private final Color textColor;
	private final int capHeight;
	private final int imageSize;
	private final int entryHeight;
	private final int inset;
	private final Font font;
	private final List<Entry> entries = new ArrayList<Entry>();
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	private String selected;
	private int hoverIndex = -1;

	private static class Entry {
		String id;
		KImage image;
		String label;
		String command;
		boolean changed;
		boolean saved;
	}

	/**
	 * The box styles are the menu's middle, top and bottom (the top and bottom are drawn only from
	 * their images) and the same for the hovered entry; capHeight is the space above and below the
	 * entries, then the menu's width, the label's font size, the image's size, an entry's height and
	 * the inset of image and label.
	 */
	public MenuSprite(Stage stage, int zIndex, String id, String middle, String top, String bottom, String hoverMiddle, String hoverTop, String hoverBottom, Color selectedColor, Color textColor, int capHeight, int width, int fontSize, int imageSize, int entryHeight, int inset) {
		super(zIndex, id, width, 2 * capHeight);
		this.menuStage = stage;
		this.box = ImageBox.getInstance(middle);
		this.topBox = ImageBox.getInstance(top);
		this.bottomBox = ImageBox.getInstance(bottom);
		this.hoverBox = ImageBox.getInstance(hoverMiddle);
		this.selectedColor = selectedColor;
		this.textColor = textColor;
		this.capHeight = capHeight;
		this.imageSize = imageSize;
		this.entryHeight = entryHeight;
		this.inset = inset;
		this.font = ClientSettings.getFont(true, false, fontSize);
	}

	public void addEntry(String id, KImage image, String label, String command) {
		Entry e = new Entry();
		e.id = id;
		e.image = image;
		e.label = label == null ? "" : label;
		e.command = command;
		entries.add(e);
		setSize(-1, 2 * capHeight + entries.size() * entryHeight);
	}

	public void removeEntry(String id) {
		Entry e = find(id);
		if (e != null) {
			entries.remove(e);
			setSize(-1, 2 * capHeight + entries.size() * entryHeight);
		}
	}

	public void addListener(ActionListener l) {
		listeners.add(l);
	}

	/** The entries marked changed and the selected one, whose changes the menu cannot see. */
	public String[] getChangedEntries() {
		List<String> l = new ArrayList<String>();
		for (Entry e : entries) {
			if (e.changed || e.id.equals(selected)) {
				l.add(e.id);
			}
		}
		return l.toArray(new String[l.size()]);
	}

	public void markChanged(String id) {
		Entry e = find(id);
		if (e != null) {
			e.changed = true;
			e.saved = false;
			repaint();
		}
	}

	public void markSaved(String id) {
		Entry e = find(id);
		if (e != null) {
			e.changed = false;
			e.saved = true;
			repaint();
		}
	}

	public void select(String id) {
		selected = id;
		repaint();
	}

	private Entry find(String id) {
		for (Entry e : entries) {
			if (e.id.equals(id)) {
				return e;
			}
		}
		return null;
	}

	private int indexAt(Point local) {
		int i = local.y < capHeight ? -1 : (local.y - capHeight) / entryHeight;
		return i < entries.size() ? i : -1;
	}

	@Override
	protected Cursor getCursorAt(Point local) {
		return indexAt(local) < 0 ? null : HAND_CURSOR;
	}

	@Override
	protected void processMouseEvent(MouseEvent e, Point local) {
		int i = indexAt(local);
		if (e.getID() == MouseEvent.MOUSE_MOVED && i != hoverIndex) {
			hoverIndex = i;
			repaint();
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED && i >= 0) {
			ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, entries.get(i).command);
			for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
				l.actionPerformed(ae);
			}
		}
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		box.paint(g, 0, 0, width, height, menuStage.getServer(), menuStage);
		topBox.paintImage(g, 0, 0, width, capHeight, menuStage.getServer(), menuStage);
		bottomBox.paintImage(g, 0, height - capHeight, width, capHeight, menuStage.getServer(), menuStage);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			int y = capHeight + i * entryHeight;
			boolean sel = e.id.equals(selected);
			if (sel) {
				g.setColor(selectedColor);
				g.fillRoundRect(4, y + 1, width - 8, entryHeight - 2, 10, 10);
			} else if (hovered && i == hoverIndex) {
				hoverBox.paint(g, 4, y + 1, width - 8, entryHeight - 2, menuStage.getServer(), menuStage);
			}
			int x = inset;
			if (e.image != null && !e.image.isPlaceholder()) {
				g.drawImage(e.image.getImage(), x, y + (entryHeight - imageSize) / 2, imageSize, imageSize, null);
			}
			x += imageSize + 6;
			g.setColor(sel ? textColor : selectedColor);
			g.drawString(e.label, x, y + (entryHeight - fm.getHeight()) / 2 + fm.getAscent());
			int mx = width - 18;
			int my = y + entryHeight / 2;
			if (e.changed) {
				g.setColor(CHANGED_COLOR);
				g.fillOval(mx - 4, my - 4, 9, 9);
			} else if (e.saved) {
				g.setColor(sel ? textColor : SAVED_COLOR);
				g.setStroke(new BasicStroke(2.2f));
				g.drawLine(mx - 5, my, mx - 1, my + 4);
				g.drawLine(mx - 1, my + 4, mx + 6, my - 4);
			}
		}
	}
}
