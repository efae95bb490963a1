package ani;

import java.awt.event.KeyAdapter;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Moves the stage's internal focus through a group's fields with Tab and Shift+Tab.
 */
public class TraverseFocusManager extends KeyAdapter {
	public TraverseFocusManager(List sprites, Stage stage) {
	}

	public void addElements(Sprite after, Sprite[] sprites) {
	}

	public void setListener(PropertyChangeListener listener) {
	}
}
