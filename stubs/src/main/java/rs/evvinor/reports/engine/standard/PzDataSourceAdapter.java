/* Stand-in for the host program's report adapter type of rs.evvinor.reports.engine.standard (the host ERP is not part of this repository). */
package rs.evvinor.reports.engine.standard;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/** Reads a report field from one detail row. */
public interface PzDataSourceAdapter {
	Object getFieldValue(Object row, JRField field) throws JRException;
}
