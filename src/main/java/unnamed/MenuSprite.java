package unnamed;

import ani.Sprite;
import ani.Stage;

import base.KImage;

import java.awt.Color;
import java.awt.event.ActionListener;

/**
 * The profile editor's menu of groups.
 */
public class MenuSprite extends Sprite {
	public MenuSprite(Stage stage, int zIndex, String id, String middle, String top, String bottom, String hoverMiddle, String hoverTop, String hoverBottom, Color selectedColor, Color textColor, int a, int b, int c, int d, int e, int f) {
		super(zIndex, id, 0, 0);
	}

	public void addEntry(String id, KImage image, String label, String command) {
	}

	public void addListener(ActionListener l) {
	}

	public String[] getChangedEntries() {
		return new String[0];
	}

	public void markChanged(String id) {
	}

	public void markSaved(String id) {
	}

	public void removeEntry(String id) {
	}

	public void select(String id) {
	}
}
