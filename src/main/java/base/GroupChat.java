package base;

import base.module.Channel;
import base.module.Protocol;
import base.module.Server;
import base.whois2.Whois2Manager;

import java.awt.Component;
import java.awt.Frame;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.ChatFrame;

/**
 * The chat client core.
 */
public class GroupChat implements Server {
	public static PropertyChangeSupport propertySupport = new PropertyChangeSupport(GroupChat.class);

	/** The factory of new messages. */
	public Protocol protocol = new Protocol("");

	public static void debug(Object o) {
		System.err.println(o);
	}

	public static void setInnerSize(ChatFrame frame, int width, int height) {
	}

	public void put(Protocol p) {
	}

	public void send(String channel, String text) {
	}

	public String getLastSendChannelName() {
		return null;
	}

	public void addAppletCommandObserver(String action, AppletCommandObserver observer) {
	}

	public void executeChatFunction(String text, Channel channel, Frame frame, boolean quiet, boolean userInput, boolean forced) {
	}

	public void sendWithAppletCommands(String text, Frame frame) {
	}

	public void visitMe(String nick, Frame frame, String tab, String command, boolean newWindow) {
	}

	public ClientConfig getClientConfig() {
		return null;
	}

	public KImage getImageFromCacheOrInitAsyncLoading(String path, Component observer) {
		return null;
	}

	public String getNick() {
		return null;
	}

	public Protocol getProtocolTranscoder() {
		return protocol;
	}

	public Whois2Manager getW2Manager() {
		return null;
	}

	public void showURL(String url, String target) {
	}

	public Enumeration getOpenButOverFrames() {
		return new Vector().elements();
	}

	public void rejoinChannel(String channel) {
	}

	public boolean hasActiveGroupsIntern() {
		return false;
	}
}
