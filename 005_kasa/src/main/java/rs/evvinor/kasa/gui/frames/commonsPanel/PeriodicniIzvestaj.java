/*
 * Asks the user for a start and an end date for a periodic report and hands them back as compact
 * strings. The dialog listens to its own OK button. When both date fields yield a date, it formats
 * them into datumOd and datumDo and disposes itself; otherwise it shows an error and stays open.
 * The static show method opens the dialog modally and waits until it closes. It then reads those
 * two fields and returns them in a map, or null when the user left without a valid confirmation.
 */
package rs.evvinor.kasa.gui.frames.commonsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class PeriodicniIzvestaj extends JDialog implements ActionListener {
	private JDateField pzDateField_1;
	private JDateField pzDateField;

	/**
	 * Both stay null until OK succeeds, so null after the dialog closes signals that no dates were
	 * confirmed.
	 */
	private String datumOd = null;
	private String datumDo = null;
	private JButton pzbtnOk;

	/**
	 * Create the dialog.
	 */
	public PeriodicniIzvestaj() {
		setIconImage(Toolkit.getDefaultToolkit().getImage(PeriodicniIzvestaj.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_16.png")));
		setTitle("Periodični izveštaj");
		setPreferredSize(new Dimension(210, 250));
		setSize(new Dimension(210, 250));
		{
			JPanel pzPanel = new JPanel();
			pzPanel.setBorder(new EmptyBorder(3, 3, 10, 3));
			getContentPane().add(pzPanel, BorderLayout.CENTER);
			
			GridBagLayout gbl_pzPanel = new GridBagLayout();
			gbl_pzPanel.columnWidths = new int[]{10, 274, 10, 0};
			gbl_pzPanel.rowHeights = new int[]{50, 30, 0, 30, 0, 61, 0};
			gbl_pzPanel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
			// Row 5 takes all spare height, and the OK button is anchored to its bottom, which
			// pushes it to the foot of the dialog.
			gbl_pzPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
			pzPanel.setLayout(gbl_pzPanel);
			{
				JLabel lblNewLabel = new JLabel("Periodični izveštaj");
				lblNewLabel.setFont(new Font("Tahoma", Font.BOLD, 14));
				GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
				gbc_lblNewLabel.gridwidth = 3;
				gbc_lblNewLabel.insets = new Insets(0, 0, 5, 0);
				gbc_lblNewLabel.gridx = 0;
				gbc_lblNewLabel.gridy = 0;
				pzPanel.add(lblNewLabel, gbc_lblNewLabel);
			}
			{
				JLabel lblPoetniDatum = new JLabel("Početni datum:");
				GridBagConstraints gbc_lblPoetniDatum = new GridBagConstraints();
				gbc_lblPoetniDatum.insets = new Insets(0, 0, 5, 5);
				gbc_lblPoetniDatum.gridx = 1;
				gbc_lblPoetniDatum.gridy = 1;
				pzPanel.add(lblPoetniDatum, gbc_lblPoetniDatum);
			}
			{
				pzDateField = new JDateField();
				pzDateField.setHorizontalAlignment(SwingConstants.CENTER);
				GridBagConstraints gbc_pzDateField = new GridBagConstraints();
				gbc_pzDateField.insets = new Insets(0, 0, 5, 5);
				gbc_pzDateField.fill = GridBagConstraints.HORIZONTAL;
				gbc_pzDateField.gridx = 1;
				gbc_pzDateField.gridy = 2;
				pzPanel.add(pzDateField, gbc_pzDateField);
			}
			{
				JLabel lblKrajnjiDatum = new JLabel("Krajnji datum:");
				GridBagConstraints gbc_lblKrajnjiDatum = new GridBagConstraints();
				gbc_lblKrajnjiDatum.insets = new Insets(0, 0, 5, 5);
				gbc_lblKrajnjiDatum.gridx = 1;
				gbc_lblKrajnjiDatum.gridy = 3;
				pzPanel.add(lblKrajnjiDatum, gbc_lblKrajnjiDatum);
			}
			{
				pzDateField_1 = new JDateField();
				pzDateField_1.setHorizontalAlignment(SwingConstants.CENTER);
				GridBagConstraints gbc_pzDateField_1 = new GridBagConstraints();
				gbc_pzDateField_1.insets = new Insets(0, 0, 5, 5);
				gbc_pzDateField_1.fill = GridBagConstraints.HORIZONTAL;
				gbc_pzDateField_1.gridx = 1;
				gbc_pzDateField_1.gridy = 4;
				pzPanel.add(pzDateField_1, gbc_pzDateField_1);
			}
			{
				pzbtnOk = new JButton();
				
				pzbtnOk.setText("Ok");
				// The dialog itself handles the click in actionPerformed.
				pzbtnOk.addActionListener(this);
				GridBagConstraints gbc_pzbtnOk = new GridBagConstraints();
				gbc_pzbtnOk.insets = new Insets(0, 0, 0, 5);
				gbc_pzbtnOk.anchor = GridBagConstraints.SOUTH;
				gbc_pzbtnOk.gridx = 1;
				gbc_pzbtnOk.gridy = 5;
				pzPanel.add(pzbtnOk, gbc_pzbtnOk);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		if(e.getSource().equals(pzbtnOk)){
			// A null date from either field blocks confirmation; returning here leaves the dialog
			// open so the user can correct the input.
			if (pzDateField.getDate() == null || pzDateField_1.getDate() == null) {
				JOptionPane.showMessageDialog(this, "Datum nije ispravan", "Greška", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Pattern ddMMyy gives two digits each for day, month and year, six characters with no
			// separators.
			SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
			datumOd = format.format(pzDateField.getDate());
			datumDo = format.format(pzDateField_1.getDate());
			// Disposing ends the blocking setVisible call in showPeriodicniIzvestaj, which then
			// reads the stored strings.
			dispose();
		}
		
	}
	
	public static HashMap<String,String> showPeriodicniIzvestaj(JPanel parent){
		
			PeriodicniIzvestaj periodicni = new PeriodicniIzvestaj();
			// Modality is set before setVisible so that the call blocks until the dialog is
			// disposed or closed.
			periodicni.setModal(true);
			// parent must be non-null because its root pane is dereferenced to position the
			// dialog.
			periodicni.setLocationRelativeTo(parent.getRootPane());
			periodicni.setVisible(true);
			if(periodicni.datumDo!=null && periodicni.datumOd!=null)
			{
				HashMap<String,String> dates = new HashMap<String, String>();
				// DATE1 holds the start date and DATE2 the end date, both in ddMMyy form.
				dates.put("DATE1", periodicni.datumOd);
				dates.put("DATE2", periodicni.datumDo);
			return dates;
			}else{
				return null;
			}
	}
}
