/*
 * Collects an LPFR PIN through a small modal dialog and checks it against the LPFR. getPIN
 * pre-fills the field with the PIN saved under the local machine user setting "LPFR_PIN", blocks
 * until the dialog closes, and returns the text captured by actionPerformed. verifyPIN asks the
 * client for its attention status and does nothing if the status is empty. On "1500" it prompts
 * with getPIN, sends the PIN, and saves it only when the reply is "0100". Every other non-empty
 * status throws an LPFRException.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

import rs.evvinor.core.PzApplication;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.fields.PzIntegerField;

public class PzDialogPIN extends PzDialog {

	private static final long serialVersionUID = 7450046002775499611L;
	private JPanel pnlContent;
	private PzIntegerField txtPin;
	private JButton btnOK;
	private JLabel lblDesc;
	private JLabel lblPin;

	/**
	 * Assigned only in actionPerformed, so it stays null when the dialog is closed without
	 * pressing OK; getPIN and verifyPIN rely on that null.
	 */
	private String pin;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				PzDialogPIN inst = new PzDialogPIN(frame);
				inst.setVisible(true);
			}
		});
	}

	public PzDialogPIN(JFrame frame) {
		super(frame);
		initGUI();
	}

	public PzDialogPIN(PzDialog dialog) {
		super(dialog);
		initGUI();
	}

	/**
	 * Lays out two columns: lblDesc spans row 0, the label and field share row 1, and the OK
	 * button sits right-aligned in row 2. Column 1 and row 0 take the extra space.
	 */
	private void initGUI() {
		try {
			pnlContent = new JPanel();
			GridBagLayout pnlContentLayout = new GridBagLayout();
			getContentPane().add(pnlContent, BorderLayout.CENTER);
			pnlContentLayout.rowWeights = new double[] { 0.1, 0.0, 0.0 };
			pnlContentLayout.rowHeights = new int[] { 20, 7, 7 };
			pnlContentLayout.columnWeights = new double[] { 0.0, 0.1 };
			pnlContentLayout.columnWidths = new int[] { 7, 7 };
			pnlContent.setLayout(pnlContentLayout);
			pnlContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10,
					10));
			{
				lblPin = new JLabel();
				pnlContent.add(lblPin, new GridBagConstraints(0, 1, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0,
						0));
				lblPin.setName("lblPin");
			}
			{
				txtPin = new PzIntegerField();
				pnlContent.add(txtPin, new GridBagConstraints(1, 1, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
			}
			{
				btnOK = new JButton();
				setFirstComponentInFocus(btnOK);
				// The dialog itself is the listener, so pressing OK runs actionPerformed.
				btnOK.addActionListener(this);
				btnOK.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"rs/evvinor/kasa/resource/img/check.png")));
				pnlContent.add(btnOK, new GridBagConstraints(1, 2, 1, 1, 0.0,
						0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
				btnOK.setName("btnOK");
			}
			{
				lblDesc = new JLabel();
				pnlContent.add(lblDesc, new GridBagConstraints(0, 0, 2, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
				lblDesc.setName("lblDesc");
			}
			this.setSize(400, 160);
			// Injects resource-map values, such as label texts, by component name, so the setName
			// calls above must keep their names. txtPin has no name and gets nothing.
			Application.getInstance().getContext()
					.getResourceMap(getClass()).injectComponents(getContentPane());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Stores the raw text, so an empty field yields an empty string, not null.
		pin = txtPin.getText();
		dispose();
	}

	private void setPIN(String pin) {
		txtPin.setText(pin);
	}

	/**
	 * @param parent
	 *            roditelj dijaloga
	 * @return ukucani PIN
	 */
	public static String getPIN(PzDialog parent) {
		// Any value here comes from an earlier successful verifyPIN.
		String pin = PzApplication.getApplication()
				.getLocalMachineUserSettings().getString("LPFR_PIN");
		PzDialogPIN dlg = new PzDialogPIN(parent);
		if (pin != null) {
			dlg.setPIN(pin);
		}
		// Modality makes setVisible block until actionPerformed disposes the dialog, so dlg.pin is
		// read only after input.
		dlg.setModal(true);
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		return dlg.pin;
	}

	/**
	 * @param parent
	 *            roditelj dijaloga
	 * @throws LPFRException
	 */
	public static void verifyPIN(PzDialog parent) throws LPFRException {
		LPFRClient lpfr = new LPFRClient();
		String attention = lpfr.attention();
		// An empty attention status means no action is needed, and the method returns normally.
		if (!"".equals(attention)) {
			if ("1500".equals(attention)) {
				String pin = getPIN(parent);
				if (pin == null) {
					throw new LPFRException("Morate uneti ispravan PIN kod");
				}
				String response = lpfr.verifyPIN(pin);
				// Any reply other than "0100" is thrown unchanged as the exception message, and
				// the PIN is not saved.
				if (!"0100".equals(response)) {
					throw new LPFRException(response);
				}
				PzApplication.getApplication()
						.getLocalMachineUserSettings().setProperty("LPFR_PIN",
								pin);
			} else {
				// Other status codes are turned into a message by LPFRClient.getMessage.
				throw new LPFRException(LPFRClient.getMessage(attention));
			}
		}
	}

}
