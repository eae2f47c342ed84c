/* Stand-in for the host program's rs.evvinor.swing.PzComboBox (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import javax.swing.JComboBox;

/** Combo box of PzChoice entries. */
public class PzComboBox extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	/** The selected entry, or null when none is selected. */
	public PzChoice getSelectedChoice() {
		Object o = getSelectedItem();
		return o instanceof PzChoice ? (PzChoice) o : null;
	}
}
