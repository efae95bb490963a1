package ani.layout;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out sprites and spacers one after the other in a row or column of a group of the given
 * size, measured from the group's top-left (the caller attaches the sprites at TOP_LEFT; they are
 * aligned at their centre). Options of an item: "wN" gives it the share N of the room the others leave; an
 * Integer is its fixed size along the line; an AlignmentPoint places it across the line (default:
 * centred). "RELATIVE" (follow the item before) and "FIX_PREFERRED_SIZE" (keep its own size) are
 * what every other item does.
 */
public class MultiLayout extends ComponentAdapter {
	private final int width;
	private final int height;
	private final List<Item> items = new ArrayList<Item>();

	private static class Item {
		final Object item;
		final Orientation orientation;
		int weight;
		int fixedSize = -1;
		AlignmentPoint align;

		Item(Object item, Orientation orientation) {
			this.item = item;
			this.orientation = orientation;
		}
	}

	public MultiLayout(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void add(Object item, Orientation orientation, Object... options) {
		Item it = new Item(item, orientation);
		for (Object o : options) {
			if (o instanceof Integer) {
				it.fixedSize = ((Integer) o).intValue();
			} else if (o instanceof AlignmentPoint) {
				it.align = (AlignmentPoint) o;
			} else if (o instanceof String && ((String) o).matches("w[0-9]+")) {
				it.weight = Integer.parseInt(((String) o).substring(1));
			}
		}
		items.add(it);
	}

	private static int size(Item it, boolean horizontal) {
		if (it.fixedSize >= 0) {
			return it.fixedSize;
		}
		if (it.item instanceof Sprite) {
			Sprite s = (Sprite) it.item;
			return horizontal ? s.getWidth() : s.getHeight();
		}
		return 0;
	}

	/** Where across the line an item goes: 0 at the start, 1 at the end. */
	private static float crossFraction(AlignmentPoint a, boolean horizontal) {
		if (a == null) {
			return 0.5f;
		}
		String n = a.name();
		if (horizontal) {
			return n.startsWith("TOP") ? 0f : n.startsWith("BOTTOM") ? 1f : 0.5f;
		}
		return n.endsWith("LEFT") ? 0f : n.endsWith("RIGHT") ? 1f : 0.5f;
	}

	public void doLayout() {
		if (items.isEmpty()) {
			return;
		}
		boolean horizontal = items.get(0).orientation == Orientation.Horizontal;
		int fixed = 0;
		int weights = 0;
		for (Item it : items) {
			if (it.weight > 0) {
				weights += it.weight;
			} else {
				fixed += size(it, horizontal);
			}
		}
		int free = Math.max(0, (horizontal ? width : height) - fixed);
		int cross = horizontal ? height : width;
		int pos = 0;
		int weightSoFar = 0;
		int given = 0;
		for (Item it : items) {
			int size;
			if (it.weight > 0) {
				weightSoFar += it.weight;
				int upTo = free * weightSoFar / weights;
				size = upTo - given;
				given = upTo;
			} else {
				size = size(it, horizontal);
			}
			if (it.item instanceof Sprite) {
				Sprite s = (Sprite) it.item;
				int c = horizontal ? s.getHeight() : s.getWidth();
				int along = pos + size / 2;
				int across = Math.round(crossFraction(it.align, horizontal) * (cross - c)) + c / 2;
				s.addAnimationStep(horizontal ? new AnimationStep(along, across) : new AnimationStep(across, along));
			}
			pos += size;
		}
	}

	@Override
	public void componentResized(ComponentEvent e) {
		doLayout();
	}
}
