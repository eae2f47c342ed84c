/* Stand-in for the host program's rs.evvinor.swing.fields.PzCalculatedField (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

import java.math.BigDecimal;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import rs.evvinor.swing.data.models.PzTableModel;

/** Read-only number field showing the sum of a data column of a table model, kept up to date. */
public class PzCalculatedField extends PzDoubleField implements TableModelListener {
	private static final long serialVersionUID = 1L;
	private final TableModel model;
	private final int column;

	public PzCalculatedField(TableModel model, int column) {
		this.model = model;
		this.column = column;
		setEditable(false);
		model.addTableModelListener(this);
		recalculate();
	}

	public void tableChanged(TableModelEvent e) {
		recalculate();
	}

	public void recalculate() {
		BigDecimal sum = BigDecimal.ZERO;
		int column = model instanceof PzTableModel ? ((PzTableModel) model).toModelColumn(this.column) : this.column;
		if (column >= 0 && column < model.getColumnCount()) {
			for (int row = 0; row < model.getRowCount(); row++) {
				Object v = model.getValueAt(row, column);
				if (v instanceof Number) {
					sum = sum.add(new BigDecimal(v.toString()));
				}
			}
		}
		setVal(sum);
	}
}
