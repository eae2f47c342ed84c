/*
 * Shows a dialog for editing a free-text message for the customer, which the header describes as
 * text printed after the last line of the receipt. A header sits at the top, a scrolling
 * word-wrapped text area in the centre, and a button panel at the bottom. When an action arrives
 * with the command "odustajanje", the dialog closes without storing anything. Any other action
 * stores the text area's content in the session under "poruka_za_kupca" and then closes.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.fields.PzTextArea;

public class PzDialogPorukaZaKupca extends PzDialog {

	private JPanel panel;
	private JScrollPane jScrollPane1;
	private PzPanelHeader header;
	private JTextArea naziv;
	private PzButton btnOK;
	private PzTextArea txtPoruka;
	private JPanel pnlButtons;
	private String poruka;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				PzDialogPorukaZaKupca inst = new PzDialogPorukaZaKupca(frame);
				inst.setVisible(true);
			}
		});
	}

	public PzDialogPorukaZaKupca(JFrame frame) {
		super(frame);
		initGUI();
	}

	public PzDialogPorukaZaKupca(PzDialog dialog) {
		super(dialog);
		initGUI();
	}

	/**
	 * Within the centre panel there is one stretching column. Row 0 reserves 45 pixels and holds
	 * no component. Row 1 holds the scroll pane, which takes all extra height and fills both
	 * directions.
	 */
	protected void initGUI() {
		try {
			this.setTitle("Poruka za kupca");
			panel = new JPanel();
			GridBagLayout panelLayout = new GridBagLayout();
			getContentPane().add(panel, BorderLayout.CENTER);
			panel.setLayout(panelLayout);
			panelLayout.rowWeights = new double[] { 0.0, 0.1 };
			panelLayout.rowHeights = new int[] { 45, 7 };
			panelLayout.columnWeights = new double[] { 0.1 };
			panelLayout.columnWidths = new int[] { 7 };
			{
				jScrollPane1 = new JScrollPane();
				panel.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 0.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
				jScrollPane1.setBounds(13, 41, 567, 309);
				jScrollPane1.setVerifyInputWhenFocusTarget(false);
				jScrollPane1.getVerticalScrollBar().setVisible(true);
				{
					txtPoruka = new PzTextArea();
					jScrollPane1.setViewportView(txtPoruka);
					// Word wrapping keeps long messages inside the visible width, so only vertical
					// scrolling is needed.
					txtPoruka.setWrapStyleWord(true);
					txtPoruka.setLineWrap(true);
				}
			}
			{
				pnlButtons = new JPanel();
				getContentPane().add(pnlButtons, BorderLayout.SOUTH);
				pnlButtons.setPreferredSize(new java.awt.Dimension(435, 43));
				{
					btnOK = new PzButton();
					pnlButtons.add(btnOK);
					btnOK.setText("Potvrdi");
					btnOK.setIcon(new ImageIcon(
							getClass()
									.getClassLoader()
									.getResource(
											"rs/evvinor/kasa/resource/img/check.png")));
					btnOK.setFont(new java.awt.Font("Tahoma", 1, 12));
					btnOK.setBounds(24, 208, 133, 30);
					btnOK.setPreferredSize(new java.awt.Dimension(140, 31));
					btnOK.addActionListener(this);
				}
			}
			{
				header = new PzPanelHeader();
				header.setTitle("Poruka za kupca");
				header.setText("Tekst koji će se ispisati nakon poslednjeg reda računa");
				getContentPane().add(header, BorderLayout.NORTH);
			}
			// pack sizes the window from this 600x500 preferred size, so it must be set before
			// pack.
			this.setPreferredSize(new Dimension(600, 500));
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		// The command is compared ignoring case, so any other command, including the OK button's,
		// falls through to saving.
		if (actionCommand.equalsIgnoreCase("odustajanje")) {
			dispose();
		}
		else {
			// Saves the text even when it is empty; the session gets an empty string rather than
			// no entry.
			getSession().putParameter("poruka_za_kupca", txtPoruka.getText());
			dispose();
		}
	}

}
