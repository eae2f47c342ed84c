/* Stand-in for the host program's class rs.evvinor.reports.engine.standard.PzResultSetDataSourceAdapter (the host ERP is not part of this repository). */
package rs.evvinor.reports.engine.standard;

import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Detail rows are rows of a native query (Object[] or List): the field's description, or else the
 * digits ending its name ("COLUMN_3"), give the 1-based column.
 */
public class PzResultSetDataSourceAdapter implements PzDataSourceAdapter {
	@Override
	public Object getFieldValue(Object row, JRField field) throws JRException {
		String d = field.getDescription() != null && field.getDescription().trim().matches("\\d+") ? field.getDescription().trim()
				: field.getName().replaceAll("^.*?(\\d+)$", "$1");
		if (!d.matches("\\d+"))
			throw new JRException("Polje " + field.getName() + " ne navodi kolonu");
		int i = Integer.parseInt(d) - 1;
		return row instanceof Object[] a ? a[i] : ((List<?>) row).get(i);
	}
}
