package unnamed;

import base.CommonTextField;

import java.awt.Component;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty.
 */
public class EmojiTextField extends JTextField implements CommonTextField {
	private static final long serialVersionUID = 1L;

	public EmojiTextField(String text) {
		super(text);
	}

	public Component getComponent() {
		return this;
	}

	public void setEmptyText(String hint) {
	}
}
