package unnamed;

import ani.Sprite;

import base.module.Server;

import java.awt.Color;

/**
 * A button of box images with a label; its click function is its command.
 */
public class ButtonSprite extends Sprite {
	protected static Server server;

	public ButtonSprite(int zIndex, String id, String image, String hoverImage, int height, int inset, String label, int fontSize, Color textColor, Color shadowColor, String command) {
		super(zIndex, id, 0, height);
		setClickFunction(command);
	}

	/** Hands the server, which loads the button images, to the class. */
	public static void init(Server s) {
		server = s;
	}
}
