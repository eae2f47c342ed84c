/* Stand-in for the host program's rs.evvinor.swing.data.models.PzTableModel (the host ERP is not part of this repository). */
package rs.evvinor.swing.data.models;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import rs.evvinor.core.format.BDConverter;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;

/**
 * Rows are the entities of a list (the caller's own list, changed in place by the table), columns
 * come from the filter or, without one, from the entity's properties: for document lines
 * Šifra, Naziv, JM, Količina, Cena, Rabat %, Iznos; otherwise every simple property. An optional
 * checkbox column holds the checked state of each row in {@link #selected}.
 */
public class PzTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final List<String> LINE_PROPERTIES = Arrays.asList("sifra", "naziv", "jm", "kolicina", "cena", "procRabata");
	private static final List<String> LINE_LABELS = Arrays.asList("\u0160ifra", "Naziv", "JM", "Koli\u010dina", "Cena", "Rabat %");

	protected Vector<Boolean> selected = new Vector<Boolean>();
	@SuppressWarnings("rawtypes")
	private List data = new ArrayList<Object>();
	private Class<?> entityClass;
	private PzEntityFilter filter;
	private String[] columnNames = new String[0];
	private final List<Method> getters = new ArrayList<Method>();
	private boolean lineAmount;
	private int checkboxColumn = -1;

	/** Shows the list; the list itself is kept, so rows the table adds or removes change it. */
	public void setData(List<?> data, Class<?> entityClass) {
		this.data = data != null ? data : new ArrayList<Object>();
		this.entityClass = entityClass;
		selected = new Vector<Boolean>();
		syncSelected();
		buildColumns();
		fireTableStructureChanged();
	}

	public List<?> getData() {
		return data;
	}

	public void setFilter(PzEntityFilter filter) {
		this.filter = filter;
		buildColumns();
		fireTableStructureChanged();
	}

	public void setCheckboxColumn(int column) {
		this.checkboxColumn = column;
		syncSelected();
		fireTableStructureChanged();
	}

	public int getCheckboxColumn() {
		return checkboxColumn;
	}

	/** Model column of the n-th data column (the checkbox column is not counted). */
	public int toModelColumn(int dataColumn) {
		return checkboxColumn >= 0 && dataColumn >= checkboxColumn ? dataColumn + 1 : dataColumn;
	}

	private int toDataColumn(int modelColumn) {
		return checkboxColumn >= 0 && modelColumn > checkboxColumn ? modelColumn - 1 : modelColumn;
	}

	public PzEntity getEntity(int row) {
		return row >= 0 && row < data.size() ? (PzEntity) data.get(row) : null;
	}

	public boolean isChecked(int row) {
		syncSelected();
		return Boolean.TRUE.equals(selected.get(row));
	}

	public void setChecked(int row, boolean checked) {
		syncSelected();
		selected.set(row, checked);
		fireTableRowsUpdated(row, row);
	}

	/** Adds a row at the end (unless the list already holds the entity); returns its index. */
	@SuppressWarnings("unchecked")
	public int addEntity(PzEntity entity) {
		if (!data.contains(entity)) {
			data.add(entity);
		}
		int row = data.indexOf(entity);
		syncSelected();
		fireTableDataChanged();
		return row;
	}

	public void removeEntity(PzEntity entity) {
		int row = data.indexOf(entity);
		if (row >= 0) {
			data.remove(row);
			if (row < selected.size()) {
				selected.remove(row);
			}
			syncSelected();
			fireTableDataChanged();
		}
	}

	private void syncSelected() {
		while (selected.size() < data.size()) {
			selected.add(Boolean.FALSE);
		}
		while (selected.size() > data.size()) {
			selected.remove(selected.size() - 1);
		}
	}

	private void buildColumns() {
		getters.clear();
		lineAmount = false;
		if (filter != null) {
			columnNames = filter.getColumnNames();
			return;
		}
		if (entityClass == null) {
			columnNames = new String[0];
			return;
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < LINE_PROPERTIES.size(); i++) {
			Method m = getter(LINE_PROPERTIES.get(i));
			if (m != null) {
				getters.add(m);
				names.add(LINE_LABELS.get(i));
			}
		}
		if (getters.size() == LINE_PROPERTIES.size()) {
			lineAmount = true;
			names.add("Iznos");
		} else {
			getters.clear();
			names.clear();
			List<Class<?>> hierarchy = new ArrayList<Class<?>>();
			for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
				hierarchy.add(0, c);
			}
			for (Class<?> c : hierarchy) {
				for (Field f : c.getDeclaredFields()) {
					Method m = getter(f.getName());
					if (m != null && isSimple(m.getReturnType()) && !getters.contains(m)) {
						getters.add(m);
						names.add(Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1));
					}
				}
			}
		}
		columnNames = names.toArray(new String[0]);
	}

	private Method getter(String property) {
		String p = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				return entityClass.getMethod(prefix + p);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			}
		}
		return null;
	}

	private static boolean isSimple(Class<?> t) {
		return t.isPrimitive() || Number.class.isAssignableFrom(t) || t == String.class || t == Boolean.class
				|| t == Character.class || Date.class.isAssignableFrom(t);
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length + (checkboxColumn >= 0 ? 1 : 0);
	}

	@Override
	public String getColumnName(int column) {
		if (column == checkboxColumn) {
			return "";
		}
		return columnNames[toDataColumn(column)];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return column == checkboxColumn ? Boolean.class : Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == checkboxColumn;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		if (column == checkboxColumn) {
			setChecked(row, Boolean.TRUE.equals(value));
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (column == checkboxColumn) {
			return isChecked(row);
		}
		PzEntity entity = getEntity(row);
		int dataColumn = toDataColumn(column);
		if (filter != null) {
			return filter.getValues(entity)[dataColumn];
		}
		try {
			if (lineAmount && dataColumn == getters.size()) {
				double kolicina = ((Number) getters.get(3).invoke(entity)).doubleValue();
				double cena = ((Number) getters.get(4).invoke(entity)).doubleValue();
				return BDConverter.getIznos(kolicina * cena);
			}
			return getters.get(dataColumn).invoke(entity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
