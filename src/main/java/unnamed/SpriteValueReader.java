package unnamed;

import ani.Sprite;

import base.CommonTextField;

/**
 * Reads the value an editor item saves: the text of a text field, the value of a slider; other
 * items save none.
 */
public class SpriteValueReader {
	public static String read(Sprite s) {
		if (s instanceof ScrollBarSprite && ((ScrollBarSprite) s).getComponent() instanceof CommonTextField) {
			return ((CommonTextField) ((ScrollBarSprite) s).getComponent()).getText();
		}
		if (s instanceof SliderSprite) {
			return String.valueOf(((SliderSprite) s).getValue());
		}
		return null;
	}
}
