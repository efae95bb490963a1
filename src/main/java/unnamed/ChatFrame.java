package unnamed;

import javax.swing.JFrame;

/**
 * The window kind the client's windows share.
 */
public class ChatFrame extends JFrame {
	private static final long serialVersionUID = 1L;
}
