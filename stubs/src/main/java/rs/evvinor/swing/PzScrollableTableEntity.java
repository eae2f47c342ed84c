/* Stand-in for the host program's rs.evvinor.swing.PzScrollableTableEntity (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.persistence.queries.ScrollableCursor;

import rs.evvinor.swing.data.models.PzTableModel;

/** Table of the entities an EclipseLink scrollable cursor returns (columns from the filter or the entity). */
public class PzScrollableTableEntity extends PzScrollableTable {
	private static final long serialVersionUID = 1L;
	private final Class<?> entityClass;

	public PzScrollableTableEntity(Class<?> entityClass) {
		super(new PzTableModel());
		this.entityClass = entityClass;
	}

	public void read(ScrollableCursor cursor) {
		List<Object> entities = new ArrayList<Object>();
		while (cursor != null && cursor.hasNext()) {
			entities.add(cursor.next());
		}
		((PzTableModel) getModel()).setData(entities, entityClass);
	}
}
