/* Stand-in for the host program's rs.evvinor.swing.fields.PzField (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

/** An input field of the host's forms. */
public interface PzField {
	Object getVal();

	void setVal(Object value);

	/** False when the value may not be accepted (e.g. an unresolved mandatory code). */
	boolean validateField(boolean showMessage);
}
