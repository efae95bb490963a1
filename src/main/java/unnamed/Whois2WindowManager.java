package unnamed;

import base.GroupChat;
import base.module.Protocol;
import base.module.Server;
import base.whois2.Whois2Frame;
import base.whois2.Whois2Manager;
import base.whois2.Whois2Profile;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Manages the Whois2 frames and forwards profile requests to the profile
 * cache.
 */
public class Whois2WindowManager implements Whois2Manager
{
    /**
     * Frame id to frame. Single calls are synchronized; loops over the frames run over a copy of
     * the values taken under the map's lock.
     */
    private final Map<Integer, Whois2Frame> frames = Collections.synchronizedMap(new HashMap<Integer, Whois2Frame>());
    private Protocol protocol;
    private GroupChat chat;
    /**
     * The active frame can stay set after its entry was removed from frames. openFrame,
     * wasRequested and pushProfileToWindows put it back.
     */
    private Whois2Frame activeFrame;
    private Whois2ProfileCache profileLoader;

    public Whois2WindowManager(final Server server, final Protocol protocol)
    {
        chat = (GroupChat) server;
        this.protocol = protocol;
        profileLoader = new Whois2ProfileCacheImpl(this);
    }

    /**
     * Shows the active frame again if it was closed, else opens a new frame,
     * and returns the id of the active frame
     */
    public synchronized int openFrame()
    {
        // A new frame is created when there is no active frame or the active one is still
        // registered. Only an active frame that was removed from frames is shown again and
        // registered under its old id.
        if (activeFrame == null || frames.containsKey(new Integer(activeFrame.frameID)))
        {
            /** Create the frame */
            Whois2Frame newFrame = new Whois2Frame(nextFrameId(), this);
            /** Init the frame, for subscription **/
            newFrame.init(chat, protocol);
            /** Add to frames */
            frames.put(new Integer(newFrame.frameID), newFrame);
            /** Add as new active frame */
            activeFrame = newFrame;
        }
        else
        {
            activeFrame.setVisible(true);
            frames.put(new Integer(activeFrame.frameID), activeFrame);
        }

        return activeFrame.getID();

    }

    /**
     * @return the lowest frame id not in use
     */
    private final int nextFrameId()
    {
        // Returns the lowest free id, so closed ids are reused. With frames 0, 1 and 3 open, the
        // result is 2.
        int index = 0;
        while (frames.containsKey(new Integer(index)))
        {
            index++;
        }
        return index;
    }

    /**
     * Closes the given frame
     */
    @Override
    public synchronized void windowClosed(final int frameIndex)
    {
        /** Get the key */
        final Integer key = new Integer(frameIndex);
        /** Is it opened? */
        if (frames.containsKey(key))
        {
            /** Remove it */
            final Whois2Frame removed = frames.remove(key);
            /** If it is the active frame */
            if (activeFrame != null && removed != null && activeFrame.frameID == removed.frameID && frames.size() > 0)
            {
                /** Switch to other windows */
                activeFrame = frames.values().iterator().next();
            }
        }
    }

    /** Interface Implementation */

    /**
     * Requests a profile for the active frame, or without target if there is
     * none
     */
    @Override
    public void requestProfile(final String nick, final String tab, final int page, final boolean newTarget,
                               final boolean getAll)
    {
        // -1 stands for no target frame. updateOnlyCenterColumn and adminGetAllFromCache are
        // always false from here.
        requestProfile(nick, tab, page, activeFrame == null ? -1 : activeFrame.getID(), newTarget, false, getAll, false);
    }

    /**
     * As above, without a display tab
     */
    @Override
    public void requestProfile(final String nick, final int windowId, final boolean newTarget, final boolean getAll)
    {
        // A null tab makes the later overload fall back to the target frame's active tab.
        requestProfile(nick, null, 0, windowId, newTarget, false, getAll, false);
    }

    /**
     * This method requests a profile for the given nick. The frame coming with
     * the request can be used for finding the correct profile data
     */
    @Override
    public void requestProfile(final String nick, final String displayTab, final int page, final int targetFrameId,
                               final boolean openNewTarget, final boolean updateOnlyCenterColumn,
                               final boolean getAll, final boolean adminGetAllFromCache)
    {
        // sourceId is null here, so SOURCEID is sent as null.
        requestProfile(nick, displayTab, page, targetFrameId, openNewTarget, updateOnlyCenterColumn, getAll,
                       adminGetAllFromCache, null);
    }

    /**
     * This method requests a profile for the given nick. The frame coming with
     * the request can be used for finding the correct profile data
     */
    @Override
    public void requestProfile(final String nick, final String displayTab, final int page, final int targetFrameId,
                               final boolean openNewTarget, final boolean updateOnlyCenterColumn,
                               final boolean getAll, final boolean adminGetAllFromCache, final String sourceId)
    {
        /** Get the frame for the given targetFrameId */
        if (activeFrame == null)
        {
            /** Request profile, no active frame */
            requestProfile(nick, false, 0, 0, 0, 0, 0, -1, null, displayTab, 0,
                           openNewTarget, false, getAll, adminGetAllFromCache, sourceId);
        }
        else
        {
            // With -1 or an id not in frames, the active frame's data is used. An unknown id is
            // still sent to the server unchanged.
            Whois2Frame targetFrame = activeFrame;
            int realTargetFrameId = targetFrameId;
            if (targetFrameId == -1)
            {
                realTargetFrameId = activeFrame.getID();
            }
            else
            {
                if (frames.containsKey(new Integer(targetFrameId)))
                {
                    targetFrame = frames.get(new Integer(targetFrameId));
                }
            }
            /** If no tab is specified, use current */
            String tab = displayTab;
            if (tab == null && targetFrame != null)
            {
                tab = targetFrame.getActiveTab();
            }
            /**
             * Request a profile from the loader, with data from the given frame
             * if existing
             */
            final String lastViewedNick = targetFrame.getLastViewedNick();

            // requestMissing is false, so this call only reads or prepares the cached profile. The
            // request below is what reaches the server.
            final Whois2Profile profile = profileLoader.getOrRequestProfile(nick, realTargetFrameId,
                                                                            lastViewedNick, false, tab, page,
                                                                            getAll, sourceId);

            /** Hashcodes for the the profile, if it has one */
            final boolean hasProfile = profile != null;
            // Without a cached profile every hash is 0, and VALID is sent as false.
            final int knownTabHash = hasProfile ? profile.getTabHash() : 0;
            final int knownHeaderHash = hasProfile ? profile.getHeaderHash() : 0;
            final int knownLeftHash = hasProfile ? profile.getLeftHash() : 0;
            final int knownMiddleHash = hasProfile ? profile.getMiddleHash(tab) : 0;
            final int knownRightHash = hasProfile ? profile.getRightHash() : 0;

            /** Update the given frame */
            if (hasProfile && profile.getHeader() != null)
            {
                // When the nick is already the last viewed one, only the center column is redrawn.
                targetFrame.updateProfile(nick, tab, lastViewedNick.equals(nick) || updateOnlyCenterColumn);
            }

            /** Request profile with given data to be verified server side */
            requestProfile(nick, hasProfile, knownTabHash, knownHeaderHash, knownLeftHash, knownMiddleHash,
                           knownRightHash, realTargetFrameId, lastViewedNick, tab, page, openNewTarget,
                           updateOnlyCenterColumn, getAll, adminGetAllFromCache, sourceId);
        }
    }

    /**
     * This method requests a profile for the given nick. The frame coming with
     * the request can be used for finding the correct profile data
     */
    @Override
    public void requestProfile(final String nick, final boolean hasProfile,
                               final int knownTabHash, final int knownHeaderHash, final int knownLeftHash,
                               final int knownMiddleHash, final int knownRightHash, final int targetFrameId,
                               final String lastViewedNick, final String displayTab, final int page,
                               final boolean openNewTarget,
                               final boolean updateOnlyCenterColumn,
                               final boolean getAll,
                               final boolean adminGetAllFromCache,
                               final String sourceId)
    {
        /** Build the request */
        final Protocol req = chat.protocol.newProtocol("REQUEST_W2");
        req.setString("NICK", nick);
        req.setBoolean("ONLY_CENTER_COLUMN", updateOnlyCenterColumn);

        /** The selected tab goes into its own sub protocol */
        final Protocol tabProt = req.newProtocol("W2_SELECTED_CENTER_TAB");
        // The STRING_ID of tabProt is set only after the frame lookup further down.
        req.set("W2_SELECTED_CENTER_TAB", tabProt);
        // The page is narrowed to short.
        req.setShort("PAGE", (short) page);

        /** This constructs and adds the hashcodes of the known profile parts */
        final Protocol hashProtocol = req.newProtocol("W2_HASHCODES");
        // VALID false tells the server the hash values below carry no known profile.
        hashProtocol.setBoolean("VALID", hasProfile);

        hashProtocol.setInt("HASH_W2_TABS", knownTabHash);
        hashProtocol.setInt("HASH_W2_HEADER", knownHeaderHash);
        hashProtocol.setInt("HASH_W2_LEFTCOLUMN", knownLeftHash);
        hashProtocol.setInt("HASH_W2_CENTERCOLUMN", knownMiddleHash);
        hashProtocol.setInt("HASH_W2_RIGHTCOLUMN", knownRightHash);
        req.set("W2_HASHCODES", hashProtocol);

        /** Add the target frame id, so the server knows to which windows send */
        req.setInt("W2_TARGET_WINDOW_ID", targetFrameId);
        // openNewTarget takes precedence over -1. With id -1, true gives "newTargetRequested" and
        // false gives "noTarget".
        req.setConst("W2_TARGET_WINDOW_ID_FLAGS", openNewTarget ? "newTargetRequested" : targetFrameId == -1 ? "noTarget" : "regularTarget");
        req.setString("CLOSED", lastViewedNick);
        try
        {
        	// Exceptions from these three setters are swallowed, so the request is still sent
        	// without them.
        	req.setBoolean("FORCE_NO_MISSING", getAll);
        	req.setBoolean("ADMIN_NO_MISSING", adminGetAllFromCache);
        	// This is false only for a plain repeat of the last viewed nick, without a new target
        	// and without center-only.
        	req.setBoolean("WAS_REQUESTED", openNewTarget || updateOnlyCenterColumn || !nick.equals(lastViewedNick));
        }
        catch (final Exception e)
        {

        }

        /** Add the requested nick to the window, but not to the loader */
        Whois2FrameCallback callback = frames.get(new Integer(targetFrameId));
        // A target id that is not registered, such as -1, falls back to the active frame.
        if (callback == null)
        {
            callback = activeFrame;
        }
        if (callback != null)
        {
            // The mark is what wasRequested and pushProfileToWindows check when the answer
            // arrives.
            callback.setRequested(nick);
        }

        /**
         * Add the selected tab
         */
        if (callback != null && displayTab == null)
        {
            // If there is no callback and displayTab is null, STRING_ID is set to null.
            tabProt.setString("STRING_ID", callback.getActiveTab());
        }
        else
        {
            tabProt.setString("STRING_ID", displayTab);
        }
        try
        {
            // Any exception here is swallowed, so the request is still sent.
            req.setString("SOURCEID", sourceId);
        }
        catch (Exception e)
        {

        }

        /** Send the request */
        chat.put(req);
    }

    /** Returns if an entry for the given nick was requested on the given frame */
    @Override
    public boolean wasRequested(final String nick, final int id)
    {
        // This loop checks the nick only on the frame with the given id. It runs over a copy,
        // which the map takes under its lock, so frames opened or closed meanwhile do not break it.
        for (final Whois2FrameCallback callback : new Vector<Whois2Frame>(frames.values()))
        {
            if (callback.getID() == id && callback.wasRequested(nick))
            {
                return true;
            }
        }
        /** Have and use that one to display */
        if (activeFrame != null && activeFrame.getID() == id)
        {
            // If the id is the active frame's id, that frame is put back into frames and true is
            // returned for any nick.
            frames.put(new Integer(activeFrame.getID()), activeFrame);
            return true;
        }
        return false;
    }

    /**
     * Pushes the profile to other frames, having the nick requested as well
     */
    @Override
    public void pushProfileToWindows(final String nick, int frameId, final String displayTab, final boolean wasRequested)
    {
        /*
         * Remember the last viewed nick of the active frame
         */
        String lastActiveNick = null;
        if (activeFrame != null)
        {
            // This is read before openFrame can replace activeFrame, so the event carries the
            // previous nick.
            lastActiveNick = activeFrame.getLastViewedNick();
        }
        /** Have and use that one to display */
        if (activeFrame != null && activeFrame.getID() == frameId)
        {
            // Putting the active frame back first keeps a closed active frame from causing a new
            // one to open below.
            frames.put(new Integer(activeFrame.getID()), activeFrame);
        }
        /**
         * If the requested frame does not exist, open the next one
         */
        boolean openNew = false;
        // An unknown id, including -1 from SERVE_W2_NEW_WINDOW, opens a frame. openNew makes that
        // frame display the profile without a requested mark.
        if (!frames.containsKey(new Integer(frameId)))
        {
            /** Open a new frame */
            frameId = openFrame();
            openNew = true;
        }
        /**
         * Check all the active frames, if one has this profile requested and
         * open, set it to the profile else check all other visible frames
         * having the popup tab selected
         */
        Whois2Frame actual = null;
        try
        {
            // A copy taken under the map's lock, as in wasRequested.
            for (Iterator iterator = new Vector<Whois2Frame>(frames.values()).iterator(); iterator.hasNext();)
            {
                actual = (Whois2Frame) iterator.next();
                if (actual.getID() == frameId && (openNew || actual.wasRequested(nick)))
                {
                    /**
                     * Has now the profile and is new or requested, set its
                     * values
                     */
                    actual.displayProfile(nick, displayTab);
                    if (wasRequested)
                    {
                        // Only a requested push focuses the frame.
                        ClientSettings.bringToFront(actual);
                    }
                }
                else if (displayTab != null && displayTab.equals(actual.getActiveTab()))
                {
                    // Other frames showing the same tab are refreshed with this nick.
                    actual.updateProfile(nick, displayTab);
                }
            }
        }
        catch (final Exception e)
        {
            // One failure ends the loop, so frames after the failing one are not updated in this
            // call.
            System.err.println("Error opening w2Frame: " + actual);
            e.printStackTrace();
            /** Failed to open this frame */
            if (actual != null)
            {
                // The failing frame is removed by value and then disposed.
                frames.values().remove(actual);
                actual.dispose();
            }
        }
        // The event fires even after a failure. It carries the old and new nick.
        GroupChat.propertySupport.firePropertyChange(new PropertyChangeEvent(activeFrame,
                                                                             "W2_UPDATED",
                                                                             lastActiveNick,
                                                                             nick));
    }

    @Override
    public void updateLastActiveWindow(final String displayTab)
    {
        if (activeFrame != null)
        {
            activeFrame.updateProfile(activeFrame.getLastViewedNick(), displayTab);
        }
    }

    /**
     * Returns a new profile or gets one from the cache
     */
    @Override
    public Whois2Profile getProfile(final String nick, final int frameId, final String lastViewedNick,
                                    final boolean requestMissing, final String displayTab, final int page,
                                    final boolean getAll, final String sourceId)
    {
        return profileLoader.getOrRequestProfile(nick, frameId, lastViewedNick, requestMissing, displayTab, page, getAll, sourceId);
    }

    /**
     * Returns the cached profile or null
     */
    @Override
    public Whois2Profile getProfile(final String nick)
    {
        return profileLoader.getProfile(nick);
    }

    /**
     * Passes the protocol to the profile loader together with its target
     * frame id.
     */
    @Override
    public void treatMessage(final Protocol protocol)
    {
        // The default is 0. SERVE_W2_NEW_WINDOW maps to -1, which makes pushProfileToWindows open
        // a new frame.
        int frameId = 0;
        /** If the protocol has the SERVE_W2_NEW_WINDOW id, open new */
        if (protocol.isType("SERVE_W2_NEW_WINDOW"))
        {
            frameId = -1;
        }
        else if (protocol.contains("W2_TARGET_WINDOW_ID"))
        {
            frameId = protocol.getInt("W2_TARGET_WINDOW_ID");
        }
        profileLoader.treatMessage(protocol, frameId);
    }

    @Override
    public String getLastViewedNick()
    {
        if (activeFrame != null)
        {
            return activeFrame.getLastViewedNick();
        }
        return null;
    }

    @Override
    public void clearCache()
    {
        profileLoader.clearCache();
    }

    @Override
    public void upateCache()
    {
        /**
         * Inform all the frames that the cache has changed
         */
        profileLoader.refreshFrames();
    }

    /**
     * @return the frames
     */
    @Override
    public Vector<Whois2Frame> getOpenWhois2Frames()
    {
        return getOpenWhois2Frames(null);
    }

    /**
     * @return the frames
     */
    @Override
    public Vector<Whois2Frame> getOpenWhois2Frames(final String nick)
    {
        final Vector<Whois2Frame> r;
        // Only the copy happens under the lock. The isShowing checks run on the copy.
        synchronized (frames)
        {
            r = new Vector<Whois2Frame>(frames.values());
        }
        final Iterator<Whois2Frame> it = r.iterator();
        while (it.hasNext())
        {
            final Whois2Frame frame = it.next();
            // A null nick keeps every showing frame. Otherwise only frames whose last viewed nick
            // equals it are kept.
            if (frame == null || !frame.isShowing() || (nick != null && !nick.equals(frame.getLastViewedNick())))
            {
                it.remove();
            }
        }
        return r;
    }
}
