/*
 * Shows a dialog in which the user sets two folder paths, one where data is placed for an external
 * program and one where it returns data. Each path is prefilled with a default and can be typed
 * over or picked with a directory chooser. The constructor lays out the controls on a
 * GridBagLayout grid and registers the dialog itself as the listener for all three buttons, so
 * actionPerformed routes each click by its event source. getParams is the entry point: it builds
 * the dialog, blocks while it is shown, then copies both text fields into a map.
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.util.PzFileUtility;

public class SetupDialog extends PzDialog {
	/**
	 * The two path fields are read directly by getParams after the dialog closes, so their text,
	 * not a chooser result, is what callers receive.
	 */
	private JTextField inputFolderField;
	private JTextField outputFolderField;
	private PzButton outputButton;
	private PzButton inputButton;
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
		// Column 0 is a fixed 43-pixel left margin, column 1 holds the labels and fields, and
		// column 2 holds the buttons; the trailing zero width and the Double.MIN_VALUE weight fill
		// the extra slot GridBagLayout expects.
		gbl_pzPanel.columnWidths = new int[]{43, 308, 0, 0};
		gbl_pzPanel.rowHeights = new int[]{42, 0, 16, 12, 22, 0, 31, 0, 0};
		gbl_pzPanel.columnWeights = new double[]{0.0, 1.0, 1.0, Double.MIN_VALUE};
		// Only row 7, the OK row, has a nonzero weight, so any extra dialog height is absorbed
		// there rather than spreading out the labels and fields.
		gbl_pzPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		pzPanel.setLayout(gbl_pzPanel);

		
		pzbtnOk = new PzButton();
		pzbtnOk.setText("OK");
		// Because this dialog listens to every button, a new button added later also needs its own
		// branch in actionPerformed.
		pzbtnOk.addActionListener(this);

		inputButton = new PzButton();
		inputButton.addActionListener(this);
		
		lblPzDodatakZa = new JLabel("Pz Dodatak za rad sa Metalinkom(ver7.4-Final-2009)");
		lblPzDodatakZa.setFont(new Font("Tahoma", Font.BOLD, 15));
		GridBagConstraints gbc_lblPzDodatakZa = new GridBagConstraints();
		// A gridwidth of 4 starting at gridx 0 lets the title span the margin, field and button
		// columns.
		gbc_lblPzDodatakZa.gridwidth = 4;
		gbc_lblPzDodatakZa.insets = new Insets(0, 0, 5, 0);
		gbc_lblPzDodatakZa.gridx = 0;
		gbc_lblPzDodatakZa.gridy = 0;
		pzPanel.add(lblPzDodatakZa, gbc_lblPzDodatakZa);
		
		JLabel lblMetalinkFolderi = new JLabel("Metalink folderi:");
		lblMetalinkFolderi.setFont(new Font("Tahoma", Font.PLAIN, 14));
		lblMetalinkFolderi.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblMetalinkFolderi = new GridBagConstraints();
		gbc_lblMetalinkFolderi.anchor = GridBagConstraints.WEST;
		gbc_lblMetalinkFolderi.insets = new Insets(0, 0, 5, 5);
		gbc_lblMetalinkFolderi.gridx = 1;
		gbc_lblMetalinkFolderi.gridy = 1;
		pzPanel.add(lblMetalinkFolderi, gbc_lblMetalinkFolderi);
		
		JLabel lblFolderGdeMetalink = new JLabel("Folder gde Metalink o\u010Dekuje podatke(FP_IN):");
		GridBagConstraints gbc_lblFolderGdeMetalink = new GridBagConstraints();
		gbc_lblFolderGdeMetalink.anchor = GridBagConstraints.WEST;
		gbc_lblFolderGdeMetalink.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderGdeMetalink.gridx = 1;
		gbc_lblFolderGdeMetalink.gridy = 3;
		pzPanel.add(lblFolderGdeMetalink, gbc_lblFolderGdeMetalink);
		
		inputFolderField = new JTextField();
		GridBagConstraints gbc_inputFolderField = new GridBagConstraints();
		gbc_inputFolderField.fill = GridBagConstraints.HORIZONTAL;
		gbc_inputFolderField.insets = new Insets(0, 0, 5, 5);
		gbc_inputFolderField.gridx = 1;
		gbc_inputFolderField.gridy = 4;
		pzPanel.add(inputFolderField, gbc_inputFolderField);
		inputFolderField.setColumns(10);
		// This is only a starting value; nothing checks that the path exists before getParams
		// returns it.
		inputFolderField.setText("c:\\MetaLINE\\Exch\\Lnk\\To_FP\\");
		inputButton.setText("Izaberi");
		GridBagConstraints gbc_inputButton = new GridBagConstraints();
		gbc_inputButton.insets = new Insets(0, 0, 5, 0);
		gbc_inputButton.gridx = 2;
		gbc_inputButton.gridy = 4;
		pzPanel.add(inputButton, gbc_inputButton);
		
		JLabel lblFolderOut = new JLabel("Folder gde Metalink vra\u0107a podatke(FP_OUT):");
		GridBagConstraints gbc_lblFolderOut = new GridBagConstraints();
		gbc_lblFolderOut.anchor = GridBagConstraints.WEST;
		gbc_lblFolderOut.insets = new Insets(0, 0, 5, 5);
		gbc_lblFolderOut.gridx = 1;
		gbc_lblFolderOut.gridy = 5;
		pzPanel.add(lblFolderOut, gbc_lblFolderOut);
		
		outputFolderField = new JTextField();
		GridBagConstraints gbc_outputFolderField = new GridBagConstraints();
		gbc_outputFolderField.insets = new Insets(0, 0, 5, 5);
		gbc_outputFolderField.fill = GridBagConstraints.HORIZONTAL;
		gbc_outputFolderField.gridx = 1;
		gbc_outputFolderField.gridy = 6;
		pzPanel.add(outputFolderField, gbc_outputFolderField);
		outputFolderField.setColumns(10);
		outputFolderField.setText("c:\\MetaLINE\\Exch\\Lnk\\From_Fp\\");
		outputButton = new PzButton();
		outputButton.setText("Izaberi");
		outputButton.addActionListener(this);
		GridBagConstraints gbc_outputButton = new GridBagConstraints();
		gbc_outputButton.insets = new Insets(0, 0, 5, 0);
		gbc_outputButton.gridx = 2;
		gbc_outputButton.gridy = 6;
		pzPanel.add(outputButton, gbc_outputButton);

		GridBagConstraints gbc_pzbtnOk = new GridBagConstraints();
		gbc_pzbtnOk.gridx = 2;
		gbc_pzbtnOk.gridy = 7;
		pzPanel.add(pzbtnOk, gbc_pzbtnOk);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each button is a separate instance, so comparing sources tells them apart; events from
		// any other source fall through all branches and are ignored.
		if(e.getSource().equals(inputButton))
			OnButton1Pressed();
		else if(e.getSource().equals(outputButton)){
			OnButton2Pressed();
		} else if(e.getSource().equals(pzbtnOk)){
			OnButtonOkPressed();
		}
	}

	private void OnButton2Pressed() {
		// The chosen directory's path replaces the whole field text, so any earlier typed value is
		// lost.
		File direktorijum = PzFileUtility.selectDirectory("Izaberi ulazni direktorijum", this);
		outputFolderField.setText(direktorijum.getPath());
	}

	private void OnButton1Pressed() {
		File direktorijum = PzFileUtility.selectDirectory("Izaberi izlazni direktorijum", this);
		inputFolderField.setText(direktorijum.getPath());
	}
	
	private void OnButtonOkPressed() {
		// Disposing ends the modal display, which lets the setVisible call in getParams return;
		// the fields can still be read after this.
		dispose();
	}

	public static HashMap<String, String> getParams() {
		SetupDialog sd = new SetupDialog();
		// Modality has to be set before setVisible; otherwise setVisible would return at once and
		// the map would hold only the prefilled defaults.
		sd.setModal(true);
		// modal: blocks until the dialog is closed
		sd.setVisible(true);
		HashMap<String, String> params = new HashMap<String, String>();
		// The map always has exactly these two keys, holding whatever text the fields contain when
		// the dialog closes, which may be empty.
		params.put("FOLDER_IN", sd.inputFolderField.getText());
		params.put("FOLDER_OUT", sd.outputFolderField.getText());
		return params;
	}
}
