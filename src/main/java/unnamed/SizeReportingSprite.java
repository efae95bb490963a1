package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import java.beans.PropertyChangeSupport;

/**
 * An editor item that fires "SIZE" when it is moved or leaves the stage, so the editor fits its
 * scroll range to entries added or removed.
 */
abstract class SizeReportingSprite extends Sprite implements ObservableSprite {
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	SizeReportingSprite(int zIndex, String id, int width, int height) {
		super(zIndex, id, width, height);
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return support;
	}

	@Override
	public void addAnimationStep(AnimationStep step) {
		super.addAnimationStep(step);
		support.firePropertyChange("SIZE", null, step);
	}

	@Override
	protected void removedFromStage(Stage s) {
		support.firePropertyChange("SIZE", this, null);
	}
}
