/*
 * A modal Swing form asks for two exchange folders for HCP printers and a socket-mode switch, then
 * hands the choices back as string pairs. The constructor lays out the widgets and registers the
 * dialog as listener of all three buttons, so clicks reach actionPerformed, which routes them to a
 * handler for each button. getParams creates the dialog, shows it modally so the call blocks until
 * OK disposes it, and then reads the widgets. The checkbox listener only toggles whether the two
 * path fields can be edited.
 */
package rs.evvinor.kasa.setup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.util.PzFileUtility;

/**
 * addActionListener(this) compiles only because the PzDialog superclass is an ActionListener,
 * since no interface is declared here.
 */
public class SetupDialog extends PzDialog{
		
	/**
	 * This field is labelled FP_IN in the form and is returned under FOLDER_IN.
	 */
	private JTextField txtChcptofp;
	private JCheckBox cbSocketmod;
	/**
	 * This field is labelled FP_OUT in the form and is returned under FOLDER_OUT.
	 */
	private JTextField txtChcpfromfp;
	private PzButton pzbtnIzaberi_1;
	private PzButton pzbtnIzaberi;
	private PzButton pzbtnOk;
	private JLabel lblPzDodatakZa;
	
	public SetupDialog() {
		
		setSize(new Dimension(475, 274));
		setPreferredSize(new Dimension(472, 274));
		setTitle("Izaberi foldere za komunikaciju");
		getContentPane().setLayout(new BorderLayout(0, 0));
		
		PzPanel pzPanel = new PzPanel();
		getContentPane().add(pzPanel, BorderLayout.CENTER);
		GridBagLayout gbl_pzPanel = new GridBagLayout();
		// Column 0 is a 43-pixel left margin, column 1 holds the labels, fields and checkbox, and
		// column 2 holds the buttons.
		gbl_pzPanel.columnWidths = new int[]{43, 308, 0, 0};
		gbl_pzPanel.rowHeights = new int[]{42, 0, 16, 12, 22, 0, 31, 20, 0, 0};
		gbl_pzPanel.columnWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
		// Row 8, which holds OK, has weight 1.0 and so takes most spare height, while row 7 (the
		// checkbox) takes a tenth as much.
		gbl_pzPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 1.0, Double.MIN_VALUE};
		pzPanel.setLayout(gbl_pzPanel);
		
		pzbtnOk = new PzButton();
		pzbtnOk.setText("OK");
		pzbtnOk.addActionListener(this);

		pzbtnIzaberi = new PzButton();		
		pzbtnIzaberi.addActionListener(this);
		
		
		lblPzDodatakZa = new JLabel("Pz Dodatak za rad sa HCP \u0161tampa\u010Dima(ver.5.03)");
		lblPzDodatakZa.setFont(new Font("Tahoma", Font.BOLD, 15));
		GridBagConstraints gbc_lblPzDodatakZa = new GridBagConstraints();
		// Starting at column 0 with gridwidth 4, the title spans the whole width above both the
		// margin and the button column.
		gbc_lblPzDodatakZa.gridwidth = 4;
		gbc_lblPzDodatakZa.insets = new Insets(0, 0, 5, 0);
		gbc_lblPzDodatakZa.gridx = 0;
		gbc_lblPzDodatakZa.gridy = 0;
		pzPanel.add(lblPzDodatakZa, gbc_lblPzDodatakZa);

		JLabel lblMetalinkFolderi = new JLabel("HCP folderi:");
		lblMetalinkFolderi.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblMetalinkFolderi.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblMetalinkFolderi = new GridBagConstraints();
		gbc_lblMetalinkFolderi.anchor = GridBagConstraints.WEST;
		gbc_lblMetalinkFolderi.insets = new Insets(0, 0, 5, 5);
		gbc_lblMetalinkFolderi.gridx = 1;
		gbc_lblMetalinkFolderi.gridy = 1;
		pzPanel.add(lblMetalinkFolderi, gbc_lblMetalinkFolderi);

		JLabel lblFolderGdeMetalink = new JLabel("Folder gde HCP o\u010Dekuje podatke(FP_IN):");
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
		txtChcptofp.setText("c:\\HCP\\TO_FP\\");
		
		pzbtnIzaberi.setText("Izaberi");
		GridBagConstraints gbc_pzbtnIzaberi = new GridBagConstraints();
		gbc_pzbtnIzaberi.insets = new Insets(0, 0, 5, 0);
		gbc_pzbtnIzaberi.gridx = 2;
		gbc_pzbtnIzaberi.gridy = 4;
		pzPanel.add(pzbtnIzaberi, gbc_pzbtnIzaberi);

		JLabel lblFolderGdeMetalink_1 = new JLabel("Folder gde HCP vra\u0107a podatke(FP_OUT):");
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
		txtChcpfromfp.setText("c:\\HCP\\FROM_FP\\");
		
		pzbtnIzaberi_1 = new PzButton();		
		pzbtnIzaberi_1.setText("Izaberi");		
		pzbtnIzaberi_1.addActionListener(this);
		GridBagConstraints gbc_pzbtnIzaberi_1 = new GridBagConstraints();
		gbc_pzbtnIzaberi_1.insets = new Insets(0, 0, 5, 0);
		gbc_pzbtnIzaberi_1.gridx = 2;
		gbc_pzbtnIzaberi_1.gridy = 6;
		pzPanel.add(pzbtnIzaberi_1, gbc_pzbtnIzaberi_1);
		
		GridBagConstraints gbc_pzbtnOk = new GridBagConstraints();
		gbc_pzbtnOk.gridx = 2;
		gbc_pzbtnOk.gridy = 7;
		// The constraints built inline here place OK at column 2, row 8, centred in that row's
		// spare height without stretching.
		pzPanel.add(pzbtnOk, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		cbSocketmod = new JCheckBox();
		cbSocketmod.setText("Socket mod");
		pzPanel.add(cbSocketmod, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cbSocketmod.setName("cbSocketmod");
		// in socket mode the folder fields are not used
		cbSocketmod.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Disabling only blocks editing, and getParams still returns both texts whatever
				// the checkbox state.
				if(cbSocketmod.isSelected()) {
					txtChcpfromfp.setEnabled(false);
					txtChcptofp.setEnabled(false);
				} else {
					txtChcpfromfp.setEnabled(true);
					txtChcptofp.setEnabled(true);	
				}
			}
		});
		
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Each button is matched to its handler by the identity of its source, and events from any
		// other source are ignored.
		if(e.getSource().equals(pzbtnIzaberi)) {
			OnButton1Pressed();
		} else if(e.getSource().equals(pzbtnIzaberi_1)) {
			OnButton2Pressed();
		} else if(e.getSource().equals(pzbtnOk)) {
			OnButtonOkPressed();
		}
		
	}
	
	private void OnButton2Pressed() {
		// The chosen directory's path overwrites the FP_OUT field, replacing the default
		// c:\HCP\FROM_FP\.
		File direktorijum = PzFileUtility.selectDirectory("Izaberi ulazni direktorijum", this);
		txtChcpfromfp.setText(direktorijum.getPath());		
	}
	
	private void OnButton1Pressed() {
		// The chosen directory's path overwrites the FP_IN field.
		File direktorijum = PzFileUtility.selectDirectory("Izaberi izlazni direktorijum", this);
		txtChcptofp.setText(direktorijum.getPath());	
	}

	private void OnButtonOkPressed() {		
		// Closing the modal dialog lets setVisible in getParams return, and the widgets stay
		// readable after dispose.
		dispose();		
	}

	
	public static HashMap<String, String> getParams() {
		SetupDialog sd = new SetupDialog();
		// Modality must be set before setVisible, so that setVisible blocks until the dialog
		// closes. Without it the fields would be read at once, still holding their defaults.
		sd.setModal(true);
		sd.setVisible(true);
	
		HashMap<String, String> params = new HashMap<String, String>();
		// If nothing is changed and the box is unticked, the map holds FOLDER_IN=c:\HCP\TO_FP\,
		// FOLDER_OUT=c:\HCP\FROM_FP\ and SOCKET_MODE=NO.
		params.put("FOLDER_IN", sd.txtChcptofp.getText());		
		params.put("FOLDER_OUT", sd.txtChcpfromfp.getText());		
		params.put("SOCKET_MODE", sd.cbSocketmod.isSelected()?"YES":"NO");
		
		return params;
	}
}
