package unnamed;

import ani.AnimationStep;

/**
 * A step that changes only what it names and keeps the rest of the step before it. An x or y of
 * Integer.MAX_VALUE is kept too: FadeStep(Integer.MAX_VALUE, y) moves only vertically.
 */
public class FadeStep extends AnimationStep {
	private final boolean namesPosition;
	private final boolean namesAlpha;
	private final boolean namesScale;

	/** Fades to alpha 0 within duration ms, removing the sprite at the end when asked. */
	public FadeStep(int duration, boolean removeAtEnd) {
		this(duration, 0, removeAtEnd);
	}

	/** Moves to x, y at once. */
	public FadeStep(int x, int y) {
		super(0, x, y, 1f, 0f, 255, false);
		namesPosition = true;
		namesAlpha = false;
		namesScale = false;
	}

	public FadeStep(int duration, int alpha, boolean removeAtEnd) {
		super(duration, 0, 0, 1f, 0f, alpha, removeAtEnd);
		namesPosition = false;
		namesAlpha = true;
		namesScale = false;
	}

	public FadeStep(int duration, int x, int y, float scale, float scaleY) {
		super(duration, x, y, scale, scaleY, 255, false);
		namesPosition = true;
		namesAlpha = false;
		namesScale = true;
	}

	public FadeStep(int duration, int x, int y, float scale, float scaleY, int alpha, boolean removeAtEnd) {
		super(duration, x, y, scale, scaleY, alpha, removeAtEnd);
		namesPosition = true;
		namesAlpha = true;
		namesScale = true;
	}

	@Override
	protected void resolve(AnimationStep previous) {
		if (!namesPosition || x == Integer.MAX_VALUE) {
			x = previous.x;
		}
		if (!namesPosition || y == Integer.MAX_VALUE) {
			y = previous.y;
		}
		if (!namesAlpha) {
			alpha = previous.getAlpha();
		}
		if (!namesScale) {
			scale = previous.getScale();
			scaleY = previous.getScaleY();
		}
		clip = previous.getClip();
	}
}
