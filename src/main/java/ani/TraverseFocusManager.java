package ani;

import base.CommonTextField;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Moves the stage's internal focus through a group's text fields with Tab and Shift+Tab, top-down
 * and left to right as they are placed now, and reports each move as "FOCUS_CHANGED" (new value:
 * the focused sprite). The fields hear the keys themselves, so the manager listens to each
 * field's component as well as to the stage; it acts on the stage's keys only while its group is
 * shown.
 */
public class TraverseFocusManager extends KeyAdapter {
	private final List<Sprite> elements = new ArrayList<Sprite>();
	private final Stage stage;
	private PropertyChangeListener listener;

	public TraverseFocusManager(List sprites, Stage stage) {
		this.stage = stage;
		stage.setFocusTraversalKeysEnabled(false);
		for (Object o : sprites) {
			add(elements.size(), (Sprite) o);
		}
	}

	/** Adds the sprites after the given one (at the end when it is not known). */
	public void addElements(Sprite after, Sprite[] sprites) {
		int i = elements.indexOf(after) + 1;
		if (i == 0) {
			i = elements.size();
		}
		for (Sprite s : sprites) {
			if (s != null) {
				add(i++, s);
			}
		}
	}

	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}

	private void add(int i, Sprite s) {
		elements.add(i, s);
		Component c = s.getChildComponent();
		if (c instanceof CommonTextField) {
			c.setFocusTraversalKeysEnabled(false);
			c.addKeyListener(this);
		}
	}

	/** The fields that can take the focus now: on the stage and shown, in their placed order. */
	private List<Sprite> candidates() {
		List<Sprite> l = new ArrayList<Sprite>();
		for (Sprite s : elements) {
			if (s.stage == stage && s.getChildComponent() instanceof CommonTextField && s.effectiveAlpha() > 0f) {
				l.add(s);
			}
		}
		Collections.sort(l, new Comparator<Sprite>() {
			public int compare(Sprite a, Sprite b) {
				AnimationStep p = a.lastAnimationStep();
				AnimationStep q = b.lastAnimationStep();
				return p.y != q.y ? (p.y < q.y ? -1 : 1) : (p.x < q.x ? -1 : p.x == q.x ? 0 : 1);
			}
		});
		return l;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() != KeyEvent.VK_TAB) {
			return;
		}
		List<Sprite> l = candidates();
		if (l.isEmpty()) {
			return;
		}
		Sprite current = stage.getInternalFocus();
		for (Sprite s : l) {
			if (s.getChildComponent() == e.getSource()) {
				current = s;
			}
		}
		int i = l.indexOf(current);
		int n = l.size();
		Sprite next = l.get(i < 0 ? (e.isShiftDown() ? n - 1 : 0) : (i + (e.isShiftDown() ? n - 1 : 1)) % n);
		e.consume();
		stage.setInternalFocus(next, true);
		if (listener != null) {
			listener.propertyChange(new PropertyChangeEvent(this, "FOCUS_CHANGED", i < 0 ? null : current, next));
		}
	}
}
