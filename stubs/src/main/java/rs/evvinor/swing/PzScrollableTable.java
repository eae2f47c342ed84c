/* Stand-in for the host program's rs.evvinor.swing.PzScrollableTable (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import org.eclipse.persistence.internal.sessions.AbstractRecord;
import org.eclipse.persistence.queries.ScrollableCursor;

import rs.evvinor.swing.data.models.PzScrollableTableModel;

/** Table showing the rows of a native query read through an EclipseLink scrollable cursor. */
public class PzScrollableTable extends PzManageableTable {
	private static final long serialVersionUID = 1L;

	public PzScrollableTable() {
		this(new PzScrollableTableModel());
	}

	protected PzScrollableTable(TableModel model) {
		super(model);
		setDefaultRenderer(Number.class, getDefaultRenderer(Object.class));
		setDefaultRenderer(Date.class, getDefaultRenderer(Object.class));
	}

	/** Shows the cursor's rows (from where it stands) under the column names; a null cursor empties the table. */
	public void read(ScrollableCursor cursor, String[] columnNames) {
		List<Object[]> rows = new ArrayList<Object[]>();
		while (cursor != null && cursor.hasNext()) {
			rows.add(toRow(cursor.next()));
		}
		((PzScrollableTableModel) getModel()).setRows(rows, columnNames);
	}

	static Object[] toRow(Object row) {
		if (row instanceof Object[]) {
			return (Object[]) row;
		}
		if (row instanceof AbstractRecord) {
			return ((AbstractRecord) row).getValues().toArray();
		}
		if (row instanceof Collection) {
			return ((Collection<?>) row).toArray();
		}
		if (row instanceof Map) {
			return ((Map<?, ?>) row).values().toArray();
		}
		return new Object[] { row };
	}
}
