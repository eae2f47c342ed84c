/*
 * Takes the receipt and the buyer from the session, then lists that buyer's archived, non-storno
 * invoices of type PROFAKTURA. Enter in the table and the "Uzmi" button share one action. That
 * action copies the chosen invoice's lines into the receipt, saves the receipt, and closes the
 * dialog only if both steps succeed.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;

/**
 * "Uzmi profakturu": lists the archived proforma invoices of the buyer in session "komitent" and
 * copies the lines of the chosen one into the receipt in session "racun".
 */
public class UzmiDokument extends PzDialog {

	private static final long serialVersionUID = 1L;
	public static final String PROFAKTURA = "PROFAKTURA";

	private PzTable tabela;
	private Fiskalniracun racun;

	public UzmiDokument(PzDialog parent) {
		super(parent);
		racun = (Fiskalniracun) getSession().getParameter("racun");
		initGUI();
		// The list is loaded after the table exists, because ucitaj fills it.
		ucitaj((Komitent) getSession().getParameter("komitent"));
	}

	private void initGUI() {
		setTitle("Uzmi profakturu");
		getContentPane().setLayout(new BorderLayout());
		PzPanelHeader header = new PzPanelHeader();
		header.setTitle("Profakture kupca");
		header.setText("Izaberite profakturu (Enter) čije stavke se prenose na račun");
		header.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/index_up.png")));
		getContentPane().add(header, BorderLayout.NORTH);
		tabela = new PzTable();
		// A single action serves both Enter in the table and the button, so the two always behave
		// the same.
		AbstractAction uzmi = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				uzmi();
			}
		};
		tabela.setEnterAction(uzmi);
		getContentPane().add(new JScrollPane(tabela), BorderLayout.CENTER);
		PzButton btnOK = new PzButton("Uzmi");
		btnOK.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
		btnOK.addActionListener(uzmi);
		getContentPane().add(btnOK, BorderLayout.SOUTH);
		setFirstComponentInFocus(tabela);
		setSize(609, 357);
		setMinimumSize(new Dimension(609, 357));
	}

	@SuppressWarnings("unchecked")
	private void ucitaj(Komitent komitent) {
		try {
			EntityManager em = PzEntityManager.getEm();
			// Rows are sorted newest first, and rows with the same date are sorted by document
			// mark.
			Query q = em.createQuery("SELECT f FROM Faktura f WHERE f.komitent = :komitent AND f.tip = :tip"
					+ " AND f.arhiviran = 1 AND f.storno = 0 ORDER BY f.datum DESC, f.oznDokumenta");
			q.setParameter("komitent", komitent);
			q.setParameter("tip", PROFAKTURA);
			tabela.setData((List<Faktura>) q.getResultList(), Faktura.class);
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	private void uzmi() {
		Faktura profaktura = (Faktura) tabela.getSelectedEntity();
		// With no row selected, nothing happens and the dialog stays open.
		if (profaktura == null) {
			return;
		}
		try {
			// The receipt is saved right after the copy, and the dialog closes only after both
			// succeed; on an exception the handler shows it and the dialog stays open.
			racun.kopirajArtikleSaFakture(profaktura);
			PzEntityManager.update(racun);
			dispose();
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}
}
