package unnamed;

import ani.Sprite;

/**
 * A value between bounds, moved with the mouse, with a text at each end.
 */
public class SliderSprite extends Sprite {
	private final String leftText;
	private final String rightText;

	public SliderSprite(int zIndex, String id, int width, int height, String leftText, String rightText) {
		super(zIndex, id, width, height);
		this.leftText = leftText;
		this.rightText = rightText;
	}

	public String getLeftText() {
		return leftText;
	}

	public String getRightText() {
		return rightText;
	}
}
