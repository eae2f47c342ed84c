/* Stand-in for the host program's rs.evvinor.swing.renderers.PzTableCellRenderer (the host ERP is not part of this repository). */
package rs.evvinor.swing.renderers;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import rs.evvinor.core.format.PzFormatFactory;

/**
 * Cell renderer of the host's tables: decimals with the amount format (or the format set for the
 * model column), right aligned; dates as dd.MM.yyyy, timestamps with the time.
 */
public class PzTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	private final Map<Integer, DecimalFormat> formats = new HashMap<Integer, DecimalFormat>();
	private final DecimalFormat iznosFormat = PzFormatFactory.getIznosFormat();
	private final DateFormat dateFormat = PzFormatFactory.getDateFormat();
	private final DateFormat timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	public void setDecimalFormat(int column, DecimalFormat format) {
		formats.put(column, format);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Object shown = value;
		setHorizontalAlignment(LEFT);
		if (value instanceof Number) {
			DecimalFormat format = formats.get(table.convertColumnIndexToModel(column));
			if (format == null && (value instanceof BigDecimal || value instanceof Double || value instanceof Float)) {
				format = iznosFormat;
			}
			shown = format != null ? format.format(value) : value.toString();
			setHorizontalAlignment(RIGHT);
		} else if (value instanceof Timestamp) {
			shown = timestampFormat.format((Date) value);
		} else if (value instanceof Date) {
			shown = dateFormat.format((Date) value);
		}
		return super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
	}
}
