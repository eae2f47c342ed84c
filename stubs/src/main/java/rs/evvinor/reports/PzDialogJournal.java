/* Stand-in for the host program's class rs.evvinor.reports.PzDialogJournal (the host ERP is not part of this repository). */
package rs.evvinor.reports;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import rs.evvinor.swing.PzDialog;

/** Shows the fiscal receipt image the parent put in the session ("RECEIPT", titled "PFR-BROJ"). */
public class PzDialogJournal extends PzDialog {
	private static final long serialVersionUID = 1L;

	public PzDialogJournal(PzDialog parent) {
		super(parent);
		setTitle("Račun " + getSession().getParameter("PFR-BROJ"));
		Image receipt = (Image) getSession().getParameter("RECEIPT");
		getContentPane().add(new JScrollPane(new JLabel(receipt == null ? null : new ImageIcon(receipt))));
		setSize(520, 700);
	}
}
