/*
 * Modal Swing form that collects four folder paths and a name length and hands them back as a map.
 * getParams builds the dialog, shows it modally and, once it closes, reads the params map that
 * only OnButtonOkPressed fills. Each of the four folder buttons opens a directory chooser and
 * writes the chosen path into its text field. actionPerformed routes every click by comparing the
 * event source with the button fields. The OK handler checks the length before it stores the five
 * entries and disposes the window.
 */
package rs.evvinor.kasa.setup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.util.PzFileUtility;

public class SetupDialog extends PzDialog {

	/**
	 * Path shown under the bill (.bon) label; defaults to c:\Ipos\Bon and is stored under
	 * FOLDER_IN.
	 */
	private JTextField txtChcptofp;

	/**
	 * Path shown under the commands (.sys) label; defaults to c:\Ipos\UKasu and is stored under
	 * FOLDER_OUT.
	 */
	private JTextField txtChcpfromfp;

	private PzButton pzbtnIzaberi_1;

	/**
	 * Chooser button for txtChcptofp; pzbtnIzaberi_1, pzButton and pzButton_1 do the same for the
	 * next three path fields in order.
	 */
	private PzButton pzbtnIzaberi;

	private PzButton pzbtnOk;

	private JLabel lblPzDodatakZa;

	private JLabel lblFolderGdePoslink;

	/**
	 * Path shown under the errors (.err) label; defaults to c:\Ipos\IzKase and is stored under
	 * FOLDER_COMMAND.
	 */
	private JTextField txtCiposizkase;

	private JLabel lblDuinaZaNaziv;

	/**
	 * Name length entry, default 33; OK accepts only integers from 20 to 36.
	 */
	private JTextField textField;

	private PzButton pzButton;

	/**
	 * Archive folder path, stored under FOLDER_ARCHIVE.
	 */
	private JTextField txtCiposarhiva;

	private JLabel lblFolderGdePoslink_1;

	private PzButton pzButton_1;

	/**
	 * Stays null until OK passes validation, which lets getParams tell a confirmed setup from a
	 * dismissed dialog.
	 */
	private HashMap<String, String> params = null;

	public SetupDialog() {
		setSize(new Dimension(543, 392));
		setPreferredSize(new Dimension(472, 274));
		setTitle("Izaberi foldere za komunikaciju");
		getContentPane().setLayout(new BorderLayout(0, 0));

		PzPanel pzPanel = new PzPanel();
		getContentPane().add(pzPanel, BorderLayout.CENTER);
		GridBagLayout gbl_pzPanel = new GridBagLayout();
		// Only columns 0 to 3 get fixed widths; zero entries let content decide, and the sixth
		// slot pairs with Double.MIN_VALUE in columnWeights as the usual GridBagLayout filler.
		int[] columnWidths = new int[6];
		columnWidths[0] = 43;
		columnWidths[1] = 111;
		columnWidths[2] = 48;
		columnWidths[3] = 225;
		gbl_pzPanel.columnWidths = columnWidths;
		// Unset entries stay 0, so those rows size to their components; rows 2 and 13 hold no
		// component and act as gaps, while row 11 has neither component nor height.
		int[] rowHeights = new int[16];
		rowHeights[0] = 42;
		rowHeights[2] = 16;
		rowHeights[3] = 12;
		rowHeights[4] = 22;
		rowHeights[6] = 31;
		rowHeights[13] = 98;
		rowHeights[14] = 47;
		gbl_pzPanel.rowHeights = rowHeights;
		// Columns 1 and 3 share any extra width, so the path fields spanning columns 1 to 3
		// stretch with the dialog.
		gbl_pzPanel.columnWeights = new double[] { 0.0, 1.0, 0.0, 1.0, 0.0,
				Double.MIN_VALUE };
		// Only row 13 takes extra height, which keeps the form at the top and the OK button in row
		// 14 at the bottom.
		gbl_pzPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		pzPanel.setLayout(gbl_pzPanel);

		pzbtnOk = new PzButton();
		pzbtnOk.setText("OK");
		// The dialog itself listens to every button, and actionPerformed tells them apart by
		// source.
		pzbtnOk.addActionListener(this);

		pzbtnIzaberi = new PzButton();
		pzbtnIzaberi.addActionListener(this);

		lblPzDodatakZa = new JLabel(
				"Pz Dodatak za rad sa PosLink štampačima i kasama(Verzija 3.5.3)");
		lblPzDodatakZa.setFont(new Font("Tahoma", Font.BOLD, 15));
		GridBagConstraints gbc_lblPzDodatakZa = new GridBagConstraints();
		// The title spans all six columns of row 0.
		gbc_lblPzDodatakZa.gridwidth = 6;
		gbc_lblPzDodatakZa.insets = new Insets(0, 0, 5, 0);
		gbc_lblPzDodatakZa.gridx = 0;
		gbc_lblPzDodatakZa.gridy = 0;
		pzPanel.add(lblPzDodatakZa, gbc_lblPzDodatakZa);

		JLabel lblMetalinkFolderi = new JLabel("PosLink Folderi:");
		lblMetalinkFolderi.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblMetalinkFolderi.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblMetalinkFolderi = new GridBagConstraints();
		gbc_lblMetalinkFolderi.gridwidth = 3;
		gbc_lblMetalinkFolderi.anchor = GridBagConstraints.WEST;
		gbc_lblMetalinkFolderi.insets = new Insets(0, 0, 5, 5);
		gbc_lblMetalinkFolderi.gridx = 1;
		gbc_lblMetalinkFolderi.gridy = 1;
		pzPanel.add(lblMetalinkFolderi, gbc_lblMetalinkFolderi);

		JLabel lblFolderGdeMetalink = new JLabel(
				"Folder gde PosLink očekuje podatke(.bon):");
		GridBagConstraints gbc_lblFolderGdeMetalink = new GridBagConstraints();
		gbc_lblFolderGdeMetalink.gridwidth = 3;
		gbc_lblFolderGdeMetalink.anchor = GridBagConstraints.WEST;
		gbc_lblFolderGdeMetalink.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderGdeMetalink.gridx = 1;
		gbc_lblFolderGdeMetalink.gridy = 3;
		pzPanel.add(lblFolderGdeMetalink, gbc_lblFolderGdeMetalink);

		txtChcptofp = new JTextField();
		GridBagConstraints gbc_txtChcptofp = new GridBagConstraints();
		gbc_txtChcptofp.gridwidth = 3;
		gbc_txtChcptofp.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtChcptofp.insets = new Insets(0, 0, 5, 5);
		gbc_txtChcptofp.gridx = 1;
		gbc_txtChcptofp.gridy = 4;
		pzPanel.add(txtChcptofp, gbc_txtChcptofp);
		txtChcptofp.setColumns(10);
		txtChcptofp.setText("c:\\Ipos\\Bon");

		pzbtnIzaberi.setText("Izaberi");
		GridBagConstraints gbc_pzbtnIzaberi = new GridBagConstraints();
		gbc_pzbtnIzaberi.insets = new Insets(0, 0, 5, 5);
		gbc_pzbtnIzaberi.gridx = 4;
		gbc_pzbtnIzaberi.gridy = 4;
		pzPanel.add(pzbtnIzaberi, gbc_pzbtnIzaberi);

		JLabel lblFolderGdeMetalink_1 = new JLabel(
				"Folder gde PosLink očekuje komande (.sys):");
		GridBagConstraints gbc_lblFolderGdeMetalink_1 = new GridBagConstraints();
		gbc_lblFolderGdeMetalink_1.gridwidth = 3;
		gbc_lblFolderGdeMetalink_1.anchor = GridBagConstraints.WEST;
		gbc_lblFolderGdeMetalink_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderGdeMetalink_1.gridx = 1;
		gbc_lblFolderGdeMetalink_1.gridy = 5;
		pzPanel.add(lblFolderGdeMetalink_1, gbc_lblFolderGdeMetalink_1);

		txtChcpfromfp = new JTextField();
		GridBagConstraints gbc_txtChcpfromfp = new GridBagConstraints();
		gbc_txtChcpfromfp.gridwidth = 3;
		gbc_txtChcpfromfp.insets = new Insets(0, 0, 5, 5);
		gbc_txtChcpfromfp.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtChcpfromfp.gridx = 1;
		gbc_txtChcpfromfp.gridy = 6;
		pzPanel.add(txtChcpfromfp, gbc_txtChcpfromfp);
		txtChcpfromfp.setColumns(10);
		txtChcpfromfp.setText("c:\\Ipos\\UKasu");

		pzbtnIzaberi_1 = new PzButton();
		pzbtnIzaberi_1.setText("Izaberi");
		pzbtnIzaberi_1.addActionListener(this);
		GridBagConstraints gbc_pzbtnIzaberi_1 = new GridBagConstraints();
		gbc_pzbtnIzaberi_1.insets = new Insets(0, 0, 5, 5);
		gbc_pzbtnIzaberi_1.gridx = 4;
		gbc_pzbtnIzaberi_1.gridy = 6;
		pzPanel.add(pzbtnIzaberi_1, gbc_pzbtnIzaberi_1);

		lblFolderGdePoslink = new JLabel(
				"Folder gde PosLink vraća greške (.err):");
		GridBagConstraints gbc_lblFolderGdePoslink = new GridBagConstraints();
		gbc_lblFolderGdePoslink.gridwidth = 3;
		gbc_lblFolderGdePoslink.anchor = GridBagConstraints.WEST;
		gbc_lblFolderGdePoslink.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderGdePoslink.gridx = 1;
		gbc_lblFolderGdePoslink.gridy = 7;
		pzPanel.add(lblFolderGdePoslink, gbc_lblFolderGdePoslink);

		txtCiposizkase = new JTextField();
		txtCiposizkase.setText("c:\\Ipos\\IzKase");
		txtCiposizkase.setColumns(10);
		GridBagConstraints gbc_txtCiposizkase = new GridBagConstraints();
		gbc_txtCiposizkase.gridwidth = 3;
		gbc_txtCiposizkase.insets = new Insets(0, 0, 5, 5);
		gbc_txtCiposizkase.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtCiposizkase.gridx = 1;
		gbc_txtCiposizkase.gridy = 8;
		pzPanel.add(txtCiposizkase, gbc_txtCiposizkase);

		pzButton = new PzButton();
		pzButton.setText("Izaberi");
		pzButton.addActionListener(this);
		GridBagConstraints gbc_pzButton = new GridBagConstraints();
		gbc_pzButton.insets = new Insets(0, 0, 5, 5);
		gbc_pzButton.gridx = 4;
		gbc_pzButton.gridy = 8;
		pzPanel.add(pzButton, gbc_pzButton);

		lblFolderGdePoslink_1 = new JLabel("Folder gde PosLink vra\u00c4\u2021a arhivu:");
		GridBagConstraints gbc_lblFolderGdePoslink_1 = new GridBagConstraints();
		gbc_lblFolderGdePoslink_1.anchor = GridBagConstraints.WEST;
		gbc_lblFolderGdePoslink_1.gridwidth = 3;
		gbc_lblFolderGdePoslink_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderGdePoslink_1.gridx = 1;
		gbc_lblFolderGdePoslink_1.gridy = 9;
		pzPanel.add(lblFolderGdePoslink_1, gbc_lblFolderGdePoslink_1);

		txtCiposarhiva = new JTextField();
		txtCiposarhiva.setText("c:\\Ipos\\Arhiva");
		// Pressing Enter in this field also reaches actionPerformed, but its source matches no
		// branch, so nothing happens.
		txtCiposarhiva.addActionListener(this);
		txtCiposarhiva.setColumns(10);
		GridBagConstraints gbc_txtCiposarhiva = new GridBagConstraints();
		gbc_txtCiposarhiva.gridwidth = 3;
		gbc_txtCiposarhiva.insets = new Insets(0, 0, 5, 5);
		gbc_txtCiposarhiva.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtCiposarhiva.gridx = 1;
		gbc_txtCiposarhiva.gridy = 10;
		pzPanel.add(txtCiposarhiva, gbc_txtCiposarhiva);

		pzButton_1 = new PzButton();
		pzButton_1.setText("Izaberi");
		pzButton_1.addActionListener(this);
		GridBagConstraints gbc_pzButton_1 = new GridBagConstraints();
		gbc_pzButton_1.insets = new Insets(0, 0, 5, 5);
		gbc_pzButton_1.gridx = 4;
		gbc_pzButton_1.gridy = 10;
		pzPanel.add(pzButton_1, gbc_pzButton_1);

		lblDuinaZaNaziv = new JLabel("Dužina za naziv: ");
		GridBagConstraints gbc_lblDuinaZaNaziv = new GridBagConstraints();
		gbc_lblDuinaZaNaziv.anchor = GridBagConstraints.WEST;
		gbc_lblDuinaZaNaziv.insets = new Insets(0, 0, 5, 5);
		gbc_lblDuinaZaNaziv.gridx = 1;
		gbc_lblDuinaZaNaziv.gridy = 12;
		pzPanel.add(lblDuinaZaNaziv, gbc_lblDuinaZaNaziv);

		textField = new JTextField();
		textField.setText("33");
		textField.setColumns(10);
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.insets = new Insets(0, 0, 5, 5);
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		gbc_textField.gridx = 2;
		gbc_textField.gridy = 12;
		pzPanel.add(textField, gbc_textField);
		GridBagConstraints gbc_pzbtnOk = new GridBagConstraints();
		gbc_pzbtnOk.insets = new Insets(0, 0, 0, 5);
		gbc_pzbtnOk.gridx = 4;
		gbc_pzbtnOk.gridy = 14;
		pzPanel.add(pzbtnOk, gbc_pzbtnOk);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources are checked in this order and the first match wins; any other source is ignored.
		if (e.getSource().equals(pzbtnIzaberi)) {
			OnButton1Pressed();
		} else if (e.getSource().equals(pzbtnIzaberi_1)) {
			OnButton2Pressed();
		} else if (e.getSource().equals(pzButton)) {
			OnButton3Pressed();
		} else if (e.getSource().equals(pzbtnOk)) {
			OnButtonOkPressed();
		} else if (e.getSource().equals(pzButton_1)) {
			onButtonArhivaPressed();
		}
	}

	/**
	 * Whatever the chooser returns goes into the archive field; OK later stores that field text,
	 * not the File.
	 */
	private void onButtonArhivaPressed() {

		File direktorijum = PzFileUtility.selectDirectory(
				"Izaberi direktorijum za arhivu", this);
		txtCiposarhiva.setText(direktorijum.getPath());

	}

	/**
	 * Fills txtCiposizkase, the field shown under the errors label.
	 */
	private void OnButton3Pressed() {
		File direktorijum = PzFileUtility.selectDirectory(
				"Izaberi direktorijum za komande", this);
		txtCiposizkase.setText(direktorijum.getPath());
	}

	private void OnButton2Pressed() {

		File direktorijum = PzFileUtility.selectDirectory(
				"Izaberi ulazni direktorijum", this);
		txtChcpfromfp.setText(direktorijum.getPath());
	}

	private void OnButton1Pressed() {

		File direktorijum = PzFileUtility.selectDirectory(
				"Izaberi izlazni direktorijum", this);
		txtChcptofp.setText(direktorijum.getPath());

	}

	private void OnButtonOkPressed() {

		try {		
			// The range is inclusive: 20 and 36 pass, while 19 or 37 show the limit message and
			// keep the dialog open. Integer.valueOf throws NumberFormatException for empty or
			// non-numeric text, such as " 33" with a space, and the catch turns that into the
			// invalid-input message.
			if (Integer.valueOf(textField.getText()) > 36
					|| Integer.valueOf(textField.getText()) < 20) {

				JOptionPane
						.showMessageDialog(
								this,
								"Duzna imena mora biti izmedju 20 i 36\n Maks. za EiPartner je 33, Colibri, Compact i Favourite 36",
								"Greska", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Nepravilan unos za duzinu naziva", "Greska",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// A fresh map is built only after validation; keys follow the fields, so the .bon field
		// goes to FOLDER_IN, and NAME_LENGTH keeps the raw text that has already been checked to
		// parse.
		params = new HashMap<String, String>();
		params.put("FOLDER_IN", txtChcptofp.getText());
		params.put("FOLDER_OUT", txtChcpfromfp.getText());
		params.put("FOLDER_COMMAND", txtCiposizkase.getText());
		params.put("FOLDER_ARCHIVE", txtCiposarhiva.getText());
		params.put("NAME_LENGTH", textField.getText());
		// dispose hides the window, which releases the modal setVisible call in getParams.
		dispose();

	}

	/**
	 * Blocks the calling thread until the dialog closes, since setVisible on a modal dialog
	 * returns only then; the result is the map built by OK, or null if the window was closed any
	 * other way.
	 */
	public static HashMap<String, String> getParams() {
		SetupDialog sd = new SetupDialog();
		sd.setModal(true);
		sd.setVisible(true);
		return sd.params;

	}

}
