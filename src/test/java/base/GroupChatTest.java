/*
 * Tests the client's start-up, a lost connection, and how outgoing text becomes commands. The
 * first two tests run against ChatTestSupport's server. The others use Recording, which keeps each
 * message that put would write and never connects; lastText reads the TEXT of the newest message
 * kept.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.module.Protocol;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import standin.ChatServer;

public class GroupChatTest {
	/** A client that keeps what it would write to the server. */
	static class Recording extends GroupChat {
		final List<Protocol> sent = new ArrayList<Protocol>();

		Recording() {
			super("localhost", 1, "alice");
		}

		@Override
		public void put(Protocol p) {
			sent.add(p);
		}

		String lastText() {
			return sent.get(sent.size() - 1).getString("TEXT");
		}
	}

	@Test
	public void mainOpensTheChannelWindowAndLogsIn() throws Exception {
		ChatTestSupport.startServer();
		// Takes the host, port, nick and channel. The test waits first for a showing channel
		// window titled Lobby, then for the server to hold exactly one session, alice's, in Lobby.
		GroupChat.main(new String[] { "localhost", String.valueOf(ChatTestSupport.port), "alice", "Lobby" });
		ChatTestSupport.waitFor("the channel window", new Callable<Boolean>() {
			public Boolean call() {
				for (Frame f : Frame.getFrames()) {
					if (f instanceof GroupFrame && f.isShowing() && f.getTitle().equals("Lobby")) {
						return true;
					}
				}
				return false;
			}
		});
		ChatTestSupport.waitFor("the login", new Callable<Boolean>() {
			public Boolean call() {
				List<ChatServer.Session> s = ChatTestSupport.server.sessions();
				return s.size() == 1 && "alice".equals(s.get(0).nick) && "Lobby".equals(s.get(0).channel);
			}
		});
		ChatTestSupport.server.stop();
	}

	@Test
	public void aLostConnectionIsNoticed() throws Exception {
		ChatTestSupport.startServer();
		final ChatTestSupport.Client chat = ChatTestSupport.connect("alice");
		assertTrue(chat.hasActiveGroupsIntern());
		ChatTestSupport.server.stop();
		ChatTestSupport.waitFor("the lost connection", new Callable<Boolean>() {
			public Boolean call() {
				// Stopping the server must clear the active-groups state and put getrennt into the
				// channel title.
				return !chat.hasActiveGroupsIntern() && chat.channel.getTitle().contains("getrennt");
			}
		});
	}

	@Test
	public void anObserverTakesItsAppletCommandOthersAreSent() {
		Recording chat = new Recording();
		final List<String> handled = new ArrayList<String>();
		chat.addAppletCommandObserver("solvavia", new AppletCommandObserver() {
			public boolean handle(String action, String cmd, String params, Frame frame, String origCmd) {
				handled.add(action + "|" + cmd + "|" + params);
				return "closeoverlay".equals(cmd);
			}
		});
		// The observer gets the action, then the command and parameters split at the first colon.
		// It returns true for closeoverlay, which keeps that text from being sent.
		chat.sendWithAppletCommands("/solvavia closeoverlay", null);
		assertEquals("[solvavia|closeoverlay|]", handled.toString());
		assertTrue(chat.sent.isEmpty());
		// Returning false passes the whole text on unchanged, and so does an action that has no
		// observer.
		chat.sendWithAppletCommands("/solvavia openpresent:bob:3", null);
		assertEquals("solvavia|openpresent|bob:3", handled.get(1));
		assertEquals("/solvavia openpresent:bob:3", chat.lastText());
		chat.sendWithAppletCommands("/unknown x", null);
		assertEquals("/unknown x", chat.lastText());
	}

	@Test
	public void wIsSentAsW2OnlyWhileTheSettingIsOn() {
		Recording chat = new Recording();
		chat.send("Lobby", "/w bob");
		assertEquals("/w bob", chat.lastText());
		Protocol config = new Protocol("APPLET_CONFIG");
		Protocol e = config.newProtocol("CONFIG_ENTRY");
		e.setConst("APPLET_INT_CONFIG_KEY", "w2MapWToW2");
		e.setInt("INT_VALUE", 1);
		config.addToArray("CONFIG_ENTRY", e);
		// After the config setting w2MapWToW2 is set to 1 and dispatched as a decoded message, /w
		// is sent as /w2.
		chat.dispatch(Protocol.decodeFromString(config.encodeInString(config)));
		chat.send(null, "/w bob");
		assertEquals("/w2 bob", chat.lastText());
		// A null channel sends to the last channel used, and /wer keeps its text because only /w
		// itself is rewritten.
		assertEquals("Lobby", chat.getLastSendChannelName());
		chat.send(null, "/wer ist da");
		assertFalse(chat.lastText().startsWith("/w2"));
	}
}
