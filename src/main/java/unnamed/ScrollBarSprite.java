package unnamed;

import ani.Sprite;
import ani.Stage;

import java.awt.Component;

import javax.swing.JScrollBar;

/**
 * A sprite that keeps a Swing component (a scrollbar or a text field) at its bounds on the stage.
 */
public class ScrollBarSprite extends Sprite {
	private final Component component;

	public ScrollBarSprite(int zIndex, Stage stage, String id, int width, int height, JScrollBar scrollBar) {
		this(zIndex, stage, id, width, height, (Component) scrollBar);
	}

	public ScrollBarSprite(int zIndex, Stage stage, String id, int width, int height, Component component) {
		super(zIndex, id, width, height);
		this.component = component;
	}

	public Component getComponent() {
		return component;
	}

	/** The JScrollBar this sprite holds, or null when it holds a text field. */
	public Object getScrollComponent() {
		return component instanceof JScrollBar ? component : null;
	}

	@Override
	protected Component getChildComponent() {
		return component;
	}
}
