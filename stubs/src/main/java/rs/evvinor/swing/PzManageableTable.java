/* Stand-in for the host program's rs.evvinor.swing.PzManageableTable (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.swing.data.models.PzTableModel;
import rs.evvinor.swing.event.PzTableCheckboxListener;
import rs.evvinor.swing.fields.PzCalculatedField;
import rs.evvinor.swing.renderers.PzTableCellRenderer;

/**
 * Table of entities (on a PzTableModel): columns from a filter, an optional checkbox column,
 * selected/checked entities, live column totals. With setId the column widths are kept in the
 * local settings (key TABLE_COLUMNS.<id>).
 */
public abstract class PzManageableTable extends JXTable {
	private static final long serialVersionUID = 1L;
	private PzEntityFilter filter;
	private final List<PzTableCheckboxListener> checkboxListeners = new ArrayList<PzTableCheckboxListener>();
	private String id;

	protected PzManageableTable(TableModel model) {
		super(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setDefaultRenderer(Object.class, new PzTableCellRenderer());
		setColumnControlVisible(true);
	}

	/** The entity model, or null when the table shows plain rows. */
	protected PzTableModel getPzModel() {
		return getModel() instanceof PzTableModel ? (PzTableModel) getModel() : null;
	}

	@Override
	public void setModel(TableModel model) {
		super.setModel(model);
		if (filter != null && model instanceof PzTableModel) {
			((PzTableModel) model).setFilter(filter);
		}
	}

	public void setFilter(PzEntityFilter filter) {
		this.filter = filter;
		if (getPzModel() != null) {
			getPzModel().setFilter(filter);
		}
	}

	/** The entity of a model row, or null. */
	public PzEntity getEntity(int modelRow) {
		return getPzModel() != null ? getPzModel().getEntity(modelRow) : null;
	}

	/** The selected row as a model row index, -1 when none is selected. */
	public int getRealSelectedRowIndex() {
		int row = getSelectedRow();
		return row < 0 ? -1 : convertRowIndexToModel(row);
	}

	public PzEntity getSelectedEntity() {
		int row = getRealSelectedRowIndex();
		return row < 0 ? null : getEntity(row);
	}

	/** The entities whose checkbox is on, in model order. */
	@SuppressWarnings("rawtypes")
	public List getCheckedEntities() {
		List<PzEntity> checked = new ArrayList<PzEntity>();
		PzTableModel m = getPzModel();
		if (m != null && m.getCheckboxColumn() >= 0) {
			for (int row = 0; row < m.getRowCount(); row++) {
				if (m.isChecked(row)) {
					checked.add(m.getEntity(row));
				}
			}
		}
		return checked;
	}

	public void setCheckboxColumn(int column) {
		if (getPzModel() != null) {
			getPzModel().setCheckboxColumn(column);
		}
	}

	public void addCheckboxListener(PzTableCheckboxListener listener) {
		checkboxListeners.add(listener);
	}

	/** Sets the checkbox of a model row and tells the checkbox listeners. */
	public void setRowChecked(int modelRow, boolean checked) {
		PzTableModel m = getPzModel();
		if (m == null || m.getCheckboxColumn() < 0) {
			return;
		}
		m.setChecked(modelRow, checked);
		for (PzTableCheckboxListener l : new ArrayList<PzTableCheckboxListener>(checkboxListeners)) {
			l.valueChanged(modelRow, m.getEntity(modelRow), checked);
		}
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		PzTableModel m = getPzModel();
		int modelColumn = convertColumnIndexToModel(column);
		if (m != null && modelColumn == m.getCheckboxColumn()) {
			setRowChecked(convertRowIndexToModel(row), Boolean.TRUE.equals(value));
		} else {
			super.setValueAt(value, row, column);
		}
	}

	public void checkAll() {
		setAll(true);
	}

	public void unCheckAll() {
		setAll(false);
	}

	private void setAll(boolean checked) {
		PzTableModel m = getPzModel();
		for (int row = 0; m != null && m.getCheckboxColumn() >= 0 && row < m.getRowCount(); row++) {
			if (m.isCellEditable(row, m.getCheckboxColumn())) {
				setRowChecked(row, checked);
			}
		}
	}

	public void inverseCheck() {
		PzTableModel m = getPzModel();
		for (int row = 0; m != null && row < m.getRowCount(); row++) {
			if (m.getCheckboxColumn() >= 0 && m.isCellEditable(row, m.getCheckboxColumn())) {
				setRowChecked(row, !m.isChecked(row));
			}
		}
	}

	/** Toggles the checkbox of the selected row. */
	public void switchIt() {
		PzTableModel m = getPzModel();
		int row = getRealSelectedRowIndex();
		if (m != null && row >= 0 && m.getCheckboxColumn() >= 0 && m.isCellEditable(row, m.getCheckboxColumn())) {
			setRowChecked(row, !m.isChecked(row));
		}
	}

	/**
	 * A field showing the running total of a column: "$N$" is the N-th data column, counted from
	 * 0 without the checkbox column.
	 */
	public PzCalculatedField createExpresionField(String expression) {
		int column = Integer.parseInt(expression.replace("$", "").trim());
		return new PzCalculatedField(getModel(), column);
	}

	/** Keeps the column widths under this id. */
	public void setId(String id) {
		this.id = id;
		restoreColumns();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			restoreColumns();
		}
	}

	private void restoreColumns() {
		if (id == null) {
			return;
		}
		String widths = PzApplication.getApplication().getLocalMachineUserSettings().getString("TABLE_COLUMNS." + id);
		if (widths == null) {
			return;
		}
		String[] w = widths.split(";");
		List<TableColumn> columns = getColumns(true);
		if (w.length != columns.size()) {
			return;
		}
		for (int i = 0; i < w.length; i++) {
			columns.get(i).setPreferredWidth(Integer.parseInt(w[i]));
		}
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
		super.columnMarginChanged(e);
		if (id != null && getTableHeader() != null && getTableHeader().getResizingColumn() != null) {
			StringBuilder sb = new StringBuilder();
			for (TableColumn c : getColumns(true)) {
				sb.append(sb.length() > 0 ? ";" : "").append(c.getWidth());
			}
			PzApplication.getApplication().getLocalMachineUserSettings().setProperty("TABLE_COLUMNS." + id, sb.toString());
		}
	}
}
