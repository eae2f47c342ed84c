/* Stand-in for the host program's rs.evvinor.swing.PzButton (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/** Button with a window-wide keyboard shortcut; '|' in its text breaks the line. */
public class PzButton extends JButton {
	private static final long serialVersionUID = 1L;
	private static final String CLICK = "PzButton.click";
	private KeyStroke shortcut;

	public PzButton() {
		super();
	}

	public PzButton(String text) {
		super();
		setText(text);
	}

	@Override
	public void setText(String text) {
		if (text != null && text.indexOf('|') >= 0 && !text.startsWith("<html>")) {
			text = "<html><center>" + text.replace("|", "<br>") + "</center></html>";
		}
		super.setText(text);
	}

	/** Shortcut such as "F2", "ctrl+w", "CTRL+DEL", "alt+s": pressing it anywhere in the window clicks the button. */
	public void setShortcut(String text) {
		InputMap map = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		if (shortcut != null) {
			map.remove(shortcut);
		}
		shortcut = toKeyStroke(text);
		if (shortcut == null) {
			return;
		}
		map.put(shortcut, CLICK);
		getActionMap().put(CLICK, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (isEnabled() && isShowing()) {
					doClick();
				}
			}
		});
	}

	/** Parses "+"-separated shortcut text, case-insensitively; null if it names no key. */
	public static KeyStroke toKeyStroke(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String[] parts = text.trim().split("\\s*\\+\\s*");
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].toUpperCase();
			if (i < parts.length - 1) {
				sb.append(p.equals("CONTROL") ? "ctrl" : p.toLowerCase()).append(' ');
			} else {
				sb.append(p.equals("DEL") ? "DELETE" : p.equals("ESC") ? "ESCAPE" : p.equals("INS") ? "INSERT" : p);
			}
		}
		return KeyStroke.getKeyStroke(sb.toString());
	}
}
