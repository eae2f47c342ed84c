/*
 * Dialog for editing the quantity, price and discount percent of the fiscal receipt line selected
 * in a table. The dialog constructor reads the work unit and that table from the session and fills
 * the fields from the selected line. It also loads the line's stock record and disables the price
 * and discount fields according to user permissions. The quantity field's verifier rejects zero
 * and, for some work units, quantities that stock cannot cover. Pressing the button runs
 * actionPerformed, which re-reads stock in a new transaction, checks it again, optionally shifts
 * the allocated quantity, writes the new values into the line and commits through the table.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.persistence.EntityManager;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;
import rs.evvinor.db.entity.Stanjeartikal;
import rs.evvinor.db.entity.StanjeartikalPK;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.util.PzGradient;
import rs.evvinor.swing.util.PzSwingUtility;

/**
 * Prikazuje prozor za izmenu stavke fiskalnog računa
 * 
 */
public class IzmenaStavke extends PzDialog {

	private static final long serialVersionUID = -4346048577551487098L;
	private PzPanel pnlContent;
	private JButton btnOK;
	private JLabel lblKolicina;
	private PzDoubleField dfPopust;
	private JLabel lblRabat;
	private PzDoubleField dblCena;
	private PzDoubleField dblKolicina;
	private JLabel lblCena;
	private PzPanel pnlForm;
	private PzPanelHeader header;
	private PzTable table;
	/**
	 * The table's selected entity, edited in place by actionPerformed and handed back to the
	 * table.
	 */
	private Proizvodfiskalniracun stavka;
	private Radnajedinica rj;
	/**
	 * Stock record for the line's product in this work unit; the quantity verifier reads its
	 * available quantity, and actionPerformed takes the product code from it.
	 */
	private Stanjeartikal stanjeArtikal; 
	/**
	 * Taken from the parent dialog; when true, confirming also moves the allocated stock quantity
	 * by the change in the line's quantity.
	 */
	private boolean updateKolicine;
	
	
	/**
	 * Opens the dialog through the frame constructor, which only builds the GUI and loads no line.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				IzmenaStavke inst = new IzmenaStavke(frame);
				inst.setVisible(true);
			}
		});
	}
	
	public IzmenaStavke(JFrame frame) {
		super(frame);
		initGUI();
	}
	
	/**
	 * initGUI must run first because it creates the fields filled below. The session must already
	 * hold "kasa_rj" and "kasa_table", and the table must have a selected Proizvodfiskalniracun.
	 */
	public IzmenaStavke(PzDialog parent) {
		super(parent);
		initGUI();

		rj = (Radnajedinica) getSession().getParameter("kasa_rj");
		table =(PzTable) getSession().getParameter("kasa_table");
		stavka = (Proizvodfiskalniracun) table.getSelectedEntity();
		dblKolicina.setVal(stavka.getKolicina());
		dblCena.setVal(stavka.getCena());
		paintPanel();
		try {
			// The key is the line's product code plus the work unit. If the lookup throws, the
			// handler reports it and stanjeArtikal keeps its previous value.
			stanjeArtikal = (Stanjeartikal)PzEntityManager.find(Stanjeartikal.class, new StanjeartikalPK(stavka.getId().getSfrProizvod(), rj));
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
		// u zavisnosti od vrste dozvole
		if (PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA", "FAKTURA_PROMENA_CENE") == null)
			dblCena.setEnabled(false);
		// Discount editing needs both the KASA_POPUST parameter set to "stavka" and the rabat
		// permission; missing either disables the field.
		if (!"stavka".equals(PzParameter.getParameterValue("KASA_POPUST", "")) || PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA", "FAKTURA_PROMENA_RABATA") == null)
			dfPopust.setEnabled(false);
		// The cast requires the parent to be a PzDialogIzradaMaloprodajnogRacunaNew.
		updateKolicine = ((PzDialogIzradaMaloprodajnogRacunaNew)parent).isUpdateKolicine();
	}

	/**
	 * Uses the session's gradient when one is set, otherwise the default one.
	 */
	private void paintPanel() {
		pnlContent.setPaintGradient(true);
		if (getSession().getParameter("gradient") != null)
			pnlContent.setGradient((PzGradient) getSession().getParameter("gradient"));
		else
			pnlContent.setGradient(PzGradient.DEFAULT_GRADIENT);
	}
	private void initGUI() {
		try {
			BorderLayout blayout = new BorderLayout();
			setLayout(blayout);
			setTitle("A\u017euriranje");
			{
			 pnlContent = new PzPanel();
				GridBagLayout pnlContentLayout = new GridBagLayout();
				getContentPane().add(pnlContent, BorderLayout.CENTER);
				{
					// Only the middle row (the form) has weight, so extra height goes to the form,
					// not the header.
					pnlContentLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
					pnlContentLayout.rowHeights = new int[] {7, 7, 7};
					pnlContentLayout.columnWeights = new double[] {0.1};
					pnlContentLayout.columnWidths = new int[] {7};
					pnlContent.setLayout(pnlContentLayout);
					{
						header = new PzPanelHeader();
						header.setTitle("A\u017euriranje");
						header.setText("A\u017euriranje koli\u010dine i cene");
						header.setIcon(new ImageIcon(IzmenaStavke.class.getResource("/rs/evvinor/kasa/resource/img/row_preferences.png")));
						pnlContent.add(header, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						header.setOpaque(false);
					}
					{
						pnlForm = new PzPanel();
						GridBagLayout pnlFormLayout = new GridBagLayout();
						pnlFormLayout.columnWeights = new double[] {0.0, 0.1};
						pnlFormLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.1};
						pnlFormLayout.columnWidths = new int[] {143, 7};
						pnlFormLayout.rowHeights = new int[] {7, 7, 20, 7};
						pnlContent.add(pnlForm, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						pnlForm.setLayout(pnlFormLayout);
						pnlForm.setOpaque(false);
						{
							lblKolicina = new JLabel("Koli\u010dina:");
							pnlForm.add(lblKolicina, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
						}
						{
							lblCena = new JLabel("Cena:");
							pnlForm.add(lblCena, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
						}
						{
							dblKolicina = new PzDoubleField();
							dblKolicina.setColumns(8);
							pnlForm.add(dblKolicina, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
							dblKolicina.setName("dblKolicina");
							dblKolicina.setDecimalFormat(PzFormatFactory.getKolicinaFormat());
							dblKolicina.setInputVerifier(new InputVerifier() {

								@Override
								public boolean verify(JComponent component) {
									// Lines whose PDV tariff group starts with "U" skip every
									// quantity check. Returning false keeps focus in the field
									// until the value passes.
									if(stavka.getTaksa("PDV").getOznTarGr().startsWith("U")) {
										return true;
									}
									if(dblKolicina.getVal().doubleValue() == 0)
										return false;
									// Uses the line's stored quantity, not the typed one. Example:
									// available -2 and stored quantity 2 give 0, so the field is
									// rejected. Available 0 with stored quantity 2 gives 2, so it
									// passes.
									if(rj.getTip().equals("EL") && rj.getMinusKolicine().equals("ZABRANJEN")) {
										if(stanjeArtikal.getRaspKolicina() + stavka.getKolicina() <= 0) {
											PzSwingUtility.showErrorMessage(IzmenaStavke.this, "Nema dovoljno raspoložive količine!");
											return false;	
										}
									}
									return true;
								}
								
							});
						}
						{
							dblCena = new PzDoubleField();
							dblCena.setColumns(8);
							pnlForm.add(dblCena, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
							dblCena.setName("dblCena");
						}
						{
							btnOK = new JButton();
							// The dialog itself listens, so the button runs actionPerformed.
							btnOK.addActionListener(this);
							pnlForm.add(btnOK, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							btnOK.setText("Izmeni       ");
							btnOK.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/check.png")));
						}
						{
							lblRabat = new JLabel();
							pnlForm.add(lblRabat, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
							lblRabat.setName("lblRabat");
						}
						{
							dfPopust = new PzDoubleField();
							pnlForm.add(dfPopust, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 3, 5), 0, 0));
							dfPopust.setColumns(8);
						}
					}
				}
			}
			setSize(377, 227);
			setResizable(false);
			// Fills properties of named components from this class's resource map; lblRabat is
			// given no text in code, so its label can only come from here.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
		} catch (Exception e) {
			// A failure while building is only printed, and the dialog may then show partly built.
			e.printStackTrace();
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		// Each click gets its own EntityManager, closed in finally on every path.
		EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();
			Stanje stanje = (Stanje) em.find(Stanje.class, new StanjePK(stanjeArtikal.getId().getSfrProizvod(), rj));
			// provera da li ima dovoljno količine
			if(!stavka.getTaksa("PDV").getOznTarGr().startsWith("U") && rj.getpTip().equals("L") && rj.getMinusKolicine().equals("ZABRANJEN") && (stanje.getRaspolozivaKolicina() + stavka.getKolicina() - dblKolicina.getVal() < 0)) {
				if (em.getTransaction().isActive())
					em.getTransaction().rollback();
				PzSwingUtility.showErrorMessage(this, "Nema dovoljno raspoložive količine!");
				return;	
			}
			// Adds only the difference. Example: allocated 10, old quantity 3, new 5 gives 12.
			if(updateKolicine)
				stanje.setAlocKolicina(stanje.getAlocKolicina() - stavka.getKolicina() + dblKolicina.getVal());
			
			// The quantity and percent must be set before the two lines below, which read them
			// back from stavka.
			stavka.setKolicina(dblKolicina.getVal());
			stavka.setProcRabata(dfPopust.getVal());
			// Example: price 100, quantity 2, 10% gives a rabat of 20 and a stored price of 90.
			// The stored price is net of the discount.
			stavka.setRabat(dblCena.getVal() * stavka.getKolicina() * stavka.getProcRabata() / 100.0);
			stavka.setCena(dblCena.getVal() - dblCena.getVal() * stavka.getProcRabata() / 100.0);
			// The table update joins this transaction. commitUpdate runs only after the database
			// commit, and the dialog closes only on success.
			table.updateSelectedEntity(stavka, em);
			em.getTransaction().commit();
			table.commitUpdate();
			dispose();
		} catch (Exception ex) {
			// On failure the transaction is rolled back if still open, the error is shown and the
			// dialog stays open.
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			PzMysqlExceptionHandler.handle(this, ex);
		} finally {
			em.close();	
		}
		
	}

}
