package base;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyListener;

/**
 * A one-line text field that shows a grey hint while it is empty.
 */
public interface CommonTextField {
	Component getComponent();

	String getText();

	void setText(String text);

	void setEmptyText(String hint);

	void setFont(Font font);

	void addKeyListener(KeyListener l);

	void requestFocus();
}
