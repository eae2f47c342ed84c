/*
 * Loads the saved display settings into a form: a port list filled from the serial library, a baud
 * list, and spinners for rows and columns. Saving writes new DisplayProperties from the form, then
 * calls Display.initialize before the dialog closes.
 */
package rs.evvinor.kasa.gui.administracija;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import gnu.io.CommPortIdentifier;
import rs.evvinor.kasa.display.Display;
import rs.evvinor.kasa.display.DisplayProperties;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;

/**
 * Settings of the customer display (display.properties): serial port, baud rate, rows and
 * columns. An empty port turns the display off.
 */
public class EksterniDisplej extends PzDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * The list only offers these rates; the combo is editable, so any other rate can be typed.
	 */
	private static final Integer[] BAUDS = { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200 };

	private JComboBox<String> cbPort;
	private JComboBox<Integer> cbBaud;
	private JSpinner spRows;
	private JSpinner spColumns;

	public EksterniDisplej(PzDialog parent) {
		super(parent);
		initGUI(DisplayProperties.load());
	}

	private void initGUI(DisplayProperties dp) {
		setTitle("Eksterni displej");
		getContentPane().setLayout(new BorderLayout());
		JPanel pnlForm = new JPanel(new GridLayout(4, 2, 5, 5));
		pnlForm.setBorder(new EmptyBorder(10, 10, 10, 10));

		cbPort = new JComboBox<String>();
		cbPort.setEditable(true);
		// The empty first item is the choice that turns the display off.
		cbPort.addItem("");
		try {
			Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements()) {
				CommPortIdentifier id = (CommPortIdentifier) ports.nextElement();
				if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					cbPort.addItem(id.getName());
				}
			}
		} catch (Throwable t) {
			// without the serial library the port is typed by hand
			t.printStackTrace();
		}
		// A saved null port is shown as the empty choice.
		cbPort.setSelectedItem(dp.getPort() == null ? "" : dp.getPort());
		pnlForm.add(new JLabel("Port:"));
		pnlForm.add(cbPort);

		cbBaud = new JComboBox<Integer>(BAUDS);
		cbBaud.setEditable(true);
		// Because the combo is editable, a saved rate that is not in the list is still shown as
		// selected.
		cbBaud.setSelectedItem(dp.getBaud());
		pnlForm.add(new JLabel("Brzina (baud):"));
		pnlForm.add(cbBaud);

		// SpinnerNumberModel requires the saved value to be within its range, 1 to 10 rows and 1
		// to 80 columns, or it throws and the dialog is not built.
		spRows = new JSpinner(new SpinnerNumberModel(dp.getRows(), 1, 10, 1));
		pnlForm.add(new JLabel("Broj redova:"));
		pnlForm.add(spRows);

		spColumns = new JSpinner(new SpinnerNumberModel(dp.getColumns(), 1, 80, 1));
		pnlForm.add(new JLabel("Broj kolona:"));
		pnlForm.add(spColumns);
		getContentPane().add(pnlForm, BorderLayout.CENTER);

		JPanel pnlButtons = new JPanel();
		PzButton btnSave = new PzButton("Sačuvaj");
		btnSave.addActionListener(this);
		pnlButtons.add(btnSave);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object port = cbPort.getSelectedItem();
		Object baud = cbBaud.getSelectedItem();
		// The port text is trimmed, and null becomes "". The baud text is parsed as an int, so "
		// 9600 " gives 9600, while text that is not a number throws NumberFormatException before
		// anything is saved.
		DisplayProperties.save(new DisplayProperties(port == null ? "" : port.toString().trim(),
				Integer.parseInt(baud.toString().trim()), (Integer) spRows.getValue(), (Integer) spColumns.getValue()));
		// The display is initialized after the save, and the dialog closes only after that.
		Display.initialize();
		dispose();
	}
}
