package ani;

/**
 * A point of a sprite's rectangle, as fractions of its width and height. A sprite without one
 * uses its centre.
 */
public enum AlignmentPoint {
	TOP_LEFT(0f, 0f), TOP(0.5f, 0f), TOP_RIGHT(1f, 0f), LEFT(0f, 0.5f), RIGHT(1f, 0.5f), BOTTOM_LEFT(0f, 1f), BOTTOM(0.5f, 1f);

	final float fx;
	final float fy;

	AlignmentPoint(float fx, float fy) {
		this.fx = fx;
		this.fy = fy;
	}
}
