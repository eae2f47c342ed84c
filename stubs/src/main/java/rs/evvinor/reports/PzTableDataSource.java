/* Stand-in for the host program's class rs.evvinor.reports.PzTableDataSource (the host ERP is not part of this repository). */
package rs.evvinor.reports;

import java.util.List;

import javax.swing.JTable;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import rs.evvinor.reports.engine.standard.PzDataSourceExtended;

/**
 * Report rows are the table's rows as shown (sorted, filtered); a field is the column of the same
 * name (or "COLUMN_n", 1-based, in model order), "Class.property" reads a header object.
 */
public class PzTableDataSource implements JRRewindableDataSource {
	private final JTable table;
	private final List<?> headerObjects;
	private int row = -1;

	public PzTableDataSource(JTable table, List<?> headerObjects) {
		this.table = table;
		this.headerObjects = headerObjects;
	}

	@Override
	public boolean next() {
		return ++row < table.getRowCount();
	}

	@Override
	public void moveFirst() {
		row = -1;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		Object h = PzDataSourceExtended.headerValue(headerObjects, field.getName());
		if (h != null)
			return h;
		int modelRow = table.convertRowIndexToModel(row);
		for (int c = 0; c < table.getModel().getColumnCount(); c++)
			if (field.getName().equals(table.getModel().getColumnName(c)))
				return table.getModel().getValueAt(modelRow, c);
		if (field.getName().matches("COLUMN_\\d+"))
			return table.getModel().getValueAt(modelRow, Integer.parseInt(field.getName().substring(7)) - 1);
		return null;
	}
}
