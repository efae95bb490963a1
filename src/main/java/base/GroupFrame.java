/*
 * Builds the Swing window for one chat channel and ties it to the GroupChat passed in. The
 * window's text field sends each non-blank line to that GroupChat along with this frame. When the
 * window is disposed, the frame reports its own closing to the same GroupChat.
 */
package base;

import base.module.Channel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JTextField;

import unnamed.ChatFrame;
import unnamed.WindowRegistry;

/**
 * The channel window, titled with its channel: Enter sends the input line through the applet
 * commands. Closing it ends the client.
 */
public class GroupFrame extends ChatFrame implements Channel {
	private static final long serialVersionUID = 1L;
	private final String channelName;
	final JTextField input = new JTextField();

	public GroupFrame(String channelName, final GroupChat chat) {
		this.channelName = channelName;
		setTitle(channelName);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		input.setPreferredSize(new Dimension(420, 28));
		getContentPane().add(input, BorderLayout.CENTER);
		// Both anonymous listeners capture the chat argument, so the frame keeps no field for it.
		input.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = input.getText();
				// Blank or whitespace-only input is ignored and stays in the field. Otherwise the
				// field is cleared and the trimmed text is sent, so "  hi " goes out as "hi".
				if (text.trim().length() > 0) {
					input.setText("");
					chat.sendWithAppletCommands(text.trim(), GroupFrame.this);
				}
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// windowClosed only fires after dispose, and DISPOSE_ON_CLOSE makes the close
				// button dispose, so closing the window reaches channelClosed.
				chat.channelClosed(GroupFrame.this);
			}
		});
		// Packing comes after the field is added, so the field's 420 by 28 preferred size counts
		// in the frame's size.
		pack();
		WindowRegistry.register(this);
	}

	public String getChannelName() {
		return channelName;
	}
}
