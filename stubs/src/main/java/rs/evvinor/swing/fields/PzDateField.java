/* Stand-in for the host program's rs.evvinor.swing.fields.PzDateField (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

import java.text.DateFormat;
import java.text.ParseException;

import rs.evvinor.core.format.PzFormatFactory;

/**
 * Date field (dd.MM.yyyy); its value is a java.sql.Date, null when empty or not a date. A new field
 * shows today's date (the kasa screens read their date fields without filling them).
 */
public class PzDateField extends PzFieldImpl {
	private static final long serialVersionUID = 1L;

	public PzDateField() {
		setColumns(10);
		setVal(new java.util.Date());
	}

	@Override
	public java.sql.Date getVal() {
		String t = getText().trim();
		if (t.length() == 0) {
			return null;
		}
		DateFormat f = PzFormatFactory.getDateFormat();
		f.setLenient(false);
		try {
			return new java.sql.Date(f.parse(t).getTime());
		} catch (ParseException e) {
			return null;
		}
	}

	/** Takes a java.util.Date (or java.sql.Date), text, or null. */
	@Override
	public void setVal(Object value) {
		if (value instanceof java.util.Date) {
			setText(PzFormatFactory.getDateFormat().format((java.util.Date) value));
		} else {
			super.setVal(value);
		}
	}

	@Override
	public boolean validateField(boolean showMessage) {
		return getText().trim().length() == 0 || getVal() != null;
	}
}
