/*
 * Builds a tree room on the Stage of each open Whois2Frame whose active tab is the configured room
 * tab: tree segments with lametta, ornament, candle and topping slots, decorations, presents with
 * name tags, calendar, fire, buttons and a scrollbar. One instance per Server registers for applet
 * commands and frame events; a later init only pushes the new config into that instance. treat()
 * takes server protocols: ROOM_CONFIG fills the image and position lookups, SERVE_W2_ROOM stores a
 * per-nick room tree and rebuilds frames, UPDATE_W2_ROOM animates present changes, and overlay
 * texts are queued and shown one at a time. Per-stage state (input flag, edit mode, mouse
 * listener) lives in stage user data.
 */
package unnamed;

import ani.AlignmentPoint;
import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.GroupSprite;
import ani.Sprite;
import ani.Stage;
import ani.TextPanelSprite;
import ani.layout.MultiLayout;
import ani.layout.Orientation;

import base.AppletCommandObserver;
import base.GroupChat;
import base.KImage;
import base.TextPanel;
import base.module.Channel;
import base.module.Module;
import base.module.Protocol;
import base.module.Server;
import base.whois2.Whois2Frame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JScrollBar;

public class SolvaViaModule implements Module, PropertyChangeListener, AppletCommandObserver
{
	/**
	 * The room spans roomWidth x roomFullHeight around the text panel's centre; roomHeight is the
	 * clipped height of the first view.
	 */
	private static final int roomWidth = 390;
	private static final int roomFullHeight = 450;
	private static final int roomHeight = 400;
	/**
	 * Once the topmost segment's top y is smaller than this, the scrollbar gets the room's extra
	 * height as a negative minimum.
	 */
	private static final int scrollTopLimit = 75;
	/** value: solvaViaMouseListener */
	private static final String mouseListenerKey = "w2RoomMouseListener";
	/** if Boolean.FALSE: no mouse actions */
	private static final String inputEnabledKey = "w2RoomInputEnabled";
	private static final String scrollbarSpriteId = "roomScrollbar";
	private static final String treeEditKey = "xMasTreeEdit";
	/**
	 * Editor button ids have the form editor:KIND:seg:slot.
	 */
	private static final String editorIdPrefix = "editor:";
	/**
	 * Segment sprite ids are seg:<placement id>; tree items group under them, and
	 * updateEditModeHover finds segments by this prefix.
	 */
	private static final String segmentIdPrefix = "seg:";
	/**
	 * Id of the grey overlay box; the overlay's text panel groups under it, and its presence
	 * blocks both new overlays and edit mode.
	 */
	private static final String overlaySpriteId = "waOverlay";
	private static final String roomRootId = "roomRoot";
	private static final String roomView1Id = "roomView1";
	private static final String roomView2Id = "roomView2";
	private static final String roomScroll1Id = "roomScroll1";
	private static final String roomScroll2Id = "roomScroll2";
	/**
	 * Pixels scrolled per mouse wheel unit.
	 */
	private static final int defaultStep = 10;

	/**
	 * Latest SERVE_W2_ROOM protocol per nickname; updatePresents edits its arrays in place so that
	 * later rebuilds show the updated presents and candles.
	 */
	private final Map<String, Protocol> protocolsByNick = new HashMap<String, Protocol>();
	/**
	 * Only frames whose active tab equals this name get a room.
	 */
	private volatile String tabName = "";
	private volatile Server server;
	private volatile boolean initialized;
	/**
	 * True only when the config value is exactly "1"; it enables the debug buttons on the user's
	 * own room.
	 */
	private volatile boolean testMode = false;
	/** key: idx */
	private volatile Map<Short, Point> presentPositions;
	/** key: shortId */
	private volatile Map<Short, WrappingData> wrappingConfigs;
	/** key: segId */
	private volatile Map<Short, SegmentInfo> segmentConfigs;
	/** key: id, value: image name */
	private volatile Map<Short, String> calendarImages;
	/**
	 * Keyed by BYTE_ID widened to short, as is calendarImages, matching the getByte lookups in
	 * rebuildTreeView.
	 */
	private volatile Map<Short, String> fireImages;
	/**
	 * Flipped by the toggleDebug command; when set, rebuilds add slot and present index labels.
	 */
	private volatile boolean debugMode = false;
	/** key: shortId */
	private final Map<SlotType, Map<Short, String>> configsByKind = new HashMap<SlotType, Map<Short, String>>();
	/**
	 * Pending overlay messages for all frames, guarded by its own monitor; only the head is ever
	 * shown.
	 */
	private final LinkedList<OverlayMessage> overlayQueue = new LinkedList<OverlayMessage>();

	/**
	 * One module per Server; init consults and fills it under its own lock.
	 */
	private static Map<Server, SolvaViaModule> instances = new HashMap<Server, SolvaViaModule>();

	public SolvaViaModule()
	{
		debugLog("constructor");
	}

	/**
	 * The lookup and put run under the instances lock, so concurrent inits for one server register
	 * only one instance. If one already exists, it gets the new config, false is returned, and
	 * this instance registers no listeners.
	 */
	public boolean init(String chatName, Server server, Channel channel, Protocol d, Hashtable config)
	{
		SolvaViaModule oldInstance;
		synchronized (instances)
		{
			oldInstance = instances.get(server);
			if (oldInstance == null)
			{
				instances.put(server, this);
			}
		}
		if (oldInstance != null)
		{
			debugLog("Config updated: " + oldInstance.hashCode());
			oldInstance.applyConfig(config);
			return false;
		}
		debugLog("Module init()");
		this.server = server;
		// Commands with action "solvavia" reach handle().
		server.addAppletCommandObserver("solvavia", this);
		GroupChat.propertySupport.addPropertyChangeListener("W2_TAB_CHANGED", this);
		GroupChat.propertySupport.addPropertyChangeListener("W2_NICK_CHANGED", this);
		GroupChat.propertySupport.addPropertyChangeListener("W2_CLOSED", this);
		applyConfig(config);
		return true;
	}

	/**
	 * Reads the room tab name and test flag, then rebuilds every open frame with its scroll
	 * position kept.
	 */
	private void applyConfig(Hashtable config)
	{
		tabName = (String) config.get("roomTabName");
		testMode = "1".equals(config.get("testMode"));
		refreshAllFrames(false);
	}

	public void kill()
	{
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getSource() instanceof Whois2Frame)
		{
			// A nick change hides the overlay and rebuilds with the scroll reset to 0. Closing
			// only hides the overlay. A tab change rebuilds with the scroll reset.
			if (evt.getPropertyName().equals("W2_NICK_CHANGED"))
			{
				Stage stage = ((Whois2Frame) evt.getSource()).getStage();
				if (stage != null)
				{
					hideOverlay(stage);
				}
				refreshFrame((Whois2Frame) evt.getSource(), true);
			}
			else if (evt.getPropertyName().equals("W2_CLOSED"))
			{
				Stage stage = ((Whois2Frame) evt.getSource()).getStage();
				if (stage != null)
				{
					hideOverlay(stage);
				}
			}
			else if (evt.getPropertyName().equals("W2_TAB_CHANGED"))
			{
				refreshFrame((Whois2Frame) evt.getSource(), true);
			}
		}
	}

	private Server getServer()
	{
		return server;
	}

	/**
	 * The flag is passed as rebuildTreeView's autoEdit argument, so true brings each rebuilt stage
	 * to front; scroll positions are kept in every case.
	 */
	private void refreshAllFrames(boolean reset)
	{
		for (Whois2Frame frame : getServer().getW2Manager().getOpenWhois2Frames())
		{
			rebuildTreeView(frame, false, reset);
		}
	}

	/**
	 * Dispatches by protocol type; other types are only logged.
	 */
	public void treat(Protocol d)
	{
		debugLog("Received: " + d.getType());
		if (d.isType("ROOM_CONFIG"))
		{
			// Marks the module uninitialized while the lookup maps are replaced, so rebuilds
			// meanwhile stop early. The finally marks it initialized again and rebuilds all frames
			// even if parsing throws; maps not yet reached then keep their old contents.
			setInitialized(false);
			try
			{
				// Each segment lists slot positions per kind in order; an item's SLOT_ID is an
				// index into the matching list.
				Map<Short, SegmentInfo> newSegments = new HashMap<Short, SegmentInfo>();
				for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_SEGMENT_CONFIG"))
				{
					SegmentInfo seg = new SegmentInfo();
					seg.id = p.getShort("SHORT_ID");
					seg.image = p.getString("IMAGE");
					seg.height = p.getShort("HEIGHT");
					// The ornament, lametta and candle sections must each be present, or the whole
					// parse stops.
					for (Protocol ornP : (Vector<Protocol>) p.get("XMAS_ORNAMENTS").getArray("POSITION"))
					{
						seg.getSlotPoints(SlotType.ORNAMENT).add(ornP.getPoint());
					}
					for (Protocol lamP : (Vector<Protocol>) p.get("XMAS_LAMETTAS").getArray("POSITION"))
					{
						seg.getSlotPoints(SlotType.LAMETTA).add(lamP.getPoint());
					}
					for (Protocol canP : (Vector<Protocol>) p.get("XMAS_CANDLES").getArray("POSITION"))
					{
						seg.getSlotPoints(SlotType.CANDLE).add(canP.getPoint());
					}
					debugLog("Segment: " + seg);
					newSegments.put(seg.id, seg);
				}
				segmentConfigs = newSegments;
				// Present positions are keyed by order: the first POSITION is index 0, the next 1,
				// and so on.
				int idx = 0;
				Map<Short, Point> newPositions = new HashMap<Short, Point>();
				for (Protocol p : (Vector<Protocol>) d.get("XMAS_PRESENTS").getArray("POSITION"))
				{
					newPositions.put((short) (idx++), p.getPoint());
				}
				presentPositions = newPositions;
				Map<Short, String> newOrnaments = new HashMap<Short, String>();
				for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_ORNAMENT_CONFIG"))
				{
					short id = p.getShort("SHORT_ID");
					String image = p.getString("IMAGE");
					newOrnaments.put(id, image);
					debugLog("Ornament: " + id + ", " + image);
				}
				setConfigs(SlotType.ORNAMENT, newOrnaments);
				Map<Short, String> newLamettas = new HashMap<Short, String>();
				for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_LAMETTA_CONFIG"))
				{
					short id = p.getShort("SHORT_ID");
					String image = p.getString("IMAGE");
					newLamettas.put(id, image);
					debugLog("Lametta: " + id + ", " + image);
				}
				setConfigs(SlotType.LAMETTA, newLamettas);
				Map<Short, String> newCandles = new HashMap<Short, String>();
				for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_CANDLE_CONFIG"))
				{
					short id = p.getShort("SHORT_ID");
					String image = p.getString("IMAGE");
					newCandles.put(id, image);
					debugLog("Candles: " + id + ", " + image);
				}
				setConfigs(SlotType.CANDLE, newCandles);
				Map<Short, String> newToppings = new HashMap<Short, String>();
				for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_TOPPING_CONFIG"))
				{
					short id = p.getShort("SHORT_ID");
					String image = p.getString("IMAGE");
					newToppings.put(id, image);
					debugLog("Toppings: " + id + ", " + image);
				}
				setConfigs(SlotType.TOPPING, newToppings);
				// Calendar and fire sections are optional; when one is missing its map is emptied,
				// so rebuilds draw no calendar or fire.
				if (d.contains("XMAS_CALENDAR_CONFIG"))
				{
					Map<Short, String> newItems = new HashMap<Short, String>();
					for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_CALENDAR_CONFIG"))
					{
						short id = (short) p.getByte("BYTE_ID");
						String image = p.getString("IMAGE");
						newItems.put(id, image);
						debugLog("Calendars: " + id + ", " + image);
					}
					calendarImages = newItems;
				}
				else
				{
					calendarImages = new HashMap<Short, String>();
				}
				if (d.contains("XMAS_FIRE_CONFIG"))
				{
					Map<Short, String> newItems = new HashMap<Short, String>();
					for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_FIRE_CONFIG"))
					{
						short id = (short) p.getByte("BYTE_ID");
						String image = p.getString("IMAGE");
						newItems.put(id, image);
						debugLog("Fires: " + id + ", " + image);
					}
					fireImages = newItems;
				}
				else
				{
					fireImages = new HashMap<Short, String>();
				}
				Map<Short, WrappingData> newWrappings = new HashMap<Short, WrappingData>();
				for (Protocol p : (Vector<Protocol>) d.getArray("XMAS_WRAPPING_CONFIG"))
				{
					short id = p.getShort("SHORT_ID");
					String image = p.getString("IMAGE");
					// Size is read as a WrappingSize constant and stored with the image.
					WrappingSize size = (WrappingSize) p.getConstAsEnum("XMAS_WRAPPING_SIZE", WrappingSize.class);
					newWrappings.put(id, new WrappingData(id, image, size));
					debugLog("Wrapping: " + id + ", " + size + ", " + image);
				}
				wrappingConfigs = newWrappings;
			}
			finally
			{
				setInitialized(true);
				debugLog("SolvaVia module initialized");
				refreshAllFrames(false);
			}
		}
		else if (d.isType("SERVE_W2_ROOM"))
		{
			debugLog("received room data: " + d.getType() + " for " + d.getString("NICKNAME"));
			// Replaces any earlier tree for this nick.
			protocolsByNick.put(d.getString("NICKNAME"), d);
			// FOCUS defaults to false; when true, every rebuilt frame is brought to front.
			refreshAllFrames(d.getBoolean("FOCUS", false));
		}
		else if (d.isType("SOLVAVIA_OVERLAY"))
		{
			String nick = d.getString("NICKNAME"); // can be null
			String text = d.getString("TEXT");
			// Queued, then shown at once if a frame can take it.
			enqueueOverlay(nick, text);
		}
		else if (d.isType("UPDATE_W2_ROOM"))
		{
			updatePresents(d);
		}
	}

	/**
	 * Animates an UPDATE_W2_ROOM in each of the nick's frames on the room tab and patches the
	 * stored tree inside that loop, so with no such frame the tree stays unchanged. Per frame, in
	 * order: input is disabled, the candle slot's sprite switches to candle config 0 and its tree
	 * entry to id 0, and listed presents pop away while those being replaced fade out. After 1.5 s
	 * the new presents fade in over 1000 ms and input is enabled again.
	 */
	private void updatePresents(Protocol d)
	{
		final String nick = d.getString("NICKNAME");
		final Vector<Short> shortIds = d.getArray("SHORT_ID");
		final Vector<Protocol> newPresents = d.getArray("XMAS_PRESENT_UPDATE");
		final short segId = d.getShort("SEGMENT_ID");
		final byte slotId = d.getByte("SLOT_ID");
		final Protocol roomTree = protocolsByNick.get(nick);
		for (Whois2Frame frame : getServer().getW2Manager().getOpenWhois2Frames(nick))
		{
			// A frame of the nick on another tab shows no room; the room is sent again when it
			// shows that tab.
			if (!tabName.equals(frame.getActiveTab()))
			{
				continue;
			}
			final Whois2Frame f = frame;
			final Stage s = frame.getStage();
			// setTreeEditMode refuses edit mode while this is not TRUE; the delayed task restores
			// TRUE.
			s.setUserData(inputEnabledKey, Boolean.FALSE);
			// update candle config
			refreshCandleSprite(s, segId, slotId);
			// Candle id 0 is the same config whose image refreshCandleSprite just applied.
			clearCandleSlot(roomTree, segId, slotId);
			// unwrap
			for (Short shortId : shortIds)
			{
				// Unwrapped presents play the pop step and leave the stored array as null entries.
				animatePresentGroup(shortId, s, true);
				removePresentById(roomTree, shortId);
			}
			for (Protocol pres : newPresents)
			{
				short id = pres.get("XMAS_PRESENT").getShort("SHORT_ID");
				// Replaced presents fade out; the 1500 ms delay below outlasts these 1000 ms
				// steps.
				animatePresentGroup(id, s, false);
				removePresentById(roomTree, id);
			}
			// wait for unwrapping animation to finish
			ClientSettings.runLater(1500L, new Runnable()
			{
				public void run()
				{
					// add
					for (Protocol pres : newPresents)
					{
						Protocol obj = pres.get("XMAS_PRESENT");
						// The position id is both the presentPositions key and the index into the
						// stored present array.
						short idx = pres.getShort("XMAS_PRESENT_POSITION_ID");
						// The click command uses the nick the frame shows when the task runs.
						addPresent(obj, idx, s, 1000, f.getLastViewedNick());
						// Flushes each present's sprites right away so it starts its fade with the
						// others.
						s.addAllDelayedSprites();
						// update tree data
						replacePresent(roomTree, obj, idx);
					}
					// ready
					s.setUserData(inputEnabledKey, Boolean.TRUE);
				}
			});
			// The middle text panel is emptied on every frame that is updated.
			TextPanelSprite text = (TextPanelSprite) s.getSprite("MiddleTextPanel");
			if (text != null)
			{
				text.getPanel().clear();
			}
		}
	}

	/**
	 * Sets SHORT_ID to 0 on the first candle entry matching both segment and slot; nothing happens
	 * for a null tree or when no entry matches.
	 */
	private void clearCandleSlot(Protocol roomTree, short segId, byte slotId)
	{
		if (roomTree != null)
		{
			for (Protocol c : (Vector<Protocol>) roomTree.getArray("XMAS_TREE_CANDLE"))
			{
				if (c.getShort("SEGMENT_ID") == segId && c.getByte("SLOT_ID") == slotId)
				{
					c.setShort("SHORT_ID", (short) 0);
					break;
				}
			}
		}
	}

	private void refreshCandleSprite(Stage s, short segId, byte slotId)
	{
		// Candle config 0 serves as the slot's image; "<>" separates one path per image state.
		String image = getConfigs(SlotType.CANDLE).get((short) 0);
		String[] path = image.split("<>");
		// Matches addTreeItems' sprite id KIND+seg:slot, for example CANDLE3:2; if that sprite is
		// absent nothing changes.
		ImageButtonSprite candle = (ImageButtonSprite) s.getSprite(SlotType.CANDLE.name() + segId + ":" + slotId);
		if (candle != null)
		{
			candle.setImages(path);
			candle.setHoverImages(path);
		}
	}

	/**
	 * Puts pres at index idx of the stored present array; indexes at or past its size are ignored,
	 * so the array never grows.
	 */
	public void replacePresent(Protocol roomTree, Protocol pres, short idx)
	{
		if (roomTree != null)
		{
			Vector<Protocol> arr = roomTree.getArray("XMAS_PRESENT");
			if (idx < arr.size())
			{
				arr.set(idx, pres);
			}
		}
	}

	/**
	 * Nulls every entry with this id instead of removing it, so the remaining presents keep their
	 * indexes, which are their position ids.
	 */
	private void removePresentById(Protocol roomTree, short id)
	{
		if (roomTree != null)
		{
			Vector<Protocol> arr = roomTree.getArray("XMAS_PRESENT");
			for (int idx = 0; idx < arr.size(); idx++)
			{
				final Protocol c = arr.get(idx);
				if (c != null && c.getShort("SHORT_ID") == id)
				{
					arr.set(idx, null);
				}
			}
		}
	}

	/**
	 * reset true starts the scrollbar at 0 instead of its previous value; the stage is not brought
	 * to front.
	 */
	private void refreshFrame(Whois2Frame frame, boolean reset)
	{
		rebuildTreeView(frame, reset, false);
	}

	/**
	 * Tears down and rebuilds the room on one frame's stage. Sprites are queued with
	 * addSpriteDelayed and flushed together at the end, while painting is paused for up to 2000
	 * ms. The finally always resumes painting, brings the stage to front when autoEdit is set, and
	 * schedules an overlay check. Early returns (not initialized, no text panel, no tree, unknown
	 * segment) skip the final flush.
	 */
	private void rebuildTreeView(final Whois2Frame frame, boolean reset, boolean autoEdit)
	{
		final Stage s = frame.getStage();
		// The first rebuild of a stage marks input as enabled.
		if (s.getUserData(inputEnabledKey) == null)
		{
			s.setUserData(inputEnabledKey, Boolean.TRUE);
		}
		// Painting resumes in the finally on every path out of the try block.
		s.pausePainting(2000);
		try
		{
			ensureActionListener(s);
			// remove mouse listeners
			{
				// Drops the previous rebuild's listener, so each stage has at most one room mouse
				// listener.
				MouseAdapter ml = (MouseAdapter) s.getUserData(mouseListenerKey);
				if (ml != null)
				{
					s.removeMouseListener(ml);
					s.removeMouseMotionListener(ml);
					s.removeMouseWheelListener(ml);
					s.setUserData(mouseListenerKey, null);
				}
			}
			// The old scrollbar is not part of the room group, so it is removed separately below.
			s.removeGroupRecursive(roomRootId);
			// get scroll position
			int scrollPos = 0;
			// The scroll value is read before the old bar is removed; with reset it stays 0.
			if (!reset)
			{
				ScrollBarSprite old = (ScrollBarSprite) s.getSprite(scrollbarSpriteId);
				if (old != null)
				{
					scrollPos = ((JScrollBar) old.getScrollComponent()).getValue();
				}
			}
			s.removeSprite(scrollbarSpriteId);
			// scrollbar background
			ScrollBarSprite source = (ScrollBarSprite) s.getSprite("SCHIEBER-SCHIEBER-SCHIEBER");
			// The stage's own scrollbar sprite is shown here and hidden again only when a room is
			// built, where its position and size are copied.
			source.addAnimationStep(new FadeStep(0, 255, false));

			final String treeOwner = frame.getLastViewedNick();
			// Frames with no viewed nick or on another tab keep no room and get input enabled.
			if (treeOwner == null || !tabName.equals(frame.getActiveTab()))
			{
				debugLog("room removed: " + treeOwner);
				// re-enable input
				s.setUserData(inputEnabledKey, Boolean.TRUE);
			}
			else
			{
				// init
				if (!isInitialized())
				{
					debugLog("SolvaVia module not initialized!");
					return;
				}
				// text panel
				TextPanelSprite tpSprite = (TextPanelSprite) s.getSprite("MiddleTextPanel");
				if (tpSprite == null)
				{
					debugLog("no tpSprite: " + treeOwner);
					return;
				}
				tpSprite.getPanel().clear();
				// get tree
				Protocol roomTree = protocolsByNick.get(treeOwner);
				if (roomTree == null)
				{
					debugLog("no tree: " + treeOwner);
					return;
				}
				// drawer
				Sprite dr = s.addGroup(roomRootId, "MiddleTextPanel");
				dr.setSize(roomWidth, roomHeight);
				AnimationStep a = tpSprite.getCurrentAnimationStep();
				// Area centred on the text panel's position and used for mouse scrolling; a panel
				// at (300, 250) gives x 105..495 and y 25..475.
				final Rectangle roomBounds = new Rectangle(a.x - roomWidth / 2, a.y - roomFullHeight / 2, roomWidth, roomFullHeight);
				dr.addAnimationStep(new AnimationStep(0, 0));
				dr.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
				dr.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
				// clip wrappers
				Sprite clipper = s.addGroup(roomView1Id, roomRootId);
				clipper.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
				clipper.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
				// The first view clips to roomWidth x roomHeight around its origin; it holds only
				// the background layer.
				Rectangle clip = new Rectangle(-roomWidth / 2, -roomHeight / 2, roomWidth, roomHeight);
				clipper.addAnimationStep(new AnimationStep(0, 0, clip));
				clipper = s.addGroup(roomView2Id, roomRootId);
				// diff is the panel's top y, and the second view's clip reaches that much higher.
				// For a panel at y 250 with height 400, diff is 50 and the clip spans y -250..200.
				int diff = a.y - tpSprite.getHeight() / 2;
				clipper.setSize(roomWidth, roomHeight + diff);
				clipper.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
				clip = new Rectangle(-roomWidth / 2, -roomHeight / 2 - diff, roomWidth, roomHeight + diff);
				clipper.addAnimationStep(new AnimationStep(0, 0, clip));
				// Decides the button set, test buttons, and later edit mode.
				boolean isMe = getServer().getNick().equals(treeOwner);
				// buttons
				if (testMode && isMe)
				{
					addDebugButtons(s, roomRootId, roomTree);
				}
				// layers
				Sprite lay1 = s.addGroup(roomScroll1Id, roomView1Id);
				lay1.addAnimationStep(new AnimationStep(0, 0));
				Sprite lay2 = s.addGroup(roomScroll2Id, roomView2Id);
				lay2.addAnimationStep(new AnimationStep(0, 0));
				// buttons
				int inset = 5;
				List<String[]> buttons = new ArrayList<String[]>();
				// Own room: presents, ornaments and upgrade, plus decorate with a smaller inset
				// when the client has that feature. Other rooms: give a present and upgrade their
				// tree.
				if (isMe)
				{
					buttons.add(new String[] { "btnOpenPresent", "Geschenke", "chat:/shop sid~solvaViaOwnPresents:shop" });
					buttons.add(new String[] { "btnOpenOrnament", "Schmuck", "chat:/shop sid~solvaViaOwnOrnaments:ornaments" });
					buttons.add(new String[] { "btnUpgradeTree", "Upgrade", "chat:/solvavia sid~solvaViaOwnUpgrade:upgradetree:" + treeOwner });
					if (getServer().getClientConfig().hasFeature("decorateRoom"))
					{
						inset = 2;
						buttons.add(new String[] { "btnDecorate", "Umräumen", "/solvavia decorate" });
					}
				}
				else
				{
					inset = 5;
					buttons.add(new String[] { "btnGivePresent", "Beschenken",
							"chat:/shop sid~solvaViaOtherPresents:present:" + treeOwner });
					buttons.add(new String[] { "btnUpgradeTree", "Baum upgraden",
							"chat:/solvavia sid~solvaViaOtherUpgrade:upgradetree:" + treeOwner });
				}
				Sprite buttonContainer = s.addGroup("roomButtons", roomRootId);
				buttonContainer.setAlignmentPoint(AlignmentPoint.TOP);
				buttonContainer.setAttachmentPoint(AlignmentPoint.BOTTOM);
				buttonContainer.setSize(roomWidth, 35);
				MultiLayout buttonLayout = new MultiLayout(roomWidth, 35);
				buttonContainer.addComponentListener(buttonLayout);
				buttonContainer.addAnimationStep(new AnimationStep(0, 0));
				// Equal-weight spacers on both sides centre the buttons in the 35 px bar.
				buttonLayout.add((new LayoutSpacer()), Orientation.Horizontal, "w1");
				for (String[] bSet : buttons)
				{
					// Each array holds id, label and click command; chat: commands are sent to the
					// server by the stage action listener, and "/" commands run locally.
					ButtonSprite button = new ButtonSprite(600, bSet[0], "button-blue", "hoverbutton-blue", 35, inset, bSet[1], 15, Color.WHITE, null, bSet[2]);
					button.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
					button.setMouseCursor(Sprite.HAND_CURSOR);
					button.setGroupID("roomButtons");
					s.addSpriteDelayed(button);
					buttonLayout.add(button, Orientation.Horizontal, "RELATIVE", "FIX_PREFERRED_SIZE");
				}
				buttonLayout.add((new LayoutSpacer()), Orientation.Horizontal, "w1");
				buttonLayout.doLayout();
				// help link
				TextSprite helpLink = new TextSprite("helpLink", 600, "Hilfe", 12, 1, Color.BLUE, Color.WHITE, 0);
				helpLink.setHoverColor(Color.RED);
				helpLink.setOutlineWidth(1);
				helpLink.setClickFunction("chat:/h solvavia");
				helpLink.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				helpLink.setGroupID(roomRootId);
				helpLink.addAnimationStep(new AnimationStep(-6, 5));
				helpLink.setAlignmentPoint(AlignmentPoint.TOP_RIGHT);
				helpLink.setAttachmentPoint(AlignmentPoint.TOP_RIGHT);
				s.addSpriteDelayed(helpLink);
				// add background
				ImageSprite bg = new ImageSprite(1, loadImage("pics/solvavia/xmasRoomBackground.png", s));
				bg.setGroupID(roomScroll1Id);
				// The background is anchored at its bottom-left, 30 px above the clip's lower
				// edge.
				bg.addAnimationStep(new AnimationStep(0, roomHeight - 30));
				bg.setAlignmentPoint(AlignmentPoint.BOTTOM_LEFT);
				s.addSpriteDelayed(bg);
				// add wishlist
				String wishlist = roomTree.getString("XMAS_WISHLIST");
				// The wishlist is only logged.
				debugLog("wishlist: " + wishlist);
				// add calendar
				String imageName = null;
				if (roomTree.contains("XMAS_CALENDAR_ID"))
				{
					// A calendar is drawn only if the tree names an id and ROOM_CONFIG configured
					// an image for it.
					imageName = calendarImages.get((short) roomTree.getByte("XMAS_CALENDAR_ID"));
				}
				if (imageName != null)
				{
					ImageSprite calendar = new ImageSprite(480, "calendar", loadImage("pics/" + imageName, s));
					calendar.setGroupID(roomScroll2Id);
					calendar.addAnimationStep(new AnimationStep(307, 58));
					calendar.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					calendar.setClickFunction("chat:/kalender sid~solvaviaWall");
					calendar.setPushDownEffect(true);
					s.addSpriteDelayed(calendar);
				}
				String fireImage = null;
				if (roomTree.contains("XMAS_FIRE_ID"))
				{
					// Same rule as the calendar: the id must be present and configured.
					fireImage = fireImages.get((short) roomTree.getByte("XMAS_FIRE_ID")); // $NON-NLS-1$
				}
				if (fireImage != null)
				{
					ImageSprite fire = new ImageSprite(480, "fire", loadImage("pics/" + fireImage, s)); // $NON-NLS-1$
					fire.setGroupID(roomScroll2Id);
					fire.addAnimationStep(new AnimationStep(309, 181));
					s.addSpriteDelayed(fire);
				}
				// add tree
				final TreeMap<Short, SegmentPlacement> segPlacements = new TreeMap<Short, SegmentPlacement>();
				// Segments stack upward from y 310: each lowers y by its height, and its z rises
				// by 10.
				int y = 310;
				int zId = 490;
				short id = 0;
				// Placement ids count down from the segment count, so the first listed segment
				// gets the highest id and the last (topmost) gets 1. Three segments with heights
				// 100, 80 and 60 get ids 3, 2, 1 at y 310, 210 and 130, ending at y 70.
				final Vector<Short> segments = roomTree.getArray("SEGMENT_ID");
				// remember highest id
				id = (short) segments.size();
				for (Short segT : segments)
				{
					// find configured segment
					SegmentInfo conf = segmentConfigs.get(segT);
					// A single unknown segment aborts the whole rebuild.
					if (conf == null)
					{
						GroupChat.debug("UKNOWN TreeSegment: " + segT);
						return;
					}
					// create segment sprite
					ImageSprite seg = new ImageSprite(zId, segmentIdPrefix + id, loadImage("pics/" + conf.image, s));
					// The segment is anchored at its bottom centre, at the current stack height.
					seg.setGroupID(roomScroll2Id);
					seg.setAlignmentPoint(AlignmentPoint.BOTTOM);
					seg.addAnimationStep(new AnimationStep(roomWidth / 2, y));
					// remember candles
					seg.setUserData("hasCandles", !conf.getSlotPoints(SlotType.CANDLE).isEmpty());
					// The flag lets updateEditModeHover allow edit mode only over segments that
					// have candle slots.
					s.addSpriteDelayed(seg);
					// prepare next record
					y -= conf.height;
					zId += 10;
					// Recorded after the increment, so the first segment (z 490) gets placement
					// index 500; addTreeItems stacks that segment's items just above that index.
					segPlacements.put(id, new SegmentPlacement(conf, zId));
					// Tree items refer to segments by this placement id, not by the configured
					// segment id.
					id--;
				}
				// A failing decoration stops the remaining decorations and is printed; the rebuild
				// goes on.
				try
				{
					// add decoration
					Vector<Protocol> deco = roomTree.getArray("ROOM_DECORATION");
					// Each decoration is bottom-anchored at its given position and z index; only
					// those with a command are clickable.
					if (deco != null)
					{
						for (Protocol pd : deco)
						{
							short imgId = pd.getShort("SHORT_ID");
							Protocol pos = pd.get("POSITION");
							String image = pd.getString("IMAGE");
							pd.getString("LABEL");
							String cmd = pd.getString("CMD");
							short x = pos.getShort("XPOS");
							short ypos = pos.getShort("YPOS");
							short zidx = pd.getShort("ZINDEX");
							String[] imgArr = image.split("<>");
							ImageButtonSprite imgSprite = new ImageButtonSprite(zidx, "deco" + imgId, "pics/", imgArr, imgArr, getServer());
							imgSprite.setAutoSize(false);
							imgSprite.setClip(null);
							imgSprite.setPushDownEffect(true);
							imgSprite.setHoverHighlight(true);
							imgSprite.setHitShape(null);
							imgSprite.setDestroyOnRemoveEnabled(true);
							imgSprite.setGroupID(roomScroll2Id);
							imgSprite.setAlignmentPoint(AlignmentPoint.BOTTOM);
							imgSprite.addAnimationStep(new AnimationStep(x, ypos));
							if (cmd != null)
							{
								imgSprite.setClickFunction(cmd);
								imgSprite.setMouseCursor(Sprite.HAND_CURSOR);
							}
							s.addSpriteDelayed(imgSprite);
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// scroll bar
				AnimationStep sourceStep = source.getCurrentAnimationStep();
				// The template bar is hidden; the new bar copies its position, size and z index.
				source.addAnimationStep(new FadeStep(0, 0, false));
				JScrollBar sb = new JScrollBar();
				sb.addAdjustmentListener(new AdjustmentListener()
				{
					public void adjustmentValueChanged(AdjustmentEvent e)
					{
						// Negative values shift both layers down, revealing the upper part of the
						// tree.
						lay1.addAnimationStep(new AnimationStep(0, -e.getValue()));
						lay2.addAnimationStep(new AnimationStep(0, -e.getValue()));
					}
				});
				ScrollBarSprite scrollbox = new ScrollBarSprite(source.getZIndex(), s, scrollbarSpriteId,
						source.getWidth(), source.getHeight(), sb);
				scrollbox.addAnimationStep(sourceStep.deriveStep(0, null));
				s.addSpriteDelayed(scrollbox);
				// Added at full alpha, since the template it replaces was faded out.
				scrollbox.addAnimationStep(new FadeStep(0, 255, false));
				// configure
				int virt = scrollTopLimit - y;
				// virt is how far the top exceeds scrollTopLimit; with y 70, virt is 75 - 70 = 5.
				// The visible amount is clamped to the 0..100 range first, so values stay between
				// -virt and 0 and the restored position is clamped into that range. Otherwise the
				// bar is disabled at 0.
				if (virt > 0)
				{
					sb.setVisibleAmount(roomFullHeight);
					sb.setMinimum(-virt);
					sb.setMaximum(100);
					sb.setValue(scrollPos);
					sb.setEnabled(true);
				}
				else
				{
					sb.setMaximum(10);
					sb.setValue(0);
					sb.setEnabled(false);
				}
				// register mouse listener
				MouseAdapter ml = new MouseAdapter()
				{
					// Last pointer position while a drag scroll runs; null when no button is
					// pressed.
					private Point start;

					@Override
					public void mousePressed(MouseEvent e)
					{
						if (isScrollable(e))
						{
							start = e.getPoint();
						}
					}

					@Override
					public void mouseReleased(MouseEvent e)
					{
						start = null;
					}

					@Override
					public void mouseDragged(MouseEvent e)
					{
						Point newPos = e.getPoint();
						if (isScrollable(e))
						{
							if (start != null)
							{
								// Dragging down by 10 px lowers the value by 10 and shifts the
								// layers down, so the content follows the pointer.
								sb.setValue(sb.getValue() - newPos.y + start.y);
							}
						}
						// Updated on every drag, even outside roomBounds, so re-entering the area
						// does not jump.
						start = newPos;
					}

					@Override
					public void mouseWheelMoved(MouseWheelEvent e)
					{
						if (isScrollable(e))
						{
							// Wheel units times 10 px; for example, 3 units scroll 30 px.
							sb.setValue(sb.getValue() + e.getUnitsToScroll() * defaultStep);
						}
					}

					private final boolean isScrollable(MouseEvent e)
					{
						// Scrolling needs the pointer inside the room and an enabled bar.
						return roomBounds.contains(e.getPoint()) && sb.isEnabled();
					}

					@Override
					public void mouseMoved(MouseEvent e)
					{
						// Every move re-evaluates whether edit mode should be on.
						updateEditModeHover(frame);
					}
				};
				s.addMouseListener(ml);
				s.addMouseMotionListener(ml);
				s.addMouseWheelListener(ml);
				// Stored so the next rebuild can remove exactly this listener.
				s.setUserData(mouseListenerKey, ml);
				// add lamettas
				addTreeItems(SlotType.LAMETTA, roomTree.getArray("XMAS_TREE_LAMETTA"), segPlacements, s);
				// add ornaments
				addTreeItems(SlotType.ORNAMENT, roomTree.getArray("XMAS_TREE_ORNAMENT"), segPlacements, s);
				// add candles
				addTreeItems(SlotType.CANDLE, roomTree.getArray("XMAS_TREE_CANDLE"), segPlacements, s);
				// add toppings
				Vector<Protocol> toppings = new Vector<Protocol>();
				// The single topping is wrapped in a list and always goes on the topmost segment.
				toppings.add(roomTree.get("XMAS_TREE_TOPPING"));
				addTreeItems(SlotType.TOPPING, toppings, segPlacements, s);
				// add wrapping piles
				PresentHillSide ph = (PresentHillSide) roomTree.getConstAsEnum("XMAS_PRESENTHILLS", PresentHillSide.class);
				debugLog("presentHills: " + ph);
				// Present piles are drawn on the right, left or both sides, as the tree's constant
				// says.
				if (ph == PresentHillSide.RIGHT || ph == PresentHillSide.BOTH)
				{
					ImageSprite pr = new ImageSprite(480, "phRight",
							loadImage("pics/xmas/packaging/presentPile.png", s));
					pr.setGroupID(roomScroll2Id);
					pr.setAlignmentPoint(AlignmentPoint.BOTTOM);
					pr.addAnimationStep(new AnimationStep(311, 258));
					s.addSpriteDelayed(pr);
				}
				if ((ph == PresentHillSide.LEFT || ph == PresentHillSide.BOTH))
				{
					ImageSprite pl = new ImageSprite(480, "phLeft", loadImage("pics/xmas/packaging/presentPile...mirror.png", s));
					pl.setGroupID(roomScroll2Id);
					pl.setAlignmentPoint(AlignmentPoint.BOTTOM);
					pl.addAnimationStep(new AnimationStep(87, 258));
					pl.setImageModifiersEnabled(true);
					s.addSpriteDelayed(pl);
				}
				// add wraps
				Vector<Protocol> presents = roomTree.getArray("XMAS_PRESENT");
				// Indexes are position ids; null entries from unwrapped presents are skipped by
				// addPresent.
				for (short idx = 0; idx < presents.size(); idx++)
				{
					addPresent(presents.get(idx), idx, s, 0, treeOwner);
				}
				// Workaround for a display bug: an empty group with null position is added.
				GroupSprite g = new GroupSprite("weirdBugFixGrp", roomScroll2Id);
				g.addAnimationStep(new AnimationStep(0, 0));
				s.addSpriteDelayed(g);
				// room updated
				debugLog("room updated: " + treeOwner);
			}
			// Also runs when no room is built, flushing whatever was queued.
			s.addAllDelayedSprites();
		}
		finally
		{
			s.resumePainting();
			if (autoEdit)
			{
				ClientSettings.bringToFront(s);
			}
			// Lets a queued overlay for this frame appear once the rebuild is done.
			scheduleOverlayCheck();
		}
	}

	private final void animatePresentGroup(short id, Stage s, boolean pop)
	{
		// Does nothing when no present group with this id is on the stage.
		Sprite grp = s.getSprite("pres" + id + "Grp");
		if (grp != null)
		{
			// pop plays the step used for unwrapped presents; the other branch fades the group to
			// alpha 0 over 1000 ms.
			if (pop)
			{
				FadeStep step = new FadeStep(1000, 97, 0, 10f, 0f, 1, true);
				grp.addAnimationStep(step);
			}
			else
			{
				FadeStep step = new FadeStep(1000, 0, true);
				grp.addAnimationStep(step);
			}
		}
	}

	/**
	 * Draws one present in group pres<id>Grp at position idx, fading its alpha from 0 to 255 over
	 * fade ms, so 0 shows it at once. A null entry, a missing position or a missing wrapping
	 * config draws nothing. Only presents with a giver nick get a click command, name tag and
	 * hover listener.
	 */
	private final void addPresent(Protocol data, short idx, Stage stage, int fade, final String forWhom)
	{
		if (data == null)
		{
			return;
		}
		short id = data.getShort("SHORT_ID");
		String nick = data.getString("NICKNAME");
		// calculate position
		String baseId = "pres" + id;
		Point point = presentPositions.get(idx);
		short wid = data.getShort("XMAS_WRAPPING_ID");
		WrappingData wd = wrappingConfigs.get(wid);
		if (point != null && wd != null)
		{
			final String groupId = baseId + "Grp";
			GroupSprite group = new GroupSprite(groupId, roomScroll2Id);
			group.addAnimationStep(new AnimationStep(0, point.x, point.y, 0));
			group.addAnimationStep(new AnimationStep(fade, point.x, point.y, 255));
			stage.addSpriteDelayed(group);
			// create present
			int z = 500 + point.y - 250 - 40;
			// The wrapping image is a "<>"-separated list, one path per state.
			String[] imgArr = wd.image.split("<>");
			// get sprite for image
			Hashtable infoHash = ClientSettings.parseImageInfo(imgArr[0]);
			// replace the my key to have only one x position
			int my = infoHash.containsKey("my") ? ((Integer) infoHash.get("my")).intValue() : 0;
			// Size and the my offset come from the first image's info; w and h default to 50, and
			// my to 0.
			for (int i = 0; i < imgArr.length; i++)
			{
				imgArr[i] = imgArr[i].replace(".my_-6", "").replace(".my_-13", "");
			}
			// z = 500 + y - 290, so lower presents draw above higher ones; y 258 gives z 468.
			ImageButtonSprite present = new ImageButtonSprite(z, baseId, "pics/", imgArr, imgArr, getServer());
			present.setAutoSize(false);
			present.setClip(null);
			present.setSize(infoHash.containsKey("w") ? ((Integer) infoHash.get("w")).intValue()
					: 50, infoHash.containsKey("h") ? ((Integer) infoHash.get("h")).intValue() : 50);
			present.setHitShape(null);
			present.setDestroyOnRemoveEnabled(true);
			present.setGroupID(groupId);
			present.setAlignmentPoint(AlignmentPoint.BOTTOM);
			// The my offset is applied here as a step, after the two my tags were stripped from
			// every image name above.
			present.addAnimationStep(new AnimationStep(0, my));
			stage.addSpriteDelayed(present);
			// Presents without a giver nick stay unlabelled and unclickable.
			if (nick != null)
			{
				// The command names the room owner and the present id; the tag shares it unless it
				// is one of the last presents.
				final String clickCommand = "chat:/solvavia openpresent:" + forWhom + ":" + id;
				present.setClickFunction(clickCommand);
				present.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				present.setUserData("presentRootSprite", present);
				present.setUserData("presentNr", idx);
				present.setUserData("presentNick", nick);
				int margin = 3;
				// Presents at index 5 or above have hidden, unclickable tags that show only on
				// hover, and draw 100 higher.
				final boolean lastPresents = idx >= 5;
				// Even x puts the tag on the left. For the last presents this is overridden near
				// the walls: x < 70 forces the right side, and x > 320 forces the left.
				boolean hasTagLeft = point.x % 2 == 0;
				if (lastPresents)
				{
					// correct for last presents
					if (point.x < 70)
					{
						hasTagLeft = false;
					}
					else if (point.x > roomWidth - 70)
					{
						hasTagLeft = true;
					}
				}
				// Even wrapping ids use the mirrored tag image and move the tag's two text lines
				// to y -6 and 2 instead of -4 and 4.
				boolean isFlip = wid % 2 == 0;
				int tagDir = hasTagLeft ? -1 : 1;
				String tagId = "tag" + idx;
				// mx is -6 for a left tag and 0 for a right one.
				int mx = margin * tagDir - 3; // offset for mirroring
				// The tag sits 35 px above the present, corrected by its my offset; my -6 gives
				// tagY -29.
				int tagY = -35 - my;
				// Below 40 px the small tag (40) is used, below 50 the medium (50), otherwise the
				// large (65).
				int textWidth = TextMetrics.stringWidth(nick, ClientSettings.getFont(false, false, 10));
				final String tag;
				final int tagWidth;
				// choose tag size by text width
				if (textWidth < 40)
				{
					tag = "tag_small"; // 40
					tagWidth = 40;
				}
				else if (textWidth < 50)
				{
					tag = "tag_medium"; // 50
					tagWidth = 50;
				}
				else
				{
					tag = "tag_large"; // 65
					tagWidth = 65;
				}
				// Tags draw 100 above their present, and the last presents' tags 200 above.
				z += 100;
				if (lastPresents)
				{
					z += 100;
				}
				String tagName = "pics/xmas/packaging/" + tag + ".." + (isFlip ? ".mirrorh" : "")
						+ (hasTagLeft ? ".mirror" : "") + ".png";
				ImageSprite tagSprite = new ImageSprite(z, tagId, loadImage(tagName, stage));
				tagSprite.setImageModifiersEnabled(true);
				// Grouped under the present sprite so the tag moves with it.
				tagSprite.setGroupID(baseId);
				tagSprite.setAlignmentPoint(hasTagLeft ? AlignmentPoint.RIGHT : AlignmentPoint.LEFT);
				tagSprite.setAttachmentPoint(AlignmentPoint.BOTTOM);
				// The last presents' tags start at alpha 0.
				tagSprite.addAnimationStep(new AnimationStep(0, mx, tagY, lastPresents ? 0 : 255));
				if (!lastPresents)
				{
					tagSprite.setClickFunction(clickCommand);
					tagSprite.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}
				// Tag and present both point to the present sprite through this key.
				tagSprite.setUserData("presentRootSprite", present);
				stage.addSpriteDelayed(tagSprite);
				// Tag-Text
				TextSprite footTitle = new TextSprite(tagId + "From", z, "von", 9, 0);
				footTitle.setGroupID(tagId);
				footTitle.addAnimationStep(new AnimationStep(
						(hasTagLeft ? -1 : 1) * 5, isFlip ? (-6) : (-4)));
				stage.addSpriteDelayed(footTitle);
				TextSprite footText = new TextSprite(tagId + "Txt", z,
						nick, 10, 0);
				// The nick is cut with ".." to fit the tag width.
				footText.truncate("..", tagWidth);
				footText.setGroupID(tagId);
				footText.addAnimationStep(new AnimationStep(
						(hasTagLeft ? -1 : 1) * 5, isFlip ? 2 : 4));
				stage.addSpriteDelayed(footText);
				// handle events
				PresentHoverListener pml = new PresentHoverListener(this, present, my, tagSprite, mx, tagY, lastPresents);
				// The listener gets my as the present's rest offset and mx, tagY as the tag's rest
				// position, which it restores on exit.
				present.setMouseEventListener(pml);
				if (!lastPresents)
				{
					tagSprite.setMouseEventListener(pml);
				}
			}
			// In debug mode, a red label shows the position index.
			if (debugMode)
			{
				TextSprite sprite = new TextSprite(z + 100, idx + "", 12, 0, Color.RED, Color.BLACK);
				sprite.setGroupID(baseId);
				sprite.setAttachmentPoint(AlignmentPoint.TOP);
				sprite.setAlignmentPoint(AlignmentPoint.TOP);
				sprite.addAnimationStep(new AnimationStep(0, 5));
				stage.addSpriteDelayed(sprite);
			}
		}
	}

	/**
	 * Builds a right-aligned column of text buttons on a group held at alpha 1;
	 * DebugButtonHoverListener fades it in while a button is hovered.
	 */
	private final void addDebugButtons(Stage s, String anchor, Protocol tree)
	{
		Vector<Protocol> candles = tree.getArray("XMAS_TREE_CANDLE");
		// Insertion order is the top-to-bottom order of the column.
		Map<String, String> items = new LinkedHashMap<String, String>();
		// Entries with an empty command are yellow info labels showing counts.
		items.put("candles:" + candles.size(), "");
		items.put("treeReset", "chat:/bugs xmr:treeReset");
		items.put("treeClear", "chat:/bugs xmr:treeClear");
		items.put("treeFill", "chat:/bugs xmr:treeFill");
		items.put("tree1", "chat:/bugs xmr:tree1");
		items.put("tree-", "chat:/bugs xmr:tree-");
		items.put("tree+", "chat:/bugs xmr:tree+");
		items.put("candle0", "chat:/bugs xmr:candle0");
		items.put("candle-", "chat:/bugs xmr:candle-");
		items.put("candle+", "chat:/bugs xmr:candle+");
		items.put("candle*", "chat:/bugs xmr:candle*");
		items.put("presents:" + tree.getArray("XMAS_PRESENT").size(), "");
		items.put("presentResetOld", "chat:/bugs xmr:presentResetOld");
		items.put("presentResetNew", "chat:/bugs xmr:presentReset");
		items.put("present-0", "chat:/bugs xmr:present-0");
		items.put("present-N", "chat:/bugs xmr:present-N");
		items.put("present+", "chat:/bugs xmr:present+");
		items.put("!debug", "toggleDebug");
		items.put("reload", "chat:/bugs xmr:reload");
		items.put("reset to Newbie", "chat:/bugs xmr:resetNewbie");
		GroupSprite buttons = s.addGroup("debugButtons", anchor);
		buttons.setSize(roomWidth, roomFullHeight);
		buttons.addAnimationStep(new AnimationStep(0, -5, 30, 1));
		DebugButtonHoverListener hl = new DebugButtonHoverListener(this, buttons);
		int i = 0;
		MultiLayout ml = new MultiLayout(roomWidth - 5, roomFullHeight);
		ml.add(new LayoutSpacer(), Orientation.Vertical, "RELATIVE", AlignmentPoint.RIGHT, 30);
		for (Map.Entry<String, String> item : items.entrySet())
		{
			// Red entries are clickable and dispatched by the stage action listener.
			boolean hasCommand = !"".equals(item.getValue());
			TextSprite b = new TextSprite("test" + i, 5000, item.getKey(), 12, 1, hasCommand ? Color.RED
					: Color.YELLOW, null, 0);
			b.setOutlineColor(Color.BLACK);
			b.setOutlineWidth(1);
			if (hasCommand)
			{
				b.setClickFunction(item.getValue());
				b.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				b.setHoverColor(Color.ORANGE);
			}
			else
			{
				// "void" matches no branch of the stage action listener, so clicking an info label
				// does nothing.
				b.setClickFunction("void");
			}
			b.setGroupID("debugButtons");
			b.setAttachmentPoint(AlignmentPoint.TOP_LEFT);
			s.addSpriteDelayed(b);
			i++;
			ml.add(b, Orientation.Vertical, AlignmentPoint.RIGHT, "RELATIVE", "FIX_PREFERRED_SIZE");
			b.setMouseEventListener(hl);
		}
		ml.doLayout();
	}

	/**
	 * Adds the stage action listener only once: the flag is checked and set under the stage's
	 * lock, so repeated rebuilds add no more.
	 */
	private final void ensureActionListener(final Stage s)
	{
		boolean doIt;
		synchronized (s)
		{
			final String key = "actionListenerAdded"; //$NON-NLS-1$
			doIt = s.getUserData(key) == null;
			s.setUserData(key, Boolean.TRUE);
		}
		if (doIt)
		{
			s.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String cmd = e.getActionCommand();
					debugLog("Clicked: " + e.getSource() + " --> " + cmd); //$NON-NLS-1$ //$NON-NLS-2$
					// toggleDebug flips debugMode and rebuilds every frame.
					if ("toggleDebug".equals(cmd))
					{
						debugMode = !debugMode;
						refreshAllFrames(false);
					}
					else if (cmd.startsWith("chat:"))
					{
						// Sends the text after "chat:" to the server.
						getServer().send(null, cmd.substring("chat:".length())); //$NON-NLS-1$
					}
					else if (cmd.startsWith("/"))
					{
						// Commands starting with "/" run as chat functions in the stage's parent
						// frame; any other command is ignored.
						Frame f = ClientSettings.getParentFrame(s);
						getServer().executeChatFunction(cmd, null, f, false, false, false);
					}
				}
			});
		}
	}

	private final Queue<OverlayMessage> getOverlayQueue(Stage stage)
	{
		synchronized (stage)
		{
			final String key = "waOverlayQueue";
			Queue<OverlayMessage> queue = (Queue<OverlayMessage>) stage.getUserData(key);
			if (queue == null)
			{
				queue = new LinkedList<OverlayMessage>();
				stage.setUserData(key, queue);
			}
			return queue;
		}
	}

	private final void hideOverlay(Stage s)
	{
		Sprite overlay = s.getSprite(overlaySpriteId);
		if (overlay != null)
		{
			// Fades the overlay out over 100 ms; a stage without an overlay is left alone.
			FadeStep fade = new FadeStep(100, 0, true);
			// Once the fade stops, the next queued message gets its chance.
			fade.setStopObserver(new AnimationStepStopObserver()
			{
				public void animationStoped(Sprite s)
				{
					scheduleOverlayCheck();
				}
			});
			overlay.addAnimationStep(fade);
		}
	}

	private final void enqueueOverlay(String nick, String text)
	{
		synchronized (overlayQueue)
		{
			overlayQueue.add(new OverlayMessage(nick, text));
		}
		// Tries to show the head message right away; if it cannot, a later check picks it up.
		processOverlayQueue();
	}

	/**
	 * Runs processOverlayQueue 250 ms later.
	 */
	private final void scheduleOverlayCheck()
	{
		ClientSettings.runLater(250L, new Runnable()
		{
			public void run()
			{
				SolvaViaModule.this.processOverlayQueue();
			}
		});
	}

	/**
	 * Shows only the head message, which leaves the queue only once shown. It waits when no frame
	 * fits or the chosen frame still shows an overlay; hideOverlay and rebuilds schedule the next
	 * try.
	 */
	private final void processOverlayQueue()
	{
		synchronized (overlayQueue)
		{
			OverlayMessage m = overlayQueue.peek();
			if (m == null)
			{
				// no message
				return;
			}
			Whois2Frame f = null;
			// A message without a nick goes to the first open frame and waits while none is open.
			if (m.nick == null)
			{
				// get from window
				Vector<Whois2Frame> frames = getServer().getW2Manager().getOpenWhois2Frames();
				if (frames.isEmpty())
				{
					// no window
					return;
				}
				// Null nick: the first open frame is used whatever its active tab.
				f = frames.get(0);
			}
			else
			{
				// from message
				Vector<Whois2Frame> fl = getServer().getW2Manager().getOpenWhois2Frames(m.nick);
				// The first of the nick's frames on the room tab takes it. Without one, the nick's
				// profile on the room tab is requested; once it opens, its rebuild schedules another
				// check.
				for (Whois2Frame c : fl)
				{
					if (f == null && tabName.equals(c.getActiveTab()))
					{
						f = c;
					}
				}
				if (f == null)
				{
					// missing or wrong tab
					getServer().getW2Manager().requestProfile(m.nick, tabName, 0, false, false);
					return;
				}
			}
			// found frame
			Stage stage = f.getStage();
			// One overlay per stage at a time.
			if (stage.getSprite(overlaySpriteId) == null)
			{
				final Whois2Frame frame = f;
				ClientSettings.bringToFront(frame);
				// Removed under the queue lock only when it is actually shown.
				overlayQueue.remove(m);
				// show it
				// add background sprite
				ColorBoxSprite cbs = new ColorBoxSprite(5000, overlaySpriteId, new Color(127, 127, 127, 160),
						stage.getWidth(), stage.getHeight());
				// A translucent grey box covering the whole stage at z 5000.
				cbs.setAlignmentPoint(AlignmentPoint.TOP_LEFT);
				// Fades in from alpha 0 over 100 ms.
				cbs.addAnimationStep(new AnimationStep(0, 0, 0, 0));
				cbs.addAnimationStep(new AnimationStep(100, 0, 0));
				// "nothing" matches no branch of the stage action listener.
				cbs.setClickFunction("nothing");
				cbs.setMouseCursor(Cursor.getDefaultCursor());
				stage.addSprite(cbs);
				// textpanel
				final int lineBreakFontSize = 11;
				TextPanelSprite tp = new TextPanelSprite(5005, getServer(), "overlayText", 360, 120);
				tp.setGroupID(overlaySpriteId);
				tp.addAnimationStep(new AnimationStep(-20, 0));
				// The panel grows with its text up to 90% of the stage height.
				tp.setDynamicResizeHeightEnabled(true, stage.getHeight() * 9 / 10, true);
				TextPanel panel = tp.getPanel();
				panel.setParentWindow(ClientSettings.getParentFrame(stage));
				panel.setLineBreakFontSize(lineBreakFontSize);
				panel.print("°>{bgimagebox}overlaybox.path_worldtour<>CENTER<" + lineBreakFontSize + "K+9510>{padding}10<°");
				panel.print(m.text);
				stage.addSprite(tp);
			}
		}
	}

	/**
	 * Draws one sprite per item at its segment's slot, plus shop slot buttons in edit mode and
	 * slot labels in debug mode. A failing item is logged and skipped, and the rest continue. With
	 * no segments nothing is drawn.
	 */
	private final void addTreeItems(final SlotType kind, Vector<Protocol> items, TreeMap<Short, SegmentPlacement> segPlacements, Stage stage)
	{
		if (segPlacements.isEmpty())
		{
			// invisible room
			return;
		}
		// Edit mode is read once per call from stage user data.
		boolean editMode = isTreeEditActive(stage);
		Map<Short, String> configs = getConfigs(kind);
		String name = kind.name();
		for (Protocol g : items)
		{
			short id = -1;
			short seg = -1;
			byte slot = -1;
			SegmentInfo conf = null;
			try
			{
				id = g.getShort("SHORT_ID");
				// special case
				if (kind == SlotType.TOPPING)
				{
					// The topping always uses the smallest placement id, which is the topmost
					// segment.
					seg = segPlacements.firstKey();
				}
				else
				{
					// SEGMENT_ID here is a placement id; an unknown one fails this item and is
					// logged.
					seg = g.getShort("SEGMENT_ID");
				}
				SegmentPlacement placement = segPlacements.get(seg);
				conf = placement.segment;
				// load config
				Point point = null;
				// Without SLOT_ID the item sits at (0, 0) of its segment and slot stays -1 in its
				// ids; a slot past the list fails this item.
				if (g.contains("SLOT_ID"))
				{
					List<Point> points = conf.getSlotPoints(kind);
					slot = g.getByte("SLOT_ID");
					point = points.get(slot);
				}
				if (point == null)
				{
					point = new Point();
				}
				// Items of one kind in one segment share z = placement index + 1 + the kind's
				// ordinal, so kinds stack by enum order.
				int z = placement.index + 1 + kind.ordinal();
				// adds a group for editor prompt, text and image
				String anchor = segmentIdPrefix + seg;
				// The item's group is its segment sprite, so slot points are relative to that
				// segment.
				String confImage = configs.get(id);
				// Items without a configured image draw no sprite, but still get their editor
				// button and debug label.
				if (confImage != null)
				{
					String[] imgArr = confImage.split("<>");
					// Id KIND+seg:slot, which refreshCandleSprite looks up.
					ImageButtonSprite sprite = new ImageButtonSprite(z, name + seg + ":" + slot, "pics", imgArr, imgArr, getServer());
					sprite.setAutoSize(false);
					sprite.setClip(null);
					sprite.setSize(50, 50);
					sprite.setHitShape(null);
					sprite.setDestroyOnRemoveEnabled(true);
					sprite.setGroupID(anchor);
					// The topping hangs from its bottom onto the top of the segment.
					if (kind == SlotType.TOPPING)
					{
						sprite.setAlignmentPoint(AlignmentPoint.BOTTOM);
						sprite.setAttachmentPoint(AlignmentPoint.TOP);
					}
					sprite.addAnimationStep(new AnimationStep(point.x, point.y));
					stage.addSpriteDelayed(sprite);
				}
				// add slot selector for shop
				if (editMode && kind != SlotType.CANDLE)
				{
					// Candles get no editor button; other kinds get one 500 above the item that
					// opens the shop in select mode for this slot.
					KImage normal = loadImage("pics/xmas/editor/" + kind + ".png", stage);
					KImage hover = loadImage("pics/xmas/editor/" + kind + "_hover.png", stage);
					ImageSprite editorButton = new ImageSprite(z + 500, editorIdPrefix + kind + ":" + seg + ":" + slot, normal,
							hover, null, "chat:/shop sid~solvaViaItem:shop:selectmode:" + kind + ":" + seg + ":" + slot);
					editorButton.setGroupID(anchor);
					if (kind == SlotType.TOPPING)
					{
						editorButton.setAlignmentPoint(AlignmentPoint.BOTTOM);
						editorButton.setAttachmentPoint(AlignmentPoint.TOP);
					}
					editorButton.addAnimationStep(new AnimationStep(point.x, point.y));
					editorButton.setMouseCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					stage.addSpriteDelayed(editorButton);
				}
				// add debug info
				if (debugMode && kind != SlotType.TOPPING)
				{
					// Debug labels show config segment id and slot, coloured by kind: lametta
					// yellow, ornament cyan, candle light grey; toppings get none.
					Color textC = Color.RED;
					if (kind == SlotType.LAMETTA)
					{
						textC = Color.YELLOW;
					}
					else if (kind == SlotType.ORNAMENT)
					{
						textC = Color.CYAN;
					}
					else if (kind == SlotType.CANDLE)
					{
						textC = Color.LIGHT_GRAY;
					}
					TextSprite sprite = new TextSprite(z + 100, conf.id + ":" + slot, 12, 0, textC, Color.BLACK);
					sprite.setGroupID(anchor);
					sprite.addAnimationStep(new AnimationStep(point.x, point.y));
					stage.addSpriteDelayed(sprite);
				}
			}
			catch (Exception e)
			{
				// Logs whatever ids were read before the failure; -1 means not reached.
				debugLog(name + ": seg:" + seg + ",segT:" + (conf == null ? null : Short.valueOf(conf.id)) + ",slot:" + slot + ",id:"
						+ id);
				GroupChat.debug(e);
			}
		}
	}

	public String getModuleID()
	{
		return "solvavia";
	}

	public boolean ignoreForReuseWindowCount()
	{
		return false;
	}

	public boolean makesLayoutChanges()
	{
		return false;
	}

	private final void debugLog(String text)
	{
		// Logs only when client debug output is on, prefixed by this instance's hash code.
		if (ClientSettings.debugEnabled)
		{
			GroupChat.debug(this.hashCode() + ": " + text);
		}
	}

	/**
	 * Null until ROOM_CONFIG sets this kind.
	 */
	private final Map<Short, String> getConfigs(SlotType kind)
	{
		return configsByKind.get(kind);
	}

	private final void setConfigs(SlotType kind, Map<Short, String> configs)
	{
		configsByKind.put(kind, configs);
	}

	/**
	 * Edit mode is wanted when the pointer is over a segment sprite with candle slots or over a
	 * sprite grouped under one.
	 */
	private final void updateEditModeHover(Whois2Frame frame)
	{
		Stage s = frame.getStage();
		// With the pointer outside the stage, edit mode is switched off.
		Point p = s.getMousePosition();
		boolean allow = false;
		if (p != null)
		{
			for (Sprite sprite : s.getSpritesAt(p.x, p.y))
			{
				// direct hover or hover on user data
				String id = sprite.getID();
				if (id != null
						&& (id.startsWith(segmentIdPrefix) && sprite.getUserData("hasCandles") == Boolean.TRUE))
				{
					allow = true;
					break;
				}
				String groupId = sprite.getGroupID();
				if (groupId != null
						&& (groupId.startsWith(segmentIdPrefix) && s.getSprite(groupId).getUserData("hasCandles") == Boolean.TRUE))
				{
					allow = true;
					break;
				}
			}
		}
		// The request is checked and applied with a delay by setTreeEditMode.
		setTreeEditMode(frame, allow);
	}

	private final void setTreeEditMode(final Whois2Frame frame, boolean edit)
	{
		Stage s = frame.getStage();
		// Even when requested, edit mode is refused on others' rooms, while input is disabled, or
		// while an overlay shows.
		if (edit)
		{
			if (!getServer().getNick().equals(frame.getLastViewedNick()))
			{
				// display only own tree
				edit = false;
			}
			else if (!isInputEnabled(s))
			{
				// display only if shown
				edit = false;
			}
			else if (s.getSprite(overlaySpriteId) != null)
			{
				// display only if there is no overlay
				edit = false;
			}
		}
		final boolean editModeFinal = edit;
		final String key = "U" + frame.getName(); //$NON-NLS-1$
		// Debounced per frame: each call cancels the pending task and schedules a new one 50 ms
		// later, so only the last move counts.
		ClientSettings.cancelTask(key);
		ClientSettings.schedule(new NamedDelayedTask(50L, key, new Runnable()
		{
			public void run()
			{
				final Stage s = frame.getStage();
				// Rebuilds only when the state changes, so pointer moves within one state cost
				// nothing.
				if (editModeFinal != isTreeEditActive(s))
				{
					// Stored before the rebuild so addTreeItems reads the new mode.
					s.setUserData(treeEditKey, editModeFinal);
					refreshFrame(frame, false);
				}
			}
		}));
	}

	private final boolean isTreeEditActive(Stage s)
	{
		return Boolean.TRUE.equals(s.getUserData(treeEditKey));
	}

	private final boolean isInputEnabled(Stage s)
	{
		return Boolean.TRUE.equals(s.getUserData(inputEnabledKey));
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void setInitialized(boolean v)
	{
		this.initialized = v;
		debugLog("initialized: " + v); //$NON-NLS-1$
	}

	/**
	 * Handles only "solvavia closeoverlay". From a Whois2Frame only its overlay closes; otherwise
	 * every open frame's overlay closes.
	 */
	public boolean handle(String action, String cmd, String params, Frame frame, String origCmd)
	{
		boolean ok = false;
		if ("solvavia".equals(action) && //$NON-NLS-1$
				"closeoverlay".equals(cmd)) //$NON-NLS-1$
		{
			ok = true;
			if (frame instanceof Whois2Frame)
			{
				hideOverlay(((Whois2Frame) frame).getStage());
			}
			else
			{
				for (Whois2Frame f : getServer().getW2Manager().getOpenWhois2Frames())
				{
					hideOverlay(f.getStage());
				}
			}
		}
		return ok;
	}

	public void setConnected(boolean b)
	{
	}

	private KImage loadImage(String s, Stage stage)
	{
		return getServer().getImageFromCacheOrInitAsyncLoading(s, stage);
	}

	/**
	 * A null nick means the message goes to the first open frame.
	 */
	public static class OverlayMessage
	{
		public String nick;
		public String text;

		public OverlayMessage(String nick, String text)
		{
			this.nick = nick;
			this.text = text;
		}
	}
}
