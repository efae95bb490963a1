package unnamed;

/**
 * An editor item that tells its listeners when its value or size changes.
 */
public interface ObservableSprite {
	java.beans.PropertyChangeSupport getPropertyChangeSupport();
}
