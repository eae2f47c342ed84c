/*
 * Shows a date-range form with two pickers preset to today and an Ok button.
 * showPeriodicniIzvestaj opens it through the parent's showDialog and then reads the dates field
 * of the returned instance. The Ok handler checks the range and fills dates before disposing. If
 * the dialog is closed any other way, dates stays null.
 */
package rs.evvinor.kasa.gui.administracija;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXDatePicker;

import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.util.PzSwingUtility;

/**
 * Asks the period of the L-PFR periodic report. Returns DATE1 (start) and DATE2 (end) as
 * yyyy-MM-dd, or null when the dialog is closed without Ok.
 */
public class PeriodicniIzvestaj extends PzDialog {

	private static final long serialVersionUID = 1L;
	private JXDatePicker dpOd;
	private JXDatePicker dpDo;
	private HashMap<String, String> dates;

	public PeriodicniIzvestaj(PzDialog parent) {
		super(parent);
		setTitle("Periodični izveštaj");
		getContentPane().setLayout(new BorderLayout());
		JPanel pnlForm = new JPanel(new GridLayout(2, 2, 5, 5));
		pnlForm.setBorder(new EmptyBorder(10, 10, 10, 10));
		dpOd = new JXDatePicker(new Date());
		dpOd.setFormats("dd.MM.yyyy");
		dpDo = new JXDatePicker(new Date());
		dpDo.setFormats("dd.MM.yyyy");
		pnlForm.add(new JLabel("Početni datum:"));
		pnlForm.add(dpOd);
		pnlForm.add(new JLabel("Krajnji datum:"));
		pnlForm.add(dpDo);
		getContentPane().add(pnlForm, BorderLayout.CENTER);
		JPanel pnlButtons = new JPanel();
		PzButton btnOk = new PzButton("Ok");
		btnOk.addActionListener(this);
		pnlButtons.add(btnOk);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Rejects a missing date or a start after the end. Equal dates pass, so a one-day period
		// is accepted. On rejection the dialog stays open and dates is left untouched.
		if (dpOd.getDate() == null || dpDo.getDate() == null || dpOd.getDate().after(dpDo.getDate())) {
			PzSwingUtility.showErrorMessage(this, "Unesite ispravan period!");
			return;
		}
		// The pickers display day.month.year, while the returned map carries year-month-day
		// strings.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// The map is built only after validation, so the caller gets either both keys or null.
		dates = new HashMap<String, String>();
		dates.put("DATE1", format.format(dpOd.getDate()));
		dates.put("DATE2", format.format(dpDo.getDate()));
		// Disposing ends the dialog, and the static helper then reads dates from this instance.
		dispose();
	}

	public static HashMap<String, String> showPeriodicniIzvestaj(PzDialog parent) {
		// Yields null when Ok never passed validation, because dates is only assigned in
		// actionPerformed.
		return parent.showDialog(PeriodicniIzvestaj.class).dates;
	}
}
