/* Stand-in for the host program's rs.evvinor.swing.event.PzTableCheckboxListener (the host ERP is not part of this repository). */
package rs.evvinor.swing.event;

import rs.evvinor.db.PzEntity;

/** Told after every change of a row's checkbox in an entity table (rowIndex is the model row). */
public interface PzTableCheckboxListener {
	void valueChanged(int rowIndex, PzEntity entity, boolean newValue);
}
