/* Stand-in for the host program's rs.evvinor.swing.data.models.PzScrollableTableModel (the host ERP is not part of this repository). */
package rs.evvinor.swing.data.models;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Rows of a native query (one Object[] per row) under the given column names. */
public class PzScrollableTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private List<Object[]> rows = new ArrayList<Object[]>();
	private String[] columnNames = new String[0];

	public void setRows(List<Object[]> rows, String[] columnNames) {
		this.rows = rows;
		this.columnNames = columnNames;
		fireTableStructureChanged();
	}

	/** The model index of the column with that name, -1 when there is none. */
	public int getColumnIndexByName(String name) {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/** The class of the column's first non-null value, so numbers and dates sort as such. */
	@Override
	public Class<?> getColumnClass(int column) {
		for (Object[] row : rows) {
			if (column < row.length && row[column] != null) {
				return row[column].getClass();
			}
		}
		return Object.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object[] r = rows.get(row);
		return column < r.length ? r[column] : null;
	}
}
