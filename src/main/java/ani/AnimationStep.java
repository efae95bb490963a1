package ani;

import java.awt.Rectangle;

/**
 * One step of a sprite's animation: within duration ms the sprite moves from where the previous
 * step left it to x, y (where its alignment point goes, measured from its parent's attachment
 * point), and to this alpha (0-255, taken as an unsigned byte), its scale: horizontal and vertical, a vertical
 * scale of 0 meaning the same as the horizontal one. A
 * group's step may carry a clip rectangle, given relative to the centre of the group's parent.
 */
public class AnimationStep {
	public int x;
	public int y;
	protected int duration;
	protected int alpha = 255;
	protected float scale = 1f;
	protected float scaleY = 1f;
	protected boolean removeAtEnd;
	protected Rectangle clip;
	protected AnimationStepStopObserver stopObserver;

	public AnimationStep(int x, int y) {
		this(0, x, y);
	}

	public AnimationStep(int x, int y, Rectangle clip) {
		this(0, x, y);
		this.clip = clip;
	}

	public AnimationStep(int duration, int x, int y) {
		this(duration, x, y, 255);
	}

	public AnimationStep(int duration, int x, int y, int alpha) {
		this(duration, x, y, 1f, 0f, alpha, false);
	}

	public AnimationStep(int duration, int x, int y, float scale, float scaleY, int alpha, boolean removeAtEnd) {
		this.duration = Math.max(0, duration);
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.scaleY = scaleY == 0f ? scale : scaleY;
		this.alpha = alpha & 0xFF;
		this.removeAtEnd = removeAtEnd;
	}

	/** A copy of this step that plays in duration ms and carries clip. */
	public AnimationStep deriveStep(int duration, Rectangle clip) {
		AnimationStep s = new AnimationStep(duration, x, y, scale, scaleY, alpha, false);
		s.clip = clip;
		return s;
	}

	public void setStopObserver(AnimationStepStopObserver observer) {
		this.stopObserver = observer;
	}

	public int getAlpha() {
		return alpha;
	}

	public float getScale() {
		return scale;
	}

	public float getScaleY() {
		return scaleY;
	}

	public Rectangle getClip() {
		return clip;
	}

	/** Fills what this step leaves open from the step before it; a plain step names everything. */
	protected void resolve(AnimationStep previous) {
	}

	/** The state between from (f = 0) and this step (f = 1). */
	AnimationStep interpolate(AnimationStep from, float f) {
		AnimationStep s = new AnimationStep(0, Math.round(from.x + (x - from.x) * f), Math.round(from.y + (y - from.y) * f),
				from.scale + (scale - from.scale) * f, from.scaleY + (scaleY - from.scaleY) * f,
				Math.round(from.alpha + (alpha - from.alpha) * f), false);
		s.clip = clip;
		return s;
	}

	boolean sameTarget(AnimationStep o) {
		return o != null && o.x == x && o.y == y && o.alpha == alpha && o.scale == scale
				&& o.scaleY == scaleY && o.removeAtEnd == removeAtEnd
				&& (clip == null ? o.clip == null : clip.equals(o.clip));
	}

	@Override
	public String toString() {
		return "AnimationStep[" + duration + "ms " + x + "," + y + " a" + alpha + " s" + scale + "/" + scaleY + (clip == null ? "" : " clip" + clip) + (removeAtEnd ? " remove" : "") + "]";
	}
}
