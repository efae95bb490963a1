package ani;

import base.TextPanel;
import base.module.Server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A sprite showing a TextPanel of its size. The panel is no child of the stage: the sprite paints
 * it and hands it the stage's mouse events. With its own scrollbar, the scrollbar is put into the
 * stage's parent when that has no layout manager (the window places it); otherwise the caller
 * places the scrollbar (getSchieber().getComponent()) itself.
 */
public class TextPanelSprite extends Sprite {
	private final TextPanel panel;
	private final boolean ownScrollbar;
	private int clipX;
	private int clipY;
	private boolean dynamicResize;
	private int maxHeight;
	private boolean keepCentre;
	private Container barParent;

	public TextPanelSprite(int zIndex, Server server, String id, int width, int height) {
		this(zIndex, server, id, width, height, true);
	}

	public TextPanelSprite(int zIndex, Server server, String id, int width, int height, boolean ownScrollbar) {
		super(zIndex, id, width, height);
		this.ownScrollbar = ownScrollbar;
		panel = new TextPanel(server, 10, 100, false, true, false, null, null, null, true, false);
		panel.setDoubleBuffered(false);
		panel.inhalt.setDoubleBuffered(false);
		panel.addPropertyChangeListener("contentHeight", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				contentHeightChanged();
			}
		});
		placePanel();
	}

	public TextPanel getPanel() {
		return panel;
	}

	public TextPanel.Scroller getSchieber() {
		return panel.schieber;
	}

	/** Enables the scrollbar only when the content is taller than the panel. */
	public void checkIfScrollBarEnabled() {
		placePanel();
		panel.schieber.getComponent().setEnabled(panel.getContentHeight() > height);
	}

	public void clearTextPanel() {
		panel.clear();
	}

	public void print(String text) {
		panel.print(text);
	}

	/** Lets the panel draw x, y further left and up than the sprite's bounds. */
	public void setClippingOffset(int x, int y) {
		clipX = Math.max(0, x);
		clipY = Math.max(0, y);
		panel.setClippingOffset(clipX, clipY);
		placePanel();
	}

	/** Makes the sprite as high as its content, at most maxHeight; keepCentre keeps its centre, else its top. */
	public void setDynamicResizeHeightEnabled(boolean enabled, int maxHeight, boolean keepCentre) {
		this.dynamicResize = enabled;
		this.maxHeight = maxHeight;
		this.keepCentre = keepCentre;
		contentHeightChanged();
	}

	public void setInstantWhoisTarget(Stage stage) {
		panel.setRepaintTarget(stage);
	}

	public void setOverlappingTarget(Stage stage) {
		panel.setRepaintTarget(stage);
	}

	public void setScrolling(boolean scrolling) {
		panel.setScrolling(scrolling);
	}

	public void setTextPanelFont(Font font) {
		panel.setFont(font);
	}

	public void setTextPanelStandardTextColor(Color color) {
		panel.setStandardTextColor(color);
	}

	public void setlinkHighlightColor(Color color) {
		panel.setLinkHighlightColor(color);
	}

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		placePanel();
	}

	private void placePanel() {
		if (panel == null) {
			return;
		}
		int w = width + clipX;
		int h = height + clipY;
		if (panel.getWidth() != w || panel.getHeight() != h) {
			panel.setBounds(0, 0, w, h);
		}
		panel.doLayout();
	}

	private void contentHeightChanged() {
		if (!dynamicResize) {
			return;
		}
		int h = Math.min(maxHeight, panel.getContentHeight());
		if (h > 0 && h != height) {
			int dh = h - height;
			setSize(-1, h);
			if (!keepCentre) {
				AnimationStep last = lastAnimationStep();
				AnimationStep s = last.deriveStep(0, last.getClip());
				s.y += dh / 2;
				addAnimationStep(s);
			}
		}
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		placePanel();
		Graphics2D pg = (Graphics2D) g.create();
		pg.translate(-clipX, -clipY);
		panel.paint(pg);
		pg.dispose();
	}

	@Override
	protected void processMouseEvent(MouseEvent e, Point local) {
		int x = local.x + clipX;
		int y = local.y + clipY;
		MouseEvent m;
		if (e instanceof MouseWheelEvent) {
			MouseWheelEvent w = (MouseWheelEvent) e;
			m = new MouseWheelEvent(panel.inhalt, e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(), w.getScrollType(), w.getScrollAmount(), w.getWheelRotation());
		} else {
			m = new MouseEvent(panel.inhalt, e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
		}
		panel.inhalt.handleMouseEvent(m);
	}

	@Override
	protected Cursor getCursorAt(Point local) {
		return panel.inhalt.isOverLink(new Point(local.x + clipX, local.y + clipY)) ? HAND_CURSOR : super.getCursorAt(local);
	}

	/** A panel that does not scroll takes the mouse only over its text, not over its empty rest. */
	@Override
	protected boolean hits(Point local) {
		return super.hits(local) && (panel.isScrolling() || panel.inhalt.isOverContent(new Point(local.x + clipX, local.y + clipY)));
	}

	@Override
	protected void addedToStage(Stage s) {
		panel.setRepaintTarget(s);
		Container p = s.getParent();
		Component bar = panel.schieber.getComponent();
		if (ownScrollbar && panel.isScrolling() && p != null && p.getLayout() == null && bar.getParent() == null) {
			p.add(bar);
			barParent = p;
		}
	}

	@Override
	protected void removedFromStage(Stage s) {
		if (barParent != null) {
			barParent.remove(panel.schieber.getComponent());
			barParent = null;
		}
	}
}
