package unnamed;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows the client's windows and places new ones: centred on the screen, moved on by 30 px as long
 * as another shown window sits at that place, and kept on the screen.
 */
public class WindowRegistry {
	private static final int STEP = 30;
	private static final Set<ChatFrame> windows = Collections.newSetFromMap(new WeakHashMap<ChatFrame, Boolean>());

	public static synchronized void register(ChatFrame frame) {
		windows.add(frame);
	}

	public static synchronized void placeWindow(ChatFrame frame) {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = frame.getWidth() > 0 ? frame.getSize() : frame.getPreferredSize();
		int w = Math.min(size.width, screen.width);
		int h = Math.min(size.height, screen.height);
		int x = screen.x + (screen.width - w) / 2;
		int y = screen.y + (screen.height - h) / 2;
		for (int i = 0; i < 100 && taken(frame, x, y); i++) {
			x += STEP;
			y += STEP;
			if (x + w > screen.x + screen.width || y + h > screen.y + screen.height) {
				x = screen.x + (i % 10) * STEP;
				y = screen.y;
			}
		}
		frame.setLocation(x, y);
	}

	private static boolean taken(ChatFrame frame, int x, int y) {
		for (ChatFrame f : new ArrayList<ChatFrame>(windows)) {
			if (f != frame && f.isShowing() && Math.abs(f.getX() - x) < STEP / 2 && Math.abs(f.getY() - y) < STEP / 2) {
				return true;
			}
		}
		return false;
	}
}
