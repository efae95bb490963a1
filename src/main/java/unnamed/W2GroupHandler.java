/*
 * Handles SERVE_W2GROUP messages by reading a title and three text panels from the protocol and
 * showing them in a Whois2Window, keeping one window per STRING_ID. The windows table links each
 * identifier to its window: treat adds entries and windowClosed removes them, so a closed group
 * gets a fresh window on its next message. init must run before requestGroup, which builds a
 * REQUEST_W2GROUP and sends it through the server.
 */
package unnamed;

import base.GroupChat;
import base.TextPanelText;
import base.module.Protocol;
import base.module.Server;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;

/**
 * Handles W2 group messages and keeps one window per group id.
 */
public class W2GroupHandler implements MessageHandler, WindowListener
{
    /**
     * Raw table from STRING_ID to Whois2Window, so every read needs a cast.
     */
    private final Hashtable windows = new Hashtable();
    private Server server;
    private Protocol protocol;

    public void init(final Server server, final Protocol protocol)
    {
        this.server = server;
        this.protocol = protocol;
    }

    public void show()
    {
    }

    public String getMessageType()
    {
        return "SERVE_W2GROUP";
    }

    public boolean treat(final Protocol protocol)
    {
        // Any other message type returns false and leaves the windows untouched.
        if (!protocol.isType(getMessageType()))
        {
            return false;
        }
        final String identifier = protocol.getString("STRING_ID");

        final String title = protocol.getString("TITLE");
        final TextPanelText header = getTextPanel(protocol, "W2GROUP_HEADER");
        final TextPanelText left = getTextPanel(protocol, "W2GROUP_LEFT_COLUMN");
        final TextPanelText center = getTextPanel(protocol, "W2GROUP_CENTER_COLUMN");

        final Whois2Window w2frame;
        if (windows.containsKey(identifier))
        {
            w2frame = (Whois2Window) windows.get(identifier);
        }
        else
        {
            // Registering this listener is what lets windowClosed drop the entry; without it a
            // closed window would stay in the table and be reused.
            w2frame = new Whois2Window(identifier, server);
            w2frame.addWindowListener(this);
            windows.put(identifier, w2frame);
        }

        w2frame.setContent(title, header, left, center);

        w2frame.setVisible(true);

        return true;
    }

    /**
     * Returns null when the key's sub-protocol is absent, so setContent can receive null panels.
     */
    private final TextPanelText getTextPanel(final Protocol p, final String key)
    {
        final Protocol group = p.get(key);
        if (group == null)
        {
            return null;
        }
        else
        {
            return TextPanelText.getTextPanelText(group.get("TEXTPANELTEXT"));
        }
    }

    public void actionPerformed(final ActionEvent event)
    {
    }

    @Override
    public void windowActivated(final WindowEvent event)
    {
    }

    @Override
    public void windowClosed(final WindowEvent event)
    {
        if (event.getSource() instanceof Whois2Window)
        {
            // The entry is removed only if getNick returns the identifier the window was created
            // with.
            final String identifier = ((Whois2Window) event.getSource()).getNick();
            windows.remove(identifier);
        }
    }

    @Override
    public void windowClosing(final WindowEvent event)
    {
    }

    @Override
    public void windowDeactivated(final WindowEvent event)
    {
    }

    @Override
    public void windowDeiconified(final WindowEvent event)
    {
    }

    @Override
    public void windowIconified(final WindowEvent event)
    {
    }

    @Override
    public void windowOpened(final WindowEvent event)
    {
    }

    public void requestGroup(final int group, final String identifier, final int memberType, final int page, final String sourceId)
    {
        // Needs init first, since protocol and server are null before it; the server must be a
        // GroupChat or the cast below fails.
        final Protocol p = protocol.newProtocol("REQUEST_W2GROUP");
        p.setString("STRING_ID", identifier);
        p.setInt("INT_ID", group);
        // Both are narrowed to short, so 40000 arrives as -25536.
        p.setShort("PAGE", (short) page);
        p.setShort("MEMBERTYPE", (short) memberType);
        p.setString("SOURCEID", sourceId);
        ((GroupChat) server).put(p);
    }
}
