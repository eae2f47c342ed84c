/* Stand-in for the host program's rs.evvinor.swing.PzChoice (the host ERP is not part of this repository). */
package rs.evvinor.swing;

/** A combo-box entry: the label is shown, the value is what the program uses. */
public class PzChoice {
	private final String label;
	private final Object value;

	public PzChoice(String label, Object value) {
		this.label = label;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
