package unnamed;

import ani.Stage;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;

/**
 * Scrolls the scrollbar with the mouse wheel over the stage while the scrollbar is enabled.
 */
public class ScrollWheelListener implements MouseWheelListener {
	private final JScrollBar scrollBar;
	private final Stage stage;

	public ScrollWheelListener(JScrollBar scrollBar, Stage stage) {
		this.scrollBar = scrollBar;
		this.stage = stage;
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		if (!scrollBar.isEnabled()) {
			return;
		}
		int step = Math.max(scrollBar.getUnitIncrement(), 4) * Math.max(e.getScrollAmount(), 1);
		scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * step);
		stage.repaint();
	}
}
