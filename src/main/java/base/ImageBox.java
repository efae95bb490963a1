package base;

import base.module.Server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import unnamed.ClientSettings;

/**
 * A box style named by its image and modifiers ("boxS", "w2_sidebox.path_w2.mx_-7.my_-7.mw_14.mh_14",
 * ".noImages.bgColor_207,203,254.bgCornerRadius_9"). The image pics/[path/]name.png is drawn instead
 * of the box as nine parts, moved by mx, my and grown by mw, mh; without it the box is its colour with
 * rounded corners.
 */
public class ImageBox {
	private static final Color DEFAULT_COLOR = new Color(250, 249, 255);
	private static final Color BORDER_COLOR = new Color(188, 184, 232);

	private final String name;
	private String path;
	private boolean noImages;
	private Color bgColor;
	private int cornerRadius = 8;
	private int mx;
	private int my;
	private int mw;
	private int mh;

	private ImageBox(String style) {
		String[] parts = style.split("\\.");
		name = parts.length == 0 ? "" : parts[0];
		noImages = name.length() == 0;
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i];
			int u = p.indexOf('_');
			String key = u < 0 ? p : p.substring(0, u);
			String value = u < 0 ? "" : p.substring(u + 1);
			try {
				if (key.equals("noImages")) {
					noImages = true;
				} else if (key.equals("path")) {
					path = value;
				} else if (key.equals("bgColor")) {
					bgColor = ClientSettings.parseColor(value);
				} else if (key.equals("bgCornerRadius")) {
					cornerRadius = Integer.parseInt(value);
				} else if (key.equals("mx")) {
					mx = Integer.parseInt(value);
				} else if (key.equals("my")) {
					my = Integer.parseInt(value);
				} else if (key.equals("mw")) {
					mw = Integer.parseInt(value);
				} else if (key.equals("mh")) {
					mh = Integer.parseInt(value);
				}
			} catch (NumberFormatException e) {
			}
		}
	}

	public static ImageBox getInstance(String name) {
		return new ImageBox(name);
	}

	/** Paints the box into the rectangle, in its colour (no images are loaded without a server). */
	public void paint(Graphics2D g, int x, int y, int w, int h, Server server, Component observer) {
		if (paintImage(g, x, y, w, h, server, observer)) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int arc = cornerRadius * 2;
		g2.setColor(bgColor != null ? bgColor : DEFAULT_COLOR);
		g2.fillRoundRect(x, y, w, h, arc, arc);
		if (bgColor == null) {
			g2.setColor(BORDER_COLOR);
			g2.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
		}
		g2.dispose();
	}

	/** Draws the box's image when the server has it; false when there is none to draw. */
	public boolean paintImage(Graphics2D g, int x, int y, int w, int h, Server server, Component observer) {
		if (noImages || server == null) {
			return false;
		}
		KImage k = server.getImageFromCacheOrInitAsyncLoading("pics/" + (path == null ? "" : path + "/") + name + ".png", observer);
		if (k == null || k.isPlaceholder()) {
			return false;
		}
		Image img = k.getImage();
		int iw = k.getWidth();
		int ih = k.getHeight();
		x += mx;
		y += my;
		w += mw;
		h += mh;
		int cw = Math.min(iw / 3, w / 2);
		int ch = Math.min(ih / 3, h / 2);
		int[] dx = {x, x + cw, x + w - cw, x + w};
		int[] dy = {y, y + ch, y + h - ch, y + h};
		int[] sx = {0, cw, iw - cw, iw};
		int[] sy = {0, ch, ih - ch, ih};
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				g.drawImage(img, dx[c], dy[r], dx[c + 1], dy[r + 1], sx[c], sy[r], sx[c + 1], sy[r + 1], observer);
			}
		}
		return true;
	}
}
