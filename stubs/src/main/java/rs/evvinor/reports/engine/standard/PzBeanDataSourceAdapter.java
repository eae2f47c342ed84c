/* Stand-in for the host program's class rs.evvinor.reports.engine.standard.PzBeanDataSourceAdapter (the host ERP is not part of this repository). */
package rs.evvinor.reports.engine.standard;

import org.apache.commons.beanutils.PropertyUtils;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/** Detail rows are beans: the field's description (or else its name) is the property path. */
public class PzBeanDataSourceAdapter implements PzDataSourceAdapter {
	@Override
	public Object getFieldValue(Object row, JRField field) throws JRException {
		String path = field.getDescription() != null && !field.getDescription().isEmpty() ? field.getDescription() : field.getName();
		try {
			return PropertyUtils.getProperty(row, path);
		} catch (Exception e) {
			throw new JRException("Polje " + path + " nije procitano", e);
		}
	}
}
