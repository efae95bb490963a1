package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;

import base.KImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * A one-line text of the profile editor. With a bullet image it leaves room at its left for the
 * bullet, which it brings along as its companion: a child sprite that moves and goes with it
 * (only a label with an id has one).
 */
public class LabelSprite extends SizeReportingSprite implements CompanionSprite {
	private static final Color TEXT_COLOR = new Color(30, 30, 60);
	private static final Color BULLET_COLOR = new Color(0, 53, 217);

	private String label;
	private final Font font;
	private final KImage bullet;
	private final int bulletSize;

	public LabelSprite(int zIndex, String id, String label, int width, int height, Font font, KImage bullet, int bulletSize) {
		super(zIndex, id, width, height);
		this.label = label == null ? "" : label;
		this.font = font;
		this.bullet = bullet;
		this.bulletSize = bullet == null || id == null ? 0 : bulletSize;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label == null ? "" : label;
		repaint();
	}

	/** The bullet in front of the text, placed from the label's left middle; null without one. */
	public Sprite createCompanion(Stage stage) {
		if (bulletSize == 0) {
			return null;
		}
		// "bullet:" in front, so the id never starts with the label's own id prefix
		Sprite s = new Sprite(zIndex, "bullet:" + id, bulletSize, bulletSize) {
			@Override
			protected void paintSprite(Graphics2D g) {
				if (bullet.isPlaceholder()) {
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setColor(BULLET_COLOR);
					g.fillOval(width / 4, height / 4, width / 2, height / 2);
				} else {
					g.drawImage(bullet.getImage(), 0, 0, width, height, null);
				}
			}
		};
		s.setGroupID(id);
		s.setAttachmentPoint(AlignmentPoint.LEFT);
		s.addAnimationStep(new AnimationStep(bulletSize / 2, 0));
		return s;
	}

	@Override
	protected void paintSprite(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(font);
		g.setColor(TEXT_COLOR);
		FontMetrics fm = g.getFontMetrics();
		int x = bulletSize == 0 ? 0 : bulletSize + 4;
		g.drawString(label, x, (height - fm.getHeight()) / 2 + fm.getAscent());
	}
}
