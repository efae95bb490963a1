/*
 * Keeps up to maxBlocks markup strings and lays them out lazily. Whenever the text, font or width
 * has changed, ensureLayout reparses every block through one Parser into Items, breakLines wraps
 * the Items into positioned Lines, and syncBar fits the scrollbar to the content height. Content
 * paints those Lines shifted up by its delta, and maps mouse points back onto them for link hover,
 * clicks, dragging and the wheel. The scroll offset is shared between Content and the JScrollBar:
 * setDelta pushes it into the bar and the bar's listener pulls user moves back, while the syncing
 * flag stops each side from echoing the other.
 */
package base;

import base.module.Server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import unnamed.ClientSettings;

/**
 * A panel that prints chat markup with word wrap: "#" breaks the line, "_" turns bold on and off,
 * "\" takes the next character as it is, and a code between two degree signs formats:
 * "°>label|/command<°" is a link, "°>a.png<°" an image ("°>a.png|hover.png<>|/command<°" an image
 * link), ">LEFT<", ">CENTER<", ">RIGHT<" align, digits set the font size, B, R, G, K, W set a
 * colour and r the standard colour again, ">{padding}n<" and ">{bgimagebox}style<" set padding and
 * box, text between two ">{definetext|...}<" is hidden, anything else in a code is not shown. Each
 * printed block starts a new line and goes on in the format the block before it left.
 */
public class TextPanel extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final char CODE = '\u00b0';
	private static final int LEFT = 0;
	private static final int CENTER = 1;
	private static final int RIGHT = 2;
	/**
	 * Used whenever getFont returns null.
	 */
	private static final Font DEFAULT_FONT = ClientSettings.getFont(false, false, 12);

	/**
	 * Loads every image. When it is a GroupChat it also runs link commands. When null, no images
	 * load and links do nothing.
	 */
	private final Server server;
	private final int scrollUnit;
	private final int maxBlocks;
	/**
	 * Raw markup strings, oldest first; every layout pass reparses all of them.
	 */
	private final List<String> blocks = new ArrayList<String>();
	private Frame parentWindow;
	/**
	 * When set, every repaint of the panel or of inhalt goes to this component instead.
	 */
	private Component repaintTarget;
	private boolean scrollbar;
	private boolean scrolling;
	private boolean dragging;
	private boolean translucent;
	private boolean awtScrollbars;
	/**
	 * While true, all repaint calls are dropped.
	 */
	private boolean repaintHeld;
	private Color standardTextColor = Color.BLACK;
	private Color colorCodeBlue = Color.BLUE;
	private Color linkHighlightColor;
	private ImageBox bgImageBox;
	/**
	 * Set by a bgimagebox code while parsing and reset on every layout pass. When set, it is
	 * painted instead of bgImageBox.
	 */
	private ImageBox markupBox;
	/**
	 * When above 0, this size sets the height of empty lines.
	 */
	private int lineBreakFontSize;
	private int clipX;
	private int clipY;
	/**
	 * Set by padding codes while parsing and reset on each pass, so the last such code across all
	 * blocks applies. It is added on all four sides of the text.
	 */
	private int padding;
	private List<Line> lines = new ArrayList<Line>();
	/**
	 * dirty forces the next ensureLayout to rebuild. layoutWidth is the width the current lines
	 * were wrapped for, -1 before any layout.
	 */
	private boolean dirty = true;
	private int layoutWidth = -1;
	private int contentHeight;
	/**
	 * True while the panel itself moves the scrollbar, so the bar's listener does not write the
	 * value back into delta.
	 */
	private boolean syncing;
	/**
	 * Last contentHeight announced through the property change; it starts at -1 so the first
	 * layout always fires.
	 */
	private int firedHeight = -1;

	/** The part that shows the text; its delta is the scroll offset. */
	public final Content inhalt = new Content();
	/** The scrollbar of the panel. */
	public final Scroller schieber = new Scroller();

	/**
	 * scrollUnit: pixels per scroll unit; maxBlocks: how many printed blocks are kept; then whether
	 * the panel shows its scrollbar, scrolls, scrolls by dragging; the parent window, background and
	 * text colour (null: white, black); translucent mode; AWT scrollbars.
	 */
	public TextPanel(Server server, int scrollUnit, int maxBlocks, boolean scrollbar, boolean scrolling, boolean dragging, Frame parentWindow, Color background, Color textColor, boolean translucent, boolean awtScrollbars) {
		this.server = server;
		// Zero or negative values become 1, so wheel steps and bar increments never stay at zero.
		this.scrollUnit = Math.max(1, scrollUnit);
		this.maxBlocks = Math.max(1, maxBlocks);
		this.scrolling = scrolling;
		this.dragging = dragging;
		this.parentWindow = parentWindow;
		this.awtScrollbars = awtScrollbars;
		if (textColor != null) {
			standardTextColor = textColor;
		}
		setLayout(new BorderLayout());
		add(inhalt, BorderLayout.CENTER);
		inhalt.setBackground(background == null ? Color.WHITE : background);
		// Runs after inhalt is added, so the bar sits east of the text.
		setScrollbar(scrollbar);
		setTranslutientModeEnabled(translucent, false);
	}

	/** Adds a block of markup; it starts on a new line. */
	public void print(String text) {
		if (text == null) {
			return;
		}
		blocks.add(text);
		// The oldest blocks go first: with maxBlocks 3, a fourth print drops the first block.
		while (blocks.size() > maxBlocks) {
			blocks.remove(0);
		}
		changed();
	}

	public void clear() {
		blocks.clear();
		changed();
	}

	public void disableRepaint() {
		repaintHeld = true;
	}

	public void enableRepaint() {
		// Repaints once, because any repaint asked for while held was discarded.
		repaintHeld = false;
		repaint();
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		// repaint() with no arguments also lands in this overload, so holding blocks every repaint
		// call.
		if (repaintHeld) {
			return;
		}
		// The whole target is repainted, not only the given rectangle.
		if (repaintTarget != null) {
			repaintTarget.repaint();
		} else {
			super.repaint(tm, x, y, width, height);
		}
	}

	/** Repaints of the panel go to the target (the stage that shows it) instead. */
	public void setRepaintTarget(Component target) {
		repaintTarget = target;
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// A new font changes every measured width, so the layout is rebuilt.
		changed();
	}

	public void setBackgroundColor(Color c) {
		inhalt.setBackground(c);
		repaint();
	}

	public void setBgImageBox(ImageBox box) {
		bgImageBox = box;
		repaint();
	}

	public void setColorCodeBlue(String rgb) {
		Color c = ClientSettings.parseColor(rgb);
		if (c != null) {
			colorCodeBlue = c;
			// The B code copies colorCodeBlue into items at parse time, so a full relayout is
			// needed, not just a repaint.
			changed();
		}
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	public void setLineBreakFontSize(int size) {
		lineBreakFontSize = size;
		changed();
	}

	public void setLinkHighlightColor(Color c) {
		linkHighlightColor = c;
		repaint();
	}

	public void setParentWindow(Frame frame) {
		parentWindow = frame;
	}

	/** Whether the panel holds its scrollbar at its right side. */
	public void setScrollbar(boolean scrollbar) {
		this.scrollbar = scrollbar;
		Component bar = schieber.getComponent();
		// The bar is added only when it has no parent and removed only when this panel holds it.
		// Calling twice with the same value therefore changes nothing.
		if (scrollbar && bar.getParent() == null) {
			add(bar, BorderLayout.EAST);
		} else if (!scrollbar && bar.getParent() == this) {
			remove(bar);
		}
		revalidate();
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
		repaint();
	}

	public boolean isScrolling() {
		return scrolling;
	}

	public void setStandardTextColor(Color c) {
		if (c != null) {
			standardTextColor = c;
			// The standard colour is looked up at paint time, so no relayout is needed.
			repaint();
		}
	}

	/** Translucent: no background fill. */
	public void setTranslutientModeEnabled(boolean enabled, boolean b) {
		translucent = enabled;
		inhalt.setOpaque(!enabled);
		repaint();
	}

	public void setUseAwtScrollbars(boolean awt) {
		awtScrollbars = awt;
	}

	/** Lets the text be drawn x, y further left and up than the panel's text area starts. */
	public void setClippingOffset(int x, int y) {
		clipX = x;
		clipY = y;
		// The layout width is inhalt's width minus clipX, so the text must be rewrapped.
		changed();
	}

	/** The height of the laid-out content, paddings included. */
	public int getContentHeight() {
		ensureLayout();
		return contentHeight;
	}

	/** The plain text of the laid-out lines, for checks. */
	List<String> getLineTexts() {
		ensureLayout();
		List<String> l = new ArrayList<String>();
		for (Line line : lines) {
			StringBuilder sb = new StringBuilder();
			for (Item it : line.items) {
				// Images appear as "[img]" and spaces as " ", so a line "hi there" with an image
				// after it reads "hi there[img]".
				sb.append(it.kind == Item.IMAGE ? "[img]" : it.text);
			}
			l.add(sb.toString());
		}
		return l;
	}

	private void changed() {
		dirty = true;
		// inhalt is checked because this can run before field initialisers have set it. Layout
		// runs eagerly only once inhalt has a width; until then it waits for painting or a query.
		if (inhalt != null && inhalt.getWidth() > 0) {
			ensureLayout();
		}
		repaint();
	}

	private int viewHeight() {
		// Clamped at 0 when clipY exceeds the panel height.
		return Math.max(0, inhalt.getHeight() - clipY);
	}

	private void runLink(String command) {
		// Link commands run only when the server is a GroupChat. When no parent window is set, the
		// frame is looked up from the repaint target, or failing that from inhalt.
		if (server instanceof GroupChat && command != null) {
			Frame f = parentWindow != null ? parentWindow : ClientSettings.getParentFrame(repaintTarget != null ? repaintTarget : inhalt);
			((GroupChat) server).sendWithAppletCommands(command, f);
		}
	}

	// ---- layout

	private void ensureLayout() {
		int w = inhalt.getWidth() - clipX;
		// Rebuilds only when marked dirty or when the width differs from the one last wrapped for.
		if (dirty || w != layoutWidth) {
			dirty = false;
			layoutWidth = w;
			// Both values are reset before parsing, so a box or padding from a block that has
			// since been dropped cannot linger.
			markupBox = null;
			padding = 0;
			List<Item> items = new ArrayList<Item>();
			Parser parser = new Parser(items);
			for (String b : blocks) {
				parser.parse(b);
			}
			// Padding is known only after every block is parsed, which is why wrapping follows
			// parsing. For example, width 300 with padding 10 wraps at 280, and never below 1.
			breakLines(items, Math.max(1, w - 2 * padding));
		}
		// Runs even without a rebuild, because the view height may have changed.
		syncBar();
		int old = firedHeight;
		firedHeight = contentHeight;
		// PropertyChangeSupport skips equal old and new values, so listeners hear only real height
		// changes.
		firePropertyChange("contentHeight", old, contentHeight);
	}

	private void breakLines(List<Item> items, int avail) {
		List<Line> result = new ArrayList<Line>();
		Line line = new Line();
		int align = LEFT;
		int y = padding;
		for (Item it : items) {
			if (it.kind == Item.BLOCK) {
				// A block ends the current line only when that line has items or follows a break.
				// This starts each block on a fresh line without adding an empty one at the very
				// top.
				if (!line.items.isEmpty() || line.afterBreak) {
					y = finish(line, align, avail, y, result);
				}
				line = new Line();
			} else if (it.kind == Item.ALIGN) {
				align = it.align;
			} else if (it.kind == Item.BREAK) {
				// The break's font only matters if the line turns out empty, as finish uses it
				// just for empty lines.
				line.breakFont = it.font;
				y = finish(line, align, avail, y, result);
				line = new Line();
				// Marks that a break came before this line, so "a#" still ends in an empty second
				// line.
				line.afterBreak = true;
			} else if (it.kind == Item.SPACE) {
				// Spaces at the start of a wrapped line are dropped. At the start of a block or
				// after a break they are kept as indentation.
				if (!line.items.isEmpty() || !line.wrapped) {
					line.add(it);
				}
			} else {
				// Only words wider than the whole line are split; images are never split.
				List<Item> parts = it.kind == Item.WORD && it.w > avail ? split(it, avail) : Collections.singletonList(it);
				for (Item p : parts) {
					if (line.width + p.w > avail && line.hasContent()) {
						y = finish(line, align, avail, y, result);
						line = new Line();
						line.wrapped = true;
					}
					line.add(p);
				}
			}
		}
		if (!line.items.isEmpty() || line.afterBreak) {
			y = finish(line, align, avail, y, result);
		}
		lines = result;
		// Includes the top padding (y started there) and the bottom padding. With no lines it is
		// 0.
		contentHeight = result.isEmpty() ? 0 : y + padding;
	}

	private List<Item> split(Item word, int avail) {
		List<Item> l = new ArrayList<Item>();
		FontMetrics fm = inhalt.getFontMetrics(word.font);
		int start = 0;
		for (int i = 1; i <= word.text.length(); i++) {
			// Cuts before the character that would push a piece past avail. Each piece keeps at
			// least one character. For example, "abcdef" with room for three characters gives
			// "abc" and "def".
			if (i == word.text.length() || (fm.stringWidth(word.text.substring(start, i + 1)) > avail && i > start)) {
				Item p = word.copy(word.text.substring(start, i));
				// copy does not carry the width, so each piece is measured again.
				p.w = fm.stringWidth(p.text);
				l.add(p);
				start = i;
			}
		}
		return l;
	}

	private int finish(Line line, int align, int avail, int y, List<Line> result) {
		int w = 0;
		for (Item it : line.items) {
			// The line's width is the right edge of its last non-space item, so trailing spaces do
			// not affect alignment.
			if (it.kind != Item.SPACE) {
				w = it.x + it.w;
			}
		}
		if (line.items.isEmpty()) {
			// An empty line takes its height from the break's font, or the base font, resized by
			// lineBreakFontSize when that is above 0.
			Font f = line.breakFont != null ? line.breakFont : baseFont();
			if (lineBreakFontSize > 0) {
				f = f.deriveFont((float) lineBreakFontSize);
			}
			FontMetrics fm = inhalt.getFontMetrics(f);
			line.ascent = fm.getAscent();
			line.height = fm.getHeight();
		} else {
			int descent = 0;
			for (Item it : line.items) {
				line.ascent = Math.max(line.ascent, it.ascent);
				descent = Math.max(descent, it.descent);
			}
			// Images keep a descent of 0, so they sit on the baseline and only raise the line.
			line.height = line.ascent + descent;
		}
		int shift = align == CENTER ? (avail - w) / 2 : align == RIGHT ? avail - w : 0;
		for (Item it : line.items) {
			it.x += shift;
		}
		line.y = y;
		result.add(line);
		return y + line.height;
	}

	private void syncBar() {
		// Skipped until the panel has a height.
		if (inhalt.getHeight() <= 0) {
			return;
		}
		int view = viewHeight();
		// max is at least the view, so short content fills the whole bar.
		int max = Math.max(contentHeight, view);
		// For example, content 500 and view 200 keep delta between 0 and 300.
		inhalt.delta = Math.max(0, Math.min(inhalt.delta, max - view));
		JScrollBar bar = schieber.bar;
		BoundedRangeModel m = bar.getModel();
		// The bar is only touched when something differs, and syncing keeps its listener from
		// writing back.
		if (m.getValue() != inhalt.delta || m.getExtent() != view || m.getMaximum() != max || m.getMinimum() != 0) {
			syncing = true;
			try {
				bar.setValues(inhalt.delta, view, 0, max);
			} finally {
				syncing = false;
			}
		}
		bar.setUnitIncrement(scrollUnit);
		// A page step is the view less one unit, and at least one unit: view 200 with unit 16
		// gives 184.
		bar.setBlockIncrement(Math.max(scrollUnit, view - scrollUnit));
	}

	private Font baseFont() {
		Font f = getFont();
		return f != null ? f : DEFAULT_FONT;
	}

	private KImage loadImage(String name) {
		if (server == null || name == null) {
			return null;
		}
		// "a.png" becomes "pics/a.png". Names that already start with "pics/" or contain "://" are
		// used as given.
		String path = name.startsWith("pics/") || name.contains("://") ? name : "pics/" + name;
		return server.getImageFromCacheOrInitAsyncLoading(path, repaintTarget != null ? repaintTarget : inhalt);
	}

	private static boolean isImage(String s) {
		String l = s.toLowerCase();
		return l.endsWith(".png") || l.endsWith(".gif") || l.endsWith(".jpg") || l.endsWith(".jpeg");
	}

	private static Integer intInfo(Hashtable info, String key) {
		Object o = info.get(key);
		// Entries that are not Integers count as absent.
		return o instanceof Integer ? (Integer) o : null;
	}

	/** Turns one block of markup into items. */
	private final class Parser {
		/**
		 * One Parser serves every block of a pass, so bold, size, colour and hidden state carry
		 * from one block into the next.
		 */
		private final List<Item> out;
		private final StringBuilder word = new StringBuilder();
		private boolean bold;
		private int size;
		private Color color;
		private boolean hidden;

		Parser(List<Item> out) {
			this.out = out;
		}

		void parse(String s) {
			// The marker makes breakLines start a new line and limits how far back an image-link
			// code searches.
			out.add(new Item(Item.BLOCK));
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == CODE) {
					// A degree sign with no closing partner falls through and is printed as an
					// ordinary character.
					int end = s.indexOf(CODE, i + 1);
					if (end > i) {
						flush();
						code(s.substring(i + 1, end));
						i = end;
						continue;
					}
				}
				// Codes are read even while hidden so that the closing definetext can end the
				// hidden text.
				if (hidden) {
					continue;
				}
				// A backslash as the last character has nothing to escape and is kept as text.
				if (c == '\\' && i + 1 < s.length()) {
					word.append(s.charAt(++i));
				} else if (c == '#' || c == '\n') {
					flush();
					out.add(text(Item.BREAK, "", null));
				} else if (c == '_') {
					flush();
					// Bold toggles at a word boundary, so "a_b_c" gives three adjacent words, the
					// middle one bold.
					bold = !bold;
				} else if (c == ' ' || c == '\t') {
					flush();
					out.add(text(Item.SPACE, " ", null));
				} else if (c != '\r') {
					word.append(c);
				}
			}
			flush();
		}

		private void flush() {
			if (word.length() > 0) {
				out.add(text(Item.WORD, word.toString(), null));
				word.setLength(0);
			}
		}

		private Font font() {
			Font f = baseFont();
			// A size of 0 keeps the base font's size.
			return f.deriveFont(f.getStyle() | (bold ? Font.BOLD : 0), size > 0 ? size : f.getSize2D());
		}

		private Item text(int kind, String s, Link link) {
			Item it = new Item(kind);
			it.text = s;
			it.font = font();
			it.color = color;
			it.link = link;
			FontMetrics fm = inhalt.getFontMetrics(it.font);
			it.w = fm.stringWidth(s);
			it.ascent = fm.getAscent();
			// Leading counts as descent, so it adds to the line height.
			it.descent = fm.getDescent() + fm.getLeading();
			return it;
		}

		private void code(String code) {
			int k = 0;
			int n = code.length();
			while (k < n) {
				char c = code.charAt(k);
				if (c == '>') {
					// Everything from ">" to the next "<", or to the end of the code, is one
					// bracket part.
					int end = code.indexOf('<', k + 1);
					if (end < 0) {
						end = n;
					}
					bracket(code.substring(k + 1, end));
					k = end + 1;
				} else if (Character.isDigit(c)) {
					int e = k;
					while (e < n && Character.isDigit(code.charAt(e))) {
						e++;
					}
					// Only one to three digits with a value above 0 set the size: "14" sets 14,
					// while "0" and "1000" are skipped.
					if (!hidden && e - k <= 3 && Integer.parseInt(code.substring(k, e)) > 0) {
						size = Integer.parseInt(code.substring(k, e));
					}
					k = e;
				} else if (k + 1 < n && code.charAt(k + 1) == '+') {
					k += 2;
					while (k < n && Character.isDigit(code.charAt(k))) {
						k++;
					}
				} else {
					if (!hidden) {
						colour(c);
					}
					k++;
				}
			}
		}

		private void colour(char c) {
			switch (c) {
				case 'B':
					color = colorCodeBlue;
					break;
				case 'R':
					color = Color.RED;
					break;
				case 'G':
					color = new Color(0, 128, 0);
					break;
				case 'K':
					color = Color.BLACK;
					break;
				case 'W':
					color = Color.WHITE;
					break;
				case 'r':
					// null makes painting fall back to the link colour or the standard text
					// colour.
					color = null;
					break;
				default:
			}
		}

		private void bracket(String part) {
			if (part.startsWith("{")) {
				int close = part.indexOf('}');
				// In "{padding}8" the name is "padding" and the argument is "8". Any name starting
				// with definetext toggles hidden.
				String name = close < 0 ? part.substring(1) : part.substring(1, close);
				String arg = close < 0 ? "" : part.substring(close + 1);
				if (name.startsWith("definetext")) {
					hidden = !hidden;
				} else if (!hidden && name.equals("bgimagebox")) {
					markupBox = ImageBox.getInstance(arg);
				} else if (!hidden && name.equals("padding")) {
					try {
						// Negative values become 0; non-numbers are ignored.
						padding = Math.max(0, Integer.parseInt(arg.trim()));
					} catch (NumberFormatException e) {
					}
				}
				return;
			}
			if (hidden) {
				return;
			}
			if (part.equals("LEFT") || part.equals("CENTER") || part.equals("RIGHT")) {
				Item it = new Item(Item.ALIGN);
				it.align = part.equals("LEFT") ? LEFT : part.equals("CENTER") ? CENTER : RIGHT;
				out.add(it);
				return;
			}
			String[] p = part.split("\\|", -1);
			// An empty first part such as "|/command" gives the nearest earlier image in the same
			// block this link. If there is no such image, nothing happens.
			if (p[0].length() == 0 && p.length > 1) {
				for (int i = out.size() - 1; i >= 0 && out.get(i).kind != Item.BLOCK; i--) {
					if (out.get(i).kind == Item.IMAGE) {
						out.get(i).link = new Link(p[1]);
						break;
					}
				}
			} else if (isImage(p[0])) {
				// A second part that names an image becomes the hover image.
				Item img = image(p[0], p.length > 1 && isImage(p[1]) ? p[1] : null);
				for (int i = 1; i < p.length; i++) {
					if (p[i].length() > 0 && !isImage(p[i])) {
						// Every non-empty part that is not an image becomes the link, and the last
						// one wins.
						img.link = new Link(p[i]);
					}
				}
				out.add(img);
			} else {
				// All words and spaces of one label share a single Link object. Because hover
				// compares references, hovering any piece highlights the whole label.
				Link link = p.length > 1 ? new Link(p[1]) : null;
				String[] words = p[0].split(" ", -1);
				for (int i = 0; i < words.length; i++) {
					if (i > 0) {
						out.add(text(Item.SPACE, " ", link));
					}
					if (words[i].length() > 0) {
						out.add(text(Item.WORD, words[i], link));
					}
				}
			}
		}

		private Item image(String name, String hoverName) {
			Item it = new Item(Item.IMAGE);
			it.image = loadImage(name);
			it.hover = hoverName == null ? null : loadImage(hoverName);
			Hashtable info = ClientSettings.parseImageInfo(name);
			Integer w = intInfo(info, "w");
			Integer h = intInfo(info, "h");
			// The w and h entries from the name's info win; otherwise the loaded image's size is
			// used, and 16 when nothing has loaded.
			it.w = w != null ? w : it.image != null ? it.image.getWidth() : 16;
			it.drawH = h != null && h > 0 ? h : it.image != null ? it.image.getHeight() : 16;
			// An h of 0 sets the ascent to 0, so the image does not raise its line, while its
			// drawing height falls back to the image's own.
			it.ascent = h != null && h == 0 ? 0 : it.drawH;
			it.mx = intInfo(info, "mx") != null ? intInfo(info, "mx") : 0;
			it.my = intInfo(info, "my") != null ? intInfo(info, "my") : 0;
			return it;
		}
	}

	private static final class Link {
		final String command;

		Link(String command) {
			this.command = command;
		}
	}

	private static final class Item {
		static final int WORD = 0;
		static final int SPACE = 1;
		static final int IMAGE = 2;
		static final int BREAK = 3;
		static final int ALIGN = 4;
		static final int BLOCK = 5;

		final int kind;
		String text;
		Font font;
		Color color;
		Link link;
		KImage image;
		KImage hover;
		int align;
		int x;
		int w;
		int ascent;
		int descent;
		int drawH;
		int mx;
		int my;

		Item(int kind) {
			this.kind = kind;
		}

		/**
		 * x and w are left for the caller, which measures each split piece.
		 */
		Item copy(String s) {
			Item c = new Item(kind);
			c.text = s;
			c.font = font;
			c.color = color;
			c.link = link;
			c.ascent = ascent;
			c.descent = descent;
			return c;
		}
	}

	private static final class Line {
		final List<Item> items = new ArrayList<Item>();
		Font breakFont;
		/**
		 * wrapped marks a line started by wrapping, so leading spaces are dropped there.
		 */
		boolean wrapped;
		boolean afterBreak;
		int width;
		int y;
		int height;
		int ascent;

		void add(Item it) {
			// Items sit side by side: each one's x is the width of everything already on the line,
			// spaces included.
			it.x = width;
			width += it.w;
			items.add(it);
		}

		boolean hasContent() {
			for (Item it : items) {
				if (it.kind != Item.SPACE) {
					return true;
				}
			}
			return false;
		}
	}

	/** Shows the text; a plain container otherwise. Its delta is how far the text is scrolled up. */
	public class Content extends JPanel {
		private static final long serialVersionUID = 1L;
		private int delta;
		private Link hoverLink;
		private Link pressedLink;
		/**
		 * -1 means no press is in progress.
		 */
		private int dragY = -1;
		private int dragDelta;
		private final MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				hover(linkAt(e.getPoint()));
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragging && scrolling && dragY >= 0) {
					// Dragging down 30 pixels from the press lowers delta by 30, so the text
					// follows the pointer.
					setDelta(dragDelta - (e.getY() - dragY));
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hover(null);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				pressedLink = linkAt(e.getPoint());
				dragY = e.getY();
				dragDelta = delta;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				Link l = pressedLink;
				pressedLink = null;
				dragY = -1;
				// The link runs only if the release lands on the same Link object as the press.
				// Moving off it before releasing cancels.
				if (l != null && l == linkAt(e.getPoint())) {
					runLink(l.command);
				}
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (scrolling) {
					// For example, 3 wheel units with a scroll unit of 16 scroll 48 pixels. Hover
					// is rechecked because the text moved under the pointer.
					setDelta(delta + e.getUnitsToScroll() * scrollUnit);
					hover(linkAt(e.getPoint()));
				}
			}
		};

		Content() {
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			addMouseWheelListener(mouse);
		}

		public int getDelta() {
			return delta;
		}

		/** Scrolls the text; the scrollbar follows. */
		public void setDelta(int d) {
			ensureLayout();
			// Once the panel has a height, d is kept between 0 and contentHeight minus the view.
			// Before that, only negative values are clamped.
			d = Math.max(0, getHeight() > 0 ? Math.min(d, contentHeight - viewHeight()) : d);
			delta = d;
			// syncing keeps the bar's listener from reassigning delta while the bar follows.
			syncing = true;
			try {
				schieber.bar.setValue(d);
			} finally {
				syncing = false;
			}
			repaint();
		}

		/** Handles a mouse event given in this component's coordinates (from a sprite's stage). */
		public void handleMouseEvent(MouseEvent e) {
			// Entered and clicked events are ignored; clicks come from the press and release pair.
			switch (e.getID()) {
				case MouseEvent.MOUSE_MOVED:
					mouse.mouseMoved(e);
					break;
				case MouseEvent.MOUSE_DRAGGED:
					mouse.mouseDragged(e);
					break;
				case MouseEvent.MOUSE_EXITED:
					mouse.mouseExited(e);
					break;
				case MouseEvent.MOUSE_PRESSED:
					mouse.mousePressed(e);
					break;
				case MouseEvent.MOUSE_RELEASED:
					mouse.mouseReleased(e);
					break;
				case MouseEvent.MOUSE_WHEEL:
					mouse.mouseWheelMoved((MouseWheelEvent) e);
					break;
				default:
			}
		}

		public boolean isOverLink(Point p) {
			return linkAt(p) != null;
		}

		/** Whether the point lies on the printed lines (not on the empty rest of the panel). */
		public boolean isOverContent(Point p) {
			ensureLayout();
			int top = top();
			return p.y >= top && p.y < top + contentHeight;
		}

		@Override
		public void repaint(long tm, int x, int y, int width, int height) {
			TextPanel owner = TextPanel.this;
			// While TextPanel is still building inhalt, the field is null. Once inhalt sits in the
			// panel, its repaints go through the owner, so holding and redirecting apply to it
			// too.
			if (owner.inhalt != null && getParent() == owner) {
				owner.repaint();
			} else {
				super.repaint(tm, x, y, width, height);
			}
		}

		private void hover(Link l) {
			if (l != hoverLink) {
				hoverLink = l;
				// A null cursor makes the component use its parent's cursor again.
				setCursor(l == null ? null : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				repaint();
			}
		}

		private int top() {
			int view = viewHeight();
			// When not scrolling and the content is shorter than the view, the text is centred.
			// For example, view 200, content 100 and clipY 0 give a top of 50.
			return !scrolling && contentHeight < view ? clipY + (view - contentHeight) / 2 : clipY - delta;
		}

		private Link linkAt(Point p) {
			ensureLayout();
			int top = top();
			int x0 = clipX + padding;
			for (Line line : lines) {
				int ly = top + line.y;
				if (p.y < ly || p.y >= ly + line.height) {
					continue;
				}
				for (Item it : line.items) {
					// Hit testing uses the same origin as painting: clipX plus padding, plus each
					// item's x.
					if (it.link != null && p.x >= x0 + it.x && p.x < x0 + it.x + it.w) {
						return it.link;
					}
				}
			}
			return null;
		}

		@Override
		protected void paintComponent(Graphics g) {
			// This fills the background only while opaque, which translucent mode turns off.
			super.paintComponent(g);
			ensureLayout();
			Graphics2D g2 = (Graphics2D) g.create();
			ImageBox box = markupBox != null ? markupBox : bgImageBox;
			if (box != null) {
				box.paint(g2, clipX, clipY, getWidth() - clipX, getHeight() - clipY, server, this);
			}
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Rectangle clip = g2.getClipBounds();
			int top = top();
			int x0 = clipX + padding;
			for (Line line : lines) {
				int ly = top + line.y;
				// Lines entirely outside the clip are skipped.
				if (clip != null && (ly > clip.y + clip.height || ly + line.height < clip.y)) {
					continue;
				}
				int base = ly + line.ascent;
				for (Item it : line.items) {
					boolean hot = it.link != null && it.link == hoverLink;
					int x = x0 + it.x;
					if (it.kind == Item.IMAGE) {
						// The hover image shows only while the image's own link is hovered.
						KImage k = hot && it.hover != null ? it.hover : it.image;
						if (k != null) {
							// The image's bottom rests on the baseline, moved by mx and my, and it
							// is scaled to w by drawH.
							g2.drawImage(k.getImage(), x + it.mx, base - it.drawH + it.my, it.w, it.drawH, this);
						}
						continue;
					}
					// An explicit colour code wins, then the link colour for links, then the
					// standard text colour.
					Color c = it.color != null ? it.color : it.link != null ? colorCodeBlue : standardTextColor;
					g2.setColor(hot && linkHighlightColor != null ? linkHighlightColor : c);
					g2.setFont(it.font);
					g2.drawString(it.text, x, base);
					if (hot) {
						g2.drawLine(x, base + 1, x + it.w, base + 1);
					}
				}
			}
			g2.dispose();
		}
	}

	/** The panel's scrollbar; moving it scrolls the text. */
	public class Scroller {
		private final JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL);
		private final List<AdjustmentListener> listeners = new ArrayList<AdjustmentListener>();

		Scroller() {
			bar.addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					// Moves made by the user update delta. Moves made while syncing, or that match
					// delta already, are skipped.
					if (!syncing && inhalt.delta != e.getValue()) {
						inhalt.delta = e.getValue();
						inhalt.repaint();
					}
					// The listener list is copied, so a listener may add more listeners while
					// being notified.
					for (AdjustmentListener l : new ArrayList<AdjustmentListener>(listeners)) {
						l.adjustmentValueChanged(e);
					}
				}
			});
		}

		/** The listener hears a change after the text has followed it. */
		public void addAdjustmentListener(AdjustmentListener l) {
			listeners.add(l);
		}

		public Component getComponent() {
			return bar;
		}

		public void setValue(int v) {
			// Unlike setDelta, this goes through the bar's listener, which then updates delta and
			// repaints.
			bar.setValue(v);
		}
	}
}
