package base;

import base.module.Server;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * A flat button drawn in a colour theme.
 */
public class GraphicalButton extends JComponent {
	private static final long serialVersionUID = 1L;

	public GraphicalButton(Server server, String label) {
	}

	public void addActionListener(ActionListener l) {
	}

	public void applyColorTheme(String theme, Object textColor, Object backgroundColor) {
	}

	public void setCooldownInterval(long ms) {
	}

	public void setHeight(int h) {
	}

	public void setWidth(int w) {
	}
}
