/* Stand-in for the host program's rs.evvinor.swing.PzToolBarIcon (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import javax.swing.SwingConstants;

/** Tool-bar button: icon above its (possibly multi-line, '|'-separated) text. */
public class PzToolBarIcon extends PzButton {
	private static final long serialVersionUID = 1L;

	public PzToolBarIcon() {
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFocusable(false);
	}
}
