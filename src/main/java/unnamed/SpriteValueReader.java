package unnamed;

import ani.Sprite;

/**
 * Reads the value an editor item saves.
 */
public class SpriteValueReader {
	public static String read(Sprite s) {
		return null;
	}
}
