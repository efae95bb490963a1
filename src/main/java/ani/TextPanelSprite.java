package ani;

import base.TextPanel;
import base.module.Server;

import java.awt.Color;
import java.awt.Font;

/**
 * A sprite showing a TextPanel.
 */
public class TextPanelSprite extends Sprite {
	private final TextPanel panel;

	public TextPanelSprite(int zIndex, Server server, String id, int width, int height) {
		this(zIndex, server, id, width, height, true);
	}

	public TextPanelSprite(int zIndex, Server server, String id, int width, int height, boolean ownScrollbar) {
		super(zIndex, id, width, height);
		panel = new TextPanel(server, 10, 100, true, true, false, null, null, null, false, false);
	}

	public TextPanel getPanel() {
		return panel;
	}

	public TextPanel.Scroller getSchieber() {
		return panel.schieber;
	}

	public void checkIfScrollBarEnabled() {
	}

	public void clearTextPanel() {
		panel.clear();
	}

	public void print(String text) {
		panel.print(text);
	}

	public void setClippingOffset(int x, int y) {
	}

	public void setDynamicResizeHeightEnabled(boolean enabled, int maxHeight, boolean keepCentre) {
	}

	public void setInstantWhoisTarget(Stage stage) {
	}

	public void setOverlappingTarget(Stage stage) {
	}

	public void setScrolling(boolean scrolling) {
		panel.setScrolling(scrolling);
	}

	public void setTextPanelFont(Font font) {
		panel.setFont(font);
	}

	public void setTextPanelStandardTextColor(Color color) {
		panel.setStandardTextColor(color);
	}

	public void setlinkHighlightColor(Color color) {
	}
}
