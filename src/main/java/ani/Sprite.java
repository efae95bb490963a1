package ani;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Something drawn on a Stage. Its queued animation steps move it; it is placed in its group (the
 * sprite named by its group id) at the group's point named by its attachment point (default: the
 * centre), and its alignment point (default: its centre) goes to that place plus the step's x, y.
 */
public abstract class Sprite {
	public static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	protected Stage stage;
	protected int zIndex;
	protected String id;
	protected String groupID;
	protected int width;
	protected int height;
	protected boolean hovered;
	protected boolean pressed;
	protected boolean pushDownEffect;
	protected boolean autoSize;
	protected boolean clickThrough;
	long sequence;
	private AlignmentPoint alignment;
	private AlignmentPoint attachment;
	private final LinkedList<AnimationStep> queue = new LinkedList<AnimationStep>();
	private AnimationStep state = new AnimationStep(0, 0);
	private AnimationStep last = state;
	private AnimationStep playing;
	private AnimationStep playingFrom;
	private long playStart;
	private Map<String, Object> userData = new HashMap<String, Object>();
	private String clickFunction;
	private Cursor cursor;
	private MouseListener mouseListener;
	private boolean destroyOnRemove;
	private final List<ComponentListener> componentListeners = new ArrayList<ComponentListener>();

	protected Sprite(int zIndex, String id, int width, int height) {
		this.zIndex = zIndex;
		this.id = id;
		this.width = width;
		this.height = height;
	}

	public static void setDestroyOnRemoveEnabled(boolean enabled, Sprite... sprites) {
		for (Sprite s : sprites) {
			if (s != null) {
				s.setDestroyOnRemoveEnabled(enabled);
			}
		}
	}

	/** When enabled, removing the sprite from its stage also drops its steps and user data. */
	public void setDestroyOnRemoveEnabled(boolean enabled) {
		destroyOnRemove = enabled;
	}

	boolean isDestroyOnRemove() {
		return destroyOnRemove;
	}

	protected void destroy() {
		queue.clear();
		playing = null;
		userData.clear();
	}

	// ---- drawing, for the kinds of sprites

	/** Draws the sprite in its own coordinates (0, 0, width, height). */
	protected void paintSprite(Graphics2D g) {
	}

	/** A Swing component the stage holds as a child at this sprite's bounds, or null. */
	protected Component getChildComponent() {
		return null;
	}

	/** Gets the mouse events of the stage while this sprite is the one under the pointer, and an exit when it stops being it. */
	protected void processMouseEvent(MouseEvent e, Point local) {
	}

	protected Cursor getCursorAt(Point local) {
		return cursor;
	}

	protected void addedToStage(Stage s) {
	}

	protected void removedFromStage(Stage s) {
	}

	/** True for sprites that only hold others; they are neither drawn nor hit. */
	protected boolean isGroup() {
		return false;
	}

	/** Whether the local point belongs to the sprite for the mouse. */
	protected boolean hits(Point local) {
		return local.x >= 0 && local.y >= 0 && local.x < width && local.y < height;
	}

	protected void repaint() {
		if (stage != null) {
			stage.repaint();
		}
	}

	// ---- animation

	public void addAnimationStep(AnimationStep step) {
		step.resolve(last);
		queue.add(step);
		last = step;
		advance(System.currentTimeMillis());
		if (stage != null) {
			stage.animationAdded();
		}
	}

	/** Replaces the queued steps by step, unless step is what is already last queued. */
	public void addAnimationStepReplaceOnlyIfDifferent(AnimationStep step) {
		step.resolve(last);
		if (step.sameTarget(last)) {
			return;
		}
		cancelAnimationSteps();
		addAnimationStep(step);
	}

	/** Drops the queued steps; the sprite stays where it is now. */
	public void cancelAnimationSteps() {
		queue.clear();
		playing = null;
		last = state;
		repaint();
	}

	/** The step queued last, or the present state when none is queued. */
	public AnimationStep lastAnimationStep() {
		return last;
	}

	/** The state the sprite is in now. */
	public AnimationStep getCurrentAnimationStep() {
		return state;
	}

	boolean isAnimating() {
		return playing != null || !queue.isEmpty();
	}

	/** Plays the steps up to now; returns true when anything changed. */
	boolean advance(long now) {
		boolean changed = false;
		while (true) {
			if (playing == null) {
				if (queue.isEmpty()) {
					break;
				}
				playing = queue.poll();
				playingFrom = state;
				playStart = now;
			}
			long elapsed = now - playStart;
			changed = true;
			if (playing.duration > 0 && elapsed < playing.duration) {
				state = playing.interpolate(playingFrom, elapsed / (float) playing.duration);
				break;
			}
			AnimationStep done = playing;
			state = done;
			playing = null;
			if (queue.isEmpty()) {
				last = state;
			}
			if (done.removeAtEnd && stage != null) {
				stage.removeSprite(this);
			}
			if (done.stopObserver != null) {
				done.stopObserver.animationStoped(this);
			}
		}
		if (changed && stage != null) {
			stage.repaint();
		}
		return changed;
	}

	// ---- geometry

	/** Whole pixels: the centre of a 157 px wide sprite is at 78. */
	private static Point2D point(AlignmentPoint p, int w, int h) {
		return p == null ? new Point2D.Double(w / 2, h / 2) : new Point2D.Double(Math.floor(p.fx * w), Math.floor(p.fy * h));
	}

	Sprite getParent() {
		return stage == null || groupID == null ? null : stage.getSprite(groupID);
	}

	/** Maps the sprite's own coordinates to the stage; null when its group is not on the stage. */
	AffineTransform localToStage() {
		return localToStage(0);
	}

	private AffineTransform localToStage(int depth) {
		AffineTransform t;
		Sprite parent = getParent();
		if (groupID == null) {
			t = new AffineTransform();
		} else if (parent == null || depth > 50) {
			return null;
		} else {
			t = parent.localToStage(depth + 1);
			if (t == null) {
				return null;
			}
			Point2D a = point(attachment, parent.width, parent.height);
			t.translate(a.getX(), a.getY());
		}
		t.translate(state.x, state.y);
		t.scale(state.scale, state.scaleY);
		Point2D al = point(alignment, width, height);
		t.translate(-al.getX(), -al.getY());
		return t;
	}

	/** The product of the alphas of the sprite and its groups, 0 to 1. */
	float effectiveAlpha() {
		float a = state.alpha / 255f;
		Sprite p = getParent();
		for (int depth = 0; p != null && depth < 50; depth++) {
			a *= p.state.alpha / 255f;
			p = p.getParent();
		}
		return a;
	}

	/** The clip of the sprite's groups in stage coordinates, or null for none. */
	Rectangle effectiveClip() {
		Rectangle clip = null;
		Sprite p = getParent();
		for (int depth = 0; p != null && depth < 50; depth++) {
			Rectangle c = p.state.clip;
			if (c != null) {
				AffineTransform t;
				Sprite pp = p.getParent();
				if (pp == null) {
					t = new AffineTransform();
				} else {
					t = pp.localToStage();
					if (t == null) {
						return new Rectangle();
					}
					t.translate(pp.width / 2, pp.height / 2);
				}
				t.translate(p.state.x, p.state.y);
				Rectangle r = t.createTransformedShape(c).getBounds();
				clip = clip == null ? r : clip.intersection(r);
			}
			p = p.getParent();
		}
		return clip;
	}

	/** The sprite's rectangle on the stage, or null when it is not placed. */
	public Rectangle getStageBounds() {
		AffineTransform t = localToStage();
		return t == null ? null : t.createTransformedShape(new Rectangle(0, 0, width, height)).getBounds();
	}

	Point toLocal(Point stagePoint) {
		AffineTransform t = localToStage();
		if (t == null) {
			return null;
		}
		try {
			Point2D p = t.inverseTransform(stagePoint, null);
			return new Point((int) Math.floor(p.getX()), (int) Math.floor(p.getY()));
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	// ---- plain properties

	public void setAlignmentPoint(AlignmentPoint p) {
		alignment = p;
		repaint();
	}

	public void setAttachmentPoint(AlignmentPoint p) {
		attachment = p;
		repaint();
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
		repaint();
	}

	public int getZIndex() {
		return zIndex;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** A negative value keeps that side as it is. */
	public void setSize(int w, int h) {
		if (w >= 0) {
			width = w;
		}
		if (h >= 0) {
			height = h;
		}
		if (stage != null) {
			ComponentEvent e = new ComponentEvent(stage, ComponentEvent.COMPONENT_RESIZED);
			for (ComponentListener l : new ArrayList<ComponentListener>(componentListeners)) {
				l.componentResized(e);
			}
		}
		repaint();
	}

	public void addComponentListener(ComponentListener l) {
		componentListeners.add(l);
	}

	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
		repaint();
	}

	public void setClickFunction(String clickFunction) {
		this.clickFunction = clickFunction;
	}

	public String getClickFunction() {
		return clickFunction;
	}

	public void setMouseCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public void setMouseEventListener(MouseListener l) {
		mouseListener = l;
	}

	MouseListener getMouseEventListener() {
		return mouseListener;
	}

	public void setPushDownEffect(boolean pushDown) {
		pushDownEffect = pushDown;
	}

	public Object getUserData(String key) {
		return userData.get(key);
	}

	public void setUserData(String key, Object value) {
		userData.put(key, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
