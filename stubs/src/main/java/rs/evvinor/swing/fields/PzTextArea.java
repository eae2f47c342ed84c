/* Stand-in for the host program's rs.evvinor.swing.fields.PzTextArea (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

import javax.swing.JTextArea;

/** Multi-line text field of the host. */
public class PzTextArea extends JTextArea {
	private static final long serialVersionUID = 1L;
}
