/*
 * Collects buyer details (name, address, city, PIB and MBR) in a modal Swing dialog, to print an
 * invoice against a retail receipt. The fields can be filled from a komitent picked in the
 * database, from the "NBS_GETKOMITENT" generic service looked up by PIB, or typed by hand.
 * Pressing Štampaj checks that PIB and MBR are filled, stores a Buyer in the session under "KUPAC"
 * and closes the dialog. shouldBeShown sets the panel gradient and, unless the dialog was opened
 * with "fiskalni", asks for a work unit; it returns whether the dialog should appear.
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
import javax.swing.JButton;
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
import rs.evvinor.kasa.lpfr.model.Buyer;
import rs.evvinor.sifarnici.gui.PzDialogKomintenti;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.util.PzSwingUtility;

public class PzDialogB2B extends PzDialog{
  private PzPanel pnlGlavni;
  private PzPanel pnlFields;
  private JLabel lbNazivKupca;
  private PzTextField tfPib;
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
  private PzButton btnOk;
  /**
   * Holds the dialog itself so the anonymous listener can pass it as owner to PzDialogKomintenti;
   * inside the listener, this would be the listener object.
   */
  private PzDialog thisDialog = null;
  /**
   * Set only by the database picker. It becomes null when that picker is cancelled or an NBS
   * search succeeds, and it is passed as is into the Buyer on confirm.
   */
  private Komitent komitent;
  /**
   * Read by shouldBeShown: "fiskalni" skips the work-unit prompt and any other value triggers it.
   * A null value would throw there, because equals is called on it.
   */
  private String paremetar;
  /**
   * Filled by shouldBeShown from the work-unit picker, and stays null on the "fiskalni" path.
   */
  private Radnajedinica rj;
  private JLabel lblMBR;
  private PzTextField tfMbr;
  private Buyer kupac;
  
  /**
   * The caller decides through paremetar whether shouldBeShown asks for a work unit.
   */
  public PzDialogB2B(JFrame frame, String paremetar){
    super(frame);
    thisDialog = this;
    this.paremetar = paremetar;
    initGUI();
  }
  
  /**
   * Forces "gotovinski", so shouldBeShown always asks for a work unit on this path. The receipt
   * number comes from the session parameter "BROJ_RACUNA" and can only be set after initGUI has
   * created the field. It is made non-focusable so keyboard focus skips it.
   */
  public PzDialogB2B(PzDialog dialog){
    super(dialog);
    thisDialog = this;
    paremetar = "gotovinski";
    initGUI();
    tfBrojMRacuna.setVal(getSession().getParameter("BROJ_RACUNA"));
    tfBrojMRacuna.setFocusable(false);
    
  }
  
  private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			this.setTitle("ŠTAMPA FAKTURE PO RAČUNU MALOPRODAJE");
			{
				pnlGlavni = new PzPanel();
				GridBagLayout pnlGlavniLayout = new GridBagLayout();
				getContentPane().add(pnlGlavni, BorderLayout.CENTER);
				// The outer columns carry weight 0.1 while the inner ones carry 0, so extra width
				// is split between the edges and the content stays centred. Row 1 holds the field
				// panel and row 3 the print button.
				pnlGlavniLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
				pnlGlavniLayout.rowHeights = new int[] {7, 231, 8, 61, 7, 7};
				pnlGlavniLayout.columnWeights = new double[] {0.1, 0.0, 0.0, 0.1};
				pnlGlavniLayout.columnWidths = new int[] {7, 7, 159, 7};
				pnlGlavni.setLayout(pnlGlavniLayout);
				{
					pnlFields = new PzPanel();
					GridBagLayout pnlFieldsLayout = new GridBagLayout();
					// The field panel spans all four columns of row 1.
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
						lbBrojMRacuna.setText("Broj maloprodajnog računa");
					}
					{
						btnKupac = new PzButton();
						pnlFields.add(btnKupac, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						btnKupac.setText("Nađi kupca|u bazi");
						btnKupac.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/businessmen.png")));
						// The fields are cleared before the picker opens, so a cancelled pick
						// leaves them blank rather than holding the previous buyer, and komitent
						// is then null.
						btnKupac.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								emptyFields();
								komitent = PzDialogKomintenti.getKomitent(thisDialog);
								if(komitent!=null){
									setKupac();
									btnOk.requestFocus();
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
						btnNbs = new PzButton();
						btnNbs.setText("Nađi kupca|u NBS");
						btnNbs.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/nbs.png")));
						pnlFields.add(btnNbs, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
						btnNbs.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnNbsActionPerformed(evt);
							}
						});
					}
				}
				{
					btnOk = new PzButton();
					pnlGlavni.add(btnOk, new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
					btnOk.setText("Štampaj");
					btnOk.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/fiskal.png")));
					btnOk.setActionCommand("potvrdi");
					// The print button is handled by the dialog's own actionPerformed, which
					// routes on the action command "potvrdi".
					btnOk.addActionListener(this);
					btnOk.setShortcut("Ctrl+W");
				}
			}
			pack();
			setResizable(false);
			this.setRestorable(false);
		} catch(Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}


/**
 * Clears only the buyer fields; the receipt number is kept.
 */
public void emptyFields(){
  tfNazivKupca.setVal("");
  tfAdresa.setVal("");
  tfGrad.setVal("");
  tfPib.setVal("");
  tfMbr.setVal("");
}

  /**
   * Requires komitent to be non-null; the caller checks this first.
   */
  public void setKupac(){
    tfNazivKupca.setVal(komitent.getNaziv());
    tfAdresa.setVal(komitent.getAdresa());
    tfGrad.setVal(komitent.getGrad());
    tfPib.setVal(komitent.getPib());
    tfMbr.setVal(komitent.getMatBroj());
  }
  
  /**
   * Casts the event source to PzButton, so it expects only PzButton sources; only the "potvrdi"
   * command does anything.
   */
  public void actionPerformed(ActionEvent e){
    PzButton button = (PzButton)e.getSource();
    String actionCommand = button.getActionCommand();
    if(actionCommand.equals("potvrdi")){
      // Values are trimmed only for this check, so a PIB of spaces is rejected. The Buyer below
      // still receives the untrimmed text.
      if(tfPib.getVal().trim().equals("")||tfMbr.getVal().trim().equals("")){
        PzSwingUtility.showErrorMessage(this, "Polja PIB i Matični broj moraju biti popunjena!");
        return;
      }
      // komitent may be null here, either after an NBS lookup or when the fields were typed by
      // hand.
      getSession().putParameter("KUPAC", new Buyer(tfPib.getVal(), tfMbr.getVal(), tfNazivKupca.getVal(), tfAdresa.getVal(), tfGrad.getVal(), komitent));
      this.dispose();
    }
  }

/**
 * Finds an archived receipt by its document mark. It returns null when there is no match, when
 * there is more than one (getSingleResult then throws NonUniqueResultException), or on any other
 * failure. The size check runs the query once and getSingleResult runs it again; the check avoids
 * NoResultException.
 */
private Fiskalniracun getRacun(String oznaka){
  Fiskalniracun res = null;
  try {
    EntityManager em = PzEntityManager.getEm();
    Query q = null;
    q = em.createQuery("SELECT f FROM Fiskalniracun f where f.arhiviran=1 and f.oznDokumenta=:oznaka");
    q.setParameter("oznaka", oznaka);
    if(q.getResultList().size()!=0){
      res = (Fiskalniracun)q.getSingleResult();
    }
  } catch (Exception e1) {
    PzMysqlExceptionHandler.handle(this, e1);
  }
  return res;
}

  /**
   * The gradient is also put into the session under "gradient", so other code reading that
   * parameter can paint with the same colours.
   */
  public boolean shouldBeShown(){
    pnlGlavni.setPaintGradient(true);
    pnlGlavni.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
    getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
    boolean res = false;
    // With "fiskalni" the result is always true. Otherwise, for example with "gotovinski", the
    // work-unit picker is limited to type 'E', and cancelling it (rj null) makes the result false.
    if(paremetar.equals("fiskalni")){
      res = true;
    }else{
      rj = PzDialogRJ.getRJ(this, new Character[]{'E'});
      if(rj!=null){
        res = true;
      }
    }
    return res;
  }
  
/**
 * Builds an instance through the Boolean constructor, which creates no components.
 */
public static Object getGUIBuilderInstance(){
  return new PzDialogB2B(false);
}
  
/**
 * Leaves every component and field null, so calling any other method on this instance would throw
 * NullPointerException.
 */
public PzDialogB2B(Boolean initGUI){
  
}
  
private void btnNbsActionPerformed(ActionEvent evt) {
  String pibStr = JOptionPane.showInputDialog(this, "Unesite PIB kupca:");
  // showInputDialog returns null on cancel and an empty string when OK is pressed with nothing
  // typed; both end the search silently.
  if("".equals(pibStr) || pibStr == null){
    return;
  }
  try{
    // parseInt rejects any non-digit and any value above 2147483647, both of which lead to the
    // NumberFormatException branch. Re-stringifying drops leading zeros: "012345678" becomes
    // 12345678 and is sent as "12345678".
    int pib = Integer.parseInt(pibStr);
    PzGenericService service = PzApplication.getApplication().getGenericServiceRegistry().getService("NBS_GETKOMITENT");
    HashMap<Object, Object> map = new HashMap<Object, Object>();
    map.put("PIB", ""+pib);
    // The search is by PIB only, so "0" is sent as the MBR.
    map.put("MBR", "0");
    @SuppressWarnings("unchecked")
    Vector<Komitent> komitenti = (Vector<Komitent>)service.run(map);
    if(komitenti.size() == 0){
      PzSwingUtility.showInformationMessage(this, "Nije pronađen nijedan komitent.");
      return;
    }
    // When several komitents match, only the first one is used.
    Komitent k = komitenti.get(0);
    // Unlike the database search, this path does not clear the fields first. It drops any
    // komitent picked earlier, so the Buyer built on confirm carries null.
    komitent = null;
    tfNazivKupca.setVal(k.getNaziv());
    tfAdresa.setVal(k.getAdresa());
    tfGrad.setVal(k.getGrad());
    tfPib.setVal(k.getPib());
    btnOk.requestFocusInWindow();
    tfMbr.setVal(k.getMatBroj());
  }catch(NumberFormatException e){
    PzSwingUtility.showErrorMessage(this, "Greška! PIB može da sadrži samo numeričke znakove.");
    return;
  }catch(Exception e){
    // Other failures, such as a missing service or a failing lookup, are reported without an owner
    // window, and the fields keep whatever they held before.
    PzMysqlExceptionHandler.handle(e);
    return;
  }
}
  
}
