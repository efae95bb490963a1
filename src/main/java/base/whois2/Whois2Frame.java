/*
 * Shows one user's profile in a fixed-size window: a sprite Stage holds header, left, middle and
 * right text panels, a row of tabs, back, forward and home buttons, and an optional
 * private-message bar sits below it. The calls in init must run in a set order: loadImages first,
 * then initLayout, which builds the stage, panels and history sprites from those images, then
 * layoutSprites, which places them. displayProfile gets a Whois2Profile from the manager, records
 * it in the history and passes it to applyProfile, which redraws only the areas whose hash changed
 * and rebuilds the tabs when the tab hash changes. Stage clicks arrive in actionPerformed, where a
 * tab or history click sends a new profile request; closing the window reports the nick and frame
 * id.
 */
package base.whois2;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;

import base.CommonTextField;
import base.GraphicalButton;
import base.GroupChat;
import base.ImageBox;
import base.KImage;
import base.TextPanel;
import base.module.Protocol;
import base.module.Server;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.border.EmptyBorder;

import unnamed.TabLineSprite;
import unnamed.TabSprite;
import unnamed.WindowRegistry;
import unnamed.ChatFrame;
import unnamed.MessageHandler;
import unnamed.BasicTextField;
import unnamed.EmojiTextField;
import unnamed.BoxSprite;
import unnamed.ButtonSprite;
import unnamed.StringTable;
import unnamed.ClientSettings;
import unnamed.ClientInit;
import unnamed.Whois2FrameCallback;
import unnamed.BackgroundAnimation;
import unnamed.ScrollBarSprite;
import unnamed.ImageSprite;

public class Whois2Frame extends ChatFrame implements MessageHandler, WindowListener, Whois2FrameCallback {

    /**
     * Action command of the home button; actionPerformed compares the incoming command with this
     * constant and, on a match, passes it to visitMe on the stage's server.
     */
    private static final String HOME_COMMAND = "/w2 sid~w2_home";

    private static final long serialVersionUID = 1L;
    /**
     * Fixed stage size in pixels; the window's inner size is set to this, plus INPUT_PANEL_HEIGHT
     * when the profile allows private messages.
     */
    private static final int STAGE_WIDTH = 790;
    private static final int STAGE_HEIGHT = 564;

    /**
     * Height of the card panel below the stage; updateInputVisibility adds it, giving an inner
     * height of 564 + 58 = 622 when sending is allowed and 564 otherwise.
     */
    private static final int INPUT_PANEL_HEIGHT = 58;

    /**
     * createSprites adds half the box size to these offsets in the TopBox step, giving (766/2 + 9,
     * 58/2 + 10) = (392, 39).
     */
    private static final int TOP_BOX_WIDTH = 766;
    private static final int TOP_BOX_HEIGHT = 58;
    private static final int TOP_BOX_OFFSET_X = 9;
    private static final int TOP_BOX_OFFSET_Y = 10;

    /**
     * Both side borders use this size; the left border step is (14 + 157/2, 75 + 470/2) = (92,
     * 310) with integer division.
     */
    private static final int SIDE_PANEL_WIDTH = 157;
    private static final int SIDE_PANEL_HEIGHT = 470;
    private static final int LEFT_BORDER_X = 14;
    private static final int LEFT_BORDER_Y = 75;

    /**
     * The right text panel is built 12 pixels narrower than this width, so it is 145 wide and 470
     * high.
     */
    private static final int RIGHT_PANEL_WIDTH = 157;
    private static final int RIGHT_PANEL_HEIGHT = 470;
    private static final int RIGHT_BORDER_X = 585;
    private static final int RIGHT_BORDER_Y = 75;

    /**
     * Each TabSprite gets this height and padding, and the line after the tabs is TAB_HEIGHT + 2 =
     * 38 high; addTabs aligns the row from TAB_ORIGIN plus half the first tab's size.
     */
    private static final int TAB_HEIGHT = 36;
    private static final int TAB_PADDING = 12;
    private static final int TAB_ORIGIN_X = 184;
    private static final int TAB_ORIGIN_Y = 69;

    /**
     * The header step is (83 + 685/2, -184 + 455/2) = (425, 43), so the panel spans y from -184 to
     * 271 and its upper part lies above the stage's top edge.
     */
    private static final int HEADER_X = 83;
    private static final int HEADER_OFFSET_Y = -184;
    private static final int HEADER_PANEL_WIDTH = 685;
    private static final int HEADER_PANEL_HEIGHT = 455;

    /**
     * The left panel is built 14 pixels narrower (143) and drawn with a clipping offset of 7.
     */
    private static final int LEFT_PANEL_WIDTH = 157;
    private static final int LEFT_PANEL_HEIGHT = 489;
    private static final int LEFT_CLIP_X = 7;

    /**
     * The middle panel is built 8 pixels narrower (388) and drawn with a clipping offset of 4; it
     * is the only panel whose scrollbar is used.
     */
    private static final int MIDDLE_PANEL_WIDTH = 396;
    private static final int MIDDLE_PANEL_HEIGHT = 457;
    private static final int MIDDLE_CLIP_X = 4;

    private static final int MENU_PANEL_WIDTH = 157;
    private static final int MENU_PANEL_HEIGHT = 489;

    private static final int TAB_ICON_OFFSET = 6;
    private static final int EDIT_BUTTON_SLOT_X = 14;
    private static final int EDIT_BUTTON_BASE_Y = 75;
    private static final int TAB_LINE_X = 180;
    /**
     * Top of the middle panel; its step y is 107 + 457/2 = 335.
     */
    private static final int MIDDLE_PANEL_Y = 107;
    private static final int RIGHT_PANEL_X = 585;
    private static final int RIGHT_PANEL_Y = 75;

    /**
     * The scrollbar sprite step is SCROLLBAR_X plus half the sprite width; with the 17 pixels it
     * is built with, that is (755 + 8, 75 + 479/2) = (763, 314).
     */
    private static final int SCROLLBAR_PANEL_Y = 75;
    private static final int SCROLLBAR_X = 755;
    private static final int SCROLLBAR_WIDTH = 17;
    private static final int SCROLLBAR_HEIGHT = 479;

    /**
     * Total width of the tab row; the line after the tabs gets 390 minus the summed width of the
     * top-level tabs, so three 100-pixel tabs leave 90.
     */
    private static final int MAINTAB_LINE_WIDTH = 390;
    private static final int ICON_OFFSET_Y = 5;
    private static final int ICON_SPACING = 2;

    /**
     * Unlike the panels, these positions are passed to the button steps as they are, without
     * adding half the sprite size.
     */
    private static final int HISTORY_BUTTON_X = 58;
    private static final int HISTORY_BUTTON_Y = 42;
    private static final int HISTORY_NEXT_X = 79;
    private static final int HISTORY_NEXT_Y = 42;
    private static final int HOME_BUTTON_X = 33;
    private static final int HOME_BUTTON_Y = 40;

    /**
     * rememberHistory removes the oldest entries while there are more than 20 and then appends
     * one, so the history holds at most 21 entries.
     */
    private static final int MAX_HISTORY_SIZE = 20;
    /**
     * Commands carried by the enabled history sprites; actionPerformed matches them to move back
     * or forward.
     */
    private static final String NEXT_ACTION = "NEXT_FROM_HISTORY";
    private static final String PREVIOUS_ACTION = "PREVIOUS_FROM_HISTORY";
    /**
     * Sprite ID of the edit button; applyProfile removes the sprite with this ID before it adds a
     * new one, and actionPerformed uses it to recognise edit clicks.
     */
    private static final String EDIT_BUTTON_ID = "EDIT_BUTTON";
    /**
     * Passed to setColorCodeBlue on each of the four text panels.
     */
    private static final String BLUE_COLOR_CODE = "0,53,217";
    /**
     * Link highlight colour for every panel and tab; built once per class and null when
     * createLinkColor's parse throws.
     */
    private static final Color LINK_COLOR = createLinkColor();

    private Protocol protocol;
    private GroupChat chat;
    private Stage stage;
    /**
     * Id from the manager; getID returns it, profile requests carry it, and windowClosed reports
     * it.
     */
    public final int frameID;
    /**
     * Lower-cased nick hash set by setRequested; 0 makes wasRequested accept any nick, and
     * volatile makes a write visible to other threads.
     */
    public volatile int requestID;
    private Whois2Manager manager;
    private TextPanelSprite headerPanel;
    private TextPanelSprite leftPanel;
    private TextPanelSprite middlePanel;
    private TextPanelSprite rightPanel;
    /**
     * Enabled and disabled variants of each history button; updateHistoryButtons swaps them so
     * that only one of each pair is on the stage.
     */
    private Sprite historyPrevButton;
    private Sprite historyNoPrevButton;
    private Sprite historyNextButton;
    private Sprite historyNoNextButton;
    private Sprite homeButton;
    /**
     * Arrays of three in the order normal, hover, pressed, matching the ImageSprite arguments they
     * are passed as.
     */
    private KImage[] historyForwardImages;
    private KImage[] historyBackImages;
    private KImage historyBackDisabledImage;
    private KImage historyForwardDisabledImage;
    private KImage[] homeImages;
    /**
     * Index 0 is the image under the tab row; indexes 1 and 2 build the line that follows the
     * tabs.
     */
    private KImage[] lineImages;
    /**
     * Profile now shown; null until the first displayProfile, and several handlers check it before
     * use.
     */
    private Whois2Profile profile;
    /**
     * Hashes of what each area last drew; applyProfile reprints an area only when the profile's
     * hash differs, and -1 makes the first profile with another hash draw.
     */
    private int tabHash = -1;
    private int headerHash = -1;
    private int leftHash = -1;
    private int middleHash = -1;
    private int rightHash = -1;
    /**
     * Parallel history lists, one entry per visited nick with its tab and scroll position;
     * rememberHistory changes all three together so they keep the same length.
     */
    private Vector historyNicks = new Vector();
    private Vector historyTabs = new Vector();
    private Vector historyScrollPositions = new Vector();
    /**
     * Index of the current history entry; MAX_VALUE means no entry yet, and navigateHistory clamps
     * it to the last entry when reading.
     */
    private int historyIndex = Integer.MAX_VALUE;
    /**
     * Top-level tab sprites in row order without the trailing line sprite; null until addTabs has
     * run.
     */
    private List tabSprites;
    private Color tabColor = new Color(0, 0x35, 0xd9);
    /**
     * Tab last asked from the server; displayProfile applies an incoming profile only when this is
     * null or equals its tab, so an answer for an earlier tab does not replace a newer request.
     */
    private String requestedTab;
    private ScrollBarSprite scrollBarSprite;
    /**
     * Running animation for the current profile; applyProfile stops it when the nick or animation
     * string changes and starts one when none runs.
     */
    private BackgroundAnimation backgroundAnimation;
    private CommonTextField inputField;
    /**
     * Holds two cards, "pmPanel" with the input bar and "sentPanel" with the sent confirmation.
     */
    private Panel cardPanel;
    private CardLayout cardLayout;

    /**
     * Parses the fixed colour string with ClientSettings and returns null when that parse throws
     * Whois2FrameException.
     */
    private static Color createLinkColor() {
        try {
            return ClientSettings.parseColor("255,0,0");
        } catch (Whois2FrameException e) {
            return null;
        }
    }

    /**
     * Stores the id and manager and registers the window; nothing visible exists until init, which
     * must run before displayProfile because applyProfile uses the stage and panels.
     */
    public Whois2Frame(int frameID, Whois2Manager manager) {
        ClientInit.initialize();
        this.frameID = frameID;
        this.manager = manager;
        WindowRegistry.register(this);
    }

    /**
     * The server must be a GroupChat, since the cast throws ClassCastException otherwise; a null
     * server leaves chat null and skips ButtonSprite.init.
     */
    public void init(Server server, Protocol protocol) {
        chat = (GroupChat) server;
        this.protocol = protocol;
        if (chat != null) {
            ButtonSprite.init(chat);
        }
        setTitle("Whois2");
        // Images first, because initLayout builds the history and home sprites from them, and
        // layoutSprites places panels that initLayout creates.
        loadImages();
        initLayout();
        layoutSprites();
    }

    /**
     * Each image goes through loadImage, which returns null when its lookup throws, so any entry
     * may be null.
     */
    private final void loadImages() {
        try {
            lineImages = new KImage[3];
            lineImages[0] = loadImage("pics/cc/line-alpha_l.png");
            lineImages[1] = loadImage("pics/cc/line-alpha_c.png");
            lineImages[2] = loadImage("pics/cc/line-alpha_r.png");

            historyForwardImages = new KImage[3];
            historyForwardImages[0] = loadImage("pics/w2/w2_his-forward.png");
            historyForwardImages[1] = loadImage("pics/w2/w2_his-forward_hover.png");
            historyForwardImages[2] = loadImage("pics/w2/w2_his-forward_pressed.png");
            historyForwardDisabledImage = loadImage("pics/w2/w2_his-forward_dis.png");

            historyBackImages = new KImage[3];
            historyBackImages[0] = loadImage("pics/w2/w2_his-back.png");
            historyBackImages[1] = loadImage("pics/w2/w2_his-back_hov.png");
            historyBackImages[2] = loadImage("pics/w2/w2_his-back_pressed.png");
            historyBackDisabledImage = loadImage("pics/w2/w2_his-back_dis.png");

            homeImages = new KImage[3];
            homeImages[0] = loadImage("pics/w2/w2_his-home.png");
            homeImages[1] = loadImage("pics/w2/w2_his-home_hover.png");
            homeImages[2] = loadImage("pics/w2/w2_his-home_pressed.png");
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Adds the stage sprites and repaints once they are all placed.
     */
    private final void layoutSprites() {
        try {
            createSprites();
            stage.repaint();
        } catch (Whois2FrameException e) {
        }
    }

    private final void initLayout() {
        // Replaced later by applyProfile, which sets the title from StringTable entry 132 and the
        // nick.
        setTitle("Frame Number: " + frameID);
        // Closing the window ends in windowClosed, which reports the close.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The frame itself has no layout manager; the content pane gets a BorderLayout below, with
        // the stage in the centre and the card panel to the south.
        setLayout(null);
        Container contentPane = getContentPane();
        contentPane.setBackground(Color.WHITE);
        stage = new Stage(chat, STAGE_WIDTH, STAGE_HEIGHT, 10000, 25000);
        stage.setName("W2");
        stage.setDoubleBuffered(false);
        stage.setBackground(Color.WHITE);
        if (ClientSettings.advancedGraphics) {
            // Double buffering on the stage is switched on only when advancedGraphics is set.
            stage.setDoubleBufferingEnabled(true);
        }
        stage.setScalingEnabled(false);
        stage.forceSize(STAGE_WIDTH, STAGE_HEIGHT);
        Color panelColor = new Color(0xec, 0xea, 0xff);
        stage.setBackgroundTrend(new Color[]{Color.WHITE, panelColor});
        // "ALL" holds the fixed boxes, panels and buttons; "TABS" is nested inside it so
        // applyProfile can remove and rebuild only the tab row with removeSpritesOfGroup("TABS").
        stage.addGroup("ALL");
        stage.getSprite("ALL").addAnimationStep(new AnimationStep(0, 0));
        stage.addGroup("TABS", "ALL");
        stage.getSprite("TABS").addAnimationStep(new AnimationStep(0, 0));
        contentPane.setLayout(new BorderLayout());
        contentPane.add("Center", stage);
        setResizable(false);
        // Sets the inner size before showing the window; updateInputVisibility resizes it again
        // once a profile says whether messages can be sent.
        GroupChat.setInnerSize(this, STAGE_WIDTH, STAGE_HEIGHT);
        WindowRegistry.placeWindow(this);
        setVisible(true);
        // Clicks on stage sprites (tabs, history, home, edit) are delivered to actionPerformed of
        // this frame.
        stage.setActionListener(this);
        int buttonHeight = 38;
        cardPanel = new Panel();
        // Stays hidden until updateInputVisibility sees a profile that allows messages.
        cardPanel.setVisible(false);
        cardPanel.setPreferredSize(new Dimension(100, INPUT_PANEL_HEIGHT));
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);
        cardPanel.setBackground(panelColor);
        contentPane.add("South", cardPanel);
        int pad = 12;
        int padTop = 8;
        int inputWidth = 620;
        JPanel inputBar = new JPanel();
        inputBar.setBackground(panelColor);
        inputBar.setBorder(new EmptyBorder(padTop, pad / 2, pad, pad / 2));
        inputBar.setLayout(new FlowLayout(FlowLayout.CENTER, 12, 0));
        cardPanel.add(inputBar, "pmPanel");
        // EmojiTextField needs advancedGraphics and either a Java major version above 6 or update
        // 55 or later; any other case gets a BasicTextField.
        inputField = ClientSettings.advancedGraphics && (ClientSettings.javaMajorVersion > 6 || ClientSettings.javaUpdateVersion >= 55) ? new EmojiTextField(null) : new BasicTextField(null);
        inputField.getComponent().setPreferredSize(new Dimension(inputWidth, 30));
        inputField.setFont(ClientSettings.getFont(false, false, 14));
        // Does nothing here, because profile is still null; displayProfile calls it again with the
        // nick.
        updateInputHint();
        // Shared by the Enter key and the send button: text that is blank after trim only
        // refocuses the field; otherwise nick "u1" and text "hi" send "/pm sid~w2pm:u1:hi" on the
        // last send channel, then the sent card shows and the field is cleared.
        Runnable sendAction = new Runnable() {
            @Override
            public void run() {
                try {
                    String text = inputField.getText();
                    if (text.trim().isEmpty()) {
                        inputField.requestFocus();
                    } else {
                        chat.send(chat.getLastSendChannelName(), "/pm sid~w2pm:" + profile.nickName + ":" + text);
                        cardLayout.show(cardPanel, "sentPanel");
                        clearInputField();
                    }
                } catch (Whois2FrameException e) {
                }
            }
        };
        // Only key release is handled; typed and pressed events are ignored.
        inputField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent event) {
            }

            @Override
            public void keyReleased(KeyEvent event) {
                try {
                    // Shift+Enter and Ctrl+Enter do not send. Sending fires on key release, not on
                    // key press.
                    if (event.getKeyCode() == KeyEvent.VK_ENTER && !event.isShiftDown() && !event.isControlDown()) {
                        sendAction.run();
                    }
                } catch (Whois2FrameException e) {
                }
            }

            @Override
            public void keyPressed(KeyEvent event) {
            }
        });
        // This panel is the container of the input bar: its inhalt gets the input field in its
        // West area and is sized to inputWidth + 40 = 660 by 38.
        TextPanel smileyPanel = new TextPanel(chat, 10, 100, true, true, false, null, null, null, false, false);
        smileyPanel.setBackgroundColor(Color.WHITE);
        smileyPanel.print("\u00b0>RIGHT<>w2/sbox-line...my_-2.mx_4.png<\u00b0#\u00b0>gui/icon_smileybox...my_1.nopush.png|gui/icon_smileybox_hover...my_1.png<>|/sb-open<\u00b0");
        smileyPanel.setScrolling(false);
        smileyPanel.setScrollbar(false);
        smileyPanel.setDragging(false);
        smileyPanel.setPreferredSize(new Dimension(buttonHeight, buttonHeight));
        inputBar.add(smileyPanel.inhalt);
        smileyPanel.inhalt.setPreferredSize(new Dimension(inputWidth + 40, 38));
        smileyPanel.inhalt.setLayout(new BorderLayout());
        smileyPanel.inhalt.add("West", inputField.getComponent());
        // The button text and a cooldown interval of 1000 ms are passed to GraphicalButton; a
        // click runs the same sendAction as Enter.
        GraphicalButton sendButton = new GraphicalButton(chat, "Senden");
        sendButton.applyColorTheme("flatBlue", null, null);
        sendButton.setBackground(panelColor);
        sendButton.setCooldownInterval(1000L);
        sendButton.setHeight(buttonHeight);
        sendButton.setWidth(91);
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    sendAction.run();
                } catch (Whois2FrameException e) {
                }
            }
        });
        inputBar.add(sendButton);
        // The focus request runs 250 ms later through ClientSettings.runLater.
        requestInputFocusLater();
        // Each time the window is shown, the card panel switches back to the input card, so a sent
        // confirmation from before does not stay visible.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent event) {
                try {
                    showInputPanel();
                } catch (Whois2FrameException e) {
                }
            }
        });
        // On window focus the input field takes focus only while it is showing, which needs the
        // card panel to be visible.
        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent event) {
            }

            @Override
            public void windowGainedFocus(WindowEvent event) {
                Component component = inputField.getComponent();
                if (component.isShowing()) {
                    component.requestFocusInWindow();
                }
            }
        });
        // Second card with the sent confirmation; it stays until showInputPanel switches back on a
        // new nick or when the window is shown again.
        JPanel sentBar = new JPanel();
        sentBar.setBackground(panelColor);
        sentBar.setBorder(new EmptyBorder(padTop, pad, pad, pad));
        sentBar.setLayout(new BorderLayout());
        cardPanel.add(sentBar, "sentPanel");
        TextPanel sentText = new TextPanel(chat, 10, 100, true, true, false, null, null, null, false, false);
        sentText.setTranslutientModeEnabled(true, false);
        sentText.setBgImageBox(ImageBox.getInstance(".noImages.bgColor_207,203,254.bgCornerRadius_9"));
        sentText.print("\u00b0W+9508>CENTER<>w2/message-sent...h_0.b.png<14\u00b0 _Deine Nachricht wurde versendet!_");
        sentText.setUseAwtScrollbars(false);
        sentText.setScrolling(false);
        sentText.setScrollbar(false);
        sentText.setDragging(false);
        sentBar.add("Center", sentText);
        // Runs while profile is still null, so it changes nothing; displayProfile repeats it once
        // a profile exists.
        updateInputVisibility();
        headerPanel = new TextPanelSprite(1, chat, "HeaderTextPanel", HEADER_PANEL_WIDTH, HEADER_PANEL_HEIGHT);
        headerPanel.setlinkHighlightColor(LINK_COLOR);
        headerPanel.setScrolling(false);
        leftPanel = new TextPanelSprite(1, chat, "LeftTextPanel", LEFT_PANEL_WIDTH - 14, LEFT_PANEL_HEIGHT);
        leftPanel.setlinkHighlightColor(LINK_COLOR);
        leftPanel.setScrolling(false);
        leftPanel.setClippingOffset(LEFT_CLIP_X, 0);
        // Header, left and right panels have scrolling off; the middle panel keeps its scrollbar,
        // which is moved into a stage sprite below.
        middlePanel = new TextPanelSprite(2, chat, "MiddleTextPanel", MIDDLE_PANEL_WIDTH - 8, MIDDLE_PANEL_HEIGHT, false);
        middlePanel.setlinkHighlightColor(LINK_COLOR);
        middlePanel.setClippingOffset(MIDDLE_CLIP_X, 0);
        headerPanel.setInstantWhoisTarget(stage);
        headerPanel.setOverlappingTarget(stage);
        headerPanel.getPanel().setParentWindow(this);
        headerPanel.getPanel().setColorCodeBlue(BLUE_COLOR_CODE);
        leftPanel.setInstantWhoisTarget(stage);
        leftPanel.setOverlappingTarget(stage);
        leftPanel.getPanel().setParentWindow(this);
        leftPanel.getPanel().setColorCodeBlue(BLUE_COLOR_CODE);
        middlePanel.setInstantWhoisTarget(stage);
        middlePanel.setOverlappingTarget(stage);
        middlePanel.getPanel().setParentWindow(this);
        middlePanel.getPanel().setColorCodeBlue(BLUE_COLOR_CODE);
        // Each scrollbar change stores the panel's delta for the active tab, so applyProfile can
        // restore it through getScrollPosition when that tab is shown again.
        middlePanel.getSchieber().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent event) {
                if (profile != null) {
                    profile.setScrollPos(getActiveTab(), middlePanel.getPanel().inhalt.getDelta());
                }
            }
        });
        // The cast needs the scrollbar component to be a JScrollBar; the same component is then
        // wrapped by scrollBarSprite.
        JScrollBar scrollBar = (JScrollBar) middlePanel.getSchieber().getComponent();
        scrollBar.setOpaque(false);
        scrollBar.doLayout();
        scrollBarSprite = new ScrollBarSprite(3, stage, "SCHIEBER-SCHIEBER-SCHIEBER", SCROLLBAR_WIDTH, SCROLLBAR_HEIGHT, scrollBar);
        rightPanel = new TextPanelSprite(1, chat, "RightTextPanel", RIGHT_PANEL_WIDTH - 12, RIGHT_PANEL_HEIGHT);
        rightPanel.setlinkHighlightColor(LINK_COLOR);
        rightPanel.setScrolling(false);
        rightPanel.setClippingOffset(2, 0);
        rightPanel.setInstantWhoisTarget(stage);
        rightPanel.setOverlappingTarget(stage);
        rightPanel.getPanel().setParentWindow(this);
        rightPanel.getPanel().setColorCodeBlue(BLUE_COLOR_CODE);
        // Enabled sprites carry the history commands and three images; disabled ones have only one
        // image and a null command.
        historyNextButton = new ImageSprite(2, "HISTORY_NEXT", historyForwardImages[0], historyForwardImages[1], historyForwardImages[2], NEXT_ACTION);
        historyNoNextButton = new ImageSprite(2, "HISTORY_NO_NEXT", historyForwardDisabledImage, null, null, null);
        historyPrevButton = new ImageSprite(2, "HISTORY_PREV", historyBackImages[0], historyBackImages[1], historyBackImages[2], PREVIOUS_ACTION);
        historyNoPrevButton = new ImageSprite(2, "HISTORY_NO_PREV", historyBackDisabledImage, null, null, null);
        // The home sprite carries HOME_COMMAND, which actionPerformed hands to visitMe.
        homeButton = new ImageSprite(2, "HOME_BUTTON", homeImages[0], homeImages[1], homeImages[2], HOME_COMMAND);
        historyNextButton.setGroupID("ALL");
        historyNoNextButton.setGroupID("ALL");
        historyPrevButton.setGroupID("ALL");
        historyNoPrevButton.setGroupID("ALL");
        homeButton.setGroupID("ALL");
        // Registers windowClosed, which reports the close to the server and the manager.
        addWindowListener(this);
        TabSprite.init(chat);
        // These sprites are removed and added again later, as updateHistoryButtons does with the
        // history pairs, and are all passed here with false.
        Sprite.setDestroyOnRemoveEnabled(false, new Sprite[]{headerPanel, leftPanel, rightPanel, middlePanel, scrollBarSprite, historyNextButton, historyNoNextButton, historyPrevButton, historyNoPrevButton, homeButton});
    }

    /**
     * Asks for focus 250 ms later; the null check guards the field when the task runs.
     */
    private final void requestInputFocusLater() {
        try {
            ClientSettings.runLater(250L, new Runnable() {
                @Override
                public void run() {
                    if (inputField != null) {
                        inputField.getComponent().requestFocusInWindow();
                    }
                }
            });
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * The hint names the shown nick; it does nothing until both the field and a profile exist.
     */
    private final void updateInputHint() {
        try {
            if (inputField != null && profile != null) {
                inputField.setEmptyText("Schreibe " + profile.nickName + " jetzt eine private Nachricht ...");
            }
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Shows the card panel only when the profile allows sending and resizes the window to 622 or
     * 564 pixels high to match.
     */
    private final void updateInputVisibility() {
        if (profile != null && cardPanel != null) {
            boolean canSendMessage = profile.isCanSendMessage();
            cardPanel.setVisible(canSendMessage);
            GroupChat.setInnerSize(this, STAGE_WIDTH, STAGE_HEIGHT + (canSendMessage ? INPUT_PANEL_HEIGHT : 0));
        }
    }

    /**
     * Switches to the input card and asks for focus again, used after a nick change and when the
     * window is shown.
     */
    private final void showInputPanel() {
        if (cardLayout != null && cardPanel != null) {
            cardLayout.show(cardPanel, "pmPanel");
            requestInputFocusLater();
        }
    }

    private final void clearInputField() {
        if (inputField != null) {
            inputField.setText("");
        }
    }

    /**
     * Places the fixed boxes and the four panels, each with a centre derived from its top-left
     * corner plus half its size, gives each panel initial text, and puts the disabled history
     * buttons on the stage.
     */
    private final void createSprites() {
        try {
            Sprite topBox = new BoxSprite(0, "TopBox", TOP_BOX_WIDTH, TOP_BOX_HEIGHT, ImageBox.getInstance("boxS"));
            topBox.setGroupID("ALL");
            topBox.addAnimationStep(new AnimationStep(topBox.getWidth() / 2 + TOP_BOX_OFFSET_X, topBox.getHeight() / 2 + TOP_BOX_OFFSET_Y));
            stage.addSprite(topBox);
            Sprite leftBorder = new BoxSprite(0, "LeftBorder", SIDE_PANEL_WIDTH, SIDE_PANEL_HEIGHT, ImageBox.getInstance("w2_sidebox.path_w2.mx_-7.my_-7.mw_14.mh_14"));
            leftBorder.setGroupID("ALL");
            leftBorder.addAnimationStep(new AnimationStep(LEFT_BORDER_X + leftBorder.getWidth() / 2, LEFT_BORDER_Y + leftBorder.getHeight() / 2));
            stage.addSprite(leftBorder);
            Sprite rightBorder = new BoxSprite(0, "RightBorder", SIDE_PANEL_WIDTH, SIDE_PANEL_HEIGHT, ImageBox.getInstance("w2_sidebox.path_w2.mx_-7.my_-7.mw_14.mh_14"));
            rightBorder.setGroupID("ALL");
            rightBorder.addAnimationStep(new AnimationStep(RIGHT_BORDER_X + rightBorder.getWidth() / 2, RIGHT_BORDER_Y + rightBorder.getHeight() / 2));
            stage.addSprite(rightBorder);
            headerPanel.setGroupID("ALL");
            leftPanel.setGroupID("ALL");
            middlePanel.setGroupID("ALL");
            rightPanel.setGroupID("ALL");
            headerPanel.addAnimationStep(new AnimationStep(HEADER_X + headerPanel.getWidth() / 2, HEADER_OFFSET_Y + headerPanel.getHeight() / 2));
            // The left panel starts 7 pixels right of LEFT_BORDER_X, matching its clipping offset:
            // (21 + 143/2, 75 + 489/2) = (92, 319).
            leftPanel.addAnimationStep(new AnimationStep(21 + leftPanel.getWidth() / 2, 75 + leftPanel.getHeight() / 2));
            middlePanel.addAnimationStep(new AnimationStep(184 + middlePanel.getWidth() / 2, MIDDLE_PANEL_Y + middlePanel.getHeight() / 2));
            rightPanel.addAnimationStep(new AnimationStep(591 + rightPanel.getWidth() / 2, RIGHT_PANEL_Y + rightPanel.getHeight() / 2));
            scrollBarSprite.addAnimationStep(new AnimationStep(SCROLLBAR_X + scrollBarSprite.getWidth() / 2, SCROLLBAR_PANEL_Y + scrollBarSprite.getHeight() / 2));
            stage.addSprite(headerPanel);
            stage.addSprite(leftPanel);
            stage.addSprite(middlePanel);
            stage.addSprite(rightPanel);
            stage.addSprite(scrollBarSprite);
            headerPanel.print("     ");
            leftPanel.print("     ");
            middlePanel.print("     ");
            rightPanel.print("     ");
            // The middle panel's scrollbar component is sized and placed directly, in addition to
            // the sprite step given above.
            Component scrollbarComponent = middlePanel.getSchieber().getComponent();
            scrollbarComponent.setSize(SCROLLBAR_WIDTH, SCROLLBAR_HEIGHT);
            scrollbarComponent.setLocation(761, 14);
            historyPrevButton.addAnimationStep(new AnimationStep(HISTORY_BUTTON_X, HISTORY_BUTTON_Y));
            historyNoPrevButton.addAnimationStep(new AnimationStep(HISTORY_BUTTON_X, HISTORY_BUTTON_Y));
            historyNextButton.addAnimationStep(new AnimationStep(HISTORY_NEXT_X, HISTORY_NEXT_Y));
            historyNoNextButton.addAnimationStep(new AnimationStep(HISTORY_NEXT_X, HISTORY_NEXT_Y));
            homeButton.addAnimationStep(new AnimationStep(HOME_BUTTON_X, HOME_BUTTON_Y));
            // Only the home button is added here; updateHistoryButtons(false, false) then adds the
            // two disabled history sprites.
            stage.addSprite(homeButton);
            updateHistoryButtons(false, false);
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Builds the tab row from the profile's tab names; a name "Info:w2/i.png" shows the label
     * "Info" indented by six spaces, gets id "Tab:Info:w2/i.png" and an icon from "pics/w2/i.png",
     * while a name without a colon gets no icon.
     */
    private final void addTabs(Whois2Profile profile, String tab) {
        ArrayList tabList = new ArrayList();
        Hashtable tabsByName = new Hashtable();
        int tabWidth = 0;
        Cursor predefinedCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        // getTabs is cast unchecked to a list of strings; its order is the order of the tabs in
        // the row.
        for (String tabName : (List<String>) profile.getTabs()) {
            boolean hasParent = profile.hasParent(tabName);
            String[] ss = tabName.split(":");
            String label = ss[0];
            if (ss.length > 1) {
                label = "      " + label;
            }
            String tabId = "Tab:" + tabName;
            // The first and second size arguments differ for the first tab in the row (true and
            // 30) and for the others (false and 10).
            TabSprite tabSprite = new TabSprite(1, tabId, label, TAB_HEIGHT, TAB_PADDING, tabList.isEmpty(), tabList.isEmpty() ? 30 : 10, tabColor, tabName);
            tabSprite.setTabCursor(predefinedCursor);
            tabSprite.setGroupID("TABS");
            // The tab to select is matched case-insensitively, so "info" selects the tab named
            // "Info".
            boolean selected = tabName.equalsIgnoreCase(tab);
            tabSprite.setHighlighted(selected);
            tabSprite.setSelected(selected);
            tabSprite.setOpacity(0.55D);
            tabSprite.setHighlightColor(LINK_COLOR);
            // A sub-tab is attached to its parent's sprite found in tabsByName, so the parent must
            // come earlier in getTabs; sub-tabs are not added to the stage or to tabList and add
            // nothing to tabWidth.
            if (hasParent) {
                ((TabSprite) tabsByName.get(profile.getParent(tabName))).addSubTab(tabSprite);
            } else {
                tabsByName.put(tabName, tabSprite);
                stage.addSprite(tabSprite);
                tabList.add(tabSprite);
                tabWidth += tabSprite.getWidth();
                if (ss.length > 1) {
                    String iconPath = ss[1];
                    String iconId = tabId + "Icon";
                    // The icon's group is its tab id, not TABS, so a previous icon with the same
                    // id is removed here before the new one is added.
                    stage.removeSprite(iconId);
                    ImageSprite iconSprite = new ImageSprite(2, iconId, loadImage("pics/" + iconPath));
                    iconSprite.setClickThrough(true);
                    iconSprite.setGroupID(tabId);
                    iconSprite.setAttachmentPoint(AlignmentPoint.LEFT);
                    iconSprite.setAlignmentPoint(AlignmentPoint.LEFT);
                    iconSprite.addAnimationStep(new AnimationStep(2, 0));
                    stage.addSprite(iconSprite);
                }
            }
        }
        // Fills the rest of the row: 390 minus the width of the top-level tabs, built from the
        // centre image twice and the right image.
        Sprite line = new TabLineSprite(0, "MaintabLine", new KImage[]{lineImages[1], lineImages[1], lineImages[2]}, MAINTAB_LINE_WIDTH - tabWidth, TAB_HEIGHT + 2);
        line.setGroupID("TABS");
        stage.addSprite(line);
        tabList.add(line);
        // alignSprites places the list starting at the first tab's centre; the line is the last
        // entry, so it follows the last tab.
        stage.alignSprites(tabList, TAB_ORIGIN_X + ((Sprite) tabList.get(0)).getWidth() / 2, TAB_ORIGIN_Y + ((Sprite) tabList.get(0)).getHeight() / 2, 0, 0);
        // subList is a view that leaves out the trailing line, so tabSprites holds only the
        // top-level tab sprites.
        tabSprites = tabList.subList(0, tabList.size() - 1);
        // The image under the row is in the TABS group, so each rebuild removes it with the tabs.
        Sprite background = new ImageSprite(0, lineImages[0], null, null, null);
        background.setGroupID("TABS");
        background.addAnimationStep(new AnimationStep(179, 87));
        stage.addSprite(background);
    }

    /**
     * Checks the command in order: forward, back, a tab, the edit button, home, and anything else,
     * including a null command, reapplies the current profile for the active tab.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            String actionCommand = event.getActionCommand();
            if (actionCommand != null && actionCommand.equals(NEXT_ACTION)) {
                goForwardInHistory();
            } else if (actionCommand != null && actionCommand.equals(PREVIOUS_ACTION)) {
                goBackInHistory();
            } else if (actionCommand != null && actionCommand.startsWith("Tab:")) {
                // A limit of 2 keeps colons inside the tab name: "Tab:Info:w2/i.png" gives
                // "Info:w2/i.png".
                String tab = actionCommand.split(":", 2)[1];
                requestedTab = tab;
                requestTabProfile(profile.nickName, tab, 0, false);
                // The nick is unchanged, so rememberHistory overwrites the current entry's tab and
                // sets its scroll to 0 instead of appending.
                rememberHistory(profile.nickName, tab, 0);
            } else if (actionCommand != null && (event.getSource() instanceof Sprite) && EDIT_BUTTON_ID.equals(((Sprite) event.getSource()).getID())) {
                // An empty command from the edit button sends nothing.
                if (actionCommand.length() > 0) {
                    chat.sendWithAppletCommands(actionCommand, this);
                }
            } else if (actionCommand == HOME_COMMAND) {
                ((GroupChat) stage.getServer()).visitMe(null, this, null, actionCommand, false);
            } else {
                reloadActiveTab(getActiveTab());
            }
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Sets requestedTab before the request, so displayProfile can recognise the answer for this
     * tab; the request goes through chat.getW2Manager() with this frame's id.
     */
    private final void requestTabProfile(String nick, String tabName, int scrollPosition, boolean reload) {
        try {
            requestedTab = tabName;
            chat.getW2Manager().requestProfile(nick, tabName, scrollPosition, getID(), reload, true, true, false, "w2_switchTab");
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Returns false for every protocol and handles none.
     */
    public boolean treat(Protocol protocol) {
        return false;
    }

    @Override
    public void windowOpened(WindowEvent event) {
    }

    @Override
    public void windowClosing(WindowEvent event) {
    }

    /**
     * When a profile was shown, fires W2_CLOSED with the nick as old value and sends CLOSED_W2;
     * the manager hears of the frame id in every case.
     */
    @Override
    public void windowClosed(WindowEvent event) {
        if (profile != null) {
            GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "W2_CLOSED", profile.nickName, null));
            sendClosedMessage(profile.nickName);
        }
        manager.windowClosed(frameID);
    }

    @Override
    public void windowIconified(WindowEvent event) {
    }

    @Override
    public void windowDeiconified(WindowEvent event) {
    }

    @Override
    public void windowActivated(WindowEvent event) {
    }

    @Override
    public void windowDeactivated(WindowEvent event) {
    }

    /**
     * Ignores updates for any nick but the one shown; this form never forces the tabs to rebuild.
     */
    @Override
    public void updateProfile(String nick, String tab) {
        if (profile != null && profile.nickName.equals(nick)) {
            applyProfile(tab, false);
        }
    }

    /**
     * Same as the two-argument form, with the caller choosing whether applyProfile rebuilds the
     * tabs.
     */
    public void updateProfile(String nick, String tab, boolean reload) {
        if (profile != null && profile.nickName.equals(nick)) {
            applyProfile(tab, reload);
        }
    }

    @Override
    public int getID() {
        return frameID;
    }

    /**
     * A null nick never matches; requestID 0 accepts any other nick, and otherwise the lower-cased
     * hashes must agree, so "Abc" matches a request for "abc".
     */
    @Override
    public boolean wasRequested(String nick) {
        return nick != null && (requestID == 0 || nick.toLowerCase().hashCode() == requestID);
    }

    /**
     * A null nick throws NullPointerException, which this catch does not handle.
     */
    @Override
    public void setRequested(String nick) {
        try {
            requestID = nick.toLowerCase().hashCode();
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Delegates with refresh false, scroll position -1 and no command.
     */
    @Override
    public void displayProfile(String nick, String tab) {
        displayProfile(nick, profile == null || !profile.nickName.equals(nick), false, tab, -1, null);
    }

    public void displayProfile(String nick, boolean newNick, boolean refresh, String tab, int scrollPosition, String command) {
        boolean nickChanged = profile == null || !nick.equals(profile.nickName);
        String previousNick = null;
        if (profile != null) {
            // Moving to another nick tells the server the old one is closed, empties the input
            // field and shows the input card again.
            if (!profile.nickName.equals(nick)) {
                sendClosedMessage(profile.nickName);
                clearInputField();
                showInputPanel();
            }
            previousNick = profile.nickName;
        }
        // Set before getProfile so wasRequested accepts the answer for this nick.
        setRequested(nick);
        profile = manager.getProfile(nick, frameID, previousNick, refresh, tab, scrollPosition, true, command);
        // A new nick appends a history entry; the same nick at the current entry only updates its
        // tab and scroll.
        rememberHistory(nick, tab, scrollPosition);
        updateInputHint();
        updateInputVisibility();
        // Applies the profile when no tab request is pending or the pending one is this tab,
        // rebuilding the tabs when the active tab differs from the requested one.
        if (requestedTab == null || requestedTab.equals(tab)) {
            requestedTab = null;
            String activeTab = getActiveTab();
            applyProfile(tab, activeTab == null || !activeTab.equals(tab));
        }
        boolean visible = isVisible();
        // A new nick brings the window to front; the same nick on a hidden window places and shows
        // it again.
        if (nickChanged) {
            ClientSettings.bringToFront(this);
        } else if (!visible) {
            WindowRegistry.placeWindow(this);
            setVisible(true);
        }
        // Fires W2_NICK_CHANGED when the window was hidden or the nick changed; the old value is
        // the previous nick only if the window was visible, so reopening a hidden window gives
        // null.
        if (!visible || (previousNick == null || !previousNick.equals(nick))) {
            GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "W2_NICK_CHANGED", visible ? previousNick : null, nick));
        }
    }

    /**
     * Builds a CLOSED_W2 protocol with the NICK field and passes it to chat.put.
     */
    private final void sendClosedMessage(String nick) {
        try {
            Protocol closeMessage = protocol.newProtocol("CLOSED_W2");
            closeMessage.setString("NICK", nick);
            chat.put(closeMessage);
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Example: with nicks [a, b, c] and historyIndex 1, visiting d drops c, appends d to get [a,
     * b, d] with index 2 and enables back; visiting b again only updates entry 1.
     */
    private final void rememberHistory(String nick, String tab, int scrollPosition) {
        try {
            if (nick == null) {
                return;
            }
            if (historyIndex < 0 || historyIndex >= historyNicks.size() || !nick.equals(historyNicks.elementAt(historyIndex))) {
                if (historyNicks.size() > historyIndex && nick.equals(historyNicks.get(historyIndex))) {
                    return;
                }
                // drop everything after the current position before appending
                while (historyIndex < historyNicks.size() - 1) {
                    historyNicks.removeElementAt(historyNicks.size() - 1);
                    historyTabs.removeElementAt(historyTabs.size() - 1);
                    historyScrollPositions.removeElementAt(historyScrollPositions.size() - 1);
                }
                // Removes from the front, keeping the three lists aligned, so after this loop at
                // most 20 remain before the append.
                while (historyNicks.size() > MAX_HISTORY_SIZE) {
                    historyNicks.removeElementAt(0);
                    historyTabs.removeElementAt(0);
                    historyScrollPositions.removeElementAt(0);
                }
                historyNicks.addElement(nick);
                historyTabs.addElement(tab);
                historyScrollPositions.add(new Integer(scrollPosition));
                historyIndex = historyNicks.size() - 1;
                // The new entry is always last, so forward is disabled, and back is enabled once
                // there are two or more entries.
                updateHistoryButtons(false, historyNicks.size() > 1);
            } else {
                historyTabs.setElementAt(tab, historyIndex);
                historyScrollPositions.setElementAt(new Integer(scrollPosition), historyIndex);
            }
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Does nothing at the first entry; otherwise steps back one entry and loads it.
     */
    private final void goBackInHistory() {
        try {
            if (historyIndex <= 0) {
                return;
            }
            historyIndex--;
            navigateHistory("w2_historyPrevious");
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Does nothing at the last entry; otherwise steps forward one entry and loads it.
     */
    private final void goForwardInHistory() {
        try {
            if (historyIndex >= historyNicks.size() - 1) {
                return;
            }
            historyIndex++;
            navigateHistory("w2_historyNext");
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Reads the entry at historyIndex, clamped to the last index, uses -1 for a null scroll
     * position, requests the tab and displays it; displayProfile then finds the same nick at this
     * index, so history is updated, not appended.
     */
    private final void navigateHistory(String command) {
        updateHistoryButtons(historyIndex < historyNicks.size() - 1, historyIndex > 0);
        String nick = String.valueOf(historyNicks.elementAt(Math.min(historyIndex, historyNicks.size() - 1)));
        String tab = String.valueOf(historyTabs.elementAt(Math.min(historyIndex, historyTabs.size() - 1)));
        Integer scrollPosition = (Integer) historyScrollPositions.elementAt(Math.min(historyIndex, historyTabs.size() - 1));
        if (scrollPosition == null) {
            scrollPosition = -1;
        }
        requestTabProfile(nick, tab, scrollPosition.intValue(), false);
        displayProfile(nick, false, true, tab, scrollPosition.intValue(), command);
    }

    /**
     * Adds the wanted variant and removes the other only when the wanted one is not on the stage
     * yet, so repeated calls change nothing.
     */
    private final void updateHistoryButtons(boolean showNext, boolean showPrevious) {
        if (showNext) {
            if (stage.getSprite(historyNextButton.getID()) == null) {
                stage.addSprite(historyNextButton);
                stage.removeSprite(historyNoNextButton);
            }
        } else if (stage.getSprite(historyNoNextButton.getID()) == null) {
            stage.addSprite(historyNoNextButton);
            stage.removeSprite(historyNextButton);
        }
        if (showPrevious) {
            if (stage.getSprite(historyPrevButton.getID()) == null) {
                stage.addSprite(historyPrevButton);
                stage.removeSprite(historyNoPrevButton);
            }
        } else if (stage.getSprite(historyNoPrevButton.getID()) == null) {
            stage.addSprite(historyNoPrevButton);
            stage.removeSprite(historyPrevButton);
        }
    }

    /**
     * Redraws the current profile for the given tab without forcing a tab rebuild.
     */
    private final void reloadActiveTab(String tab) {
        try {
            applyProfile(tab, false);
        } catch (Whois2FrameException e) {
        }
    }

    /**
     * Needs a non-null profile; it redraws only what changed, by hash, and fires W2_TAB_CHANGED
     * when the tab differs from the one active on entry.
     */
    private final void applyProfile(String tab, boolean forceTabs) {
        String activeTab = getActiveTab();
        // The running animation stops when the nick changed, the profile has no animation, or its
        // animation string differs.
        if (backgroundAnimation != null && (!backgroundAnimation.getNickName().equals(profile.nickName) || profile.getBackgroundAnimation() == null || profile.getBackgroundAnimation().isEmpty() || !profile.getBackgroundAnimation().equals(backgroundAnimation.getAnimation()))) {
            backgroundAnimation.stop();
            backgroundAnimation = null;
        }
        setTitle(StringTable.get(132) + profile.nickName);
        // "co:<color>:p:<image>" sets a background colour together with the image
        if (profile.getBackgroundImage() != null && profile.getBackgroundImage().startsWith("co:")) {
            // The value must contain ":p:" for these substrings: "co:10,20,30:p:bg/a.png" gives
            // colour "10,20,30" and image "bg/a.png".
            int imageStart = profile.getBackgroundImage().indexOf(":p:");
            String bgSource = profile.getBackgroundImage().substring(3, imageStart);
            String bgImage = profile.getBackgroundImage().substring(imageStart + 3);
            stage.setBackground(ClientSettings.parseColor(bgSource));
            stage.setBackgroundImage(bgImage);
        } else {
            stage.setBackgroundImage(profile.getBackgroundImage());
        }
        stage.setBackgroundImageFlags(profile.getBackgroundImageFlag());
        // Rebuilds the whole tab row when its hash changed or the caller forces it, after removing
        // the old TABS group.
        if (profile.getTabHash() != tabHash || forceTabs) {
            stage.removeSpritesOfGroup("TABS");
            addTabs(profile, tab);
            tabHash = profile.getTabHash();
        }
        // Starts an animation only when the profile has a non-empty one and none is running, so
        // one kept from before is not restarted.
        if (!(profile.getBackgroundAnimation() == null || profile.getBackgroundAnimation().isEmpty() || backgroundAnimation != null)) {
            backgroundAnimation = new BackgroundAnimation(stage, profile.getBackgroundAnimation(), profile.nickName);
        }
        // The header redraws only when its hash changed and a header exists; the left and right
        // areas have no null check.
        if (profile.getHeaderHash() != headerHash && profile.getHeader() != null) {
            headerPanel.clearTextPanel();
            headerPanel.setTextPanelFont(ClientSettings.getFont(true, false, profile.getHeader().fontSize));
            headerPanel.setTextPanelStandardTextColor(profile.getHeader().color);
            headerPanel.print(profile.getHeader().text);
            headerHash = profile.getHeaderHash();
        }
        if (profile.getLeftHash() != leftHash) {
            leftPanel.clearTextPanel();
            leftPanel.setTextPanelFont(ClientSettings.getFont(true, false, profile.getLeft().fontSize));
            leftPanel.setTextPanelStandardTextColor(profile.getLeft().color);
            leftPanel.print(profile.getLeft().text);
            leftHash = profile.getLeftHash();
        }
        // setActiveTab returns false only when the tab was already active, so an unchanged tab
        // redraws the middle only on a new hash.
        boolean tabChanged = setActiveTab(tab);
        if (tab != null && (tabChanged || profile.getMiddleHash(tab) != middleHash)) {
            try {
                int scrollPosition = profile.getScrollPosition(tab);
                // Repaint is off while the panel is cleared and refilled, and the finally block
                // turns it back on even if printing throws.
                middlePanel.getPanel().disableRepaint();
                middlePanel.clearTextPanel();
                // The saved position goes to the scrollbar before printing and to the content
                // delta after it.
                middlePanel.getPanel().schieber.setValue(scrollPosition);
                if (profile.getMiddle(tab) != null) {
                    middlePanel.setTextPanelFont(ClientSettings.getFont(true, false, profile.getMiddle(tab).fontSize));
                    middlePanel.setTextPanelStandardTextColor(profile.getMiddle(tab).color);
                    middlePanel.print(profile.getMiddle(tab).text);
                    middlePanel.getPanel().inhalt.setDelta(scrollPosition);
                    middlePanel.checkIfScrollBarEnabled();
                }
                middleHash = profile.getMiddleHash(tab);
            } finally {
                middlePanel.getPanel().enableRepaint();
            }
        }
        // Any old edit button is removed; a new one is added only when the tab has a non-empty
        // edit command.
        if (tab != null) {
            String editCommand = profile.getEditCommand(tab);
            Sprite existingEditButton = stage.getSprite(EDIT_BUTTON_ID);
            if (existingEditButton != null) {
                stage.removeSprite(existingEditButton);
            }
            if (editCommand != null && editCommand.length() > 0) {
                // Up to five top-level tabs get a text button, more tabs get an image button; both
                // are anchored at x 570 and carry the edit command.
                if (tabSprites.size() <= 5) {
                    ButtonSprite editButtonSprite = new ButtonSprite(100, EDIT_BUTTON_ID, "btn1", "btn1_hover", 27, 0, StringTable.get(128), 11, Color.black, null, editCommand);
                    editButtonSprite.setAutoSize(true);
                    editButtonSprite.setAlignmentPoint(AlignmentPoint.RIGHT);
                    // Vertical centre is 69 + half the button height + 2, just below the tab row's
                    // top.
                    editButtonSprite.addAnimationStep(new AnimationStep(570, TAB_ORIGIN_Y + editButtonSprite.getHeight() / 2 + 2));
                    stage.addSprite(editButtonSprite);
                } else {
                    ImageSprite editImageSprite = new ImageSprite(100, EDIT_BUTTON_ID, loadImage("pics/w2/w2_settings.png"), loadImage("pics/w2/w2_settings_hover.png"), null, editCommand);
                    editImageSprite.addAnimationStep(new AnimationStep(570, 71));
                    editImageSprite.setAlignmentPoint(AlignmentPoint.TOP_RIGHT);
                    editImageSprite.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    stage.addSprite(editImageSprite);
                }
            }
        }
        // The right area redraws only when its hash changed.
        if (profile.getRightHash() != rightHash) {
            rightPanel.clearTextPanel();
            rightPanel.setTextPanelFont(ClientSettings.getFont(true, false, profile.getRight().fontSize));
            rightPanel.setTextPanelStandardTextColor(profile.getRight().color);
            rightPanel.print(profile.getRight().text);
            rightHash = profile.getRightHash();
        }
        stage.repaint();
        // Old and new values are the tab active on entry and the tab passed in.
        if (activeTab == null || !activeTab.equals(tab)) {
            GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(this, "W2_TAB_CHANGED", activeTab, tab));
        }
    }

    /**
     * Returns null when the image lookup throws Whois2FrameException.
     */
    private final KImage loadImage(String path) {
        try {
            return chat.getImageFromCacheOrInitAsyncLoading(path, stage);
        } catch (Whois2FrameException e) {
            return null;
        }
    }

    /**
     * Null while no profile is shown.
     */
    public String getLastViewedNick() {
        try {
            if (profile != null) {
                return profile.nickName;
            }
            return null;
        } catch (Whois2FrameException e) {
            return null;
        }
    }

    /**
     * Returns the value of the selected sub-tab of the first selected top-level tab, else that
     * tab's own value; null before tabs exist or when none is selected.
     */
    @Override
    public String getActiveTab() {
        try {
            if (tabSprites == null) {
                return null;
            }
            for (int index = 0; index < tabSprites.size(); index++) {
                if (((TabSprite) tabSprites.get(index)).isSelected()) {
                    TabSprite tabSprite = (TabSprite) tabSprites.get(index);
                    if (tabSprite.getSubTabs() != null) {
                        for (int subIndex = 0; subIndex < tabSprite.getSubTabs().size(); subIndex++) {
                            if (tabSprite.getSubTabs().get(subIndex) instanceof TabSprite && ((TabSprite) tabSprite.getSubTabs().get(subIndex)).isSelected()) {
                                return String.valueOf(((TabSprite) tabSprite.getSubTabs().get(subIndex)).getValue());
                            }
                        }
                    }
                    return String.valueOf(tabSprite.getValue());
                }
            }
            return null;
        } catch (Whois2FrameException e) {
            return null;
        }
    }

    /**
     * Deselects each top-level tab that neither has the value tab nor contains it as a sub-tab and
     * selects the match; returns false only when tab is already active, true in every other case.
     */
    public boolean setActiveTab(String tab) {
        if (tab != null && tabSprites != null) {
            if (tab.equals(getActiveTab())) {
                return false;
            }
            TabSprite activeSprite = null;
            for (int index = 0; index < tabSprites.size(); index++) {
                TabSprite sprite = (TabSprite) tabSprites.get(index);
                if (!String.valueOf(sprite.getValue()).equals(tab) && !containsTab(tab, sprite.getSubTabs())) {
                    sprite.setSelected(false);
                } else {
                    activeSprite = sprite;
                }
            }
            if (activeSprite != null) {
                activeSprite.setSelected(true);
            }
            return true;
        }
        return true;
    }

    /**
     * True when a TabSprite in the list has the value tab. Entries of other types are skipped, and
     * a tab without child tabs (null) contains none.
     */
    private final boolean containsTab(String tab, Vector sprites) {
        try {
            if (sprites == null) {
                return false;
            }
            for (int index = 0; index < sprites.size(); index++) {
                if (sprites.get(index) instanceof TabSprite && String.valueOf(((TabSprite) sprites.get(index)).getValue()).equals(tab)) {
                    return true;
                }
            }
            return false;
        } catch (Whois2FrameException e) {
            return false;
        }
    }

    public Stage getStage() {
        return stage;
    }

    public Whois2Profile getProfile() {
        return profile;
    }

    /**
     * Shows or hides the window through the superclass and catches a Whois2FrameException raised
     * there.
     */
    @Override
    public void setVisible(boolean visible) {
        try {
            super.setVisible(visible);
        } catch (Whois2FrameException e) {
        }
    }
}
