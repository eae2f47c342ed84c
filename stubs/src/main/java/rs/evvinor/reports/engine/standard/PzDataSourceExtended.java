/* Stand-in for the host program's class rs.evvinor.reports.engine.standard.PzDataSourceExtended (the host ERP is not part of this repository). */
package rs.evvinor.reports.engine.standard;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.eclipse.persistence.queries.ScrollableCursor;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

/**
 * Report data: header objects (the company, the work unit, the document) and detail rows from a
 * List or an EclipseLink scrollable cursor. A field named "Class.property" (e.g. "Firma.naziv")
 * reads the header object of that class; any other field is read from the current row by the adapter.
 */
public class PzDataSourceExtended implements JRRewindableDataSource {
	private final List<?> headerObjects;
	private final Object detail;
	private PzDataSourceAdapter adapter = new PzBeanDataSourceAdapter();
	private Iterator<?> rows;
	private Object row;

	public PzDataSourceExtended(List<?> headerObjects, Object detailSource) {
		this.headerObjects = headerObjects;
		this.detail = detailSource;
		moveFirst();
	}

	public void setAdapter(PzDataSourceAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean next() {
		if (detail instanceof ScrollableCursor c) {
			if (!c.hasNext())
				return false;
			row = c.next();
			return true;
		}
		if (rows == null || !rows.hasNext())
			return false;
		row = rows.next();
		return true;
	}

	@Override
	public void moveFirst() {
		if (detail instanceof ScrollableCursor c)
			c.beforeFirst();
		else if (detail instanceof List<?> l)
			rows = l.iterator();
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		Object h = headerValue(headerObjects, field.getName());
		return h != null ? h : row == null ? null : adapter.getFieldValue(row, field);
	}

	/** Value of a "Class.property" field from the header object of that class, else null. */
	public static Object headerValue(List<?> headerObjects, String name) throws JRException {
		int dot = name.indexOf('.');
		if (dot < 0 || headerObjects == null)
			return null;
		for (Object o : headerObjects)
			if (o != null && o.getClass().getSimpleName().equals(name.substring(0, dot)))
				try {
					return PropertyUtils.getProperty(o, name.substring(dot + 1));
				} catch (Exception e) {
					throw new JRException("Polje " + name + " nije procitano", e);
				}
		return null;
	}
}
