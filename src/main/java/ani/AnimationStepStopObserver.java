package ani;

/**
 * Told when the step it is set on has played to its end.
 */
public interface AnimationStepStopObserver {
	void animationStoped(Sprite s);
}
