/* Stand-in for the host program's rs.evvinor.swing.PzRadioGroup (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import rs.evvinor.swing.event.PzRadioGroupEvent;
import rs.evvinor.swing.event.PzRadioGroupListener;

/** One radio button per value; the caller chooses the layout. */
public class PzRadioGroup<T> extends JPanel {
	private static final long serialVersionUID = 1L;
	private final T[] values;
	private final List<JRadioButton> buttons = new ArrayList<JRadioButton>();
	private final List<PzRadioGroupListener> listeners = new ArrayList<PzRadioGroupListener>();

	public PzRadioGroup(T[] values) {
		this.values = values;
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < values.length; i++) {
			final T value = values[i];
			JRadioButton b = new JRadioButton(String.valueOf(value));
			b.setOpaque(false);
			b.addItemListener(e -> {
				PzRadioGroupEvent evt = new PzRadioGroupEvent(PzRadioGroup.this, e.getStateChange(), value);
				for (PzRadioGroupListener l : new ArrayList<PzRadioGroupListener>(listeners)) {
					l.selectionChanged(evt);
				}
			});
			group.add(b);
			buttons.add(b);
			add(b);
		}
	}

	public void addRadioGroupListener(PzRadioGroupListener listener) {
		listeners.add(listener);
	}

	public T getSelectedValue() {
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).isSelected()) {
				return values[i];
			}
		}
		return null;
	}

	public void setSelectedValue(T value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null ? value == null : values[i].equals(value)) {
				buttons.get(i).setSelected(true);
			}
		}
	}

	/** Focus goes to the selected button. */
	@Override
	public boolean requestFocusInWindow() {
		for (JRadioButton b : buttons) {
			if (b.isSelected()) {
				return b.requestFocusInWindow();
			}
		}
		return buttons.isEmpty() ? super.requestFocusInWindow() : buttons.get(0).requestFocusInWindow();
	}
}
