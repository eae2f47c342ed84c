/* Stand-in for the host program's interface rs.evvinor.db.PzEntityFilter (the host ERP is not part of this repository). */
package rs.evvinor.db;

/** Column projection of an entity for tables and pick lists. */
public interface PzEntityFilter {
	String[] getColumnNames();

	Object[] getValues(PzEntity entity);
}
