/*
 * Shows a dialog that attaches buyer details and a fiscal slip number to an archived retail
 * receipt, then saves it and, for the "gotovinski" mode, prints it. The receipt is held in the
 * static fRacun, which is filled by the static getRacun entry point, by the receipt-number field's
 * verifier, or by the document chooser. Buyer fields come from a database customer, from the NBS
 * lookup service, or are typed by hand. Either print button runs actionPerformed, which copies the
 * fields into fRacun, merges it in one transaction and closes the dialog. shouldBeShown runs
 * before display and, outside "fiskalni" mode, asks for the organisational unit that the receipt
 * chooser uses.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzGenericService;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.kasa.gui.util.KasaGradientUtil;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.sifarnici.gui.PzDialogKomintenti;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzFieldIndikator;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.util.PzSwingUtility;

@SuppressWarnings("serial")
public class StampaFakture extends PzDialog {
	private PzPanel pnlGlavni;
	private PzPanel pnlFields;
	private JLabel lbNazivKupca;
	private PzTextField tfBrFisIsecka;
	private JLabel lbBrFisIsecka;
	private PzTextField tfPib;
	private PzFieldIndikator indikator;
	private PzButton btnStampac;
	private PzButton btnNbs;
	private JLabel lbAdresa;
	private JLabel lblPIB;
	private PzTextField tfGrad;
	private JLabel lbGrad;
	private PzTextField tfAdresa;
	private PzTextField tfNazivKupca;
	private PzTextField tfBrojMRacuna;
	private JButton btnKupac;
	private JLabel lbBrojMRacuna;
	private PzButton btnFiskal;
	/**
	 * Holds this dialog so the anonymous listeners can pass it as a parent, since inside them
	 * "this" is the listener.
	 */
	private PzDialog thisDialog = null;
	/**
	 * Buyer picked from the database; it stays null for typed buyers and is reset to null by the
	 * NBS lookup.
	 */
	private Komitent komitent;
	/**
	 * Mode string: "fiskalni" skips the unit prompt in shouldBeShown, and only "gotovinski" prints
	 * after saving.
	 */
	private String paremetar;
	/**
	 * Unit chosen in shouldBeShown; the empty-field branch of the receipt verifier passes it to
	 * the document chooser.
	 */
	private Radnajedinica rj;
	private JLabel lblMBR;
	private PzTextField tfMbr;

	/**
	 * Static, so every instance and the static getRacun share one receipt; whatever set it last is
	 * what gets saved.
	 */
	private static Fiskalniracun fRacun;

	public StampaFakture(JFrame frame, String paremetar) {
		super(frame);
		this.thisDialog = this;
		this.paremetar = paremetar;
		initGUI();
	}
	
	/**
	 * fRacun must already be set, because its mark is read straight away. The field is made
	 * unfocusable so its verifier cannot run and replace the receipt.
	 */
	public StampaFakture(PzDialog dialog) {
		super(dialog);
		this.thisDialog = this;
		this.paremetar = "gotovinski";
		initGUI();
		this.tfBrojMRacuna.setVal(fRacun.getOznDokumenta());
		this.tfBrojMRacuna.setFocusable(false);
	}

	/**
	 * Builds two nested GridBag panels: the field grid on row 1 of the main panel and the two
	 * print buttons on row 3. Any exception while building is passed to the shared handler and
	 * does not propagate.
	 */
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			setTitle("\u0160TAMPA FAKTURE PO RA\u010cUNU MALOPRODAJE");
			{
				pnlGlavni = new PzPanel();
				GridBagLayout pnlGlavniLayout = new GridBagLayout();
				getContentPane().add(pnlGlavni, BorderLayout.CENTER);
				pnlGlavniLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
				pnlGlavniLayout.rowHeights = new int[] {7, 231, 8, 61, 7, 7};
				pnlGlavniLayout.columnWeights = new double[] {0.1, 0.0, 0.0, 0.1};
				pnlGlavniLayout.columnWidths = new int[] {7, 7, 159, 7};
				pnlGlavni.setLayout(pnlGlavniLayout);
				{
					pnlFields = new PzPanel();
					GridBagLayout pnlFieldsLayout = new GridBagLayout();
					pnlGlavni.add(pnlFields, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					pnlFieldsLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
					pnlFieldsLayout.rowHeights = new int[] {25, 5, 25, 5, 25, 25, 25, 25, 25};
					pnlFieldsLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1};
					pnlFieldsLayout.columnWidths = new int[] {19, 154, 45, 131, 20};
					pnlFields.setLayout(pnlFieldsLayout);
					pnlFields.setOpaque(false);
					{
						lbBrojMRacuna = new JLabel();
						pnlFields.add(lbBrojMRacuna, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
						lbBrojMRacuna.setText("Broj maloprodajnog ra\u010duna");
					}
					{
						btnKupac = new PzButton();
						pnlFields.add(btnKupac, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						btnKupac.setText("Na\u0111i kupca|u bazi");
						btnKupac.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/businessmen.png")));
						btnKupac.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								// Fields are cleared before the chooser opens, so cancelling it
								// (null) leaves them empty and komitent null.
								emptyFields();
								komitent = PzDialogKomintenti.getKomitent(thisDialog);
								if(komitent != null){
									setKupac();
									// Focus moves to the slip number, the only field that
									// verifiInputFields requires.
									tfBrFisIsecka.requestFocus();
								}
							}

						});
					}
					{
						lbNazivKupca = new JLabel();
						pnlFields.add(lbNazivKupca, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
						lbNazivKupca.setText("Naziv kupca");
					}
					{
						tfBrojMRacuna = new PzTextField();
						pnlFields.add(tfBrojMRacuna, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						tfBrojMRacuna.setVerifyInput(true);
						// an empty field opens the document chooser, otherwise the receipt is looked up by its mark
						tfBrojMRacuna.setInputVerifier(new InputVerifier(){
							public boolean verify(JComponent input) {
								if(tfBrojMRacuna.getVal().equals("")){
									fRacun = IzborDokumenta.getFiskalniracun(thisDialog,rj);
									if(fRacun==null)
										return false;
									tfBrojMRacuna.setVal(fRacun.getOznDokumenta());
									// Moving focus to the buyer button ends editing here;
									// returning true lets the field give up focus.
									btnKupac.requestFocus();
								}else{
									fRacun = getRacun(tfBrojMRacuna.getVal());
									if(fRacun == null){
										PzSwingUtility.showInformationMessage(null,"Nije prona\u0111en maloprodajni ra\u010dun, poku\u0161ajte ponovo!");
										tfBrojMRacuna.setText("");
										// Returning false keeps focus in the field, so the user
										// cannot leave it without a found receipt or a chooser
										// pick.
										return false;
									}
									tfBrojMRacuna.setVal(fRacun.getOznDokumenta());
									btnKupac.requestFocus();
								}
									
								return true;
							}
						});
					}
					{
						tfNazivKupca = new PzTextField();
						pnlFields.add(tfNazivKupca, new GridBagConstraints(2, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
					}
					{
						lbAdresa = new JLabel();
						pnlFields.add(lbAdresa, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
						lbAdresa.setText("Adresa");
					}
					{
						tfAdresa = new PzTextField();
						pnlFields.add(tfAdresa, new GridBagConstraints(2, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
					}
					{
						lbGrad = new JLabel();
						pnlFields.add(lbGrad, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
						lbGrad.setText("Grad");
					}
					{
						tfGrad = new PzTextField();
						pnlFields.add(tfGrad, new GridBagConstraints(2, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
					}
					{
						lblPIB = new JLabel();
						pnlFields.add(lblPIB, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
						lblPIB.setText("PIB");
					}
					{
						tfPib = new PzTextField();
						pnlFields.add(tfPib, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
					}
					{
						lblMBR = new JLabel();
						pnlFields.add(lblMBR, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
						lblMBR.setText("MBR");
					}
					{
						tfMbr = new PzTextField();
						pnlFields.add(tfMbr, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
					}
					{
						lbBrFisIsecka = new JLabel();
						pnlFields.add(lbBrFisIsecka, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 10, 0, 0), 0, 0));
						lbBrFisIsecka.setText("Broj fiskalnog isecka");
					}
					{
						tfBrFisIsecka = new PzTextField();
						pnlFields.add(tfBrFisIsecka, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
					}
					{
						btnNbs = new PzButton();
						btnNbs.setText("Na\u0111i kupca|u NBS");
						btnNbs.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/nbs.png")));
						pnlFields.add(btnNbs, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
						btnNbs.addActionListener(new ActionListener() {
							
							public void actionPerformed(ActionEvent evt) {
								btnNbsActionPerformed(evt);
							}
						});
					}
					
					indikator = new PzFieldIndikator();
					// The indicator beside the slip-number field reflects that field's state, and
					// setVerifyInput turns on its checking.
					tfBrFisIsecka.setStateIndikator(indikator);
					tfBrFisIsecka.setVerifyInput(true);
					pnlFields.add(indikator, new GridBagConstraints(3, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
				}
				{
					btnFiskal = new PzButton();
					pnlGlavni.add(btnFiskal, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
					btnFiskal.setText("\u0160tampa na|fiskalnom ure\u0111aju");
					btnFiskal.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/fiskal.png")));
					// Both print buttons share the "potvrdi" command; actionPerformed tells them
					// apart by event source.
					btnFiskal.setActionCommand("potvrdi");
					btnFiskal.addActionListener(this);
					btnFiskal.setShortcut("Ctrl+W");
				}
				{
					btnStampac = new PzButton();
					btnStampac.setText("\u0160tampa na|\u0161tampa\u010du");
					btnStampac.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/printer_preferences.png")));
					btnStampac.setActionCommand("potvrdi");
					btnStampac.addActionListener(this);
					pnlGlavni.add(btnStampac, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
			pack();
			this.setResizable(false);
			setRestorable(false);
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}
	
	/**
	 * Clears only the buyer fields; the receipt number, the slip number and komitent keep their
	 * values.
	 */
	public void emptyFields(){
		this.tfNazivKupca.setVal("");
		this.tfAdresa.setVal("");
		this.tfGrad.setVal("");
		this.tfPib.setVal("");
		this.tfMbr.setVal("");
	}
	
	/**
	 * Needs a non-null komitent; it copies name, address, city, PIB and registration number into
	 * the fields.
	 */
	public void setKupac(){
		this.tfNazivKupca.setVal(this.komitent.getNaziv());
		this.tfAdresa.setVal(this.komitent.getAdresa());
		this.tfGrad.setVal(this.komitent.getGrad());
		this.tfPib.setVal(this.komitent.getPib());
		this.tfMbr.setVal(this.komitent.getMatBroj());
		
	}
	
	/**
	 * Seeds the shared receipt, asks the parent to show this dialog class, and returns fRacun as
	 * it stands afterwards, with any buyer data saved in it.
	 */
	public static Fiskalniracun getRacun(Fiskalniracun racun, PzDialog parent){
		fRacun = racun;
		parent.showDialog(StampaFakture.class);
		return fRacun;
	}

	/**
	 * A transaction is begun before the input check, and the entity manager is closed in finally
	 * on every path, including the early return when the slip number is missing.
	 */
	public void actionPerformed(ActionEvent e) {
		EntityManager em = PzEntityManager.getEm();
		em.getTransaction().begin();
		try {
			PzButton button = (PzButton) e.getSource();
			String actionCommand = button.getActionCommand();
			
			if(actionCommand.equals("potvrdi")){
				if(verifiInputFields()){
					// komitent stays null when the buyer was typed in by hand. The NBS lookup
					// clears it, so a buyer picked earlier from the database is not linked once
					// NBS data has replaced the fields.
					fRacun.setKomitent(komitent);
					fRacun.setNazivKupca(tfNazivKupca.getVal());
					fRacun.setAdresa(tfAdresa.getVal());
					fRacun.setGrad(tfGrad.getVal());
					fRacun.setPib(tfPib.getVal());
					fRacun.setMbr(tfMbr.getVal());
					fRacun.setBrFiskalnogIsecka(tfBrFisIsecka.getVal());
					// merge copies the state into the persistence context; the fRacun reference
					// itself is what is later handed to the report and fiscal printing calls.
					em.merge(fRacun);
					em.getTransaction().commit();					
					// In other modes the receipt is only saved, with no printing.
					if(paremetar.equals("gotovinski")){
						if(e.getSource() == btnStampac)
							PzKasaUtil.showReports(this, this.fRacun, "rs/evvinor/kasa/resource/reports/compiled/gotovinski.racun.jasper");
						else if(e.getSource() == btnFiskal)
							PzKasaUtil.stampajRacun(this.fRacun, true, null);
					}
					// Reached only after a successful save, so a failed save or print leaves the
					// dialog open for another try.
					dispose();
				}
				else
					return;
			 }
		}catch(Exception e1){
			// Rollback happens only while the transaction is still open, so an exception thrown
			// after commit, for example while printing, is reported without a rollback.
			if(em.getTransaction().isActive())
				em.getTransaction().rollback();
			PzMysqlExceptionHandler.handle(this,e1);
		}
		finally{
			em.close();
		}
	}
	
	/**
	 * Only the fiscal slip number is required. When it is empty, an error is shown, focus goes
	 * back to that field and false stops the save.
	 */
	private boolean verifiInputFields(){
		Boolean res = true;
		if(this.tfBrFisIsecka.getVal().equals("")){
			PzSwingUtility.showErrorMessage(null,"Nije popunjeno polje za broj fiskalnog isečka!");
			tfBrFisIsecka.requestFocus();
			res = false;
		}
		return res;
	}
	
	/**
	 * Looks up an archived receipt (arhiviran=1) by its document mark. A count of zero gives null.
	 * If two or more rows match, getSingleResult throws, the handler is shown and null is still
	 * returned.
	 */
	private Fiskalniracun getRacun(String oznaka){
		Fiskalniracun res = null;
		try {
			EntityManager em = PzEntityManager.getEm();
			Query q = null;
			q = em.createQuery("SELECT f FROM Fiskalniracun f where f.arhiviran=1 and f.oznDokumenta=:oznaka");
			q.setParameter("oznaka",oznaka);
			if(q.getResultList().size()!=0)
				res = (Fiskalniracun) q.getSingleResult();
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this,e);
		}
		return res;
		
	}

	/**
	 * Applies the retail-receipt gradient to the panel and stores it in the session under
	 * "gradient". In "fiskalni" mode it returns true at once. Otherwise it returns true only when
	 * the unit dialog, limited to type 'E', gives a unit.
	 */
	public boolean shouldBeShown() {
		this.pnlGlavni.setPaintGradient(true);
		this.pnlGlavni.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
		getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
		boolean res = false;
		if(paremetar.equals("fiskalni"))
			res = true;
		else{
			rj = PzDialogRJ.getRJ(this, new Character[]{'E'});
			if(rj != null)
				res = true;
		}
			
		return res;
	}
	
	/**
	 * Uses the do-nothing constructor, so no component is built and every field stays null.
	 */
	public static Object getGUIBuilderInstance(){
		return new StampaFakture(false);
	}

    public StampaFakture(Boolean initGUI){}
	
	/**
	 * Asks for a PIB, calls the "NBS_GETKOMITENT" service with it and a registration number of
	 * "0", and fills the buyer fields from the first customer returned.
	 */
	private void btnNbsActionPerformed(ActionEvent evt) {
        String pibStr = JOptionPane.showInputDialog(this, "Unesite PIB kupca:");
        // Cancel gives null and an empty entry gives "", and both return without a message.
        if ("".equals(pibStr) ||  pibStr==null)
            return;
        try {
            // Input is parsed as an int. Letters, or a value beyond int range such as
            // "99999999999", fail with NumberFormatException. Parsing also drops leading zeros, so
            // "00123" is sent as "123".
            int pib = Integer.parseInt(pibStr);

            PzGenericService service = (PzGenericService)
                    PzApplication.getApplication().getGenericServiceRegistry().getService("NBS_GETKOMITENT");

            HashMap<Object, Object> map = new HashMap();
            map.put("PIB", pib+"");
            map.put("MBR", "0");

            // The service result is cast to a Vector of customers; any other result type fails the
            // cast and is reported by the general handler.
            Vector<Komitent> komitenti = (Vector<Komitent>) service.run(map);
            if (komitenti.size()==0) {
                PzSwingUtility.showInformationMessage(this, "Nije pronađen nijedan komitent.");
            } else {
                Komitent k = komitenti.get(0);
                // Clearing komitent means a later save stores the NBS data as typed text, with no
                // database customer linked.
                this.komitent = null;

                this.tfNazivKupca.setVal(k.getNaziv());
                this.tfAdresa.setVal(k.getAdresa());
                this.tfGrad.setVal(k.getGrad());
                this.tfPib.setVal(k.getPib());
                this.tfBrFisIsecka.requestFocusInWindow();
                // The registration number is filled after the focus request, so all five buyer
                // fields are still set before the user types the slip number.
                this.tfMbr.setVal(k.getMatBroj());
            }
        } catch (NumberFormatException e) {
            PzSwingUtility.showErrorMessage(this, "Greška! PIB može da sadrži samo numeričke znakove.");
        } catch (Exception e) {
            // Service and lookup errors other than number parsing go to the handler without a
            // parent component.
            PzMysqlExceptionHandler.handle(e);
        }

	}

	
}
