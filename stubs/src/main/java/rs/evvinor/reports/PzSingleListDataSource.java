/* Stand-in for the host program's class rs.evvinor.reports.PzSingleListDataSource (the host ERP is not part of this repository). */
package rs.evvinor.reports;

import java.util.Collection;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/** Report rows from a list of beans (fields are bean properties, nested paths allowed). */
public class PzSingleListDataSource extends JRBeanCollectionDataSource {
	public PzSingleListDataSource(Collection<?> list) {
		super(list);
	}
}
