/*
 * A panel of buttons for running operations on the cash register through the driver passed to the
 * constructor, each showing the driver's answer in a dialog. Every button uses this panel as its
 * listener, so actionPerformed finds the pressed button by comparing the event source with the
 * button fields and picks a control code for it. fireControl puts that code and any parameters in
 * a CashRegisterControl inside a DeviceData, passes it to driver.runDeviceWithData, and reduces
 * the returned map to one message string. The buttons sit in one GridBagLayout column in three
 * groups, each group under a full-width separator.
 */
package rs.evvinor.kasa.gui.frames;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import rs.evvinor.kasa.gui.frames.commonsPanel.PeriodicniIzvestaj;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

public class CommonsPanel extends JPanel implements ActionListener {
	private JButton btnPresek;
	private JButton btnDnevni;
	private JButton btnPeriodicni;
	private JButton btnBrisiSve;
	/**
	 * Package-private; set once by the constructor and used by fireControl for every button press.
	 */
	DeviceDriverInterface driver;
	private JButton btnDiagnostika;
	private JButton btnInfo;
	private JSeparator separator;
	private JSeparator separator_1;
	private JButton btnInfoArt;
	private JSeparator separator_2;

	public CommonsPanel(DeviceDriverInterface driver) {
		this.driver = driver;

		setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 300, 0, 0 };
		// The row indices match the gridy values below: separators in rows 1, 5 and 8, buttons in
		// rows 2–4, 6–7 and 9–10, and row 0 left empty.
		gridBagLayout.rowHeights = new int[] { 0, -4, 50, 50, 50, 0, 50, 50, 0, 50, 50, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				Double.MIN_VALUE };
		setLayout(gridBagLayout);

		separator_2 = new JSeparator();
		separator_2.setFont(new Font("Tahoma", Font.BOLD, 12));
		GridBagConstraints gbc_separator_2 = new GridBagConstraints();
		// gridwidth 3 stretches the separator across all three columns, while the buttons take
		// only column 1, the one with weight 1.0.
		gbc_separator_2.gridwidth = 3;
		gbc_separator_2.fill = GridBagConstraints.BOTH;
		gbc_separator_2.insets = new Insets(0, 0, 5, 5);
		gbc_separator_2.gridx = 0;
		gbc_separator_2.gridy = 1;
		add(separator_2, gbc_separator_2);

		btnPresek = new JButton("Presek stanja");
		btnPresek.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		GridBagConstraints gbc_btnPresek = new GridBagConstraints();
		gbc_btnPresek.fill = GridBagConstraints.BOTH;
		gbc_btnPresek.insets = new Insets(0, 0, 5, 5);
		gbc_btnPresek.gridx = 1;
		gbc_btnPresek.gridy = 2;
		add(btnPresek, gbc_btnPresek);
		btnPresek.addActionListener(this);

		btnDnevni = new JButton("Dnevni izve\u0161taj");
		btnDnevni.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		GridBagConstraints gbc_btnDnevni = new GridBagConstraints();
		gbc_btnDnevni.fill = GridBagConstraints.BOTH;
		gbc_btnDnevni.insets = new Insets(0, 0, 5, 5);
		gbc_btnDnevni.gridx = 1;
		gbc_btnDnevni.gridy = 3;
		add(btnDnevni, gbc_btnDnevni);
		btnDnevni.addActionListener(this);

		btnPeriodicni = new JButton("Periodi\u010dni izve\u0161taj");
		btnPeriodicni.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		GridBagConstraints gbc_btnPeriodicni = new GridBagConstraints();
		gbc_btnPeriodicni.fill = GridBagConstraints.BOTH;
		gbc_btnPeriodicni.insets = new Insets(0, 0, 5, 5);
		gbc_btnPeriodicni.gridx = 1;
		gbc_btnPeriodicni.gridy = 4;
		add(btnPeriodicni, gbc_btnPeriodicni);
		btnPeriodicni.addActionListener(this);

		separator = new JSeparator();
		// The TitledBorder puts the group caption "Artikli" over the line; the other titled
		// separator below does the same with "Dijagnostika".
		separator.setBorder(new TitledBorder(null, "Artikli", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_separator = new GridBagConstraints();
		gbc_separator.gridwidth = 3;
		gbc_separator.fill = GridBagConstraints.BOTH;
		gbc_separator.insets = new Insets(0, 0, 5, 5);
		gbc_separator.gridx = 0;
		gbc_separator.gridy = 5;
		add(separator, gbc_separator);

		btnInfoArt = new JButton("Info o artiklima");
		btnInfoArt.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		GridBagConstraints gbc_btnInfoArt = new GridBagConstraints();
		gbc_btnInfoArt.fill = GridBagConstraints.BOTH;
		gbc_btnInfoArt.insets = new Insets(0, 0, 5, 5);
		gbc_btnInfoArt.gridx = 1;
		gbc_btnInfoArt.gridy = 6;
		add(btnInfoArt, gbc_btnInfoArt);
		btnInfoArt.addActionListener(this);

		btnBrisiSve = new JButton("Bri\u0161i sve artikle");
		btnBrisiSve.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		GridBagConstraints gbc_btnBrisiSve = new GridBagConstraints();
		gbc_btnBrisiSve.fill = GridBagConstraints.BOTH;
		gbc_btnBrisiSve.insets = new Insets(0, 0, 5, 5);
		gbc_btnBrisiSve.gridx = 1;
		gbc_btnBrisiSve.gridy = 7;
		add(btnBrisiSve, gbc_btnBrisiSve);
		btnBrisiSve.addActionListener(this);

		btnDiagnostika = new JButton("\u0160tampaj dijagnostiku");
		btnDiagnostika.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		GridBagConstraints gbc_btnDiagnostika = new GridBagConstraints();
		gbc_btnDiagnostika.fill = GridBagConstraints.BOTH;
		gbc_btnDiagnostika.insets = new Insets(0, 0, 5, 5);
		gbc_btnDiagnostika.gridx = 1;
		gbc_btnDiagnostika.gridy = 9;
		btnDiagnostika.addActionListener(this);

		separator_1 = new JSeparator();
		separator_1.setBorder(new TitledBorder(null, "Dijagnostika", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_separator_1 = new GridBagConstraints();
		gbc_separator_1.gridwidth = 3;
		gbc_separator_1.fill = GridBagConstraints.BOTH;
		gbc_separator_1.insets = new Insets(0, 0, 5, 5);
		gbc_separator_1.gridx = 0;
		gbc_separator_1.gridy = 8;
		add(separator_1, gbc_separator_1);
		// Where a component sits comes from its gridx/gridy constraints, not from the order of add
		// calls, so adding this button after separator_1 still puts it in row 9.
		add(btnDiagnostika, gbc_btnDiagnostika);

		btnInfo = new JButton("Info o \u0161tampa\u010du");
		btnInfo.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 11));
		GridBagConstraints gbc_btnInfo = new GridBagConstraints();
		gbc_btnInfo.fill = GridBagConstraints.BOTH;
		gbc_btnInfo.insets = new Insets(0, 0, 5, 5);
		gbc_btnInfo.gridx = 1;
		gbc_btnInfo.gridy = 10;
		btnInfo.addActionListener(this);

		add(btnInfo, gbc_btnInfo);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only one branch runs per event. A source that matches none of the buttons does nothing.
		if (e.getSource().equals(btnPresek)) {
			// printMessage is false, so a success comes back as "OK". The information dialog then
			// uses "OK" as both its text and its title.
			String mess = fireControl("CODE_DAILY_INFO", null, false);
			// fireControl can return null when the driver gives no result map, and then the error
			// dialog is shown; the same holds for each branch below.
			if ("OK".equals(mess))
				JOptionPane.showMessageDialog(this, mess, mess, JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(this, mess, "Greška", JOptionPane.ERROR_MESSAGE);
		} else if (e.getSource().equals(btnDnevni)) {
			String mess = fireControl("CODE_CLOSE_THE_DAY", null, false);
			if ("OK".equals(mess))
				JOptionPane.showMessageDialog(this, mess, mess, JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(this, mess, "Greška", JOptionPane.ERROR_MESSAGE);
		} else if (e.getSource().equals(btnPeriodicni)) {
			// The map returned by the PeriodicniIzvestaj dialog goes straight to the driver as the
			// control's parameters, without checks here.
			HashMap<String, String> params = PeriodicniIzvestaj.showPeriodicniIzvestaj(this);
			String mess = fireControl("CODE_PERIODICAL", params, false);
			if ("OK".equals(mess))
				JOptionPane.showMessageDialog(this, mess, mess, JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(this, mess, "Greška", JOptionPane.ERROR_MESSAGE);
		} else if (e.getSource().equals(btnBrisiSve)) {
			String mess = fireControl("CODE_DELETE_ALL_ART", null, false);
			if ("OK".equals(mess))
				JOptionPane.showMessageDialog(this, mess, mess, JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(this, mess, "Greška", JOptionPane.ERROR_MESSAGE);
		} else if (e.getSource().equals(btnDiagnostika)) {
			String mess = fireControl("CODE_DIAGNOSE", null, false);
			if ("OK".equals(mess))
				JOptionPane.showMessageDialog(this, mess, mess, JOptionPane.INFORMATION_MESSAGE);
			else
				JOptionPane.showMessageDialog(this, mess, "Greška", JOptionPane.ERROR_MESSAGE);
		}else if (e.getSource().equals(btnInfo)) {
			// printMessage is true, so on success the driver's MESSAGE text is shown instead of
			// "OK". The same Info dialog is used for both success and failure.
			String mess = fireControl("CODE_INFO", null, true);
			JOptionPane.showMessageDialog(this, mess, "Info", JOptionPane.INFORMATION_MESSAGE);
		}else if (e.getSource().equals(btnInfoArt)) {
			String mess = fireControl("CODE_INFO_ART", null, true);
			// Expects the message to hold two counts separated by ";", for example "120;118"; a
			// reply with no ";" or no reply at all is shown as an error instead.
			String[] mess1 = mess == null ? new String[0] : mess.split(";");
			if (mess1.length < 2)
				JOptionPane.showMessageDialog(this, mess, "Greška", JOptionPane.ERROR_MESSAGE);
			else
				JOptionPane.showMessageDialog(this, "Broj artikala u bazi : "+mess1[0].toString()+"\nBroj artikala u štampaču : "+mess1[1].toString(), "Info", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Turns a driver reply into one string. With CODE "SUCCESS" it returns "OK" when printMessage
	 * is false, or the MESSAGE value when it is true. With any other CODE it returns MESSAGE. With
	 * no reply map it returns null. Example: a reply {CODE=SUCCESS, MESSAGE="120;118"} gives "OK"
	 * for the Presek button and "120;118" for the article-info button.
	 */
	String fireControl(String code, HashMap<String, String> data, boolean printMessage) {
		DeviceData dd = new DeviceData();
		CashRegisterControl cc = new CashRegisterControl();
		// The parameters may be null, as they are for every button except the periodic report.
		cc.setParameters(data);
		cc.setControlCode(code);
		dd.setData(cc);
		HashMap<String, String> results = driver.runDeviceWithData(dd);
		if (results != null) {
			// The CODE key is read before the branch. A reply map that has no CODE entry ends here
			// with a NullPointerException.
			if (results.get("CODE").equals("SUCCESS")) {
				if (!printMessage)
					return "OK";
				else
					return results.get("MESSAGE");
			} else {
				return results.get("MESSAGE");
			}
		}
		return null;
	}
}
