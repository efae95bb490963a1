/*
 * Builds a fixed-size profile window: a Stage holding a top box and a left border box, with
 * header, left and center text panels placed on them by absolute coordinates. initLayout creates
 * the stage and panels, then addSprites positions them. setContent later fills the panels from
 * TextPanelText values. Each panel is drawn at the centre point given by its single AnimationStep.
 * The center panel owns the scrollbar, which is placed by hand.
 */
package unnamed;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.ImageBox;
import base.TextPanelText;
import base.module.Server;
import base.whois2.Whois2GroupFrameException;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Whois2Window extends ChatFrame implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Layout coordinates in pixels. Sprite positions below are computed as the box origin plus
	 * half the sprite's size.
	 */
	private static final int BORDER_MARGIN = 14;
	private static final int HEADER_OFFSET_Y = 18;
	private static final int TOP_BOX_WIDTH = 740;
	private static final int TOP_BOX_HEIGHT = 62;
	private static final int HEADER_PANEL_WIDTH = 670;
	private static final int HEADER_PANEL_HEIGHT = 55;
	private static final int TOP_BOX_OFFSET_X = 9;
	private static final int TOP_BOX_OFFSET_Y = 8;
	private static final int LEFT_BORDER_WIDTH = 200;
	private static final int LEFT_PANEL_HEIGHT = 489;
	private static final int LEFT_CLIP_X = 7;
	private static final int LEFT_PANEL_WIDTH = 200;
	private static final int LEFT_BORDER_HEIGHT = 470;
	private static final int LEFT_BORDER_X = 14;
	private static final int LEFT_BORDER_Y = 75;
	private static final int HEADER_X = 14;
	private static final int LEFT_PANEL_Y = 75;
	private static final int MIDDLE_PANEL_WIDTH = 540;
	private static final int MIDDLE_PANEL_HEIGHT = 480;
	private static final int MIDDLE_CLIP_X = 4;
	private static final int MIDDLE_PANEL_X = 215;
	private static final int MIDDLE_PANEL_Y = 75;
	private static final int SCROLLBAR_WIDTH = 17;
	private static final int SCROLLBAR_HEIGHT = 542;
	private static final int STAGE_WIDTH = 786;
	private static final int STAGE_HEIGHT = 564;
	private static final Color LINK_COLOR;
	private final String nick;
	private Stage stage;
	private TextPanelSprite headerPanel;
	private TextPanelSprite leftPanel;
	private TextPanelSprite middlePanel;

	public Whois2Window(String nick, Server server) {
		this.nick = nick;
		this.initLayout(server);
	}

	private final void initLayout(Server server) {
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setLayout(null);
		this.getContentPane().setBackground(Color.WHITE);
		// The stage is created 786 wide but forced and sized to 756, with the height kept at 564.
		this.stage = new Stage(server, STAGE_WIDTH, STAGE_HEIGHT);
		this.stage.setScalingEnabled(false);
		this.stage.forceSize(756, STAGE_HEIGHT);
		this.stage.setSize(756, STAGE_HEIGHT);
		if (ClientSettings.doubleBufferingEnabled) {
			this.stage.setDoubleBufferingEnabled(true);
		}

		// Background fades from white to a light colour given as an RGB string.
		Color[] colors = new Color[]{Color.WHITE, ClientSettings.parseColor("236,234,255")};
		this.stage.setBackgroundTrend(colors);
		// TABS is made a child of ALL. Both groups get a step at 0,0, so members use absolute
		// coordinates.
		this.stage.addGroup("ALL");
		this.stage.getSprite("ALL").addAnimationStep(new AnimationStep(0, 0));
		this.stage.addGroup("TABS", "ALL");
		this.stage.getSprite("TABS").addAnimationStep(new AnimationStep(0, 0));
		this.getContentPane().add(this.stage);
		this.setResizable(false);
		this.setSize(762, 592);
		// The window is shown before the text panels exist. They are added to the stage later in
		// addSprites.
		this.setVisible(true);
		this.stage.setActionListener(this);
		this.headerPanel = new TextPanelSprite(1, server, "HeaderTextPanel", HEADER_PANEL_WIDTH, HEADER_PANEL_HEIGHT);
		this.headerPanel.setlinkHighlightColor(LINK_COLOR);
		this.headerPanel.setScrolling(false);
		// Left panel width is 200 minus 14, which is 186. The center panel uses a fixed 532
		// instead of MIDDLE_PANEL_WIDTH.
		this.leftPanel = new TextPanelSprite(1, server, "LeftTextPanel", LEFT_PANEL_WIDTH - BORDER_MARGIN, LEFT_PANEL_HEIGHT);
		this.leftPanel.setlinkHighlightColor(LINK_COLOR);
		this.leftPanel.setScrolling(false);
		this.leftPanel.setClippingOffset(LEFT_CLIP_X, 0);
		this.middlePanel = new TextPanelSprite(1, server, "MiddleTextPanel", 532, MIDDLE_PANEL_HEIGHT);
		this.middlePanel.setlinkHighlightColor(LINK_COLOR);
		this.middlePanel.setClippingOffset(MIDDLE_CLIP_X, 0);
		// Each panel is tied to the stage and to this window, for its instant lookups, overlaps
		// and parent window.
		this.headerPanel.setInstantWhoisTarget(this.stage);
		this.headerPanel.setOverlappingTarget(this.stage);
		this.headerPanel.getPanel().setParentWindow(this);
		this.leftPanel.setInstantWhoisTarget(this.stage);
		this.leftPanel.setOverlappingTarget(this.stage);
		this.leftPanel.getPanel().setParentWindow(this);
		this.middlePanel.setInstantWhoisTarget(this.stage);
		this.middlePanel.setOverlappingTarget(this.stage);
		this.middlePanel.getPanel().setParentWindow(this);
		this.middlePanel.getSchieber().getComponent().setBackground(Color.white);
		this.addSprites();
	}

	private final void addSprites() {
		try {
			Sprite topBox = new BoxSprite(0, "TopBox", TOP_BOX_WIDTH, TOP_BOX_HEIGHT, ImageBox.getInstance("boxS"));
			topBox.setGroupID("ALL");
			// Top box centre: x = 9 + 740/2 = 379 and y = 8 + 62/2 = 39.
			topBox.addAnimationStep(new AnimationStep(TOP_BOX_OFFSET_X + topBox.getWidth() / 2, TOP_BOX_OFFSET_Y + topBox.getHeight() / 2));
			this.stage.addSprite(topBox);
			Sprite leftBox = new BoxSprite(0, "LeftBorder", LEFT_BORDER_WIDTH, LEFT_BORDER_HEIGHT, ImageBox.getInstance("w2_sidebox.path_w2.mx_-7.my_-7.mw_14.mh_14"));
			leftBox.setGroupID("ALL");
			// Left border centre: x = 14 + 200/2 = 114 and y = 75 + 470/2 = 310.
			leftBox.addAnimationStep(new AnimationStep(LEFT_BORDER_X + leftBox.getWidth() / 2, LEFT_BORDER_Y + leftBox.getHeight() / 2));
			this.stage.addSprite(leftBox);
			this.headerPanel.setGroupID("ALL");
			this.leftPanel.setGroupID("ALL");
			this.middlePanel.setGroupID("ALL");
			// For a 670 by 55 header, the centre is x = 14 + 335 = 349 and y = 18 + 27 = 45.
			this.headerPanel.addAnimationStep(new AnimationStep(HEADER_X + this.headerPanel.getWidth() / 2, HEADER_OFFSET_Y + this.headerPanel.getHeight() / 2));
			// The clip offset is added to the x position. For a panel 186 wide, x = 14 + 7 + 93 =
			// 114.
			this.leftPanel.addAnimationStep(new AnimationStep(LEFT_BORDER_X + LEFT_CLIP_X + this.leftPanel.getWidth() / 2, LEFT_PANEL_Y + this.leftPanel.getHeight() / 2));
			this.middlePanel.addAnimationStep(new AnimationStep(MIDDLE_PANEL_X + MIDDLE_CLIP_X + this.middlePanel.getWidth() / 2, MIDDLE_PANEL_Y + this.middlePanel.getHeight() / 2));
			this.stage.addSprite(this.headerPanel);
			this.stage.addSprite(this.leftPanel);
			this.stage.addSprite(this.middlePanel);
			this.stage.repaint();
			// The scrollbar is sized and placed only after the panels are added. Its x is 14 + 740
			// + 3 = 757.
			Component scrollbar = this.middlePanel.getSchieber().getComponent();
			scrollbar.setSize(SCROLLBAR_WIDTH, SCROLLBAR_HEIGHT);
			scrollbar.setLocation(BORDER_MARGIN + TOP_BOX_WIDTH + 3, 14);
		} catch (Whois2GroupFrameException e) {
		}

	}

	/**
	 * A null title keeps the current title. No right-column text is taken.
	 */
	public void setContent(String title, TextPanelText header, TextPanelText left, TextPanelText middle) {
		if (title != null) {
			this.setTitle(title);
		}

		this.applyTextPanel(this.headerPanel, header);
		this.applyTextPanel(this.leftPanel, left);
		this.applyTextPanel(this.middlePanel, middle);
		this.stage.repaint();
	}

	private final void applyTextPanel(TextPanelSprite panel, TextPanelText text) {
		// A null text leaves that panel's previous content as it was. Otherwise the panel is
		// cleared, restyled and printed again.
		if (text != null) {
			panel.clearTextPanel();
			panel.setTextPanelFont(ClientSettings.getFont(true, false, text.fontSize));
			panel.setTextPanelStandardTextColor(text.color);
			panel.print(text.text);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
	}

	public String getNick() {
		return this.nick;
	}

	static {
		// Highlight colour for links in all three panels, parsed from an RGB string.
		LINK_COLOR = ClientSettings.parseColor("255,0,0");
	}
}
