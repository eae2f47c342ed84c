/* Stand-in for the host program's rs.evvinor.swing.PzStatusBar (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import org.jdesktop.swingx.JXStatusBar;

/** Status line at the bottom of a dialog. */
public class PzStatusBar extends JXStatusBar {
	private static final long serialVersionUID = 1L;
}
