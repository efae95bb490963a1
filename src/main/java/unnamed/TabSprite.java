package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.module.Server;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A tab of the profile window's tab row; a click fires its id. A selected tab is white with a bold
 * label, the others are filled with the tab colour faded by their opacity. While a tab is
 * selected and on a stage its sub-tabs hang in a row under it; a pressed sub-tab selects itself.
 */
public class TabSprite extends Sprite {
	private static final int FONT_SIZE = 12;
	/** Sub-tabs are drawn over the panels that lie under the tab row. */
	private static final int SUB_TAB_Z = 10;

	protected static Server server;
	private final String label;
	private final int leftInset;
	private final Color color;
	private final Object value;
	private final Vector subTabs = new Vector();
	private TabSprite parentTab;
	private boolean selected;
	private boolean highlighted;
	private Color highlightColor;
	private double opacity = 1.0;

	public TabSprite(int zIndex, String id, String label, int height, int padding, boolean first, int leftInset, Color color, String value) {
		super(zIndex, id, 0, height);
		this.label = label == null ? "" : label;
		this.leftInset = leftInset;
		this.color = color == null ? Color.BLUE : color;
		this.value = value;
		this.width = leftInset + TextMetrics.stringWidth(this.label, ClientSettings.getFont(true, false, FONT_SIZE)) + padding;
		setClickFunction(id);
	}

	public static void init(Server s) {
		server = s;
	}

	public void addSubTab(TabSprite tab) {
		subTabs.add(tab);
		tab.parentTab = this;
		updateSubTabs(stage);
	}

	public Vector getSubTabs() {
		return subTabs;
	}

	public Object getValue() {
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		updateSubTabs(stage);
		repaint();
	}

	public void setHighlightColor(Color c) {
		highlightColor = c;
		repaint();
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		repaint();
	}

	public void setOpacity(double opacity) {
		this.opacity = opacity;
		repaint();
	}

	public void setTabCursor(Cursor c) {
		setMouseCursor(c);
	}

	/** Shows the sub-tabs under this tab while it is selected on s, else takes them off. */
	private void updateSubTabs(Stage s) {
		if (s == null) {
			return;
		}
		int x = 0;
		for (Object o : subTabs) {
			TabSprite t = (TabSprite) o;
			if (!selected || stage == null) {
				s.removeSprite(t);
			} else if (t.stage != s) {
				t.setGroupID(id);
				t.zIndex = Math.max(t.zIndex, SUB_TAB_Z);
				t.setAttachmentPoint(AlignmentPoint.BOTTOM_LEFT);
				t.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
				t.cancelAnimationSteps();
				t.addAnimationStep(new AnimationStep(x, 0));
				s.addSprite(t);
			}
			x += t.width;
		}
	}

	@Override
	protected void addedToStage(Stage s) {
		updateSubTabs(s);
	}

	@Override
	protected void removedFromStage(Stage s) {
		for (Object o : subTabs) {
			s.removeSprite((TabSprite) o);
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e, Point local) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && parentTab != null) {
			for (Object o : parentTab.subTabs) {
				((TabSprite) o).setSelected(o == this);
			}
		}
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.clipRect(0, 0, width, height);
		Graphics2D fill = (Graphics2D) g.create();
		if (!selected && !hovered && opacity < 1.0) {
			fill.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0.0, opacity)));
		}
		fill.setColor(selected ? Color.WHITE : color);
		fill.fillRoundRect(1, 1, width - 2, height + 10, 12, 12);
		fill.dispose();
		if (selected) {
			g.setColor(color);
			g.drawRoundRect(1, 1, width - 3, height + 10, 12, 12);
		}
		if (highlighted) {
			g.setColor(highlightColor != null ? highlightColor : color);
			g.fillRect(6, 1, width - 12, 3);
		}
		Font f = ClientSettings.getFont(selected, false, FONT_SIZE);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		g.setColor(selected ? color : Color.WHITE);
		g.drawString(label, leftInset, (height - fm.getHeight()) / 2 + fm.getAscent() + 2);
	}
}
