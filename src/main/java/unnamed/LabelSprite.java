package unnamed;

import ani.Sprite;

/**
 * A label of the profile editor.
 */
public class LabelSprite extends Sprite {
	private String label;

	public LabelSprite(int zIndex, String id, String label, int width, int height) {
		super(zIndex, id, width, height);
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
