/* Stand-in for the host program's rs.evvinor.swing.event.PzRadioGroupListener (the host ERP is not part of this repository). */
package rs.evvinor.swing.event;

/** Told about selection changes of a PzRadioGroup. */
public interface PzRadioGroupListener {
	void selectionChanged(PzRadioGroupEvent evt);
}
