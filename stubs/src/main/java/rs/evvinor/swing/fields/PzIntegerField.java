/* Stand-in for the host program's rs.evvinor.swing.fields.PzIntegerField (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

/** Field for a whole number. */
public class PzIntegerField extends PzNumericOnlyTextField {
	private static final long serialVersionUID = 1L;
}
