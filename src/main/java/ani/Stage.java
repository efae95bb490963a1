package ani;

import base.Filter;
import base.KImage;
import base.module.Server;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A component that draws its sprites by z-index (higher on top) over its background and turns
 * presses on sprites with a click function into ActionEvents (source: the sprite, command: its
 * click function).
 */
public class Stage extends JComponent {
	private static final long serialVersionUID = 1L;

	private final Server server;
	private final int baseWidth;
	private final int baseHeight;
	private final List<Sprite> sprites = new ArrayList<Sprite>();
	private final Map<String, Sprite> byId = new HashMap<String, Sprite>();
	private final List<Sprite> delayed = new ArrayList<Sprite>();
	private final Map<String, Object> userData = new HashMap<String, Object>();
	private final List<ActionListener> actionListeners = new ArrayList<ActionListener>();
	private final TimeoutQueue timeoutQueue = new TimeoutQueue();
	private final Timer animationTimer;
	private ActionListener actionListener;
	private long sequence;
	private Color[] backgroundTrend;
	private KImage backgroundImage;
	private int backgroundImageFlags;
	private boolean scalingEnabled = true;
	private boolean nonFocusedAllFocus = true;
	private long pausedUntil;
	private Sprite hoverSprite;
	private Sprite pressedSprite;
	private Sprite clickedSprite;
	private Sprite internalFocus;
	/**
	 * Lies over the components of sprites and takes the mouse where a shown sprite with a click
	 * function covers one, handing it to the stage.
	 */
	private final JComponent shield = new JComponent() {
		private static final long serialVersionUID = 1L;

		{
			setFocusable(false);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}

		@Override
		public boolean contains(int x, int y) {
			return coversComponent(toStage(new Point(x, y)));
		}

		@Override
		protected void processEvent(AWTEvent e) {
			if (e instanceof MouseEvent && e.getID() != MouseEvent.MOUSE_ENTERED) {
				Stage.this.dispatchEvent(SwingUtilities.convertMouseEvent(this, (MouseEvent) e, Stage.this));
			}
		}
	};

	public Stage(Server server, int width, int height) {
		this(server, width, height, width, height);
	}

	/** The last two values, the largest size the stage is expected to draw, are not used. */
	public Stage(Server server, int width, int height, int maxWidth, int maxHeight) {
		this.server = server;
		this.baseWidth = width;
		this.baseHeight = height;
		setLayout(null);
		setOpaque(true);
		setFocusable(true);
		setPreferredSize(new Dimension(width, height));
		setSize(width, height);
		add(shield);
		animationTimer = new Timer(15, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tick();
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				updateHover(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (pressedSprite != null) {
					forward(pressedSprite, e);
				} else {
					updateHover(e);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if (!shield.contains(e.getPoint())) {
					setHover(null, e);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				pressed(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				Sprite s = pressedSprite;
				pressedSprite = null;
				if (clickedSprite != null) {
					clickedSprite.pressed = false;
					clickedSprite.repaint();
					clickedSprite = null;
				}
				if (s != null) {
					s.pressed = false;
					MouseListener l = s.getMouseEventListener();
					if (l != null) {
						l.mouseReleased(e);
					}
					forward(s, e);
					s.repaint();
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				Sprite s = spriteAt(toStage(e.getPoint()));
				if (s != null) {
					MouseListener l = s.getMouseEventListener();
					if (l != null) {
						l.mouseClicked(e);
					}
					forward(s, e);
				}
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				Sprite s = spriteAt(toStage(e.getPoint()));
				if (s != null) {
					forward(s, e);
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addMouseWheelListener(mouse);
	}

	public Server getServer() {
		return server;
	}

	// ---- sprites

	/** Adds the sprite; one with the same id is replaced, the sprites grouped under it staying. */
	public void addSprite(Sprite s) {
		if (s == null || (s.stage == this && sprites.contains(s))) {
			return;
		}
		if (s.id != null) {
			Sprite old = byId.get(s.id);
			if (old != null) {
				detach(old);
			}
			byId.put(s.id, s);
		}
		s.stage = this;
		s.sequence = sequence++;
		sprites.add(s);
		Component c = s.getChildComponent();
		if (c != null) {
			add(c);
			placeComponent(s);
		}
		s.addedToStage(this);
		if (s.isAnimating()) {
			animationAdded();
		}
		repaint();
	}

	public void addSpriteDelayed(Sprite s) {
		delayed.add(s);
	}

	public void addAllDelayedSprites() {
		List<Sprite> l = new ArrayList<Sprite>(delayed);
		delayed.clear();
		for (Sprite s : l) {
			addSprite(s);
		}
	}

	public void removeSprite(String id) {
		removeSprite(getSprite(id));
	}

	/** Removes the sprite and the sprites grouped under it. */
	public void removeSprite(Sprite s) {
		if (s != null && s.stage == this && s.id != null && byId.get(s.id) == s) {
			for (Object child : getSpritesOfGroup(s.id)) {
				if (child != s) {
					removeSprite((Sprite) child);
				}
			}
		}
		detach(s);
	}

	private void detach(Sprite s) {
		if (s == null || !sprites.remove(s)) {
			return;
		}
		if (s.id != null && byId.get(s.id) == s) {
			byId.remove(s.id);
		}
		Component c = s.getChildComponent();
		if (c != null && c.getParent() == this) {
			remove(c);
		}
		if (hoverSprite == s) {
			hoverSprite = null;
			s.hovered = false;
			setCursor(null);
		}
		if (pressedSprite == s) {
			pressedSprite = null;
		}
		if (clickedSprite == s) {
			clickedSprite = null;
		}
		if (internalFocus == s) {
			internalFocus = null;
		}
		s.removedFromStage(this);
		s.stage = null;
		if (s.isDestroyOnRemove()) {
			s.destroy();
		}
		repaint();
	}

	public Sprite getSprite(String id) {
		return id == null ? null : byId.get(id);
	}

	/** The sprites the filter matches, in the order they were added. */
	public Vector getSprites(Filter filter) {
		Vector v = new Vector();
		for (Sprite s : sprites) {
			if (filter.matchesFilter(s)) {
				v.add(s);
			}
		}
		return v;
	}

	/** The sprites directly in the group, in the order they were added. */
	public List getSpritesOfGroup(String groupId) {
		List<Sprite> l = new ArrayList<Sprite>();
		if (groupId != null) {
			for (Sprite s : sprites) {
				if (groupId.equals(s.groupID)) {
					l.add(s);
				}
			}
		}
		return l;
	}

	/** The shown sprites under the stage point, topmost first. */
	public List<Sprite> getSpritesAt(int x, int y) {
		List<Sprite> l = new ArrayList<Sprite>();
		Point p = new Point(x, y);
		for (Sprite s : paintOrder()) {
			if (!s.isGroup() && covers(s, p)) {
				l.add(s);
			}
		}
		Collections.reverse(l);
		return l;
	}

	public void removeSpritesOfGroup(String groupId) {
		for (Object s : getSpritesOfGroup(groupId)) {
			removeSprite((Sprite) s);
		}
	}

	/** Removes the group, everything in it and in its nested groups. */
	public void removeGroupRecursive(String groupId) {
		removeSpritesOfGroup(groupId);
		removeSprite(groupId);
	}

	public GroupSprite addGroup(String id) {
		return addGroup(id, null);
	}

	public GroupSprite addGroup(String id, String parentId) {
		GroupSprite g = new GroupSprite(id, parentId);
		addSprite(g);
		return g;
	}

	/**
	 * Places the sprites side by side, tops in line: the first one's centre goes to x, y, each
	 * next one follows the one before it at gapX, moved by gapY.
	 */
	public void alignSprites(List list, int x, int y, int gapX, int gapY) {
		if (list.isEmpty()) {
			return;
		}
		Sprite first = (Sprite) list.get(0);
		int left = x - first.width / 2;
		int top = y - first.height / 2;
		for (Object o : list) {
			Sprite s = (Sprite) o;
			s.addAnimationStep(new AnimationStep(left + s.width / 2, top + s.height / 2));
			left += s.width + gapX;
			top += gapY;
		}
	}

	/**
	 * Moves the sprites of the anchor's group that lie below it by dy (with horizontal: those
	 * right of it, by dy along x). With mustBeLower a sprite counts only when its top is not above
	 * the anchor's bottom.
	 */
	public void moveSpritesRelativeToAnchor(Sprite anchor, int dy, boolean horizontal, boolean mustBeLower) {
		AnimationStep a = anchor.lastAnimationStep();
		int anchorPos = horizontal ? a.x : a.y;
		int anchorEnd = anchorPos + (horizontal ? anchor.width : anchor.height) / 2;
		for (Object o : getSpritesOfGroup(anchor.groupID)) {
			Sprite s = (Sprite) o;
			if (s == anchor) {
				continue;
			}
			AnimationStep l = s.lastAnimationStep();
			int pos = horizontal ? l.x : l.y;
			boolean below = mustBeLower ? pos - (horizontal ? s.width : s.height) / 2 >= anchorEnd : pos > anchorPos;
			if (below) {
				AnimationStep step = l.deriveStep(0, l.clip);
				if (horizontal) {
					step.x += dy;
				} else {
					step.y += dy;
				}
				s.addAnimationStep(step);
			}
		}
	}

	// ---- animation and painting

	void animationAdded() {
		if (!animationTimer.isRunning()) {
			animationTimer.start();
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();
		boolean busy = false;
		for (Sprite s : new ArrayList<Sprite>(sprites)) {
			if (s.isAnimating()) {
				s.advance(now);
				busy |= s.isAnimating();
			}
		}
		if (!busy) {
			animationTimer.stop();
		}
	}

	private void placeComponent(Sprite s) {
		Component c = s.getChildComponent();
		Rectangle r = s.getStageBounds();
		boolean show = r != null && s.effectiveAlpha() > 0f;
		if (r != null && !r.equals(c.getBounds())) {
			c.setBounds(r);
			c.validate();
		}
		if (c.isVisible() != show) {
			c.setVisible(show);
		}
	}

	/** Holds painting for at most ms, until resumePainting. */
	public void pausePainting(int ms) {
		pausedUntil = System.currentTimeMillis() + ms;
	}

	public void resumePainting() {
		pausedUntil = 0;
		repaint();
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		if (pausedUntil == 0 || System.currentTimeMillis() > pausedUntil) {
			super.repaint(tm, x, y, width, height);
		}
	}

	private static final Comparator<Sprite> PAINT_ORDER = new Comparator<Sprite>() {
		public int compare(Sprite a, Sprite b) {
			return a.zIndex != b.zIndex ? (a.zIndex < b.zIndex ? -1 : 1) : (a.sequence < b.sequence ? -1 : a.sequence == b.sequence ? 0 : 1);
		}
	};

	private List<Sprite> paintOrder() {
		List<Sprite> l = new ArrayList<Sprite>(sprites);
		Collections.sort(l, PAINT_ORDER);
		return l;
	}

	private double scale() {
		return scalingEnabled && getWidth() > 0 ? Math.min(getWidth() / (double) baseWidth, getHeight() / (double) baseHeight) : 1.0;
	}

	private Point toStage(Point p) {
		double f = scale();
		return f == 1.0 ? p : new Point((int) (p.x / f), (int) (p.y / f));
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		paintBackground(g2);
		double f = scale();
		if (f != 1.0) {
			g2.scale(f, f);
		}
		List<Sprite> order = paintOrder();
		for (Sprite s : order) {
			// code that moved a component itself does not keep it away from its sprite
			if (s.getChildComponent() != null) {
				placeComponent(s);
			}
		}
		for (Sprite s : order) {
			if (s.isGroup()) {
				continue;
			}
			AffineTransform t = s.localToStage();
			float alpha = s.effectiveAlpha();
			if (t == null || alpha <= 0f) {
				continue;
			}
			Graphics2D sg = (Graphics2D) g2.create();
			Rectangle clip = s.effectiveClip();
			if (clip != null) {
				sg.clip(clip);
			}
			if (alpha < 1f) {
				sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			}
			Component c = s.getChildComponent();
			if (c != null) {
				if (c.getParent() == this && c.isVisible()) {
					sg.translate(c.getX(), c.getY());
					c.paint(sg);
				}
			} else {
				sg.transform(t);
				s.paintSprite(sg);
			}
			sg.dispose();
		}
		g2.dispose();
	}

	private void paintBackground(Graphics2D g) {
		int w = getWidth();
		int h = getHeight();
		if (backgroundImage == null && backgroundTrend != null && backgroundTrend.length > 1) {
			int n = backgroundTrend.length - 1;
			for (int i = 0; i < n; i++) {
				int y0 = h * i / n;
				int y1 = h * (i + 1) / n;
				g.setPaint(new GradientPaint(0, y0, backgroundTrend[i], 0, y1, backgroundTrend[i + 1]));
				g.fillRect(0, y0, w, y1 - y0);
			}
			return;
		}
		g.setColor(backgroundTrend != null && backgroundTrend.length == 1 && backgroundImage == null ? backgroundTrend[0] : getBackground());
		g.fillRect(0, 0, w, h);
		if (backgroundImage != null) {
			Image img = backgroundImage.getImage();
			int iw = img.getWidth(null);
			int ih = img.getHeight(null);
			if (backgroundImageFlags == 1 && iw > 0 && ih > 0) {
				for (int y = 0; y < h; y += ih) {
					for (int x = 0; x < w; x += iw) {
						g.drawImage(img, x, y, null);
					}
				}
			} else if (backgroundImageFlags == 4) {
				g.drawImage(img, 0, 0, null);
			} else {
				g.drawImage(img, 0, 0, w, h, null);
			}
		}
	}

	@Override
	protected void paintChildren(Graphics g) {
		// the components of sprites are drawn in z order by paintComponent
	}

	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}

	// ---- background and size

	public void setBackgroundTrend(Color[] colors) {
		backgroundTrend = colors;
		repaint();
	}

	/** The image is loaded through the server; null removes it. */
	public void setBackgroundImage(String name) {
		backgroundImage = name == null || server == null ? null : server.getImageFromCacheOrInitAsyncLoading(name, this);
		repaint();
	}

	/** 0 stretches the image over the stage, 1 tiles it, 4 draws it once at its own size. */
	public void setBackgroundImageFlags(int flags) {
		backgroundImageFlags = flags;
		repaint();
	}

	public void forceSize(int w, int h) {
		Dimension d = new Dimension(w, h);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		setSize(d);
	}

	public void setDoubleBufferingEnabled(boolean enabled) {
		setDoubleBuffered(enabled);
	}

	/** When set, the stage scales its drawing to its size. */
	public void setScalingEnabled(boolean enabled) {
		scalingEnabled = enabled;
		repaint();
	}

	/** When set, a press where no sprite lies takes the internal focus away. */
	public void setNonFocusedAllFocues(boolean enabled) {
		nonFocusedAllFocus = enabled;
	}

	// ---- user data, timeouts, listeners, focus

	public TimeoutQueue getTimeoutQueue() {
		return timeoutQueue;
	}

	public Object getUserData(String key) {
		return userData.get(key);
	}

	public void setUserData(String key, Object value) {
		userData.put(key, value);
	}

	/** The listener that hears clicks first; others are added with addActionListener. */
	public void setActionListener(ActionListener l) {
		actionListener = l;
	}

	public void addActionListener(ActionListener l) {
		actionListeners.add(l);
	}

	/** Gives the keyboard focus to the sprite's component. */
	public void setInternalFocus(Sprite s, boolean requestFocus) {
		internalFocus = s;
		Component c = s == null ? null : s.getChildComponent();
		if (requestFocus && c != null) {
			c.requestFocusInWindow();
		}
	}

	public Sprite getInternalFocus() {
		return internalFocus;
	}

	public void clearInternalFocus() {
		internalFocus = null;
		requestFocusInWindow();
	}

	// ---- mouse

	private boolean covers(Sprite s, Point p) {
		if (s.effectiveAlpha() <= 0f) {
			return false;
		}
		Point local = s.toLocal(p);
		if (local == null || !s.hits(local)) {
			return false;
		}
		Rectangle clip = s.effectiveClip();
		return clip == null || clip.contains(p);
	}

	/** The topmost sprite under the point that takes the mouse. */
	private Sprite spriteAt(Point p) {
		return spriteAt(p, false);
	}

	private Sprite spriteAt(Point p, boolean withClickFunction) {
		List<Sprite> order = paintOrder();
		for (int i = order.size() - 1; i >= 0; i--) {
			Sprite s = order.get(i);
			if (!s.isGroup() && !s.clickThrough && s.getChildComponent() == null && (!withClickFunction || s.getClickFunction() != null) && covers(s, p)) {
				return s;
			}
		}
		return null;
	}

	/** Whether a shown sprite with a click function lies over a shown sprite component at the point. */
	private boolean coversComponent(Point p) {
		Sprite top = null;
		for (Sprite s : sprites) {
			Component c = s.getChildComponent();
			if (c != null && c.isVisible() && c.getParent() == this && c.getBounds().contains(p)) {
				top = top == null ? spriteAt(p, true) : top;
				if (top != null && PAINT_ORDER.compare(s, top) < 0) {
					return true;
				}
			}
		}
		return false;
	}

	private void updateHover(MouseEvent e) {
		Sprite s = spriteAt(toStage(e.getPoint()));
		setHover(s, e);
		if (s != null) {
			forward(s, e);
		}
	}

	private void setHover(Sprite s, MouseEvent e) {
		if (s != hoverSprite) {
			Sprite old = hoverSprite;
			hoverSprite = s;
			if (old != null) {
				old.hovered = false;
				if (old.getMouseEventListener() != null) {
					old.getMouseEventListener().mouseExited(e);
				}
				old.processMouseEvent(new MouseEvent(this, MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiers(), e.getX(), e.getY(), 0, false), new Point(-1, -1));
				old.repaint();
			}
			if (s != null) {
				s.hovered = true;
				if (s.getMouseEventListener() != null) {
					s.getMouseEventListener().mouseEntered(e);
				}
				s.repaint();
			}
		}
		Cursor c = null;
		if (s != null) {
			Point local = s.toLocal(toStage(e.getPoint()));
			c = local == null ? null : s.getCursorAt(local);
		}
		setCursor(c == null ? Cursor.getDefaultCursor() : c);
	}

	private void forward(Sprite s, MouseEvent e) {
		Point local = s.toLocal(toStage(e.getPoint()));
		if (local != null) {
			s.processMouseEvent(e, local);
		}
	}

	/**
	 * The topmost sprite hears the press; the click goes to the topmost one with a click function,
	 * as sprites without one let it through (Whois2Edit.setInputEnabled keeps one on its overlay so
	 * that it blocks the mouse).
	 */
	private void pressed(MouseEvent e) {
		requestFocusInWindow();
		Point p = toStage(e.getPoint());
		Sprite s = spriteAt(p);
		if (s == null) {
			if (nonFocusedAllFocus) {
				internalFocus = null;
			}
			return;
		}
		pressedSprite = s;
		s.pressed = true;
		s.repaint();
		if (s.getMouseEventListener() != null) {
			s.getMouseEventListener().mousePressed(e);
		}
		forward(s, e);
		Sprite c = s.getClickFunction() != null ? s : spriteAt(p, true);
		if (c != null) {
			if (c != s) {
				clickedSprite = c;
				c.pressed = true;
				c.repaint();
			}
			fireAction(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, c.getClickFunction()));
		}
	}

	/** Hands the event to the click listener and then to the added listeners. */
	public void fireAction(ActionEvent e) {
		if (actionListener != null) {
			actionListener.actionPerformed(e);
		}
		for (ActionListener l : new ArrayList<ActionListener>(actionListeners)) {
			l.actionPerformed(e);
		}
	}
}
