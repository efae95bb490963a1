package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.GroupChat;
import base.KImage;
import base.TextPanelText;
import base.module.Protocol;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the LAYOUT_ITEM messages of the profile editor into sprites. A LAYOUT_ITEM has
 * COMPONENT_ID (the sprite id, which is also the name its value is saved under), KIND ("text",
 * "label", "field", "slider" or "button"), POSITION {XPOS, YPOS} (the top-left corner on the
 * editor's stage), WIDTH and HEIGHT (default: the entry width, a button's label width, and a
 * row's height) and by kind: text: TEXTPANELTEXT or TEXT; label: TEXT, BULLET (a bullet in
 * front); field: STRING_VALUE; slider: INT_VALUE between MIN_VALUE and MAX_VALUE, LEFT_TEXT,
 * RIGHT_TEXT; button: TEXT (its label), COMMAND, IMAGE (its box style). A field or slider with
 * TEXT and LABEL_WIDTH gets a label with a bullet in front of it, LABEL_WIDTH wide, as its
 * companion part. HIDDEN marks a template that is only kept for cloning. CONFIG and VARIABLES
 * are maps of STRING_MAP_ENTRY {STRING_KEY, STRING_VALUE}.
 */
public class LayoutFactory {
	private static final int Z = 100;
	private static final int ROW_HEIGHT = 24;

	/** Index 0: the item (null for a hidden template), index 1: its companion part or null. */
	public static Sprite[] createSprites(Protocol item, KImage bullet, int bulletSize, int fontSize, int fontStyle, Stage stage, int width, Hashtable buttonGroups) {
		return create(item.getString("COMPONENT_ID"), item, bullet, bulletSize, fontSize, fontStyle, stage, width, false);
	}

	/** The item under a new id; with clone, a field starts empty and a slider at its lower bound. */
	public static Sprite[] createClonedSprites(String id, Protocol item, KImage bullet, int bulletSize, int fontSize, int fontStyle, Stage stage, int width, Hashtable buttonGroups, boolean clone) {
		return create(id, item, bullet, bulletSize, fontSize, fontStyle, stage, width, clone);
	}

	private static Sprite[] create(String id, Protocol item, KImage bullet, int bulletSize, int fontSize, int fontStyle, Stage stage, int width, boolean empty) {
		String kind = item.getString("KIND");
		String text = item.getString("TEXT");
		Font font = ClientSettings.getFont((fontStyle & Font.BOLD) != 0, (fontStyle & Font.ITALIC) != 0, fontSize);
		if (item.getBoolean("HIDDEN")) {
			return new Sprite[] {null, new LabelSprite(Z, id, text, 0, 0, font, null, 0)};
		}
		Point pos = item.get("POSITION") == null ? new Point() : item.get("POSITION").getPoint();
		int w = item.contains("WIDTH") ? item.getInt("WIDTH") : width;
		int h = item.contains("HEIGHT") ? item.getInt("HEIGHT") : ROW_HEIGHT;
		int labelWidth = text == null ? 0 : item.getInt("LABEL_WIDTH");
		Sprite main;
		Sprite part = null;
		if ("text".equals(kind)) {
			Color color = null;
			if (item.get("TEXTPANELTEXT") != null) {
				TextPanelText t = TextPanelText.getTextPanelText(item.get("TEXTPANELTEXT"));
				text = t.text;
				font = ClientSettings.getFont(false, false, t.fontSize);
				color = t.color;
			}
			main = new TextItemSprite(Z, stage.getServer(), id, w, h, text, font, color);
			labelWidth = 0;
		} else if ("field".equals(kind)) {
			BasicTextField field = new BasicTextField(empty || item.getString("STRING_VALUE") == null ? "" : item.getString("STRING_VALUE"));
			field.setFont(font);
			main = new ScrollBarSprite(Z, stage, id, w, h, field);
		} else if ("slider".equals(kind)) {
			int min = item.getInt("MIN_VALUE");
			main = new SliderSprite(Z, id, w, h, item.getString("LEFT_TEXT"), item.getString("RIGHT_TEXT"), min, item.getInt("MAX_VALUE"), empty ? min : item.getInt("INT_VALUE"), ClientSettings.getFont(false, false, fontSize - 1));
		} else if ("button".equals(kind)) {
			String image = item.getString("IMAGE") == null ? "edit_bn_blue" : item.getString("IMAGE");
			main = new ButtonSprite(Z, id, image, image, h, 2, text, fontSize, Color.white, Color.black, item.getString("COMMAND"));
			w = item.contains("WIDTH") ? w : main.getWidth();
			main.setSize(w, -1);
			labelWidth = 0;
		} else {
			main = new LabelSprite(Z, id, text, w, h, font, item.getBoolean("BULLET") ? bullet : null, bulletSize);
			labelWidth = 0;
		}
		if (labelWidth > 0) {
			int lh = Math.min(h, ROW_HEIGHT);
			part = new LabelSprite(Z, "label:" + id, text, labelWidth, lh, font, bullet, bulletSize);
			part.addAnimationStep(topLeftStep(pos.x, pos.y, labelWidth, lh));
		}
		main.addAnimationStep(topLeftStep(pos.x + (part == null ? 0 : labelWidth), pos.y, w, h));
		return new Sprite[] {main, part};
	}

	/** The item's variables (e.g. copy), from its VARIABLES map. */
	public static Hashtable readVariables(Protocol item) {
		return parseConfig(item.get("VARIABLES"));
	}

	/** The STRING_MAP_ENTRY pairs of the map as a table. */
	public static Hashtable parseConfig(Protocol config) {
		Hashtable h = new Hashtable();
		Vector v = config == null ? null : config.getArray("STRING_MAP_ENTRY");
		for (int i = 0; v != null && i < v.size(); i++) {
			Protocol e = (Protocol) v.elementAt(i);
			if (e.getString("STRING_KEY") != null && e.getString("STRING_VALUE") != null) {
				h.put(e.getString("STRING_KEY"), e.getString("STRING_VALUE"));
			}
		}
		return h;
	}

	/**
	 * Binds a class to the sprite (the bindClass and copyBindClass of an item's config): the
	 * class is loaded by name and made once through its public constructor (Sprite, String), which
	 * gets the sprite and the arguments and does the binding.
	 */
	public static void bindClass(Sprite sprite, String className, String arguments) {
		try {
			Class.forName(className).getConstructor(Sprite.class, String.class).newInstance(sprite, arguments);
		} catch (Exception e) {
			GroupChat.debug("cannot bind " + className + ": " + e);
		}
	}

	/** The step that puts a w x h sprite's top-left corner at x, y. */
	public static AnimationStep topLeftStep(int x, int y, int w, int h) {
		return new AnimationStep(x + w / 2, y + h / 2);
	}
}
