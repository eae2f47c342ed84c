/*
 * Reads the storno table and the chosen line from the session and works out the highest quantity
 * allowed. When the parent is a PzDialogStorno, the limit comes from its getKolicinaFor; otherwise
 * it is the line's own quantity. On confirm, a valid quantity is written into the line's entity
 * and the table is repainted; nothing is saved to the database here.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.util.PzSwingUtility;

/**
 * Changes the quantity of the selected storno line (session "tabela", "artikal"); the new quantity
 * is above zero and at most the quantity on the original receipt.
 */
public class Kolicina extends PzDialog {

	private static final long serialVersionUID = 1L;
	private PzTable tabela;
	private Proizvodfiskalniracun artikal;
	private double maxKolicina;
	private PzDoubleField dfKolicina;

	public Kolicina(PzDialog parent) {
		super(parent);
		tabela = (PzTable) getSession().getParameter("tabela");
		artikal = (Proizvodfiskalniracun) getSession().getParameter("artikal");
		// With no line chosen, the dialog shows an error and closes before its GUI is built, so
		// its fields stay unset.
		if (artikal == null) {
			PzSwingUtility.showErrorMessage(parent, "Morate izabrati stavku!");
			dispose();
			return;
		}
		// The limit is fixed once, when the dialog opens.
		maxKolicina = (parent instanceof PzDialogStorno) ? ((PzDialogStorno) parent).getKolicinaFor(artikal) : artikal.getKolicina();
		initGUI();
	}

	private void initGUI() {
		setTitle("Ažuriranje količine");
		getContentPane().setLayout(new BorderLayout());
		PzPanelHeader header = new PzPanelHeader();
		header.setTitle("Ažuriranje količine");
		header.setText(artikal.getNaziv() + " (najviše " + maxKolicina + ")");
		header.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/product_edit_small.png")));
		getContentPane().add(header, BorderLayout.NORTH);

		JPanel pnlForm = new JPanel(new FlowLayout());
		JLabel lblKolicina = new JLabel("Količina:");
		lblKolicina.setFont(new Font("SansSerif", Font.BOLD, 14));
		pnlForm.add(lblKolicina);
		dfKolicina = new PzDoubleField();
		dfKolicina.setColumns(10);
		// The field starts at the line's current quantity, not at the limit.
		dfKolicina.setVal(artikal.getKolicina());
		pnlForm.add(dfKolicina);
		getContentPane().add(pnlForm, BorderLayout.CENTER);

		JPanel pnlButtons = new JPanel();
		PzButton btnOK = new PzButton();
		btnOK.setText("Potvrdi");
		btnOK.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
		btnOK.addActionListener(this);
		pnlButtons.add(btnOK);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		// Enter in the field confirms through the same handler as the button.
		getRootPane().setDefaultButton(btnOK);
		setFirstComponentInFocus(dfKolicina);
		setSize(400, 200);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Double kolicina = dfKolicina.getVal();
		// A missing value, zero, a negative value or anything over the limit is refused, and the
		// dialog stays open. With a limit of 3.0, both 0 and 3.5 are refused, while 2.5 is
		// accepted.
		if (kolicina == null || kolicina <= 0 || kolicina > maxKolicina) {
			PzSwingUtility.showErrorMessage(this, "Količina mora biti veća od nule i najviše " + maxKolicina + "!");
			return;
		}
		artikal.setKolicina(kolicina);
		// The table is repainted because the entity changed directly, without going through the
		// table's model.
		tabela.repaint();
		dispose();
	}
}
