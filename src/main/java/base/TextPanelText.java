package base;

import base.module.Protocol;

import unnamed.ClientSettings;

import java.awt.Color;

/**
 * A text for a text panel with its font size and colour, read from a TEXTPANELTEXT message.
 */
public class TextPanelText {
	public String text;
	public int fontSize;
	public Color color;

	/** Returns null for a null message. FONT_SIZE defaults to 12, COLOR ("r,g,b") to black. */
	public static TextPanelText getTextPanelText(Protocol p) {
		if (p == null) {
			return null;
		}
		TextPanelText t = new TextPanelText();
		t.text = p.getString("TEXT");
		t.fontSize = p.contains("FONT_SIZE") ? p.getInt("FONT_SIZE") : 12;
		Color c = p.getString("COLOR") == null ? null : ClientSettings.parseColor(p.getString("COLOR"));
		t.color = c == null ? Color.BLACK : c;
		return t;
	}
}
