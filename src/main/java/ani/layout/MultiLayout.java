package ani.layout;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Lays out sprites and spacers in a row or column of a group.
 */
public class MultiLayout extends ComponentAdapter {
	private final int width;
	private final int height;

	public MultiLayout(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void add(Object item, Orientation orientation, Object... options) {
	}

	public void doLayout() {
	}

	@Override
	public void componentResized(ComponentEvent e) {
		doLayout();
	}
}
