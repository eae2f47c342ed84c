/* Stand-in for the host program's rs.evvinor.swing.event.PzRadioGroupEvent (the host ERP is not part of this repository). */
package rs.evvinor.swing.event;

import java.util.EventObject;

/** A value of a radio group was selected or deselected (ItemEvent.SELECTED / DESELECTED). */
public class PzRadioGroupEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int stateChange;
	private final Object value;

	public PzRadioGroupEvent(Object source, int stateChange, Object value) {
		super(source);
		this.stateChange = stateChange;
		this.value = value;
	}

	public int getStateChange() {
		return stateChange;
	}

	public Object getValue() {
		return value;
	}
}
