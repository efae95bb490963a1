package base;

import base.module.Server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * A panel that prints chat markup with word wrap.
 */
public class TextPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	/** The part that shows the text; its delta is the scroll offset. */
	public final Content inhalt = new Content();
	/** The scrollbar of the panel. */
	public final Scroller schieber = new Scroller();

	public TextPanel(Server server, int a, int b, boolean c, boolean d, boolean e, Frame f, Color g, Color h, boolean i, boolean j) {
	}

	public void clear() {
	}

	public void print(String text) {
	}

	public void disableRepaint() {
	}

	public void enableRepaint() {
	}

	public void setBackgroundColor(Color c) {
	}

	public void setBgImageBox(ImageBox box) {
	}

	public void setColorCodeBlue(String rgb) {
	}

	public void setDragging(boolean dragging) {
	}

	public void setLineBreakFontSize(int size) {
	}

	public void setParentWindow(Frame frame) {
	}

	public void setScrollbar(boolean scrollbar) {
	}

	public void setScrolling(boolean scrolling) {
	}

	public void setStandardTextColor(Color c) {
	}

	public void setTranslutientModeEnabled(boolean enabled, boolean b) {
	}

	public void setUseAwtScrollbars(boolean awt) {
	}

	public static class Content extends JPanel {
		private static final long serialVersionUID = 1L;
		private int delta;

		public int getDelta() {
			return delta;
		}

		public void setDelta(int delta) {
			this.delta = delta;
		}
	}

	public static class Scroller {
		private final JScrollBar bar = new JScrollBar();

		public void addAdjustmentListener(AdjustmentListener l) {
			bar.addAdjustmentListener(l);
		}

		public Component getComponent() {
			return bar;
		}

		public void setValue(int v) {
			bar.setValue(v);
		}
	}
}
