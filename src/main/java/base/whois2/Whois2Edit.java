package base.whois2;

import ani.AnimationStep;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;
import ani.TraverseFocusManager;

import base.CommonTextField;
import base.Filter;
import base.GroupChat;
import base.GroupFrame;
import base.ImageBox;
import base.KImage;
import base.TextPanel;
import base.TextPanelText;
import base.Timeoutable;
import base.module.Protocol;
import base.module.Server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.WindowConstants;

import unnamed.BoxSprite;
import unnamed.ButtonSprite;
import unnamed.ChatFrame;
import unnamed.ClientInit;
import unnamed.ClientSettings;
import unnamed.ColorBoxSprite;
import unnamed.CompanionSprite;
import unnamed.FadeStep;
import unnamed.InitializableSprite;
import unnamed.LabelSprite;
import unnamed.LayoutFactory;
import unnamed.MenuSprite;
import unnamed.MessageHandler;
import unnamed.ObservableSprite;
import unnamed.SaveableSprite;
import unnamed.ScrollBarSprite;
import unnamed.ScrollWheelListener;
import unnamed.SliderSprite;
import unnamed.SpriteValueReader;
import unnamed.StringTable;
import unnamed.TextMetrics;
import unnamed.WindowRegistry;

/**
 * Whois2Edit-PopUp class.
 * Frame to edit a received Whois.
 */
public class Whois2Edit extends ChatFrame 
                        implements ActionListener, 
                                   AdjustmentListener, 
                                   WindowListener,
                                   PropertyChangeListener {
    /** The SpriteID of the menu {@link Sprite} */
    private static final String MENU_SPRITE_ID = "menusprite";

    /** The SpriteID of the headerpanel {@link Sprite} */
    private static final String HEADER_PANEL_ID = "headerpanel";

    /** The SpriteID of the  clipping group for the Whois2Edit */
    private static final String CLIPPING_GROUP_ID = "clippingGroup";
    
    /** The SpriteID of the scrollbar {@link Sprite} */
    private static final String SCROLLBAR_SPRITE_ID = "scrollbarSprite";

    /** The SpriteID of the to manage the disabled input overlay */
    private static final String DISABLED_OVERLAY_ID = "disabledInputOverlay";

    private static final long serialVersionUID = 8332664445515127270L;
    /** Width of this PopUp */
    private static final int WIDTH = 665;
    /** Height of this PopUp */
    private static final int HEIGHT = 557;
    /** Width of the top {@link BoxSprite} */
    private static final int TOP_BOX_WIDTH = WIDTH - 19;
    /** Height of the top {@link BoxSprite} */
    private static final int TOP_BOX_HEIGHT = 74;
    /** Spacing between the items */
    private static final int ITEM_SPACING = 10;
    /** size of the default font */
    private static final int DEFAULT_TEXT_SIZE = 12;
    /** x position of the top left corner of the scrolling content area */
    private static final int CLIP_X = 222;
    /** y position of the top left corner of the scrolling content area */
    private static final int CLIP_Y = 104;
    /** Height of the scrolling content area */
    private static final int CLIP_HEIGHT = 373;
    /** Width of the scrolling content area */
    private static final int CLIP_WIDTH = 421;
    /** Width of the entries in the edit window */
    private static final int ENTRY_WIDTH = 234;
    /** Path of the bullet image in front of the items */
    private static final String BULLET_IMAGE_PATH = "pics/cc/bullet_blue_outlined.png";
    /** The size of the bullet image*/
    private static final int BULLET_SIZE = 20;
    
    private Hashtable buttonGroups;

    /** The saved states */
    private Hashtable savedStates = new Hashtable();

    /** The pending states */
    private Hashtable pendingSaves = new Hashtable();
    
    /** Set to true, if window closing is confirmed. */
    private boolean closeConfirmed = false;

    /** SpriteID for save buttons */
    private static final String SAVE_BUTTON_ID = "save_button";

    /** SpriteID for cancel buttons */
    private static final String CANCEL_BUTTON_ID = "cancel_button";

    /** The {@link Stage} of this frame */
    private final Stage stage;

    private final Server server;

    /** The {@link Stage}'s {@link JScrollBar} */
    private final JScrollBar scrollBar;
    
    /** The {@link Hashtable} that stores which protocol token should be changed for the component */
    private Hashtable layoutItemProtocolTokens;
    
    private Hashtable focusManagers;
    
    /** The ID String of the current active group in the {@link Stage}. Or null. */
    private String activeGroup;
    
    /** The size of the default font */
    private int defaultFontSize = DEFAULT_TEXT_SIZE;

    /** The style of the default font */
    private int defaultFontStyle = Font.PLAIN;
    
    private final ProtocolProcessor processor;
    
    private final String ownerNick;

	/**
	 * Defines if the input is enabled.
	 * @see Whois2Edit#setInputEnabled(boolean)
	 */
	private boolean inputEnabled = true;
	
	private static final Pattern BIND_CLASS_PATTERN;
	
	static {
		Pattern p;
		try {
			// Accepts "name(args)", where name is 3 to 64 letters, dots or dollar signs, in any
			// case, and group 2 is everything between the first "(" and the final ")". For
			// example, "a.b.Cls(x,y)" gives group 1 "a.b.Cls" and group 2 "x,y".
			p = Pattern.compile("([a-z.$]{3,64})\\((.*)\\)", Pattern.CASE_INSENSITIVE);
		} catch (Whois2EditException ex) {
			p = null;
		}
		BIND_CLASS_PATTERN = p;
	}
	
    /**
     * Creates a new Whois2Edit.
     * 
     * @param server {@link Server}
     * @param pp the {@link ProtocolProcessor} owning this frame
     */
    public Whois2Edit(Server server, ProtocolProcessor pp) {
        this.processor = pp;
        ClientInit.initialize();
        this.server = server;
        
        this.activeGroup = null;
        this.focusManagers = new Hashtable();
        
        ownerNick = server.getNick();
        setTitle(StringTable.get(125).replace("$NICK", ownerNick));
        setResizable(false);
        setName("Whois2Edit");
        stage = new Stage(this.server, WIDTH, HEIGHT, 1000, 1000);
        stage.setNonFocusedAllFocues(false);
        stage.setBackground(Color.WHITE);
        Dimension dimension = new Dimension(WIDTH, HEIGHT);

        // Closing goes through windowClosing and the "dispose" command, so unsaved groups can be
        // confirmed first.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        stage.setSize(dimension);
        stage.setPreferredSize(dimension);
        stage.setScalingEnabled(false);
        scrollBar = new JScrollBar();
        // Scrolling stays off until updateScrollbar finds content taller than the clipping area.
        scrollBar.setEnabled(false);
        try {
            // If the wheel listener cannot be attached, the frame still works with the scrollbar
            // alone.
            stage.addMouseWheelListener(new ScrollWheelListener(scrollBar, stage));
        } catch (Exception ex) {
        }
        scrollBar.addAdjustmentListener(this);
        stage.setActionListener(this);
        JPanel pa = new JPanel(new BorderLayout());
        pa.add(stage, BorderLayout.CENTER);
        scrollBar.setOpaque(true);
        ScrollBarSprite sbs = new ScrollBarSprite(55500, stage, SCROLLBAR_SPRITE_ID,
                                        17, CLIP_HEIGHT, scrollBar);
        stage.addSprite(sbs);
        setContentPane(pa);
        initSprites();
        repaint();
        stage.repaint();
        addWindowListener(this);
        // Removed again in dispose().
        GroupChat.propertySupport.addPropertyChangeListener("CLOSE_ALL_WINDOWS", this);
        pack();
        WindowRegistry.register(this);
    }

    /**
     * Init all {@link Sprite}s the frame has to show.
     */
    private final void initSprites() {
        Color[] colors = {Color.WHITE, ClientSettings.parseColor("236,234,255")};
        stage.setBackgroundTrend(colors);
        if (ClientSettings.doubleBufferingEnabled) {
            stage.setDoubleBufferingEnabled(true);
        }
        stage.addGroup(DISABLED_OVERLAY_ID);
        BoxSprite topBox;
        topBox = new BoxSprite(0, "TopBox", TOP_BOX_WIDTH, TOP_BOX_HEIGHT,
                ImageBox.getInstance("boxS"));
        topBox.addAnimationStep(new AnimationStep(333, 49));
        stage.addSprite(topBox);
        
        ButtonSprite.init(server);
        ButtonSprite saveButton = new ButtonSprite(50000, "safe", "edit_bn_blue", "edit_bn_blue", 26, 2, StringTable.get(126), 15, Color.white, Color.black, SAVE_BUTTON_ID);
        ButtonSprite helpButton = new ButtonSprite(50000, "help", "edit_bn_blue", "edit_bn_blue", 26, 2, "  ?  ", 15, Color.white, Color.black, "/h w2e");
        ButtonSprite cancelButton = new ButtonSprite(50000, "cancel", "edit_bn_blue", "edit_bn_blue", 26, 2, StringTable.get(127), 15, Color.white, Color.black, CANCEL_BUTTON_ID);
        
        saveButton.setSize(100, -1);
        cancelButton.setSize(100, -1);
        helpButton.setSize(42, -1);
        
        saveButton.addAnimationStep(LayoutFactory.topLeftStep(285, 510, 100, 27));
        helpButton.addAnimationStep(LayoutFactory.topLeftStep(505, 510, 42, 27));
        cancelButton.addAnimationStep(LayoutFactory.topLeftStep(395, 510, 100, 27));
        stage.addSprite(saveButton);
        stage.addSprite(helpButton);
        stage.addSprite(cancelButton);
        
        MenuSprite ms = new MenuSprite(this.stage, 1, MENU_SPRITE_ID, "pullbox_m.ending_511", "pullbox_t.ending_511", "pullbox_b.ending_511",
    			"hoverpullbox_m.ending_511", "hoverpullbox_t.ending_511", "hoverpullbox_b.ending_511",
    			new Color(0, 53, 217), Color.white, 21, 197, 14, 19, 27, 15);
        ms.addListener(this);
        stage.addSprite(ms);
        
        TextPanelSprite tps = new TextPanelSprite(5501, this.server, HEADER_PANEL_ID, WIDTH, 100);
        tps.addAnimationStep(LayoutFactory.topLeftStep(0, 0, tps.getWidth(), tps.getHeight()));
        stage.addSprite(tps);
        
        stage.addGroup(CLIPPING_GROUP_ID);
        Rectangle r = new Rectangle(CLIP_X, CLIP_Y, CLIP_WIDTH, CLIP_HEIGHT);
        stage.getSprite(CLIPPING_GROUP_ID).addAnimationStep(new AnimationStep(0, 0, r));
        positionMenu();
    }
    
	/** Helper method to keep the relevant menu elements on the correct position */ 
    private final void positionMenu() {
		try {
	        Sprite ms = stage.getSprite(MENU_SPRITE_ID);
	        ms.addAnimationStep(LayoutFactory.topLeftStep(14, CLIP_Y, ms.getWidth(), ms.getHeight()));
		} catch (Whois2EditException ex) {
		}
    }

    /**
     * handles a received protocol
     * @param pro {@link Protocol} to apply.
     */
    private final void applyProtocol(Protocol pro){
    	// A successful save result with a group ID commits only that group's pending state. One
    	// without an ID commits every pending state, which matches multi-group saves that send no
    	// ID. A failed result changes no saved state and keeps the frame open.
    	if (pro.isType("WHOIS2_SAFE_RESULT")) {
    		String gid = pro.getString("STRING_ID");
    		boolean successfull = pro.getBoolean("SUCCESSFUL");
    		if (successfull && (gid == null || pendingSaves.containsKey(gid))) {
    			if (gid != null) {
    				savedStates.put(gid, pendingSaves.get(gid));
        			((MenuSprite) stage.getSprite(MENU_SPRITE_ID)).markSaved(gid.substring("grp-".length()));
    				repaint();
    			} else {
        			for (Object key : pendingSaves.keySet()) {
        				savedStates.put(key, pendingSaves.get(key));
        				((MenuSprite) stage.getSprite(MENU_SPRITE_ID)).markSaved(key.toString().substring("grp-".length()));
        			}
    				repaint();
    			}
    		}
    		if (successfull) {
    			// The processor's reference is cleared so the next WHOIS2_EDIT builds a fresh
    			// frame instead of reusing this disposed one.
    			if (processor.frame == this) {
        			processor.frame = null;
        			dispose();
    			} else {
        			dispose();
    			}
    		}
    		return;
    	}

    	// Any other protocol rebuilds the whole content, so button groups start empty each time.
    	buttonGroups = new Hashtable();
    	Hashtable tmpSavedStates = new Hashtable();
    	String showmenu = pro.get("SELECTED_ID").getString("STRING_ID");
    	String scrollto = pro.get("ANCHOR_ID").getString("COMPONENT_ID");
    	pro.getString("OWNER_NICK");

		// Painting stays paused while the sprites are rebuilt; the finally block resumes it even
		// if building throws.
		stage.pausePainting(500);
		try {
	    	Hashtable protocolHash = new Hashtable();
	    	// Remembers the group shown before the reload so it can be shown again afterwards.
	    	String mainid = activeGroup == null ? null : activeGroup.substring("grp-".length());
	    	
    		TextPanelText header = TextPanelText.getTextPanelText(pro.get("W2E_HEADER").get("TEXTPANELTEXT"));
    		{
        		TextPanelSprite tps = (TextPanelSprite) stage.getSprite(HEADER_PANEL_ID);
        		tps.getPanel().setFont(ClientSettings.getFont(false, false, header.fontSize));
        		tps.getPanel().setStandardTextColor(header.color);
        		tps.getPanel().clear();
        		tps.getPanel().print(header.text);
    		}
	    	
	    	Vector _menu = pro.getArray("MENU_ENTRY");
	    	
	    	// tmpSavedStates contains also the current states which can be compared later
	    	// to see if a menu-entry has been changed

	    	for (int i = 0; i < _menu.size(); i++) {
	    		Protocol menuProtocol = (Protocol) _menu.elementAt(i);
	    		String id = menuProtocol.getString("STRING_ID");
	    		String bildURL = menuProtocol.getString("IMAGE");
	    		String beschriftung = menuProtocol.getString("TEXT");
	    		Vector _layoutitems = menuProtocol.getArray("LAYOUT_ITEM");
	    		addMenuEntry(id, bildURL, beschriftung);
	    		if (_layoutitems != null) {
		    		// Create the protocolHash for this sprite
		    		for (int j = 0; j < _layoutitems.size(); j++) {
						final Protocol p = (Protocol) _layoutitems.elementAt(j);
		    			Sprite[] _sprites = LayoutFactory.createSprites(p, loadImage(BULLET_IMAGE_PATH, server, stage)
		    							, BULLET_SIZE
		    							, getDefaultFontSize()
		    							, getDefaultFontStyle()
		    							, stage
		    							, ENTRY_WIDTH
		    							, buttonGroups);
		    			// When the first created sprite is absent, only the protocol is recorded,
		    			// under the second sprite's ID; nothing is added to the stage.
		    			if (_sprites == null || _sprites[0] == null) {
		    				if (_sprites != null && _sprites.length > 1 && _sprites[1].getID() != null) {
		    					protocolHash.put(_sprites[1].getID(), p);
		    				}
		    			} else {
		    				if (_sprites.length > 0 && _sprites[0].getID() != null) {
		    					protocolHash.put(_sprites[0].getID(), p);
		    				}
		    				// Sprites must be on the stage before a bind class is attached to the
		    				// first of them.
		    				registerSprites(id, _sprites, LayoutFactory.readVariables(p));
		    				if (p.get("CONFIG") != null) {
		    					Hashtable config = LayoutFactory.parseConfig(p.get("CONFIG"));
		    					if (config.get("bindClass") != null) {
		    						Matcher m = Whois2Edit.BIND_CLASS_PATTERN.matcher((String) config.get("bindClass"));
		    						if (m.matches()) {
		    							// This pattern always has two groups, so group 2 is always
		    							// passed; for "x.y()" it is the empty string.
		    							LayoutFactory.bindClass(_sprites[0], m.group(1), m.groupCount() > 1 ? m.group(2) : null);
		    						}
		    					}
		    				}
		    			}
		    		}
	    		}
	    		// One focus manager per group. Replacing an earlier one removes its key listener,
	    		// so a reload never leaves two managers reacting to keys.
	    		TraverseFocusManager tfm = new TraverseFocusManager(stage.getSpritesOfGroup("grp-"+id), stage);
	    		stage.addKeyListener(tfm);
	    		tfm.setListener(this);
	    		Object previous = focusManagers.put(id, tfm);
	    		if (previous != null) {
	    			stage.removeKeyListener((KeyListener) previous);
	    		}
	    		// If there's no active group activate the first
	    		if (activeGroup == null && mainid == null) {
	    			mainid = id;
	    		}
	    		if (id != null) {
	        		// The encoding of each group is taken right after building, as the baseline
	        		// isGroupChanged compares against.
	        		Protocol pr = buildGroupProtocol("grp-" + id, false);
	        		String groupSaveString = pr == null ? "" : pr.encodeInString(pr);
	        		tmpSavedStates.put("grp-" + id, groupSaveString);
	    		}
	    	}
	    	setLayoutItemProtocolTokens(protocolHash);
	    	savedStates = tmpSavedStates;
	    	if (TextMetrics.isNullOrEmpty(showmenu)) {
	    		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "showContent-" + mainid));
	    	} else {
	    		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "showContent-" + showmenu));
	    	}
	    	if (!TextMetrics.isBlank(scrollto)) {
	    		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "scrollTo-" + scrollto));
	    	}
	    	WindowRegistry.placeWindow(this);
	    	setVisible(true);
	    	pack();
	        ClientSettings.refreshComponent(stage);
	    	stage.repaint();
		} finally {
			stage.resumePainting();
		}
    	savedStates = tmpSavedStates;
    }
	private final void addMenuEntry(String id, String bildURL, String beschriftung) {
		try {
			MenuSprite ms = (MenuSprite) stage.getSprite(MENU_SPRITE_ID);
			// A repeated ID replaces the entry: the old menu item, the group's sprites and the
			// group itself are removed before the group is rebuilt.
			ms.removeEntry(id);
			if (stage.getSprite("grp-" + id) != null) {
				// Sprite already exists. Remove it from the stage.
				List l = stage.getSpritesOfGroup("grp-" + id);
				for (int i = 0; i < l.size(); i++) {
					Sprite s = (Sprite) l.get(i);
					stage.removeSprite(s);
				}
				stage.removeSprite("grp-" + id);
				ClientSettings.sleep(50);
				stage.getSprite("grp-" + id);
			}

			// Content groups live inside the clipping group, so they are cut to the scrolling
			// area.
			stage.addGroup("grp-" + id, CLIPPING_GROUP_ID);
			stage.getSprite("grp-" + id).addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));

			// A missing image URL is passed as "-".
			ms.addEntry(id,
				loadImage(bildURL == null ? "-" : bildURL, server, stage),
				beschriftung, 
				"showContent-" + id);
			positionMenu();
	        stage.repaint();
		} catch (Whois2EditException ex) {
		}
	}

    /**
     * Adds the given Sprites to the stage.
     * @param gid ID of the group the {@link Sprite}s belong to.
     * @param sprites Array of {@link Sprite} to inspect.
     * @param vars variables of the layout item.
     */
    private final void registerSprites(String gid, Sprite[] sprites, Hashtable vars) {
		try {
			addSpritesToStage(stage, this, this, gid, sprites, vars);
		} catch (Whois2EditException ex) {
		}
    }
    
    /**
     * Adds the Sprites defined in the protocol to the stage.
     */
    private static void addSpritesToStage(Stage stage, PropertyChangeListener pcl, Frame f, String gid, Sprite[] sprites, Hashtable vars) {
        for (int i = 0; i < sprites.length; ++i) {
        	if (sprites[i] == null) continue;
            // Callers pass the bare group ID; the "grp-" prefix is added here.
            sprites[i].setGroupID("grp-" + gid);
            if (sprites[i] instanceof TextPanelSprite) {
            	TextPanel p = ((TextPanelSprite) sprites[i]).getPanel();
    	        p.setParentWindow(f);
    	        // Text panels without an ID get "TextPanel:" plus the panel name, which is the key
    	        // getPanel looks up.
    	        if (sprites[i].getID() == null) {
    	        	sprites[i].setID("TextPanel:" + p.getName());
    	        }
            } 

            stage.addSprite(sprites[i]);
            // A companion sprite gets its companion added instead of init(); the two cases never
            // both apply.
            if (sprites[i] instanceof CompanionSprite) {
                stage.addSprite(((CompanionSprite) sprites[i]).createCompanion(stage));
            } else if (sprites[i] instanceof InitializableSprite) {
            	((InitializableSprite)sprites[i]).init();
            }
            if (sprites[i] instanceof ObservableSprite) {
                PropertyChangeSupport pcs = ((ObservableSprite) sprites[i]).getPropertyChangeSupport();
                if (pcs != null) {
                	pcs.addPropertyChangeListener(pcl);
                }
            }
            // A "copy" variable turns a button into a "copy:" command, handled in actionPerformed.
            if (vars.containsKey("copy") && sprites[i] instanceof ButtonSprite) {
            	((ButtonSprite) sprites[i]).setClickFunction("copy:" + vars.get("copy"));
            }
        }
    }

	/**
	 * The input is disabled by drawing a transparent overlay over the frame.
	 * @param enable Boolean value to enable or disable the input to the frame.
	 */
	public void setInputEnabled(boolean enable) {
    	try {
    		this.inputEnabled = enable;
    		if (inputEnabled) {
        		// The overlay is removed when it is shown.
    			stage.removeSpritesOfGroup(DISABLED_OVERLAY_ID);
    			stage.repaint();
    			return;
    		}
    		// The overlay blocks only the mouse, so keyboard focus is dropped before it is shown.
    		stage.clearInternalFocus();
    		
    		Sprite s = stage.getSprite(DISABLED_OVERLAY_ID);
    		s.addAnimationStep(new AnimationStep(this.getWidth() / 2, this.getHeight() / 2));
    		// The overlay to block the mouse over the frame.
			Color semiTransparent = Color.LIGHT_GRAY;
			// The overlay sits just below the reconnect button's depth, which keeps that button
			// clickable above it.
			ColorBoxSprite cbox = new ColorBoxSprite(Integer.MAX_VALUE - 10, "---", semiTransparent, this.getWidth(), this.getHeight());
			// translate the sprite to the upper left corner.
			cbox.addAnimationStep(new AnimationStep(0, 0, 0, -128));
			// Do not remove the clickFunction!
			cbox.setClickFunction("Does nothing but block mouse");
			cbox.setGroupID(DISABLED_OVERLAY_ID);
			stage.addSprite(cbox);			
			
			// The button to reconnect to the chat-server
			ButtonSprite connectButton = new ButtonSprite(Integer.MAX_VALUE - 5, "reconnectButton", "bluebutton-s", "bluebutton-s_hover", 80, 2, StringTable.get(118), 16, Color.white, Color.black, "tryReconnect");
			connectButton.setSize(200, 60);
			connectButton.setGroupID(DISABLED_OVERLAY_ID);
			connectButton.addAnimationStep(new AnimationStep(0, 0));
			stage.addSprite(connectButton);
    	} catch (Whois2EditException ex) {
    	}
	}
    
    /**
     * Handles all ActionEvents.
     */
    public void actionPerformed(ActionEvent e) {
    	try {
    		String source = e.getActionCommand();
    		if (source == null) return;
    		
    		String[] as = null;
    		// Chained commands run from last to first, so "A|AheadAction:B" runs B and then A.
    		if (source.contains("|AheadAction:")) {
    			as = source.split("\\|AheadAction:");
    			for (int i = as.length - 1; i > -1; i--) {
    				actionPerformed(new ActionEvent(e.getSource(), e.getID(), as[i].trim()));
    			}
    			return;
    		}
    		boolean forceExecution = false;    		
    		// A leading "!" forces the command, which skips the unsaved-changes prompt on dispose
    		// and the changed-marking on showContent.
    		if (source.startsWith("!")) {
    			forceExecution = true;
    			source = source.substring(1);
    		}
    		if (source.startsWith("scrollTo-")) {
    			scrollToSprite(source.substring("scrollTo-".length()));
    		} else if (source.startsWith("setFocus:")) {
    			String id = source.substring("setFocus:".length()).trim();
    			Sprite sprite = stage.getSprite(id);
    			stage.setInternalFocus(sprite, true);
    		} else if (source.startsWith("showContent-")) {
    			switchContent(forceExecution, source.substring("showContent-".length()));
    		} else if (source.equals("dispose") || source.equals("safeAllAndDispose")) {
    			// Unsaved groups trigger a Yes/No/Cancel prompt. Yes re-enters as
    			// "safeAllAndDispose", which saves and closes without asking again. No re-enters
    			// as "!dispose".
    			String changedgroups[] = ((MenuSprite) stage.getSprite(MENU_SPRITE_ID)).getChangedEntries();
    			if (source.equals("safeAllAndDispose")) {
    				saveGroups(changedgroups);
    				forceExecution = true;
    			}
    			if (!forceExecution && hasChangedGroups("grp-", changedgroups)) {
    				confirmAndNotify("safeAllAndDispose", "!dispose", null, this);
    			} else {
				    // Once a close has been confirmed, only a forced request disposes again.
				    if (!closeConfirmed || forceExecution) {
				    	if (processor.frame == this) {
					    	processor.frame = null;
					    	dispose();
				    	} else {
					    	dispose();
					    	closeConfirmed = true;
				    	}
				    }
    			}
    		} else if (source.startsWith("copy:")) {
    			String[] cmd = TextMetrics.split(source.substring("copy:".length()), ':');
    			String[] lsprites = TextMetrics.split(cmd[0].trim(), ',');
    			// The optional second field is the highest number allowed; adding 1 makes it an
    			// exclusive bound. "copy:a,b:3" clones a and b under the first free number from 1
    			// to 3; without the field the bound is 100000.
    			int maxSprites = cmd.length > 1 ?  Integer.parseInt(cmd[1].trim())+1 : 100000;
    			
    			// Get all to cloning needed sprites
    	    	HashSet usedNumbers = new HashSet();
    			Vector[] s = getSpritesForClone(stage, lsprites);
        		Sprite lowest = findLowestSprite(s);
    			// Used here only to collect the numbers behind "~" that are already taken. A
    			// non-numeric suffix throws NumberFormatException.
    			collectUsedNumbers(s, usedNumbers);
    			
    			//Find the new ID-number
    			int idnumber = findNextFreeID(maxSprites, usedNumbers);
    			// findNextFreeID returns maxSprites when every number below it is used, so nothing
    			// is cloned.
    			if (idnumber >= maxSprites) {
    				// No free number found. Cannot clone the sprites
    				return;
    			}
    			// Shift the complete text to the bottom
    			final int ys = lowest.getHeight() + 5;
    			// Makes room below the lowest template sprite: everything after it moves down by
    			// its height plus 5 pixels.
    			moveSpritesRelativeToAnchor(stage, lowest, ys, false, false);

    			//clone
    			cloneSprite(stage, server, this, lsprites, idnumber, lowest, false, 5, getLayoutItemProtocolTokens(), getDefaultFontSize(), getDefaultFontStyle(), buttonGroups, getActiveFocusManager());

    			// Move the button below the clones
        		Sprite button = (Sprite) e.getSource();
        		AnimationStep last = button.lastAnimationStep();
        		// The triggering button moves down by the same amount, so it stays below the new
        		// clones.
        		button.addAnimationStep(new FadeStep(Integer.MAX_VALUE, last.y + ys));
    		} else if (source.equals("tryReconnect")) {
    			String recentChannel = null;
                // Rejoins the first open channel frame, or else the channel last sent to; with
                // neither, nothing happens.
                Enumeration e2 = ((GroupChat) this.server).getOpenButOverFrames();
                if (e2.hasMoreElements()) {
                	recentChannel = ((GroupFrame) e2.nextElement()).getChannelName();
                }
                if (recentChannel == null) {
                	recentChannel = ((GroupChat) server).getLastSendChannelName();
                }
                if (recentChannel != null) {
                	((GroupChat) server).rejoinChannel(recentChannel);
                }
    		} else if (e.getSource() instanceof ButtonSprite) {
    			// Now react on ActionEvents triggerd from ButtonSprites
    			if (source.equals("removeMessenger")) {
    				String spriteid = ((ButtonSprite) e.getSource()).getID();

    				// IDs have the form "prefix~n"; a "~" at position 0 or no "~" at all does
    				// nothing.
    				int tilde = spriteid.indexOf("~");
    				if (tilde > 0) {
    					int spritecount = stage.getSprites(new SpritePrefixFilter("messengerRemove")).size();

    					int number = Integer.parseInt(spriteid.substring(tilde + 1).trim());
    					String[] spritegroups = new String[]{"messenger",
    							"messengerField",
    							"messengerRemove"};
    					
    					// The last remaining messenger entry is emptied, never removed.
    					if (spritecount < 2) {
    						// Clear the text - Don't delete the last messenger field
    						final Component tfc = ((ScrollBarSprite) stage.getSprite("messengerField~" + number)).getComponent();
    						((CommonTextField) tfc).setText("");
    					} else {

    						// Shift the contents of the following entries up by one
    						Vector[] s = getSpritesForClone(stage, spritegroups);
    						// Assumes entries are numbered 0 to count-1 in vector order. Each
    						// following entry's label and text move up by one, and the entry
    						// numbered count-1 is removed. With entries 0 to 3, removing 1 copies
    						// 2 into 1 and 3 into 2, then removes 3.
    						int[] nummer = new int[s[0].size()];
    						for (int i = number; i < s[0].size(); i++) {
    							nummer[i] = Integer.parseInt(((Sprite)s[0].elementAt(i)).getID().split("~")[1].trim()); 
    						}
    						// Now remove the numbers
    						int size = s[0].size()-1;
    						for (int k = number; k < size; k++) {
    							// Now exchange the labels
    							((LabelSprite)stage.getSprite(spritegroups[0] + "~" + nummer[k]))
    									.setLabel(((LabelSprite)stage.getSprite(spritegroups[0] + "~" + nummer[k+1])).getLabel());
    							
    							((CommonTextField)((ScrollBarSprite) stage.getSprite(spritegroups[1] + "~" + nummer[k])).getComponent())
    									.setText(((CommonTextField)((ScrollBarSprite) stage.getSprite(spritegroups[1] + "~" + nummer[k+1])).getComponent()).getText());
    							}

    						// Now shift the complete text to the top
    						Sprite highest = stage.getSprite("messengerButton");
    						// Negative, so everything below the messenger button moves up by the
    						// height of one entry plus 5 pixels.
    						final int ys = -(highest.getHeight() + 5);

    						moveSpritesRelativeToAnchor(stage, highest, ys, false, false);
    						
    						AnimationStep last = highest.lastAnimationStep();
    						highest.addAnimationStep(new AnimationStep(last.x, last.y + ys));
    						// Fade out the items to delete
    						for (int k = 0; k < spritegroups.length; k++) {
    							Sprite fadesprite = stage.getSprite(spritegroups[k] + "~" + size);
    							stage.removeSprite(fadesprite);
    							fadesprite.addAnimationStep(new FadeStep(0, true));
    						}
    					}
    				}
    			} else if (source.equals("removeSlider")) {
    				String s = ((ButtonSprite) e.getSource()).getID();
    				removeSlider(stage, s);
    			} else if (source.startsWith("/")) {
    				((GroupChat) server).sendWithAppletCommands(source, null);
    			} else if (source.startsWith("http://")) {
    				((GroupChat) server).showURL(source, "_blank");
    			} else { 
					if(source == SAVE_BUTTON_ID)
						saveGroups(((MenuSprite) stage.getSprite(MENU_SPRITE_ID)).getChangedEntries());
					else if(source == CANCEL_BUTTON_ID)
						actionPerformed(new ActionEvent(e.getSource(), 0, "!dispose"));
    			}
    		}
    	} catch (Whois2EditException ex) {
    	}
    }

	public static void removeSlider(Stage stage, String s) throws NumberFormatException {
        String[] spritegroups = new String[]{"cutomSliderTextL",
        									 "cutomSliderTextR"};
		int tilde = s.indexOf("~");
		if (tilde > 0) {
			int spriteid = Integer.parseInt(s.substring(tilde + 1).trim());
			SliderSprite slider = (SliderSprite) stage.getSprite("slider~" + spriteid);
			// The side texts are removed only when both are empty.
			if (slider.getLeftText() == "" && slider.getRightText() == "") {
				stage.removeSprite(spritegroups[0]);
				stage.removeSprite(spritegroups[1]);
			}
			// Sprites below the slider move up by its height plus the item spacing, closing the
			// gap it leaves.
			stage.moveSpritesRelativeToAnchor(slider, -(slider.getHeight() + ITEM_SPACING), false, false);
			stage.removeSprite("removeSlider~" + spriteid);
			stage.removeSprite("slider~" + spriteid);
		}
	}

    /**
	 * @return the active {@link TraverseFocusManager} or null.
	 */
	public TraverseFocusManager getActiveFocusManager() {
		try {
			// A null active group throws inside the try and yields null.
			return (TraverseFocusManager) focusManagers.get(activeGroup.substring("grp-".length()));
		} catch (Exception ex) {
			return null;
		}
	}

	public void showMenu(String groupid) {
    	try {
    		switchContent(true, groupid);
    	} catch (Whois2EditException ex) {
    	}
    }
    
    private final void switchContent(boolean forceExecution, String groupid) {
    	try {
        	// When leaving a group that was edited but not saved, its menu entry is marked as
        	// changed unless the switch is forced.
        	if (!forceExecution && activeGroup != null && isGroupChanged(activeGroup)) {
    			((MenuSprite) stage.getSprite(MENU_SPRITE_ID)).markChanged(activeGroup.substring("grp-".length()));
		    }
	    	String newGroup = "grp-" + groupid;
	    	Sprite oldGroup = activeGroup == null ? null : stage.getSprite(activeGroup);
	    	if (oldGroup != null) {
	    		oldGroup.cancelAnimationSteps();
	        	oldGroup.addAnimationStep(new AnimationStep(0, getWidth(), 0, 1.0f, 0.0f, 0, false));
	    	}
	        Sprite newContent = stage.getSprite(newGroup);
	        if (newContent == null) {
	            // no content for this item available, so no active content currently
	            activeGroup = null;
	        } else {
        		// make sure the menu item is selected in menu
    			((MenuSprite) stage.getSprite(MENU_SPRITE_ID)).select(groupid);
	            newContent.addAnimationStep(new AnimationStep(0, getWidth(), 0, 1.0f, 0.0f, 0, false));
	            newContent.addAnimationStep(new AnimationStep(0, getWidth(), 0, 1.0f, 0.0f, 0, false));
	            newContent.addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, -1, false));
	            activeGroup = newGroup;
	            // Minimum of the enabled scrollbar is 1, so this scrolls to the top.
	            scrollBar.setValue(1);
	            updateScrollbar();
	        }
	        stage.clearInternalFocus();
    	} catch (Whois2EditException ex) {
    	}
    }
    
    /**
     * Scrolls to a given Sprite.
     * @param spriteid ID of the {@link Sprite}.
     */
    public void scrollToSprite(String spriteid) {
    	try {
	        // scroll to given id
	        Sprite sprite = stage.getSprite(spriteid);
	        if (sprite == null) {
	            return;
	        }
	        if (scrollBar.isEnabled()) {
	            // Distance of the sprite's y below the bottom of the clipping area (y minus 477).
	            // Example: a sprite at y 600 with height 30 gives y 123. If that is past the
	            // current value and the maximum is at least 153, the value becomes 153.
	            int y = sprite.lastAnimationStep().y - CLIP_Y - CLIP_HEIGHT;
	            int ys = sprite.getHeight();
	            int max = scrollBar.getMaximum();
	            if (y < 0) {
	                scrollBar.setValue(1);
	            } else if (max < y + ys) {
	                scrollBar.setValue(scrollBar.getMaximum());
	            } else if (y > scrollBar.getValue()) {
	                scrollBar.setValue(y + ys);
	            } else if (y < scrollBar.getValue() - CLIP_HEIGHT) {
	                scrollBar.setValue(y + CLIP_HEIGHT - ys); 
	            }
	            // The null event is not read; the call only moves the content to the new value.
	            adjustmentValueChanged(null); // update position
	        }
    	} catch (Whois2EditException ex) {
    	}
    }
    
    /**
     * Create a new Array of Vectors with Sprites that have to be clones
     * @param stage The {@link Stage} that is used
     * @param spritegroups An array containing the names
     * @return A {@link Vector} array with the Sprites to be cloned
     */
    public static Vector[] getSpritesForClone(Stage stage,
                            final String[] spritegroups) {
    	try {
	    	Vector[] s = new Vector[spritegroups.length];
	    	for (int i = 0; i < s.length; i++) {
	    		SpritePrefixFilter spf = new SpritePrefixFilter(spritegroups[i] + "~");
	    		s[i] = stage.getSprites(spf);
	    	}
	    	return s;
    	} catch (Whois2EditException ex) {
    		return null;
    	}
    }

    /**
     * Find a new free ID number that is not used in the HashSet
     * @param maxSprites Upper bound for the ID number
     * @param usedNumbers The {@link HashSet} with the {@link Integer} that are
     *         used. 
     * @return {@link Integer} with the number that can be used
     */
    public static int findNextFreeID(int maxSprites, HashSet usedNumbers) {
    	try {
    		int idnumber = 0;
    		while (++idnumber < maxSprites && usedNumbers.contains(new Integer(idnumber)));
    		return idnumber;
    	} catch (Whois2EditException ex) {
    		return 0;
    	}
	}

    /**
     * Collects the ID numbers of the given {@link Sprite}s.
     * @param s <pre> {@link Vector}[]  of {@link Sprite}s
     *   s{@link Vector}{@link Vector}[0: groupcount]{@link Sprite}[0: spritecount]</pre> 
     * @param usedID receives the numbers behind the '~' of the sprite IDs
     */
	public static void collectUsedNumbers(Vector[] s, HashSet usedID) {
    	// Find the lowest element
    	Sprite lowest = null;
    	for (int i = 0; i < s.length; i++) {
	    	for (int j = 0; j < s[i].size(); j++) {
	    		Sprite sp = (Sprite) s[i].elementAt(j); 
	    		String spriteID = sp.getID();
	    		if (spriteID != null && spriteID.contains("~"))
					usedID.add(new Integer(Integer.parseInt(spriteID.substring(spriteID.indexOf('~') + 1) ) ));
	    		if (lowest == null ||
	    				lowest.lastAnimationStep().y < sp.lastAnimationStep().y) {
	    			lowest = sp;
	    		}
	    	}
    	}
	}
    /**
     * Lowest means the largest y of the last animation step; returns null when every vector is
     * empty.
     */
    public static Sprite findLowestSprite(Vector[] s) {
    	// Find the lowest element
    	Sprite lowest = null;
    	for (int i = 0; i < s.length; i++) {
	    	for (int j = 0; j < s[i].size(); j++) {
	    		Sprite sp = (Sprite) s[i].elementAt(j); 
	    		if (lowest == null ||
	    				lowest.lastAnimationStep().y < sp.lastAnimationStep().y) {
	    			lowest = sp;
	    		}
	    	}
    	}
    	return lowest;
	}
    /**
     * Find the highest {@link Sprite} of all groups.
     * @param s <pre> {@link Vector}[]  of {@link Sprite}s
     *   s{@link Vector}{@link Vector}[0: groupcount]{@link Sprite}[0: spritecount]</pre> 
     * @return The {@link Sprite} with the smallest YPos value that could be found
     */
    public static Sprite findHighestSprite(Vector[] s) {
    	try {
    		// Find the highest element
    		Sprite highest = null;
    		for (int i = 0; i < s.length; i++) {
    			for (int j = 0; j < s[i].size(); j++) {
    				Sprite sp = (Sprite) s[i].elementAt(j); 
    				if (highest == null ||
    						highest.lastAnimationStep().y > sp.lastAnimationStep().y) {
    					highest = sp;
    				}
    			}
    		}
    		return highest;
    	} catch (Whois2EditException ex) {
    		return null;
    	}
    }
    /**
     * Shows a Yes/No/Cancel-Dialog for given parameters
     *
     * @param aYes the action command to be passed to the action listener in the case
     *            the user chooses yes 
     * @param aNo the action command to be passed to the action listener in the case
     *            the user chooses no 
     * @param aCancel the action command to be passed to the action listener in the case
     *            the user chooses cancel
     * @param listener the listener to receive the actionevents
     */
    private final void confirmAndNotify(String aYes, String aNo, String aCancel, ActionListener listener) {
    	try {
	        int result = JOptionPane.showConfirmDialog(this, StringTable.get(129)
	                , StringTable.get(130), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
	    
	        if (listener != null) {
	            // Closing the dialog returns CLOSED_OPTION and does nothing. Only Yes marks the close
	            // as confirmed.
	            switch (result) {
	            case JOptionPane.YES_OPTION:
				    closeConfirmed = true;
	                if (aYes != null) {
	                    listener.actionPerformed(new ActionEvent(this, 0, aYes));
	                }
	                break;
	            case JOptionPane.NO_OPTION:
	                if (aYes != null) {
	                    listener.actionPerformed(new ActionEvent(this, 0, aNo));
	                }
	                break;
	            case JOptionPane.CANCEL_OPTION:
	                if (aYes != null) {
	                    listener.actionPerformed(new ActionEvent(this, 0, aCancel));
	                }
	                break;
	            default:
	                break;
	            }
	        }
    	} catch (Whois2EditException ex) {
    	}
    }

    /**
     * Checks if one of the groups is changed.
     * @param groupName prefix of the group IDs.
     * @param names group names to check.
     * @return true if one of the groups is changed.
     */
    private final boolean hasChangedGroups(String groupName, String[] names) {
    	try {
    		if (groupName == null) groupName = "";
	    	for (int i = 0; i < names.length; i++) {
	    		if (isGroupChanged(groupName + names[i])) return true;
	    	}
    	} catch (Whois2EditException ex) {
    	}
    	return false;
    }
    private final boolean isGroupChanged(String gid) {
    	// Groups without a baseline count as unchanged; otherwise the current encoding is compared
    	// with the baseline string.
    	if (gid == null || !savedStates.containsKey(gid)) return false;
    	Protocol pr = buildGroupProtocol(gid, false);
		String groupSaveString = pr == null ? "" : pr.encodeInString(pr);
		return !groupSaveString.equals((String) savedStates.get(gid));
    }
    /**
     * Clones one or more {@link Sprite}s to the idnumber. Do not forget to fade out 
     * the sprite, that has triggered the cloning!
     * @param stage {@link Stage} to get the {@link Sprite}s and add to the group
     * @param server {@link Server}
     * @param spritegroups Does contain the names of the sprites that need to get cloned
     * @param idnumber The number to set behind the ID-Name
     * @param lowest The {@link Sprite}, according this object will get
     *            positioned. This object stores the height that has to be reached
     * @param replace If true, the clones are placed above the lowest sprite and
     *            take its group
     * @param offset additional space between the old clones sprites and the new clones
     *            sprites
     * @param protocolHash has the protocols for the new clones sprites
     * @param listener {@link PropertyChangeListener} that gets fired when a
     *            {@link Sprite} implementing {@link ObservableSprite} has changed
     * @param manager {@link TraverseFocusManager}
     * @return {@link List} containing the new Sprites
     */
    public static List cloneSprite(Stage stage, Server server, PropertyChangeListener listener, String[] spritegroups, int idnumber, Sprite lowest, boolean replace, int offset, Hashtable protocolHash, int defaultFontSize, int defaultFontStyle, Hashtable buttongroups, TraverseFocusManager manager) {
    	List clones = new ArrayList();
    	// Clone them
        for (int i = 0; i < spritegroups.length; i++) {
        	String id = null;
        	Protocol p = null;
        	// Searches for the template protocol and stops at the first hit. The search tries
        	// "name~-1" first, then the bare name and "name~0", then "name~1" up to "name~9999".
        	for (int j = -1; j < 10000 && p == null; j++) {
        		if (j == 0) {
        			id = spritegroups[i];
        			p = (Protocol) protocolHash.get(id);
        			if (p == null) {
        				id = spritegroups[i] + "~" + j;
        				p = (Protocol) protocolHash.get(id);
        			}
        		} else {
        			id = spritegroups[i] + "~" + j;
        			p = (Protocol) protocolHash.get(id);
        		}
        	}
        	// With replace, the clones take the anchor's group; otherwise they take the found
        	// template's group.
        	Sprite s = replace ? lowest : stage.getSprite(id);
            Sprite[] _sprites = LayoutFactory.createClonedSprites(spritegroups[i] + "~" + idnumber,
            		p,
            		loadImage(BULLET_IMAGE_PATH, server, stage),
            		BULLET_SIZE,
            		defaultFontSize,
            		defaultFontStyle,
                    stage,
                    ENTRY_WIDTH,
                    buttongroups,true);
    		
		    // Offset that moves a clone from its template position to its target. Without replace,
		    // the clone lands one clone height plus offset below the anchor. With replace, it
		    // lands the same distance above. Example: anchor y 300, clone y 200, height 20, offset
		    // 5 gives 125 without replace (new y 325) and 75 with replace (new y 275).
		    int ys = replace ? lowest.lastAnimationStep().y - _sprites[0].lastAnimationStep().y - _sprites[0].getHeight() - offset
		    		: lowest.lastAnimationStep().y - _sprites[0].lastAnimationStep().y + _sprites[0].getHeight() + offset;
    		addSpritesToStage(stage, listener, null, s.getGroupID().substring("grp-".length()), _sprites, new Hashtable());
            for (int j = 0; j < _sprites.length; ++j) {
            	if (_sprites[j] == null) continue;
	            AnimationStep laststep = _sprites[j].lastAnimationStep();
			    int y = laststep.y + ys;
		    	FadeStep fs = new FadeStep(Integer.MAX_VALUE, y);
		    	_sprites[j].addAnimationStep(fs);
            }
            // Clones join the focus traversal after the anchor.
            if (manager != null) manager.addElements(lowest, _sprites);

    		// apply the copyBindClass defined in the config
			if (p.get("CONFIG") != null) {
				Hashtable config = LayoutFactory.parseConfig(p.get("CONFIG"));
				if (config.get("copyBindClass") != null) {
					Matcher m = Whois2Edit.BIND_CLASS_PATTERN.matcher((String) config.get("copyBindClass"));
					if (m.matches()) {
						LayoutFactory.bindClass(_sprites[0], m.group(1), m.groupCount() > 1 ? m.group(2) : null);
					}
				}
			}
            for (int j = 0; j < _sprites.length; ++j) {
            	clones.add(_sprites[j]);
            }
        }
        return clones;
    }

    private final void saveActiveGroup() {
    	saveGroup(activeGroup == null ? null : activeGroup.substring("grp-".length()));
    }

    private final void saveGroup(String groupid) {
    	try {
    		saveGroups(new String[]{groupid});
	    } catch (Whois2EditException ex) {
	    }
    }
    private final void saveGroups(String[] groupid) {
    	try {
	    	if (groupid == null) return;
	    	String[] fullgroupids = new String[groupid.length];
	    	for (int i = 0; i < groupid.length; i++) {
	    		fullgroupids[i] = "grp-" + groupid[i];
	    	}
	    	Protocol pr = buildSaveProtocol(fullgroupids, true);
    		if (pr == null) return;
	    	String groupSaveString = pr.encodeInString(pr);
	    	// Only a single-group save is tracked as pending; multi-group saves are committed by a
	    	// result that carries no ID.
	    	if (groupid.length == 1) {
	    		pendingSaves.put("grp-" + groupid[0], groupSaveString);
	    	}
	    	server.put(pr);
    	} catch (Whois2EditException ex) {
    	}
    }
    private final Protocol buildGroupProtocol(String groupid, boolean saveIt) {
    	try {
			return buildSaveProtocol(new String[]{groupid}, saveIt);
		} catch (Whois2EditException ex) {
			return null;
		}
    }
    private final Protocol buildSaveProtocol(String[] groupid, boolean saveIt) {
    	try {
	    	Vector all = new Vector();
	    	for (int i = 0; i < groupid.length; i++) {
				all.addAll(stage.getSpritesOfGroup(groupid[i]));
	    	}
	    	// Returns null when none of the groups has sprites; callers then send nothing and use
	    	// "" as the encoding.
	    	if (all.isEmpty()) return null;
			Protocol p = server.getProtocolTranscoder().newProtocol("SAVE_W2E");
			// The ID is set only for a single group, which is what lets the save result tell
			// single and multi-group saves apart.
			p.setString("STRING_ID", groupid.length == 1 ? groupid[0] : null);
			p.setString("OWNER_NICK", server.getNick());
			for (Iterator it = all.iterator(); it.hasNext();) {
	            Sprite s = (Sprite) it.next();
	            // Sprites with blank IDs or no readable value are left out of the protocol.
	            if (s.getID() == null || s.getID().trim().equals("")) continue;
	            Protocol currEntry = server.getProtocolTranscoder().newProtocol("W2E_ENTRY");
	            currEntry.setString("STRING_ID", s.getID());
	            String value = SpriteValueReader.read(s);
	            if (value == null) continue;
				// Saveable sprites are told they are saved when the protocol is built, before any
				// server result arrives.
				if (saveIt) {
					if (s instanceof SaveableSprite) {
						((SaveableSprite)s).onSaved();
					}
				}
				currEntry.setString("STRING_VALUE", value);
				p.addToArray("W2E_ENTRY", currEntry);
			}
			return p;
    	} catch (Whois2EditException ex) {
    		return null;
    	}
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // set the menu panel position according to scrollbar position
        int pos = scrollBar.getValue();
        Sprite s = activeGroup == null ? null : stage.getSprite(activeGroup); 
        if (s != null) {
	        // Pending steps are dropped so repeated scroll events do not queue up movements.
	        s.cancelAnimationSteps();
	        s.addAnimationStep(new AnimationStep(0, -pos));
        }
        final Component tfc = ((ScrollBarSprite) stage.getSprite(SCROLLBAR_SPRITE_ID)).getComponent();
        tfc.invalidate();
        tfc.repaint();
    }
    
    public void updateScrollbar() {
    	try {
	        int max = 0;
	        
	        List l = stage.getSpritesOfGroup(activeGroup);
	        Iterator it = l.iterator();
	        while (it.hasNext()) {
	            Sprite currSprite = (Sprite) it.next();
	            AnimationStep currlast = currSprite.lastAnimationStep();
	            if (currlast != null) {
	                // An item counts down to three quarters of its height plus the spacing, and
	                // only past the clip bottom (477) does it enlarge the range. Example: y 500
	                // and height 40 give 540, so the maximum becomes 540 - 373 = 167, with unit
	                // step 3 and block step 8.
	                int newValue =  currlast.y
	                                + currSprite.getHeight() * 3 / 4 + ITEM_SPACING;
	                if (newValue > CLIP_Y + CLIP_HEIGHT) {
	                    max = Math.max(max, newValue - CLIP_HEIGHT);
	                }
	            }
	        }
	        if (max > 0) {
	            scrollBar.setEnabled(true);
	            scrollBar.setMinimum(1);
	            scrollBar.setVisibleAmount(120);
	            scrollBar.setMaximum(max);
	            scrollBar.setUnitIncrement(max / 50);
	            scrollBar.setBlockIncrement(max / 20);
	            AnimationStep step = LayoutFactory.topLeftStep(635, CLIP_Y, 17, CLIP_HEIGHT);
	            stage.getSprite(SCROLLBAR_SPRITE_ID).addAnimationStep(step);
	            scrollBar.doLayout();
	            stage.repaint();
	        } else {
	            scrollBar.setValue(0);
	            stage.getSprite(SCROLLBAR_SPRITE_ID).addAnimationStep(new AnimationStep(0, 0, 0, 1.0f, 0.0f, 0, false));
	            scrollBar.setEnabled(false);
	        }
    	} catch (Whois2EditException ex) {
    	}
    }

    public void windowActivated(WindowEvent e) {
        // nothing here
    }

    public void windowClosed(WindowEvent e) {
        // nothing here
    }

    public void windowClosing(WindowEvent e) {
    	try {
    		actionPerformed(new ActionEvent(this, 0, "dispose"));
    	} catch (Whois2EditException ex) {
    	}
    }

    public void windowDeactivated(WindowEvent e) {
        // nothing here
    }

    public void windowDeiconified(WindowEvent e) {
        // nothing here
    }

    public void windowIconified(WindowEvent e) {
        // nothing here
    }

    public void windowOpened(WindowEvent e) {
        // nothing here
    }

    public void propertyChange(PropertyChangeEvent evt) {
    	try {
			if ("SIZE".equals(evt.getPropertyName())) {
				updateScrollbar();
			} else if ("HEIGHT".equals(evt.getPropertyName())
					|| "SPACEBELOW".equals(evt.getPropertyName())) {
				Sprite s = (Sprite) evt.getSource();
				final Integer old = (Integer) evt.getOldValue();
				int shiftYspace = ((Integer) evt.getNewValue()).intValue() - old.intValue();
				// Only a height change shifts with mustbelower set; a SPACEBELOW change does not.
				if ("HEIGHT".equals(evt.getPropertyName())) {
					moveSpritesRelativeToAnchor(stage, s, shiftYspace, false, true);
				} else {
					moveSpritesRelativeToAnchor(stage, s, shiftYspace, false, false);
				}
				updateScrollbar();
				// The scrollbar is updated now and once more later from the stage's timeout queue.
				stage.getTimeoutQueue().add(new Timeoutable(100000000L, "updateScrollbar"){
					public void timeIsUpImpl() {
			            try {
							updateScrollbar();
						} catch (Whois2EditException ex) {
						}
		            }
				});
			} else if ("FOCUS_CHANGED".equals(evt.getPropertyName())) {
				Sprite s = (Sprite) evt.getNewValue();
				int scrollbarValue = scrollBar.getValue();
				int clipTop = scrollbarValue;
				int clipBottom = scrollbarValue + CLIP_HEIGHT;
	        	// Treats y as the item's vertical centre and converts it to the scroll coordinates
	        	// of the clipping area. The scroll value then moves just enough to bring the
	        	// focused item into view, with a 20-pixel margin at the top.
	        	int itemBottom = s.lastAnimationStep().y - s.getHeight() / 2 - CLIP_Y + s.getHeight();
        		if (itemBottom > clipBottom) {
        			scrollBar.setValue(itemBottom - CLIP_HEIGHT + s.getHeight());
        		}
        		int itemTop = s.lastAnimationStep().y - s.getHeight() / 2 - CLIP_Y;
        		if (itemTop < clipTop) {
        			scrollBar.setValue(itemTop - 20);
        		}
			} else if ("CLOSE_ALL_WINDOWS".equals(evt.getPropertyName())) {
				// Closes at once, without the unsaved-changes prompt. As on a save, the next
				// WHOIS2_EDIT builds a fresh frame.
				if (processor.frame == this) {
					processor.frame = null;
				}
				dispose();
			}
    	} catch (Whois2EditException ex) {
    	}
	}
    /**
     * Shifts the important {@link Sprite}s relative to the anchor.
     * @param stage {@link Stage}
     * @param anchor {@link Sprite} to refer too
     * @param shiftYspace Int to shift
     * @param horizontal shift horizontally
     * @param mustbelower the shiftY height
     */
	public static void moveSpritesRelativeToAnchor(Stage stage,
												  Sprite anchor,
												  int shiftYspace,
												  boolean horizontal,
												  boolean mustbelower) {
		try {
			stage.moveSpritesRelativeToAnchor(anchor, shiftYspace, horizontal, mustbelower);
			return;
		} catch (Whois2EditException ex) {
		}
	}

	public static Whois2Edit getWhois2Edit(Stage stage) {
    	// Walks up the parent chain; returns null if the stage is not inside a Whois2Edit.
    	Container root = stage.getParent();
    	while (root != null) {
    		if (root instanceof Whois2Edit) {
    			return (Whois2Edit) root;
    		}
    		root = root.getParent();
    	}
		return null;
	}

	/**
     * Set the {@link Hashtable} that stores what protocol field to change 
     * depending on the sprite ID.
     * @param h {@link Hashtable}
     */
	public void setLayoutItemProtocolTokens(Hashtable h) {
        try {
			this.layoutItemProtocolTokens = h;
		} catch (Whois2EditException ex) {
		}
	}
	
	public Hashtable getLayoutItemProtocolTokens() {
		return layoutItemProtocolTokens;
	}
	
	/**
     * Set the size of the default font
     * @param i Font size of the default font
     */
    public void setDefaultFontSize(int i) {
        try {
			this.defaultFontSize = i;
		} catch (Whois2EditException ex) {
		}
    }

    /**
     * @return The font size of the default font
     */
    public int getDefaultFontSize() {
    	return defaultFontSize;
    }

    /**
     * Set the style of the default font
     * @param i Font style of the default font
     */
    public void setDefaultFontStyle(int i) {
        try {
			this.defaultFontStyle = i;
		} catch (Whois2EditException ex) {
		}
    }

    /**
     * @return The font style of the default font
     */
    public int getDefaultFontStyle() {
    	return defaultFontStyle;
    }

    /**
     * @return the buttonGroups.
     */
    public Hashtable getButtonGroups() {
        return buttonGroups;
    }
    
	public void dispose() {
        try {
			super.dispose();
			// Drops the CLOSE_ALL_WINDOWS listener so the disposed frame is no longer notified.
			GroupChat.propertySupport.removePropertyChangeListener("CLOSE_ALL_WINDOWS", this);
		} catch (Whois2EditException ex) {
		}
	}

	private static KImage loadImage(String name, Server server, Stage stage) {
		try {
			return server.getImageFromCacheOrInitAsyncLoading(name, stage);
		} catch (Whois2EditException ex) {
			return null;
		}
	}

	public TextPanel getPanel(String id) {
        try {
			Sprite s = stage.getSprite("TextPanel:" + id);
			if (s instanceof TextPanelSprite) {
				return ((TextPanelSprite) s).getPanel();
			}
		} catch (Whois2EditException ex) {
		}
		return null;
	}
	
	
	public static class ProtocolProcessor implements MessageHandler, PropertyChangeListener {
		
		private Whois2Edit frame;
		private Server server;

		public void actionPerformed(ActionEvent e) {
			// Nothing to do
		}
		
		public void init(Server server, Protocol protocol) {
            try {
				this.server = server;
				GroupChat.propertySupport.addPropertyChangeListener("LEAVE_GROUP", this);
				GroupChat.propertySupport.addPropertyChangeListener("JOIN_GROUP", this);
			} catch (Whois2EditException ex) {
			}
		}

		public void show() {
			// Nothing to do
		}

		public boolean treat(Protocol protocol) {
			// A save result with no open frame is consumed and ignored.
			if (protocol.isType("WHOIS2_EDIT") || protocol.isType("WHOIS2_SAFE_RESULT")) {
				// A frame opened for another nick is disposed before the protocol is applied.
				checkSameUser();
				if (frame == null){
					if (protocol.isType("WHOIS2_SAFE_RESULT")) {
						return true;
					}
					frame = new Whois2Edit(server, this);
				}
				frame.applyProtocol(protocol);
				// The frame may have been cleared by a successful save. Otherwise, each new
				// protocol resets the close state so the next close goes through the prompt again.
				if (frame != null) frame.closeConfirmed = false;
				return true;
			}
			return false;
		}

		public void checkSameUser() {
			if (frame == null)
				return;
			// The frame belongs to the nick it was opened with; a nick change disposes it.
			if (frame.ownerNick.equals(server.getNick())) {
				return;
			}
			frame.dispose();
			frame = null;
		}

		public void setInputEnabled(boolean b) {
			if (frame != null) {
				frame.setInputEnabled(b);
			}
		}

		public void propertyChange(PropertyChangeEvent evt) {
            try {
				// With no active groups left, the frame stays open but its input is blocked until
				// groups are active again.
				if (!((GroupChat) server).hasActiveGroupsIntern()) {
					// Do not remove the Whois2Edit, only disable its input.
					if (frame != null)
						frame.setInputEnabled(false);
				} else {
					checkSameUser();
					// Only enable the input when there is a frame displayed.
					if (frame != null)
						frame.setInputEnabled(true);
				}
			} catch (Whois2EditException ex) {
			}
		}

		public Whois2Edit getFrameInstance() {
            try {
				checkSameUser();
				return frame;
			} catch (Whois2EditException ex) {
				return null;
			}
		}
	}

	private static class SpritePrefixFilter implements Filter {

		public String prefix;

		public SpritePrefixFilter(String prefix) {
			this.prefix = prefix;
		}
		
		public boolean matchesFilter(Object obj) {
            try {
				if (obj instanceof Sprite) {
					String id = ((Sprite)obj).getID();
					// Sprites without an ID never match.
					if (id == null) return false;
					return id.startsWith(prefix);
				} else {
				    return false;
				}
			} catch (Whois2EditException ex) {
				return false;
			}
		}
	}
}
