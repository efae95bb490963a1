package unnamed;

import ani.Sprite;

import base.module.Server;

import java.awt.Color;
import java.awt.Cursor;
import java.util.Vector;

/**
 * A tab of the profile window's tab row; a click fires its id.
 */
public class TabSprite extends Sprite {
	protected static Server server;
	private final Object value;
	private final Vector subTabs = new Vector();
	private boolean selected;

	public TabSprite(int zIndex, String id, String label, int height, int padding, boolean first, int leftInset, Color color, String value) {
		super(zIndex, id, 0, height);
		this.value = value;
		setClickFunction(id);
	}

	public static void init(Server s) {
		server = s;
	}

	public void addSubTab(TabSprite tab) {
		subTabs.add(tab);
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
	}

	public void setHighlightColor(Color c) {
	}

	public void setHighlighted(boolean highlighted) {
	}

	public void setOpacity(double opacity) {
	}

	public void setTabCursor(Cursor c) {
		setMouseCursor(c);
	}
}
