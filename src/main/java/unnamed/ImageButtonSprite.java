package unnamed;

import ani.Sprite;

import base.KImage;
import base.module.Server;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.HashMap;
import java.util.Map;

/**
 * A button of images named under a path prefix and loaded through the server. The images of one
 * state are layers drawn on each other, each centred in the sprite; hovered, the hover images are
 * drawn instead (brightened with the hover highlight), pressed with the push-down effect they move
 * down by a pixel. While auto size is on, the sprite takes the size of its largest image.
 */
public class ImageButtonSprite extends Sprite {
	private final String pathPrefix;
	private final Server server;
	private KImage[] images;
	private KImage[] hoverImages;
	private Shape clip;
	private Shape hitShape;
	private boolean hoverHighlight;
	private final Map<Image, BufferedImage> highlighted = new HashMap<Image, BufferedImage>();

	public ImageButtonSprite(int zIndex, String id, String pathPrefix, String[] images, String[] hoverImages, Server server) {
		super(zIndex, id, 0, 0);
		this.pathPrefix = pathPrefix;
		this.server = server;
		autoSize = true;
		this.hoverImages = load(hoverImages);
		setImages(images);
	}

	private KImage[] load(String[] names) {
		if (names == null) {
			return new KImage[0];
		}
		KImage[] k = new KImage[names.length];
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (pathPrefix != null && pathPrefix.length() > 0) {
				name = pathPrefix.endsWith("/") || name.startsWith("/") ? pathPrefix + name : pathPrefix + "/" + name;
			}
			k[i] = server == null ? null : server.getImageFromCacheOrInitAsyncLoading(name, stage);
		}
		return k;
	}

	public void setImages(String[] images) {
		this.images = load(images);
		if (autoSize) {
			int w = 0;
			int h = 0;
			for (KImage k : this.images) {
				if (k != null) {
					w = Math.max(w, k.getWidth());
					h = Math.max(h, k.getHeight());
				}
			}
			setSize(w, h);
		}
		repaint();
	}

	public void setHoverImages(String[] hoverImages) {
		this.hoverImages = load(hoverImages);
		repaint();
	}

	/** Cuts the drawing to the shape, in the sprite's own coordinates; null draws all. */
	public void setClip(Shape clip) {
		this.clip = clip;
		repaint();
	}

	/** The shape, in the sprite's own coordinates, that takes the mouse; null: the sprite's rectangle. */
	public void setHitShape(Shape shape) {
		hitShape = shape;
	}

	public void setHoverHighlight(boolean highlight) {
		hoverHighlight = highlight;
		repaint();
	}

	@Override
	protected boolean hits(Point local) {
		return hitShape == null ? super.hits(local) : hitShape.contains(local);
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		KImage[] layers = hovered && hoverImages.length > 0 ? hoverImages : images;
		if (clip != null) {
			g.clip(clip);
		}
		if (pressed && pushDownEffect) {
			g.translate(0, 1);
		}
		for (KImage k : layers) {
			if (k == null) {
				continue;
			}
			Image img = hovered && hoverHighlight ? highlight(k.getImage()) : k.getImage();
			g.drawImage(img, (width - k.getWidth()) / 2, (height - k.getHeight()) / 2, null);
		}
	}

	private BufferedImage highlight(Image img) {
		BufferedImage b = highlighted.get(img);
		if (b == null) {
			b = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = b.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			b = new RescaleOp(new float[] { 1.2f, 1.2f, 1.2f, 1f }, new float[] { 25f, 25f, 25f, 0f }, null).filter(b, null);
			highlighted.put(img, b);
		}
		return b;
	}
}
