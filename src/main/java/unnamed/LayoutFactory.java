package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.KImage;
import base.module.Protocol;

import java.util.Hashtable;

/**
 * Turns the LAYOUT_ITEM messages of the profile editor into sprites.
 */
public class LayoutFactory {
	public static Sprite[] createSprites(Protocol item, KImage bullet, int bulletSize, int fontSize, int fontStyle, Stage stage, int width, Hashtable buttonGroups) {
		return null;
	}

	public static Sprite[] createClonedSprites(String id, Protocol item, KImage bullet, int bulletSize, int fontSize, int fontStyle, Stage stage, int width, Hashtable buttonGroups, boolean clone) {
		return null;
	}

	public static Hashtable readVariables(Protocol item) {
		return new Hashtable();
	}

	public static Hashtable parseConfig(Protocol config) {
		return new Hashtable();
	}

	public static void bindClass(Sprite sprite, String className, String arguments) {
	}

	/** The step that puts a w x h sprite's top-left corner at x, y. */
	public static AnimationStep topLeftStep(int x, int y, int w, int h) {
		return new AnimationStep(x + w / 2, y + h / 2);
	}
}
