/*
 * Shows a modal setup form for the CT printer add-on and hands its values back to the caller as a
 * string map. The constructor lays out a title, two folder fields with "Izaberi" buttons, a port
 * field, a baud combo box and an OK button on one GridBagLayout panel, with the dialog itself as
 * listener for all three buttons. getParams opens the form, waits until OK disposes it, then reads
 * the fields of the still-live instance into the map.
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.util.PzFileUtility;

public class SetupDialog extends PzDialog
{
	/**
	 * Folder under the FP_IN label; getParams returns its text as FOLDER_IN.
	 */
	private JTextField txtChcptofp;
	/**
	 * Folder under the FP_OUT label; getParams returns its text as FOLDER_OUT.
	 */
	private JTextField txtChcpfromfp;
	private PzButton pzbtnIzaberi_1;
	private PzButton pzbtnIzaberi;
	private PzButton pzbtnOk;
	private JLabel lblPzDodatakZa;
	private JLabel lblNewLabel;
	/**
	 * Port entry, returned as PORT exactly as typed; nothing checks it against the 1 to 4 the
	 * label lists.
	 */
	private JTextField textField;
	private JLabel lblBaud;
	/**
	 * Baud choices; getParams reports the selected position, not the rate text.
	 */
	private JComboBox comboBox;
	
	/**
	 * Both folder fields start as c:\CT\ and the port as 1, so pressing OK at once still yields a
	 * complete map.
	 */
	public SetupDialog()
	{
		setSize(new Dimension(480, 363));
		setPreferredSize(new Dimension(472, 274));
		setTitle("Izaberi foldere za komunikaciju");
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		PzPanel pzPanel = new PzPanel();
		getContentPane().add(pzPanel, BorderLayout.CENTER);
		GridBagLayout gbl_pzPanel = new GridBagLayout();
		// The title spans four grid columns; columns 1 and 2 carry the fields and buttons, and
		// column 0 is only a left margin.
		gbl_pzPanel.columnWidths = new int[] {43, 308, 0, 0};
		gbl_pzPanel.rowHeights = new int[] {42, 0, 16, 12, 22, 0, 31, 0, 0, 0, 0, 0, 0};
		gbl_pzPanel.columnWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
		// Only row 11, which holds OK, takes extra height, so resizing pushes OK to the bottom
		// while the fields stay at the top.
		gbl_pzPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		pzPanel.setLayout(gbl_pzPanel);
		
		// OK and the first Izaberi button are created and registered here, before placement; the
		// first Izaberi is placed further down, and OK only at the end.
		pzbtnOk = new PzButton();
		pzbtnOk.setText("OK");
		pzbtnOk.addActionListener(this);
		
		pzbtnIzaberi = new PzButton();
		pzbtnIzaberi.addActionListener(this);
		
		lblPzDodatakZa = new JLabel("Pz Dodatak za rad sa CT \u0161tampa\u010dima(Fiscal28)");
		lblPzDodatakZa.setFont(new Font("Tahoma", Font.BOLD, 15));
		GridBagConstraints gbc_lblPzDodatakZa = new GridBagConstraints();
		gbc_lblPzDodatakZa.gridwidth = 4;
		gbc_lblPzDodatakZa.insets = new Insets(0, 0, 5, 0);
		gbc_lblPzDodatakZa.gridx = 0;
		gbc_lblPzDodatakZa.gridy = 0;
		pzPanel.add(lblPzDodatakZa, gbc_lblPzDodatakZa);
		
		JLabel lblMetalinkFolderi = new JLabel("CT folderi:");
		lblMetalinkFolderi.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblMetalinkFolderi.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblMetalinkFolderi = new GridBagConstraints();
		gbc_lblMetalinkFolderi.anchor = GridBagConstraints.WEST;
		gbc_lblMetalinkFolderi.insets = new Insets(0, 0, 5, 5);
		gbc_lblMetalinkFolderi.gridx = 1;
		gbc_lblMetalinkFolderi.gridy = 1;
		pzPanel.add(lblMetalinkFolderi, gbc_lblMetalinkFolderi);
		
		JLabel lblFolderGdeMetalink = new JLabel("Folder gde CT o\u010dekuje podatke(FP_IN):");
		GridBagConstraints gbc_lblFolderGdeMetalink = new GridBagConstraints();
		gbc_lblFolderGdeMetalink.anchor = GridBagConstraints.WEST;
		gbc_lblFolderGdeMetalink.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderGdeMetalink.gridx = 1;
		gbc_lblFolderGdeMetalink.gridy = 3;
		pzPanel.add(lblFolderGdeMetalink, gbc_lblFolderGdeMetalink);
		
		txtChcptofp = new JTextField();
		GridBagConstraints gbc_txtChcptofp = new GridBagConstraints();
		gbc_txtChcptofp.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtChcptofp.insets = new Insets(0, 0, 5, 5);
		gbc_txtChcptofp.gridx = 1;
		gbc_txtChcptofp.gridy = 4;
		pzPanel.add(txtChcptofp, gbc_txtChcptofp);
		txtChcptofp.setColumns(10);
		txtChcptofp.setText("c:\\CT\\");
		
		pzbtnIzaberi.setText("Izaberi");
		GridBagConstraints gbc_pzbtnIzaberi = new GridBagConstraints();
		gbc_pzbtnIzaberi.insets = new Insets(0, 0, 5, 5);
		gbc_pzbtnIzaberi.gridx = 2;
		gbc_pzbtnIzaberi.gridy = 4;
		pzPanel.add(pzbtnIzaberi, gbc_pzbtnIzaberi);
		
		JLabel lblFolderGdeMetalink_1 = new JLabel("Folder gde CT vra\u0107a podatke(FP_OUT):");
		GridBagConstraints gbc_lblFolderGdeMetalink_1 = new GridBagConstraints();
		gbc_lblFolderGdeMetalink_1.anchor = GridBagConstraints.WEST;
		gbc_lblFolderGdeMetalink_1.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderGdeMetalink_1.gridx = 1;
		gbc_lblFolderGdeMetalink_1.gridy = 5;
		pzPanel.add(lblFolderGdeMetalink_1, gbc_lblFolderGdeMetalink_1);
		
		txtChcpfromfp = new JTextField();
		GridBagConstraints gbc_txtChcpfromfp = new GridBagConstraints();
		gbc_txtChcpfromfp.insets = new Insets(0, 0, 5, 5);
		gbc_txtChcpfromfp.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtChcpfromfp.gridx = 1;
		gbc_txtChcpfromfp.gridy = 6;
		pzPanel.add(txtChcpfromfp, gbc_txtChcpfromfp);
		txtChcpfromfp.setColumns(10);
		txtChcpfromfp.setText("c:\\CT\\");
		
		pzbtnIzaberi_1 = new PzButton();
		pzbtnIzaberi_1.setText("Izaberi");
		pzbtnIzaberi_1.addActionListener(this);
		GridBagConstraints gbc_pzbtnIzaberi_1 = new GridBagConstraints();
		gbc_pzbtnIzaberi_1.insets = new Insets(0, 0, 5, 5);
		gbc_pzbtnIzaberi_1.gridx = 2;
		gbc_pzbtnIzaberi_1.gridy = 6;
		pzPanel.add(pzbtnIzaberi_1, gbc_pzbtnIzaberi_1);
		
		lblNewLabel = new JLabel("Port(1,2,3,4):");
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 7;
		pzPanel.add(lblNewLabel, gbc_lblNewLabel);
		
		textField = new JTextField();
		textField.setText("1");
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.anchor = GridBagConstraints.WEST;
		gbc_textField.insets = new Insets(0, 0, 5, 5);
		gbc_textField.gridx = 1;
		gbc_textField.gridy = 8;
		pzPanel.add(textField, gbc_textField);
		textField.setColumns(10);
		
		lblBaud = new JLabel("Baud:");
		GridBagConstraints gbc_lblBaud = new GridBagConstraints();
		gbc_lblBaud.anchor = GridBagConstraints.WEST;
		gbc_lblBaud.insets = new Insets(0, 0, 5, 5);
		gbc_lblBaud.gridx = 1;
		gbc_lblBaud.gridy = 9;
		pzPanel.add(lblBaud, gbc_lblBaud);
		
		comboBox = new JComboBox();
		comboBox.setModel(new DefaultComboBoxModel(new String[] {"9600", "19200", "38400", "57600"}));
		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.anchor = GridBagConstraints.WEST;
		gbc_comboBox.insets = new Insets(0, 0, 5, 5);
		gbc_comboBox.gridx = 1;
		gbc_comboBox.gridy = 10;
		pzPanel.add(comboBox, gbc_comboBox);
		GridBagConstraints gbc_pzbtnOk = new GridBagConstraints();
		gbc_pzbtnOk.insets = new Insets(0, 0, 0, 5);
		gbc_pzbtnOk.gridx = 2;
		gbc_pzbtnOk.gridy = 11;
		pzPanel.add(pzbtnOk, gbc_pzbtnOk);
	}

	/**
	 * Routes each button click by comparing the event source with the three stored buttons; a
	 * source matching none of them does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(pzbtnIzaberi))
		{
			OnButton1Pressed();
		}
		else if (e.getSource().equals(pzbtnIzaberi_1))
		{
			OnButton2Pressed();
		}
		else if (e.getSource().equals(pzbtnOk))
		{
			OnButtonOkPressed();		
		}
	}
	
	/**
	 * Fills the FP_OUT field with the path picked in the directory chooser.
	 */
	private void OnButton2Pressed()
	{
		File direktorijum = PzFileUtility.selectDirectory("Izaberi ulazni direktorijum", this);
		txtChcpfromfp.setText(direktorijum.getPath());
	}
	
	/**
	 * Fills the FP_IN field with the path picked in the directory chooser.
	 */
	private void OnButton1Pressed()
	{
		File direktorijum = PzFileUtility.selectDirectory("Izaberi izlazni direktorijum", this);
		txtChcptofp.setText(direktorijum.getPath());
	}
	
	/**
	 * Disposing ends the modal wait in getParams; the field values survive because the instance
	 * stays referenced there.
	 */
	private void OnButtonOkPressed() 
	{
		dispose();
	}
	
	/**
	 * Blocks until the dialog closes, because setVisible on a modal dialog does not return until
	 * it is hidden or disposed; the fields are read only after that.
	 */
	public static HashMap<String, String> getParams() 
	{
		SetupDialog sd = new SetupDialog();
		sd.setModal(true);
		sd.setVisible(true);
		HashMap<String, String> params = new HashMap<>();
		params.put("FOLDER_IN", sd.txtChcptofp.getText());
		params.put("FOLDER_OUT", sd.txtChcpfromfp.getText());
		params.put("PORT", sd.textField.getText());
		// Index is 0-based, so the baud is sent as a 1-based code: 9600 becomes "1", 38400 becomes
		// "3", 57600 becomes "4".
		params.put("BAUD", String.valueOf(sd.comboBox.getSelectedIndex() + 1));
		return params;
	}
	
}
