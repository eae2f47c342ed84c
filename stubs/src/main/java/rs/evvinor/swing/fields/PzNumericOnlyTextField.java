/* Stand-in for the host program's rs.evvinor.swing.fields.PzNumericOnlyTextField (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

/** Text field that takes digits only. */
public class PzNumericOnlyTextField extends PzTextField {
	private static final long serialVersionUID = 1L;

	public PzNumericOnlyTextField() {
		digitsOnly = true;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/** The number in the field, 0 when it is empty. */
	public int getIntVal() {
		String t = getText().trim();
		return t.length() == 0 ? 0 : Integer.parseInt(t);
	}
}
