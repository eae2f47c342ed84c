/* Stand-in for the host program's rs.evvinor.swing.PzTable (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.util.List;

import javax.persistence.EntityManager;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import rs.evvinor.db.PzEntity;
import rs.evvinor.swing.data.models.PzTableModel;
import rs.evvinor.swing.util.PzSwingUtility;

/**
 * Table over a list of entities. Changes go in two steps: insert / removeSelectedEntity /
 * updateSelectedEntity apply the change to the EntityManager; after the caller committed its
 * transaction, commitInsert / commitRemove / commitUpdate show it in the table (and its list),
 * or rollBack forgets it.
 */
public class PzTable extends PzManageableTable {
	private static final long serialVersionUID = 1L;
	private PzEntity pending;
	private int pendingRow = -1;

	public PzTable() {
		super(new PzTableModel());
	}

	public PzTable(List<?> data, Class<?> entityClass) {
		this();
		setData(data, entityClass);
	}

	public void setData(List<?> data, Class<?> entityClass) {
		getPzModel().setData(data, entityClass);
	}

	public int getDataSize() {
		return getPzModel().getRowCount();
	}

	public void insert(PzEntity entity, EntityManager em) {
		em.persist(entity);
		pending = entity;
	}

	public void commitInsert() {
		if (pending != null) {
			int row = getPzModel().addEntity(pending);
			pending = null;
			selectModelRow(row);
		}
	}

	/** Removes the selected entity in em; with confirm the user is asked first. */
	public void removeSelectedEntity(boolean confirm, EntityManager em) {
		PzEntity entity = getSelectedEntity();
		if (entity == null || (confirm && PzSwingUtility.daNeDijalog(this, "Da li ste sigurni?", "Brisanje", null, true) != 0)) {
			return;
		}
		em.remove(em.contains(entity) ? entity : em.merge(entity));
		pending = entity;
		pendingRow = getRealSelectedRowIndex();
	}

	public void commitRemove() {
		if (pending != null) {
			getPzModel().removeEntity(pending);
			pending = null;
			selectModelRow(Math.min(pendingRow, getDataSize() - 1));
		}
	}

	/** Merges the changed entity into em; the selected row shows it after commitUpdate. */
	public void updateSelectedEntity(PzEntity entity, EntityManager em) {
		em.merge(entity);
		pending = entity;
		pendingRow = getRealSelectedRowIndex();
	}

	@SuppressWarnings("unchecked")
	public void commitUpdate() {
		if (pending != null && pendingRow >= 0) {
			((List<Object>) getPzModel().getData()).set(pendingRow, pending);
			getPzModel().fireTableRowsUpdated(pendingRow, pendingRow);
			selectModelRow(pendingRow);
		}
		pending = null;
	}

	/** Drops a staged change whose transaction failed. */
	public void rollBack() {
		pending = null;
		pendingRow = -1;
	}

	private void selectModelRow(int row) {
		if (row >= 0 && row < getDataSize()) {
			int view = convertRowIndexToView(row);
			setRowSelectionInterval(view, view);
			scrollRectToVisible(getCellRect(view, 0, true));
		}
	}

	/** The action Enter runs on the table. */
	public void setEnterAction(Action action) {
		bind(KeyStroke.getKeyStroke("ENTER"), "PzTable.enter", action);
	}

	/** Checkbox column with keys that toggle the selected row, check all, uncheck all and invert. */
	public void setCheckboxColumn(int column, KeyStroke toggle, KeyStroke checkAll, KeyStroke unCheckAll, KeyStroke invert) {
		setCheckboxColumn(column);
		bind(toggle, "PzTable.toggle", e -> switchIt());
		bind(checkAll, "PzTable.checkAll", e -> checkAll());
		bind(unCheckAll, "PzTable.unCheckAll", e -> unCheckAll());
		bind(invert, "PzTable.invert", e -> inverseCheck());
	}

	private void bind(KeyStroke key, String name, java.awt.event.ActionListener listener) {
		bind(key, name, new javax.swing.AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(java.awt.event.ActionEvent e) {
				listener.actionPerformed(e);
			}
		});
	}

	private void bind(KeyStroke key, String name, Action action) {
		if (key != null) {
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, name);
			getActionMap().put(name, action);
		}
	}
}
