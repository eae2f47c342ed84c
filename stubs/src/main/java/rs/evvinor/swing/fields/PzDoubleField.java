/* Stand-in for the host program's rs.evvinor.swing.fields.PzDoubleField (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import rs.evvinor.core.format.BDConverter;
import rs.evvinor.core.format.PzFormatFactory;

/** Number field: shows its value with a DecimalFormat; an empty field is 0. */
public class PzDoubleField extends PzFieldImpl {
	private static final long serialVersionUID = 1L;
	private DecimalFormat format = PzFormatFactory.getIznosFormat();
	private int intDigits = -1;
	private int fracDigits = -1;

	public PzDoubleField() {
		setHorizontalAlignment(JTextField.RIGHT);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String s, AttributeSet a) throws BadLocationException {
				replace(fb, offset, 0, s, a);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet a) throws BadLocationException {
				String text = fb.getDocument().getText(0, fb.getDocument().getLength());
				String next = text.substring(0, offset) + (s == null ? "" : s) + text.substring(offset + length);
				if (fits(next)) {
					super.replace(fb, offset, length, s, a);
				}
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary() && isEditable()) {
					setVal(getBigDecimal());
				}
			}
		});
		setVal(null);
	}

	/** Text accepted while typing: the format's characters, and no more digits than setLimit allows. */
	private boolean fits(String text) {
		DecimalFormatSymbols sym = format.getDecimalFormatSymbols();
		if (!text.matches("[-0-9" + java.util.regex.Pattern.quote("" + sym.getDecimalSeparator() + sym.getGroupingSeparator()) + "]*")) {
			return false;
		}
		if (intDigits < 0) {
			return true;
		}
		String plain = text.replace(String.valueOf(sym.getGroupingSeparator()), "").replace("-", "");
		int dot = plain.indexOf(sym.getDecimalSeparator());
		String intPart = dot < 0 ? plain : plain.substring(0, dot);
		String fracPart = dot < 0 ? "" : plain.substring(dot + 1);
		return intPart.length() <= intDigits && fracPart.length() <= fracDigits;
	}

	@Override
	public Double getVal() {
		return getBigDecimal().doubleValue();
	}

	/** Accepts any Number, a number as text, or null (shown as 0). */
	@Override
	public void setVal(Object value) {
		BigDecimal v;
		if (value == null || value.toString().trim().length() == 0) {
			v = BigDecimal.ZERO;
		} else if (value instanceof BigDecimal) {
			v = (BigDecimal) value;
		} else if (value instanceof Number) {
			v = new BigDecimal(value.toString());
		} else {
			v = new BigDecimal(value.toString().trim());
		}
		setText(format.format(v));
	}

	/** The value as shown (rounded to the format), 0 when empty or unreadable. */
	public BigDecimal getBigDecimal() {
		String t = getText().trim();
		if (t.length() == 0 || t.equals("-")) {
			return BigDecimal.ZERO;
		}
		try {
			return BDConverter.getBigDecimal(t, format);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	public void setDecimalFormat(DecimalFormat format) {
		BigDecimal v = getBigDecimal();
		this.format = format;
		setVal(v);
	}

	/** At most intDigits digits before and fracDigits after the decimal separator. */
	public void setLimit(int intDigits, int fracDigits) {
		this.intDigits = intDigits;
		this.fracDigits = fracDigits;
	}
}
