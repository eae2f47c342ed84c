/* Stand-in for the host program's rs.evvinor.swing.fields.PzFieldImpl (the host ERP is not part of this repository). */
package rs.evvinor.swing.fields;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/** Text-field base of the host's fields: Enter moves to the next field, the focus selects the text. */
public class PzFieldImpl extends JTextField implements PzField {
	private static final long serialVersionUID = 1L;
	private PzFieldIndikator stateIndikator;

	public PzFieldImpl() {
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (isEditable()) {
					selectAll();
				}
			}
		});
		getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "PzField.enter");
		getActionMap().put("PzField.enter", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				enterPressed();
			}
		});
	}

	/** Enter in the field: clicks the window's default button when it has one, else moves the focus on. */
	protected void enterPressed() {
		JRootPane root = getRootPane();
		if (root != null && root.getDefaultButton() != null && root.getDefaultButton().isEnabled()) {
			root.getDefaultButton().doClick();
		} else {
			transferFocus();
		}
	}

	public Object getVal() {
		return getText();
	}

	public void setVal(Object value) {
		setText(value == null ? "" : value.toString());
	}

	public boolean validateField(boolean showMessage) {
		return true;
	}

	public void setStateIndikator(PzFieldIndikator indikator) {
		this.stateIndikator = indikator;
	}

	protected void setState(int state) {
		if (stateIndikator != null) {
			stateIndikator.setState(state);
		}
	}

	/** Whether the input verifier of the field that has the focus runs before this one takes it. */
	public void setVerifyInput(boolean verify) {
		setVerifyInputWhenFocusTarget(verify);
	}
}
