package rs.evvinor.kasa.gui.frames.commonsPanel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A text field holding a date as dd.MM.yyyy, today's date at first.
 */
public class JDateField extends JTextField {

	private static final long serialVersionUID = 1L;
	/**
	 * SimpleDateFormat is not thread-safe, so each field keeps its own instance.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");

	public JDateField() {
		// Strict parsing: text such as 32.13.2026 gives null from getDate instead of rolling over
		// into a later date.
		format.setLenient(false);
		setText(format.format(new Date()));
	}

	/** The date typed in the field, or null when the text is no date. */
	public Date getDate() {
		try {
			// Spaces around the date are accepted.
			return format.parse(getText().trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
