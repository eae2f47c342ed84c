/*
 * Takes payment for a retail bill, checks it, registers it through the L-PFR client and archives
 * it. The constructor reads a mode string and a document from the session, then presets the bill
 * amount, cash and received fields. Key listeners keep the payment fields linked: editing any
 * non-cash amount recomputes cash and received through calculateGotovinaPrimljeno, which then
 * recomputes change through calculatePovracaj. On confirm in the issuing mode, izdavanjeRacuna
 * validates, collects extra data through dialogs, locks the busy layer and starts a SwingWorker.
 * The worker prepares the bill in a database transaction and sends it; done() archives it, makes a
 * new empty bill in the parent dialog, saves state and closes.
 */
package rs.evvinor.kasa.gui;

import com.swtdesigner.FocusTraversalOnArray;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.persistence.indirection.IndirectList;
import org.jdesktop.application.Application;
import org.jdesktop.jxlayer.JXLayer;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.core.log.PzLogger;
import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.PzEntityUtil;
import rs.evvinor.db.commons.PzFirma;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Aftaksa;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Nivelacija;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.kasa.display.Display;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.Buyer;
import rs.evvinor.kasa.lpfr.model.BuyerCostCenter;
import rs.evvinor.kasa.lpfr.model.BuyerIdentification;
import rs.evvinor.kasa.lpfr.model.InvoiceResponse;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.model.RequestParams;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.kasa.utility.DateTimePicker;
import rs.evvinor.swing.PzBusyPainterUI;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.fields.PzField;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.util.PzGradient;
import rs.evvinor.swing.util.PzSwingUtility;
import rs.evvinor.util.PzDateUtility;

public class ArhiviranjeNew extends PzDialog {
	/**
	 * Mode in which the session document is a Faktura rather than a Fiskalniracun.
	 */
	private static final String FISKALNI_PREKO_FAKTURE = "fiskalniPrekoFakture";
	private static final String STORNO_RACUNA = "storno";
	/**
	 * Only mode in which the confirm button issues a bill; in the other two modes actionPerformed
	 * does nothing.
	 */
	private static final String IZRADA_RACUNA = "izradaRacuna";
	private static final long serialVersionUID = 4634561238599267310L;
	
	
	private PzPanel pnlDesno;
	private PzPanel pnlFields;
	private PzDoubleField dfGotovina;
	private JLabel lbGotovina;
	private PzDoubleField dfCek;
	private JLabel lbCek;
	private PzDoubleField dfPlatnaKartica;
	private JLabel lbPlatnaKartica;
	private PzDoubleField dfIznosRacuna;
	private PzDoubleField dfKusur;
	private JLabel lbKusur;
	private PzDoubleField dfPrimljeno;
	private JLabel lbPrimljeno;
	private JLabel lbIznosRacuna;
	private PzButton btnPotvrdi;
	
	/**
	 * Bill being paid. It is taken from the session "racun" value in the storno and issuing modes.
	 * Inside pripremiRacunZaStampu it is replaced by a freshly fetched copy, and done() later
	 * archives that copy.
	 */
	private Fiskalniracun racun;
	/**
	 * Set only in the fiscal-via-invoice mode, where racun stays null.
	 */
	private Faktura f;
	
	private final boolean showReport = false;	
	public Double gotovina = new Double(0);
	public Double cekovi = new Double(0);
	private PzDateField dfDatum;
	private JLabel lblDatum;
	private JCheckBox cbPoruka;
	private JLabel lblAvansPore;
	private JLabel lblAvans;
	private PzDoubleField dfAvansPorez;
	private PzDoubleField dfAvans;
	private JCheckBox cbAvans;
	private DateTimePicker txtRokPlacanja;
	private JLabel lblRokPlacanja;
	private PzTextField txtIdentifikator1;
	private JLabel lblIdentifikator1;
	private JComboBox cbOpcionoPolje;
	private JLabel lblOpcionoPolje;
	private PzTextField txtIdentifikator;
	private JLabel lblIdentifikator;
	private JLabel lblIdKupca;
	private JComboBox cbIdentifikacija;
	private DateTimePicker txtEsirVreme;
	private JLabel lblEsirVreme;
	private DateTimePicker txtRefVreme;
	private JLabel lblRefVreme;
	private PzTextField txtRefNumber;
	private JLabel lblRefNumber;
	private JComboBox cbTip;
	private JLabel lblTip;
	private JPanel pnlLevo;
	private PzPanel pnlGlavni;
	private PzDoubleField dfOstalo;
	private PzDoubleField dfVirman;
	private PzDoubleField dfInstant;
	private PzDoubleField dfVaucer;
	private JLabel lblOstalo;
	private JLabel lblInstant;
	private JLabel lblVaucer;
	private JLabel lblVirman;
	private PzDoubleField dfPopust;
	private JLabel lblPopust;
	private JCheckBox cbSaNivelacijom;
	private JPanel jPanel1;
	private JCheckBox cbGotovinski;
	private PzPanelHeader header;
	
	public Double kartice = new Double(0);
	private final boolean arhiviraj = true;
	/**
	 * Mode read once in the constructor. It is compared with equals before any null check, so the
	 * session must hold it.
	 */
	private final String parameter;
	/**
	 * Persisted dialog state loaded by restState from arh_fisk.sav; only the cbSaNivelacijom flag
	 * is kept in it.
	 */
	private HashMap<String, Object> stateMap;
	/**
	 * Wraps pnlGlavni so the busy painter can cover the whole dialog while a bill is being sent.
	 */
	private JXLayer<Component> layer;
	/**
	 * Its locked flag also guards against a second submit while a worker is still running.
	 */
	private PzBusyPainterUI layerUI;
	/**
	 * Passed unchanged to PzKasaUtil.arhivirajRacun when the bill is archived.
	 */
	private boolean updateKolicine;
	/**
	 * Order of this list is the order used by arrow-key navigation in addFieldShortcuts.
	 */
	private ArrayList<Component> fieldList = new ArrayList<Component>();
	/**
	 * Partner chosen for advance invoice types. It is set in izdavanjeRacuna and read by
	 * handleAdvance and pripremiRacunZaStampu.
	 */
	private Komitent kupacAvans;
	/**
	 * When true, a discount notice is appended to the fiscal receipt message for bills that carry
	 * a discount.
	 */
	private Boolean kasaPopustPoruka;
	
	/**
	 * initGUI must run first because every field is created there, and addFieldShortcuts relies on
	 * fieldList, which initGUI fills. restState runs after racun is assigned because its default
	 * depends on the bill's work unit.
	 */
	public ArhiviranjeNew(PzDialog dialog){
		super(dialog);
		this.parameter = (String) getSession().getParameter("parameter");
		initGUI();
		addFieldShortcuts(fieldList);
		// Bill amount shows the full invoice amount, while cash and received start at the amount
		// minus the storno amount. For example, iznos 1000 and storno 200 give 1000 and 800.
		if(parameter.equals(FISKALNI_PREKO_FAKTURE)){	
			this.f = (Faktura) getSession().getParameter("racun");
			dfIznosRacuna.setVal(this.f.getIznos());
			dfGotovina.setVal(this.f.getIznos().subtract(f.getStornoIznos()));
			dfPrimljeno.setVal(this.f.getIznos().subtract(f.getStornoIznos()));
			cbGotovinski.setEnabled(false);
		}else if(parameter.equals(STORNO_RACUNA)){
			this.racun=(Fiskalniracun)getSession().getParameter("racun");			
			dfIznosRacuna.setVal(racun.getIznosRacuna());			
			dfGotovina.setVal(racun.getIznosRacuna());			
			dfPrimljeno.setVal(racun.getIznosRacuna());
			cbGotovinski.setEnabled(false);

		}else{
			// Issuing mode: every amount starts at the full bill amount, so change starts at zero.
			racun = (Fiskalniracun) getSession().getParameter("racun");
			dfIznosRacuna.setVal(racun.getIznosRacuna());
			dfGotovina.setVal(racun.getIznosRacuna());			
			dfPrimljeno.setVal(racun.getIznosRacuna());
		}
		// A missing bez_kase counts as false. Only without a till can the date be edited, and
		// pripremiRacunZaStampu then uses that date as the bill time instead of server time.
		Boolean bezKase = getSession().getParameter("bez_kase") != null ?
				(Boolean) getSession().getParameter("bez_kase") : false;
		if(bezKase){
			dfDatum.setEnabled(true);
		}else{
			dfDatum.setEnabled(false);
		}
		// Defaults to true when the parameter is not configured.
		kasaPopustPoruka = PzParameter.getBoolean("KASA_POPUST_PORUKA", true);
		paintPanel();
		restState();
		setFocusTraversal();
		// The session must hold a Boolean under updateKolicine, because the cast result is unboxed
		// into a primitive field.
		updateKolicine = (Boolean) getSession().getParameter("updateKolicine");	
		// The discount stays editable only in whole-receipt discount mode ("racun", as the Kasa
		// settings tab stores it) and only for users who hold the special rebate-change permission.
		if(!"racun".equals(PzParameter.getParameterValue("KASA_POPUST","")) || 
			PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA", "FAKTURA_PROMENA_RABATA") == null){
			
			dfPopust.setEnabled(false);
		}
	}
	
	
	
	/**
	 * Builds the right panel's tab order from KASA_ARHIVA_FOCUS, a whitespace-separated list of
	 * component names. Matching PzDoubleField fields of pnlFields are taken in the listed order,
	 * and the confirm button is appended. For example, "dfPlatneKartice dfPrimljeno" gives card,
	 * received, confirm. With no parameter, no match or any exception, the order falls back to
	 * received then confirm.
	 */
	private void setFocusTraversal(){
		try {
			pnlDesno.setFocusTraversalPolicyProvider(true);
			String focus = PzParameter.getParameterValue("KASA_ARHIVA_FOCUS");
			if(focus != null){
				String[] focArr = focus.split("\\s+");
				List<PzField> fields = pnlFields.getAllFields();
				List<Component> fieldsFiltered = new ArrayList<Component>();
				// The outer loop runs over the configured names, so the order follows the
				// configuration rather than the panel. A name listed twice adds its field twice.
				for(int i=0; i<focArr.length; i++){
					for(PzField field:fields){
						if(field instanceof PzDoubleField &&
							focArr[i].equals(((Component) field).getName())){
							fieldsFiltered.add((Component)field);
						}
					}
				}
				if(fieldsFiltered.size() > 0){
					fieldsFiltered.add(btnPotvrdi);
					// FocusTraversalOnArray takes a Component array, so the filtered list is
					// copied element by element.
					Object[] cObj = fieldsFiltered.toArray();
					Component[] components = new Component[cObj.length];
					for(int i=0; i<components.length; i++){
						components[i] = (Component) cObj[i];
					}
					pnlDesno.setFocusTraversalPolicy(new FocusTraversalOnArray(components));
				}else{
					pnlDesno.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] {dfPrimljeno,btnPotvrdi}));
				}									
			}else{
				pnlDesno.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] {dfPrimljeno,btnPotvrdi}));
			}
			
		} catch (Exception e) {
			pnlDesno.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] {dfPrimljeno,btnPotvrdi}));
		}
	}
	
	/**
	 * Uses the gradient passed in the session under "gradient", or the default one.
	 */
	private void paintPanel() {		
		pnlGlavni.setPaintGradient(true);
		if (getSession().getParameter("gradient") != null)
			pnlGlavni.setGradient((PzGradient) getSession().getParameter("gradient"));
		else
			pnlGlavni.setGradient(PzGradient.DEFAULT_GRADIENT);
	}
	
	/**
	 * Builds the layout: a header and the right panel inside pnlGlavni, all wrapped by the busy
	 * layer. pnlFields holds payment rows 0 to 12: discount, bill amount, other, instant, voucher,
	 * wire transfer, card, check, cash, received, change and two checkboxes. pnlLevo holds date,
	 * invoice type, reference, buyer identification and advance controls. Any exception goes to
	 * PzMysqlExceptionHandler.
	 */
	private void initGUI(){
		try {
						
			{
				BorderLayout thisLayout = new BorderLayout();
				getContentPane().setLayout(thisLayout);
				setTitle("ARHIVIRANJE");
				// Preferred size is set as well, so pack-based sizing keeps the same dimensions.
				this.setSize(744, 643);
				this.setRestorable(false);
				this.setPreferredSize(new java.awt.Dimension(744, 643));
				
			}
			{
				pnlGlavni = new PzPanel();
				GridBagLayout pnlGlavniLayout = new GridBagLayout();
				pnlGlavniLayout.rowWeights = new double[] {0.0,0.1};
				pnlGlavniLayout.rowHeights = new int[] {7,7};
				pnlGlavniLayout.columnWeights = new double[] {0.1};
				pnlGlavniLayout.columnWidths = new int[] {7};
				pnlGlavni.setLayout(pnlGlavniLayout);
				{
					header = new PzPanelHeader();
					pnlGlavni.add(header, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 1, 1));
					header.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/cashier1.png")));
					header.setTitle("Izdavanje računa maloprodaje");
					header.setName("header");
				}
				{
					pnlDesno = new PzPanel();
					pnlGlavni.add(pnlDesno, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					{
						// Adding the layer to the content pane, rather than pnlGlavni itself, is
						// what lets the busy painter block input.
						layerUI = new PzBusyPainterUI();
						layer = new JXLayer<Component>(pnlGlavni, layerUI);
						getContentPane().add(layer, BorderLayout.CENTER);
					}
					GridBagLayout pnlDesnoLayout = new GridBagLayout();
					pnlDesnoLayout.rowWeights = new double[] {0.1,0.1};
					pnlDesnoLayout.rowHeights = new int[] {80,7};
					pnlDesnoLayout.columnWeights = new double[] {0.0,0.1};
					pnlDesnoLayout.columnWidths = new int[] {382,32};
					pnlDesno.setLayout(pnlDesnoLayout);
					pnlDesno.setPreferredSize(new java.awt.Dimension(390, 284));
					{
						pnlFields = new PzPanel();
						GridBagLayout pnlFieldsLayout = new GridBagLayout();
						pnlFieldsLayout.columnWeights = new double[] {0.0,0.1,0.0};
						pnlFieldsLayout.columnWidths = new int[] {145, 7, 0};
						pnlFieldsLayout.rowWeights = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.1};
						pnlFieldsLayout.rowHeights = new int[] {20,7,20,20,20,20,7,7,7,7,7,20,20,20};
						pnlDesno.add(pnlFields, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						pnlFields.setLayout(pnlFieldsLayout);
						pnlFields.setOpaque(false);
						pnlFields.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 20));
						{
							lbIznosRacuna = new JLabel();
							pnlFields.add(lbIznosRacuna, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
							lbIznosRacuna.setText("Iznos racuna");
							lbIznosRacuna.setName("lbIznosRacuna");
						}
						{
							dfIznosRacuna = new PzDoubleField();
							dfIznosRacuna.setFont(new Font("SansSerif", 0, 18));
			pnlFields.add(dfIznosRacuna,
					new GridBagConstraints(1, 1, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 3, 5), 0, 0));
							dfIznosRacuna.setLimit(7,2);
							// Not focusable because it is only written by code; every calculation
							// reads it as the amount to pay.
							dfIznosRacuna.setFocusable(false);
							dfIznosRacuna.setName("dfIznosRacuna");
						}						
						{
							lbPlatnaKartica = new JLabel();
							pnlFields.add(lbPlatnaKartica, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
							lbPlatnaKartica.setText("Platne kartice");
							lbPlatnaKartica.setName("lbPlatnaKartica");
						}
						{
							dfPlatnaKartica = new PzDoubleField();
							dfPlatnaKartica.setFont(new Font("SansSerif", 0, 18));							
			pnlFields.add(dfPlatnaKartica,
					new GridBagConstraints(1, 6, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 3, 5), 0, 0));
							dfPlatnaKartica.setLimit(7,2);
							// Each released key recomputes cash, received and change from the
							// current non-cash amounts.
							dfPlatnaKartica.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculateGotovinaPrimljeno();
								}
							});
							dfPlatnaKartica.setName("dfPlatneKartice");
						}
						{
							lbCek = new JLabel();
							pnlFields.add(lbCek, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
							lbCek.setText("Cekovi");
							lbCek.setName("lbCek");
						}
						{
							dfCek = new PzDoubleField();
							dfCek.setFont(new Font("SansSerif", 0, 18));							
			pnlFields
					.add(dfCek, new GridBagConstraints(1, 7, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 3, 5), 0, 0));
							dfCek.setDecimalFormat(PzFormatFactory.getIznosFormat());
							dfCek.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculateGotovinaPrimljeno();
								}
							});
							dfCek.setName("dfCekovi");
						}
						{
							lbGotovina = new JLabel();
							pnlFields.add(lbGotovina, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
							lbGotovina.setText("Gotovina");
							lbGotovina.setName("lbGotovina");
						}
						{
							dfGotovina = new PzDoubleField();
							dfGotovina.setFont(new Font("SansSerif", 0, 18));
			pnlFields.add(dfGotovina,
					new GridBagConstraints(1, 8, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 3, 5), 0, 0));
							dfGotovina.setDecimalFormat(PzFormatFactory.getIznosFormat());
							// Cash is always derived as the remainder, so it cannot take focus.
							dfGotovina.setFocusable(false);
							dfGotovina.setName("dfGotovina");
						}
						{
							lbPrimljeno = new JLabel();
							pnlFields.add(lbPrimljeno, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
							lbPrimljeno.setText("Primljeno");
							lbPrimljeno.setName("lbPrimljeno");
						}
						{
							dfPrimljeno = new PzDoubleField();
							dfPrimljeno.setFont(new Font("SansSerif", 0, 18));							
			pnlFields.add(dfPrimljeno,
					new GridBagConstraints(1, 9, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 5, 5), 0, 0));
							dfPrimljeno.setDecimalFormat(PzFormatFactory.getIznosFormat());
							// Editing received changes only the change amount; cash keeps its
							// derived value.
							dfPrimljeno.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculatePovracaj();
								}	
							});
							dfPrimljeno.setName("dfPrimljeno");
						}
						{
							lbKusur = new JLabel();
							pnlFields.add(lbKusur, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
							lbKusur.setText("Povraćaj");
							lbKusur.setName("lbKusur");
						}
						{
							dfKusur = new PzDoubleField();
							dfKusur.setFont(new Font("SansSerif", 0, 18));
			pnlFields
					.add(dfKusur, new GridBagConstraints(1, 10, 1, 1, 0, 0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 3, 5), 0, 0));
							dfKusur.setDecimalFormat(PzFormatFactory.getIznosFormat());
							// Change is computed only, so it is not focusable.
							dfKusur.setFocusable(false);
							dfKusur.setName("dfKusur");
						}
						{
							cbSaNivelacijom = new JCheckBox("Sa nivelacijom");							
							cbSaNivelacijom.setFont(new Font("SansSerif", 0, 18));
							cbSaNivelacijom.setOpaque(false);
							cbSaNivelacijom.setFocusable(false);
							pnlFields.add(cbSaNivelacijom, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						}
						
						
					lblPopust = new JLabel("Popust ( % )");
					pnlFields.add(lblPopust,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
					lblPopust.setName("lblPopust");
					dfPopust = new PzDoubleField();
					// Fires on every key release, so the discount is reapplied after each typed
					// digit.
					dfPopust.addKeyListener(new KeyAdapter() {
							@Override
							public void keyReleased(KeyEvent e) {
							dfPopustKeyPressed();
					}});
					
					dfPopust.setFont(new Font("SansSerif", 0, 18));
					pnlFields.add(dfPopust, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
					
						{
							lblVirman = new JLabel();
							pnlFields.add(lblVirman, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
							lblVirman.setName("lblVirman");
						}
						{
							lblVaucer = new JLabel();
							pnlFields.add(lblVaucer, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
							lblVaucer.setName("lblVaucer");
						}
						{
							lblInstant = new JLabel();
							pnlFields.add(lblInstant, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
							lblInstant.setName("lblInstant");
						}
						{
							lblOstalo = new JLabel();
							pnlFields.add(lblOstalo, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
							lblOstalo.setName("lblOstalo");
						}
						{
							dfVaucer = new PzDoubleField();
							dfVaucer.setFont(new Font("SansSerif", 0, 18));
							pnlFields.add(dfVaucer, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
							dfVaucer.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculateGotovinaPrimljeno();
								}	
							});
						}
						{
							dfInstant = new PzDoubleField();
							dfInstant.setFont(new Font("SansSerif", 0, 18));
							pnlFields.add(dfInstant, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
							dfInstant.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculateGotovinaPrimljeno();
								}	
							});
						}
						{
							dfVirman = new PzDoubleField();
							dfVirman.setFont(new Font("SansSerif", 0, 18));
							pnlFields.add(dfVirman, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
							dfVirman.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculateGotovinaPrimljeno();
								}	
							});
						}
						{
							dfOstalo = new PzDoubleField();
							dfOstalo.setFont(new Font("SansSerif", 0, 18));
							pnlFields.add(dfOstalo, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 5), 0, 0));
							dfOstalo.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculateGotovinaPrimljeno();
								}	
							});
						}
						{
							cbPoruka = new JCheckBox("Poruka za kupca");
							cbPoruka.setFont(new Font("SansSerif", 0, 18));
							cbPoruka.setOpaque(false);
							pnlFields.add(cbPoruka, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
					}
					{
						jPanel1 = new JPanel();
						jPanel1.setOpaque(false);
						pnlDesno.add(jPanel1, new GridBagConstraints(1, 1, 1, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 15, 0), 0, 0));
						{
							btnPotvrdi = new PzButton();
							btnPotvrdi.setFont(new Font("SansSerif", 0, 18));
							jPanel1.add(btnPotvrdi);
							btnPotvrdi.setText("Izdaj račun (Ctrl+W)");
							btnPotvrdi.setBounds(195, 12, 133, 30);
							btnPotvrdi.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
							btnPotvrdi.setActionCommand("potvrdi");
							btnPotvrdi.addActionListener(this);
							btnPotvrdi.setShortcut("Ctrl+W");
							btnPotvrdi.setPreferredSize(new java.awt.Dimension(256, 36));
						}
					}
					{
						pnlLevo = new JPanel();
						GridBagLayout pnlLevoLayout = new GridBagLayout();
						pnlDesno.add(pnlLevo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						pnlLevo.setName("pnlLevo");
						pnlLevoLayout.rowWeights = new double[] {0.0,0.0,0.0, 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.1};
						pnlLevoLayout.rowHeights = new int[] {7,7,20,20,20,20,20,20,20,20,7,20,20,20};
						pnlLevoLayout.columnWeights = new double[] {0.0,0.1};
						pnlLevoLayout.columnWidths = new int[] {121,7};
						pnlLevo.setLayout(pnlLevoLayout);
						pnlLevo.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
						{
							lblDatum = new JLabel("Datum");
							pnlLevo.add(lblDatum, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblDatum.setName("lblDatum");
						}
						{
							dfDatum = new PzDateField();
							pnlLevo.add(dfDatum, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
							dfDatum.setFont(new Font("SansSerif", 0, 18));
						}
						{
							lblTip = new JLabel();
							pnlLevo.add(lblTip, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblTip.setName("lblTip");
						}
						{
							cbTip = new JComboBox<InvoiceTransaction>();
							cbTip.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(cbTip, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
							cbTip.setModel(new DefaultComboBoxModel<InvoiceTransaction>(InvoiceTransaction.getAll()));
							cbTip.setName("cbTip");
							cbTip.setMinimumSize(new Dimension(200, 30));
							// Starts with no selection; the later setSelectedIndex(0) then
							// produces a real selection event that runs the listener.
							cbTip.setSelectedItem(null);
						}
						{
							lblRefNumber = new JLabel();
							pnlLevo.add(lblRefNumber, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblRefNumber.setName("lblRefNumber");
						}
						{
							txtRefNumber = new PzTextField();
							txtRefNumber.setToUpperCase(true);
							txtRefNumber.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(txtRefNumber, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
						}
						{
							lblRefVreme = new JLabel();
							pnlLevo.add(lblRefVreme, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblRefVreme.setName("lblRefVreme");
						}
						{
							txtRefVreme = new DateTimePicker();
							// Reference time is entered with seconds and is later reformatted as
							// yyyy-MM-dd HH:mm:ss for the request.
							txtRefVreme.setFormats(new DateFormat[] { new SimpleDateFormat("dd.MM.yyyy HH:mm:ss") });
							txtRefVreme.setTimeFormat(new SimpleDateFormat("HH:mm:ss"));
							txtRefVreme.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(txtRefVreme, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
						}
						{
							lblEsirVreme = new JLabel();
							pnlLevo.add(lblEsirVreme, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblEsirVreme.setName("lblEsirVreme");
						}
						{
							txtEsirVreme = new DateTimePicker();
							txtEsirVreme.setFormats(new DateFormat[] { new SimpleDateFormat("dd.MM.yyyy HH:mm:ss") });
							txtEsirVreme.setTimeFormat(new SimpleDateFormat("HH:mm:ss"));
							txtEsirVreme.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(txtEsirVreme, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
						}
						{
							cbIdentifikacija = new JComboBox<BuyerIdentification>();
							cbIdentifikacija.setMinimumSize(new Dimension(200, 30));
							cbIdentifikacija.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(cbIdentifikacija, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
							cbIdentifikacija.setModel(new DefaultComboBoxModel<BuyerIdentification>(BuyerIdentification.getAll()));
							cbIdentifikacija.setSelectedItem(null);
						}
						{
							lblIdKupca = new JLabel();
							pnlLevo.add(lblIdKupca, new GridBagConstraints(0, 5, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblIdKupca.setName("lblIdKupca");
						}
						{
							lblIdentifikator = new JLabel();
							pnlLevo.add(lblIdentifikator, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblIdentifikator.setName("lblIdentifikator");
						}
						{
							txtIdentifikator = new PzTextField();
							txtIdentifikator.setToUpperCase(true);
							txtIdentifikator.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(txtIdentifikator, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
						}
						{
							lblOpcionoPolje = new JLabel();
							pnlLevo.add(lblOpcionoPolje, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblOpcionoPolje.setName("lblOpcionoPolje");
						}
						{
							cbOpcionoPolje = new JComboBox<BuyerCostCenter>(
									new DefaultComboBoxModel<BuyerCostCenter>(
											BuyerCostCenter.getAll())
									);
							pnlLevo.add(cbOpcionoPolje, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
							cbOpcionoPolje.setFont(new Font("SansSerif", 0, 18));
							cbOpcionoPolje.setMinimumSize(new Dimension(200, 30));
							cbOpcionoPolje.setName("cbOpcionoPolje");
							cbOpcionoPolje.setSelectedItem(null);
						}
						{
							lblIdentifikator1 = new JLabel();
							pnlLevo.add(lblIdentifikator1, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							lblIdentifikator1.setName("lblIdentifikator1");
						}
						{
							txtIdentifikator1 = new PzTextField();
							txtIdentifikator1.setToUpperCase(true);
							txtIdentifikator1.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(txtIdentifikator1, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
						}
						{
							cbGotovinski = new JCheckBox("Gotovinski račun");
							pnlLevo.add(cbGotovinski, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							cbGotovinski.setFont(new Font("SansSerif", 0, 18));
							cbGotovinski.setOpaque(false);
							cbGotovinski.setSelected(true);
						}
						{
							lblRokPlacanja = new JLabel();
							pnlLevo.add(lblRokPlacanja, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							lblRokPlacanja.setName("lblRokPlacanja");
						}
						{
							txtRokPlacanja = new DateTimePicker();
							// Due date is a date only, with no time format.
							txtRokPlacanja.setFormats(new DateFormat[] { new SimpleDateFormat("dd.MM.yyyy") });
							txtRokPlacanja.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(txtRokPlacanja, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
						}
						{
							cbAvans = new JCheckBox();
							cbAvans.setOpaque(false);
							pnlLevo.add(cbAvans, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
							cbAvans.setName("cbAvans");
						}
						{
							dfAvans = new PzDoubleField();
							// Advance amount and advance tax stay disabled until cbAvans is
							// ticked.
							dfAvans.setEnabled(false);
							dfAvans.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(dfAvans, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
							dfAvans.addKeyListener(new KeyAdapter() {
								public void keyReleased(KeyEvent evt) {
									calculateGotovinaPrimljeno();
								}	
							});
						}
						{
							dfAvansPorez = new PzDoubleField();
							dfAvansPorez.setEnabled(false);
							dfAvansPorez.setFont(new Font("SansSerif", 0, 18));
							pnlLevo.add(dfAvansPorez, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
						}
						{
							lblAvans = new JLabel();
							pnlLevo.add(lblAvans, new GridBagConstraints(0, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							lblAvans.setName("lblAvans");
						}
						{
							lblAvansPore = new JLabel();
							pnlLevo.add(lblAvansPore, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							lblAvansPore.setName("lblAvansPore");
						}						
						// Fires for both deselection and selection, and e.getItem() is the
						// deselected item in the first event. The final enabled state therefore
						// comes from the selection event that follows. The cash-bill checkbox is
						// enabled and ticked only when buyer PIB is chosen.
						cbIdentifikacija.addItemListener(new ItemListener() {							
							public void itemStateChanged(ItemEvent e) {
								BuyerIdentification id = (BuyerIdentification) e.getItem();
								txtIdentifikator.setEnabled(id.getId() != null);
								cbOpcionoPolje.setEnabled(id.getId() != null);
								BuyerCostCenter bc = (BuyerCostCenter) cbOpcionoPolje.getSelectedItem();
								txtIdentifikator1.setEnabled(id.getId() != null && bc.getValue() != null);
								cbGotovinski.setEnabled(BuyerIdentification.PIB_KUPCA.getId().equals(id.getId()));
								cbGotovinski.setSelected(BuyerIdentification.PIB_KUPCA.getId().equals(id.getId()));
							}
						});
						// Listener is attached before this call, so the initial selection sets the
						// enabled states of the dependent fields.
						cbIdentifikacija.setSelectedIndex(0);
						// The second identifier field is usable only when the chosen cost-centre
						// option has a value.
						cbOpcionoPolje.addItemListener(new ItemListener() {							
							public void itemStateChanged(ItemEvent e) {
								BuyerCostCenter bc = (BuyerCostCenter) e.getItem();
								txtIdentifikator1.setEnabled(bc.getValue() != null);
							}
						});
						cbOpcionoPolje.setSelectedIndex(0);						
						// Reference fields are enabled only for types that accept a reference;
						// otherwise they are cleared so no stale reference is sent. ESIR time is
						// enabled only for the advance invoice type, and the due date only for
						// PROFORMA_SALE. cbAvans is offered only for NORMAL_SALE; otherwise it is
						// also unticked.
						cbTip.addItemListener(new ItemListener() {
							public void itemStateChanged(ItemEvent e) {
								InvoiceTransaction it = (InvoiceTransaction) e.getItem();
								if(InvoiceTransaction.isReferenceOption(it)){
									txtRefNumber.setEnabled(true);
									txtRefVreme.setEnabled(true);
								}else{
									txtRefNumber.setEnabled(false);
									txtRefNumber.setText("");
									txtRefVreme.setEnabled(false);
									txtRefVreme.setDate(null);
								}
								txtEsirVreme.setEnabled(it.getInvoiceType().equals(InvoiceTransaction.ADVANCE_SALE.getInvoiceType()));
								txtRokPlacanja.setEnabled(it.equals(InvoiceTransaction.PROFORMA_SALE));
								if(it.equals(InvoiceTransaction.NORMAL_SALE)){
									cbAvans.setEnabled(true);
								}else{
									cbAvans.setEnabled(false);
									cbAvans.setSelected(false);
								}
							}
						});
						// Selected before the cbAvans listener exists, so this first selection
						// does not trigger zeroing of the advance fields.
						cbTip.setSelectedIndex(0);						
						// Unticking resets advance and advance tax to zero, so they drop out of
						// every payment sum.
						cbAvans.addChangeListener(new ChangeListener() {							
							public void stateChanged(ChangeEvent e) {
								dfAvans.setEnabled(cbAvans.isSelected());
								dfAvansPorez.setEnabled(cbAvans.isSelected());
								if(!cbAvans.isSelected()){
									dfAvans.setVal(new Double(0));
									dfAvansPorez.setVal(new Double(0));
								}
							}
						});
					}
				}
			}
			
			// Only card, check, received and the confirm button get arrow-key navigation, in this
			// order.
			fieldList.add(dfPlatnaKartica);
			fieldList.add(dfCek);
			fieldList.add(dfPrimljeno);
			fieldList.add(btnPotvrdi);
			// Labels without setText get their text from the application resource map, keyed by
			// component name, so the setName calls must match the resource keys.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}
	
	/**
	 * Adds Up, Down and F2 handling to each component in the list. Up and Down move focus to the
	 * neighbour. If both components are amount fields and the field being left holds exactly the
	 * bill amount, that amount moves to the neighbour. For example, card 1500 on a 1500 bill with
	 * Down gives card 0 and check 1500, and cash and received are then recomputed. F2 jumps to the
	 * discount field.
	 */
	private void addFieldShortcuts(final ArrayList<Component> list){
		for(final Component field : list){
			field.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
		
				// Position is looked up on each key release, so the index always matches the list
				// passed in.
				int i = list.indexOf(field);
				if(e.getKeyCode() == KeyEvent.VK_UP){
					// The first element has no upper neighbour, so Up does nothing there; the last
					// element likewise ignores Down.
					if(i!=0){
						list.get(i-1).requestFocusInWindow();
						if(list.get(i-1) instanceof PzDoubleField && list.get(i) instanceof PzDoubleField){
							PzDoubleField s = (PzDoubleField) list.get(i-1);
							PzDoubleField t = (PzDoubleField) list.get(i);
							// Double.equals compares exact values, so a partial amount stays where
							// it is and only focus moves.
							if(t.getVal().equals(dfIznosRacuna.getVal())){
								t.setVal(new Double(0));
								s.setVal(dfIznosRacuna.getVal());
								calculateGotovinaPrimljeno();
							}
						}
					}
				}
				else if(e.getKeyCode() == KeyEvent.VK_DOWN){
					if(i!=list.size()-1){
						list.get(i+1).requestFocusInWindow();
						if(list.get(i+1) instanceof PzDoubleField && list.get(i) instanceof PzDoubleField){
							PzDoubleField s = (PzDoubleField) list.get(i+1);
							PzDoubleField t = (PzDoubleField) list.get(i);
							if(t.getVal().equals(dfIznosRacuna.getVal())){
								t.setVal(new Double(0));
								s.setVal(dfIznosRacuna.getVal());
								calculateGotovinaPrimljeno();
							}
						}
					}
				}else if(e.getKeyCode() == KeyEvent.VK_F2){
					dfPopust.requestFocusInWindow();
				}
			}});
		}
		
	}
		
	/**
	 * Cash is the bill amount minus every non-cash payment and the advance, and received is that
	 * remainder floored at zero. For example, bill 1000 with card 600 and voucher 100 gives cash
	 * 300, received 300 and change 0. With card 1200, cash becomes -200, received 0 and change
	 * 200. The payment sum in proveriPodatke still balances, because it adds cash rather than
	 * received.
	 */
	private void calculateGotovinaPrimljeno(){
		double i  = dfIznosRacuna.getVal();
		double c = dfCek.getVal();
		double k = dfPlatnaKartica.getVal();
		double va = dfVaucer.getVal();
		double vi = dfVirman.getVal();
		double ips = dfInstant.getVal();
		double o = dfOstalo.getVal();
		double a = dfAvans.getVal();
		
		double raz = i - c - k - va - vi - ips - o - a;
		dfGotovina.setVal(raz);
		dfPrimljeno.setVal(raz > 0d ? raz : 0d);
		calculatePovracaj();
		
	}
	
	
	/**
	 * Change is everything tendered (received plus every non-cash payment and the advance) minus
	 * the bill amount. For example, bill 950 paid with 1000 received gives 50. The second plus
	 * before dfOstalo is a unary plus and does not change the sum.
	 */
	private void calculatePovracaj(){		
		dfKusur.setVal(dfPrimljeno.getVal() + dfCek.getVal() + dfPlatnaKartica.getVal()
				+dfVirman.getVal() + dfVaucer.getVal() + dfInstant.getVal() + 
				+dfOstalo.getVal() + dfAvans.getVal()- dfIznosRacuna.getVal());		
	}
	
	/**
	 * Applies the percentage to racun's stored amount rather than the displayed one, so repeated
	 * keystrokes do not compound: 10 on 2000 always gives 1800. All non-cash and advance fields
	 * are zeroed, and cash and received take the new amount. Change is not recomputed here;
	 * izdavanjeRacuna recalculates it before validation. Line rebates are applied later in
	 * pripremiRacunZaStampu.
	 */
	private void dfPopustKeyPressed(){
		Double iznos = new Double(racun.getIznosRacuna().doubleValue() -
				racun.getIznosRacuna().doubleValue() * (dfPopust.getVal().doubleValue()/100d) );		
		dfIznosRacuna.setVal(iznos);
		dfGotovina.setVal(iznos);
		dfPrimljeno.setVal(iznos);
		dfPlatnaKartica.setVal(new Double(0));
		dfCek.setVal(new Double(0));
		dfInstant.setVal(new Double(0));
		dfVaucer.setVal(new Double(0));
		dfVirman.setVal(new Double(0));
		dfOstalo.setVal(new Double(0));
		dfAvans.setVal(new Double(0));
		dfAvansPorez.setVal(new Double(0));
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The source is cast to PzButton, so this listener is meant only for buttons such as
			// btnPotvrdi.
			PzButton button = (PzButton) e.getSource();
			String actionCommand = button.getActionCommand();
			if(actionCommand.equals("potvrdi")){
				if(parameter.equals(IZRADA_RACUNA)){
					izdavanjeRacuna();
				}
			}			
		} catch (Exception e1) {
			PzMysqlExceptionHandler.handle(this, e1);
		}
	}
	
	/**
	 * Runs on the event thread. It checks the change amount, collects an optional buyer message
	 * and an advance partner, recalculates change, then validates. Next come the optional B2B
	 * buyer and the PIN, then it locks the layer and starts the worker. Any return before the PIN
	 * step leaves the layer unlocked. After locking, only done() unlocks it.
	 */
	private void izdavanjeRacuna(){
		// Change above one million needs explicit confirmation; exactly 1000000 passes, while
		// 1000000.01 asks.
		if(dfKusur.getBigDecimal().compareTo(new BigDecimal("1000000")) > 0){
			int rez = PzSwingUtility.daNeDijalog(this, "Nelogican iznos povracaja. Nastavljate dalje?", "Potencijalni problem", null, true);
				if(rez == JOptionPane.NO_OPTION){
					return;
				}
		}
		
		// The message dialog leaves its text in the session under poruka_za_kupca; if nothing is
		// stored, issuing stops. The worker later pops the text into the request.
		if(cbPoruka.isSelected()){
			showDialog(PzDialogPorukaZaKupca.class);
			if(getSession().getParameter("poruka_za_kupca") == null){
				return;
			}
		}
		
		InvoiceTransaction it = (InvoiceTransaction) cbTip.getSelectedItem();
		
		// Advance types need a partner. Partner tip 0 switches identification to buyer PIB with
		// the cash-bill flag off. Tip 2 with a 13-character PIB value switches it to JMBG. Any
		// other partner keeps the current identification.
		if(InvoiceTransaction.isAdvance(it)){
			kupacAvans = IzborKomitenta.getKomitent(this);
			if(kupacAvans == null){
				return;
			}
			racun.setKomitent(kupacAvans);
			if(kupacAvans.getTip() == 0){
				cbIdentifikacija.setSelectedItem(BuyerIdentification.PIB_KUPCA);
				txtIdentifikator.setText(kupacAvans.getPib());
				cbGotovinski.setSelected(false);
			}else if(kupacAvans.getTip() == 2 && kupacAvans.getPib() != null && kupacAvans.getPib().length() == 13){
				cbIdentifikacija.setSelectedItem(BuyerIdentification.JMBG);
				txtIdentifikator.setText(kupacAvans.getPib());
			}
			// Only ADVANCE_SALE pre-fills the reference with the partner's latest open advance.
			if(it.equals(InvoiceTransaction.ADVANCE_SALE)){
				handleAdvance();
			}
		}
		
		// Recomputed here so validation sees the amounts as they are now.
		calculatePovracaj();
		
		// A locked layer means a worker for this dialog is still running.
		if(layerUI.isLocked()){
			return;
		}
		
		try {
			if(!proveriPodatke()){
				return;
			}
		} catch (Exception e1) {
			PzMysqlExceptionHandler.handle(e1);
			return;
		}		
		Buyer buyer = null;
		// The B2B buyer dialog appears only when the cash-bill box is enabled (buyer PIB chosen)
		// and ticked, and the type is not an advance. The buyer is popped from the session, and
		// its PIB replaces the identifier text.
		if(cbGotovinski.isEnabled() && cbGotovinski.isSelected() && !InvoiceTransaction.isAdvance(it)){
			showDialog(PzDialogB2B.class);
			if(getSession().getParameter("KUPAC") == null){
				return;
			}else{
				buyer = (Buyer) getSession().popParameter("KUPAC");
				txtIdentifikator.setText(buyer.getPib());
			}
		}
		final Buyer kupac = buyer;		
		// Checked again because the modal dialogs above could have been open while a worker
		// finished or started.
		if(layerUI.isLocked()){
			return;			
		}
		
		// PIN is verified before locking, so a failed PIN leaves the dialog usable and shows the
		// L-PFR message.
		try {
			PzDialogPIN.verifyPIN(this);
		} catch (LPFRException e1) {		
			JOptionPane.showMessageDialog(this, e1.getFullMessage(),
					"L-PFR greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		layerUI.setLocked(true);	
			
		SwingWorker<InvoiceResponse, Object> worker = new SwingWorker<InvoiceResponse, Object>(){
			// Holds the preparation result in the bez_kase branch, where doInBackground returns
			// null even on success.
			private boolean pripremljen = true;
			protected InvoiceResponse doInBackground() throws Exception {
				LPFRClient client = new LPFRClient();									
				// Deletes this bill's Taksafiskalniracun and Dtaksa rows in a separate transaction
				// before preparation starts.
				ocisti();
				Boolean bezKase = (Boolean) getSession().
						getParameter("bez_kase");
				if(bezKase == null){
					bezKase = false;
				}				
				if(!bezKase){
					// A false result, for example from a failed stock check, ends the worker with
					// null, so done() archives nothing.
					if(!pripremiRacunZaStampu(false, cbSaNivelacijom.isSelected(), kupac)){
						return null;
					}
					
					// Cash is reported from received, not from the derived cash field, so a card
					// overpayment with zero received sends cash 0.
					RequestParams.Builder builder = RequestParams.getBuilder().
							withInvoiceType(it.getInvoiceType()).
							withTransactionType(it.getTransactionType()).
							withPayment("Cash", dfPrimljeno.getBigDecimal()).
							withPayment("Card", dfPlatnaKartica.getBigDecimal()).
							withPayment("Check", dfCek.getBigDecimal()).
							withPayment("Voucher", dfVaucer.getBigDecimal()).
							withPayment("WireTransfer", dfVirman.getBigDecimal()).
							withPayment("MobileMoney", dfInstant.getBigDecimal()).
							withPayment("Other", dfOstalo.getBigDecimal()).
							withMessage((String) getSession().popParameter("poruka_za_kupca"));
					// racun here is the copy fetched and summed in pripremiRacunZaStampu, so its
					// discount includes the line rebates just applied.
					if(racun.getPopust().compareTo(BigDecimal.ZERO) > 0 && kasaPopustPoruka){
						builder.withMessage("\r\nKUPOVINOM U NAŠOJ PRODAVNICI OSTVARILI STE " +
								"POPUST OD " + PzFormatFactory.getIznosFormat().
								format(racun.getPopust()) + " DINARA \r\n\r\n\r\n");
					}
					if(cbAvans.isSelected()){
						builder.
							withAdvance(dfAvans.getBigDecimal()).
							withAdvanceTax(dfAvansPorez.getBigDecimal());
					}
					if(txtRokPlacanja.getDate() != null){
						builder.withValidTo(txtRokPlacanja.getDate());
					}
					// Disabled reference fields are skipped even when they hold text, so only
					// types that accept a reference send one.
					if(txtRefNumber.isEnabled() && 
							!txtRefNumber.getText().equals("")){
						builder.withReferentDocumentNumber(txtRefNumber.getText());	
					}
					if(txtRefVreme.isEnabled() &&
						txtRefVreme.getDate() != null){
							builder.withReferentDocumentDT(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
									format(txtRefVreme.getDate()));	
					}					
					if(txtEsirVreme.isEnabled() && 
							txtEsirVreme.getDate() != null){
						builder.withDateAndTimeOfIssue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(txtEsirVreme.getDate()));	
					}
					// An identification item whose id is null sends no buyer id.
					if(cbIdentifikacija.getSelectedIndex() != -1){
						BuyerIdentification bi = (BuyerIdentification) cbIdentifikacija.getSelectedItem();
						if(bi.getId() != null){
							builder.withBuyerId(bi.value(txtIdentifikator.getText()));
						}						
					}
					if(cbOpcionoPolje.getSelectedIndex() != -1){
						BuyerCostCenter bc = (BuyerCostCenter) cbOpcionoPolje.getSelectedItem();
						if(bc.getValue() != null){
							builder.withBuyerCostCenterId(bc.value(txtIdentifikator1.getText()));
						}
					}					
					// The tax mapping is reloaded for every bill before the invoice request is
					// made.
					client.setTaxMap(PzEntityManager.getList("SELECT t FROM TaxMap t"));
					return client.createInvoice(racun, builder.build());
				}else{
					// Without a till no L-PFR call is made; the bill is marked as registered
					// without printing and returns null.
					racun.setPoruka("Račun registrovan bez štampanja na fiskalnom" +
							" štampaču");
					pripremljen = pripremiRacunZaStampu(true, cbSaNivelacijom.isSelected(), kupac);
					return null;
				}
			}
			// done() runs on the event thread. A null response with a till present means
			// preparation stopped (for example on a stock check), so nothing is archived. Without
			// a till (bez_kase), a null response is expected and the bill is archived directly
			// once preparation has succeeded.
			protected void done() {
				Boolean bezKase = getSession() != null && 
						getSession().getParameter("bez_kase") != null ?
						(Boolean) getSession().getParameter("bez_kase") : false;
				try {
					// get() wraps any worker exception in an ExecutionException, which is why the
					// catch inspects the cause.
					InvoiceResponse odstampan = get();
					if((odstampan == null && !bezKase) || !pripremljen){
						return;
					}
					// The L-PFR number and time from the response are stored on the bill before it
					// is archived.
					if(!bezKase){
						racun.setLpfrBroj(odstampan.getInvoiceNumber());
						racun.setLpfrVreme(odstampan.getSdcDateTime());
					}
					// Order matters: archive first, then create the parent's next empty bill,
					// persist the checkbox state, close, and greet on the customer display.
					arhivirajRacun(bezKase);
					napraviPrazanRacun();
					saveState();				
					dispose();				
					Display.instance().displayText("     Hvala Vam",
							"     na poseti");
				} catch (Exception e) {
					// Shows the L-PFR error text, logs the exception, and leaves the dialog open
					// for another try.
					if(e.getCause() instanceof LPFRException){
						JOptionPane.showMessageDialog(ArhiviranjeNew.this,
								((LPFRException) e.getCause()).getFullMessage(),
								"L-PFR greska", JOptionPane.ERROR_MESSAGE);
						if(e.getCause() != null){
							PzLogger.getInstance().logException(e);
						}
						return;
					}else if(e instanceof OptimisticLockException 
							|| e instanceof OptimisticLockException){
						PzMysqlExceptionHandler.handle(e);
						return;
					}else{
						PzMysqlExceptionHandler.handle(e);
						return;
					}				
				} finally {
					// Runs on every path, including the early return, so the dialog is never left
					// locked after the worker ends.
					layerUI.setLocked(false);
				}		
			}			
		};
		
		worker.execute();

	}
	
	/**
	 * Finds the highest idDok among archived Advance-Sale bills of the chosen partner that still
	 * have an amount not reversed (iznos minus storno iznos above zero). Its L-PFR number and time
	 * are copied into the reference fields. An aggregate with no matching rows returns a single
	 * null, hence both checks. For the time, everything from the first '+' is cut off before
	 * parsing; a parse failure leaves the reference time unchanged.
	 */
	private void handleAdvance(){
		EntityManager em = PzEntityManagerFactory.getInstance().createEm();		
		List<Integer> idlist = em.createQuery("SELECT MAX(f.idDok) FROM Fiskalniracun f WHERE " +
				"f.podTip='Advance-Sale' and f.arhiviran = 1 AND f.komitent.sfrKomitent = :sfrKomitent" + 
				" AND f.iznos - f.stornoIznos > 0")
				.setParameter("sfrKomitent", kupacAvans.getSfrKomitent())
				.getResultList();
		
		if(idlist.size() >0 && idlist.get(0) != null){							
			Fiskalniracun f = em.find(Fiskalniracun.class, idlist.get(0));
			txtRefNumber.setVal(f.getLpfrBroj());
			try {
				txtRefVreme.setDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
					.parse(f.getLpfrVreme().replaceAll("\\+.+", "")));
			} catch (ParseException e) {				
				e.printStackTrace();
			}					
		}
	}
	
	/**
	 * Runs the checks in order; the first failure shows its message and returns false. A true
	 * result means the amounts balance and every field needed for the selected type and buyer is
	 * filled.
	 */
	private boolean proveriPodatke() throws Exception {		
		if(dfPrimljeno.getVal() < 0){
			PzSwingUtility.showErrorMessage(this, "Primljeni iznos ne može biti negativan");
			return false;
		}
		if(dfKusur.getVal() < new Double(0)){
			PzSwingUtility.showErrorMessage(this, "Greška! Povraćaj ne može biti negativan. Proverite unete podatke.");
			return false;
		}
		// Cash, every non-cash payment and the advance must equal the bill amount.
		// BigDecimal.compareTo ignores scale, so 1000.00 and 1000 are equal.
		BigDecimal suma = dfCek.getBigDecimal().add(dfPlatnaKartica.getBigDecimal()).
				add(dfGotovina.getBigDecimal()).add(dfVirman.getBigDecimal()). 
				add(dfInstant.getBigDecimal()).add(dfVaucer.getBigDecimal()).
				add(dfOstalo.getBigDecimal()).add(dfAvans.getBigDecimal());
		if(suma.compareTo(dfIznosRacuna.getBigDecimal()) != 0){
			PzSwingUtility.showErrorMessage(this, "Iznos racuna se ne slaze sa zbirom pojedinacnih uplata");
			return false;
		}		
		InvoiceTransaction it = (InvoiceTransaction) cbTip.getSelectedItem();
		if(InvoiceTransaction.isReferenceRequired(it) && 
				(txtRefNumber.getText().equals("") ||
						txtRefVreme.getDate() == null)){
			PzSwingUtility.showErrorMessage(this, "Za izabrani tip računa '" + 
					it.getDescription() + "' morate uneti referentni broj i referentno vreme");
			return false;
		}
		BuyerIdentification bi = (BuyerIdentification) cbIdentifikacija.getSelectedItem();
		// Skipped while the cash-bill box is ticked, because the identifier then comes from the
		// B2B buyer dialog.
		if(bi.getId() != null && !cbGotovinski.isSelected() && 
				txtIdentifikator.getText().equals("")){	
			PzSwingUtility.showErrorMessage(this, "Morate popuniti identifikator kupca");
			return false;
		}
		BuyerCostCenter bc = (BuyerCostCenter) cbOpcionoPolje.getSelectedItem();
		if(bc.getValue() != null && txtIdentifikator1.getText().equals("")){
			PzSwingUtility.showErrorMessage(this, "Morate popuniti identifikator za opciono polje kupca");
			return false;
		}
		if(!txtRefNumber.getText().equals("")){
			// Accepts, for example, AB12CD34-EF56GH78-105: two groups of eight uppercase letters
			// or digits and a trailing number. The field uppercases input, so lowercase typing
			// still matches.
			if(!txtRefNumber.getText().matches("[A-Z0-9]{8}\\-[A-Z0-9]{8}\\-\\d+")){
				PzSwingUtility.showErrorMessage(this, 
						"Neispravan format referentnog broja");
				return false;
			}
			if(txtRefVreme.getDate() == null){
				PzSwingUtility.showErrorMessage(this, "Morate popuniti polje 'Referentno vreme'");
				return false;
			}
		}
		// Covering with an advance needs a positive advance amount. When PzFirma reports
		// getPdvObveznik() equal to 1, a positive tax is also required. The reference to the
		// advance bill must be filled as well.
		if(cbAvans.isSelected()){
			if(BigDecimal.ZERO.compareTo(dfAvans.getBigDecimal()) >= 0){
				PzSwingUtility.showErrorMessage(this, "Iznos avansne uplate nije validan");
				return false;
			}
			if((PzFirma.getFirma().getPdvObveznik() == 1 && 
				BigDecimal.ZERO.compareTo(dfAvansPorez.getBigDecimal()) >= 0)){
				PzSwingUtility.showErrorMessage(this, "Iznos poreza na avans nije validan");
				return false;
			}
			if(txtRefNumber.getText().equals("") ||
					txtRefVreme.getDate() == null){
				PzSwingUtility.showErrorMessage(this, "Kod pokrivanja avansom morate popuniti" +
						" polja 'Referentni broj' i 'Referentno vreme'");
				return false;
			}
		}		
		return true;			
	}
	
	
	/**
	 * Uses its own entity manager and transaction. An exception is reported through the handler
	 * and not rethrown, so the worker carries on with preparation.
	 */
	private void ocisti() {
		EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();	
			em.createQuery("DELETE FROM Taksafiskalniracun t WHERE t.id.idDok=" +
					racun.getIdDok()).executeUpdate();
			em.createQuery("DELETE FROM Dtaksa t WHERE t.id.idDok=" + 
					racun.getIdDok()).executeUpdate();
			em.getTransaction().commit();
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(e);
			if(em.getTransaction().isActive()){
				em.getTransaction().commit();
			}			
		} finally {
			em.close();
		}
	}
	
	/**
	 * Only the price-level adjustment checkbox survives between openings of this dialog.
	 */
	private void saveState() throws IOException {		
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("cbSaNivelacijom", cbSaNivelacijom.isSelected());
		PzApplication.getApplication().getPropManager().
			saveObject(m,"arh_fisk.sav");
	}

	/**
	 * A missing or unreadable state file gives a default. The checkbox is off when the bill's work
	 * unit has pTip "V" and on otherwise, including when racun is null in the fiscal-via-invoice
	 * mode.
	 */
	@SuppressWarnings("unchecked")
	private void restState() {
		try {
			stateMap = (HashMap<String, Object>) 
				PzApplication.getApplication().
				getPropManager().loadObject("arh_fisk.sav");
		} catch (Exception e) {

		} 
		if(stateMap == null){
			stateMap = new HashMap<String, Object>();
			if(racun != null && racun.getRadnajedinica().getpTip().equals("V")){
				stateMap.put("cbSaNivelacijom", false);
			}else{
			stateMap.put("cbSaNivelacijom", true);
			}
		}
		cbSaNivelacijom.setSelected((Boolean) stateMap.get("cbSaNivelacijom"));
		
	}
	
	/**
	 * 
	 * zapocinje lokalnu transakciju 
	 * 
	 * @param arhiviraj which states if document is arhiviran or storniran
	 * @throws Exception
	 */
	private boolean pripremiRacunZaStampu(boolean arhiviraj, boolean saNivelacijom, Buyer kupac) throws Exception {
		
		// Everything below runs in one local transaction; a failure rolls back every change,
		// including a price-level adjustment.
		EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
							
			em.getTransaction().begin();			
			InvoiceTransaction it = (InvoiceTransaction) cbTip.getSelectedItem();
			// Stock is checked only for a normal sale; a false result returns false before the
			// bill is changed.
			if(it.equals(InvoiceTransaction.NORMAL_SALE)){
				if(!PzKasaUtil.proveriStanje(racun, em)){
					return false;
				}
			}
			// Refetches the bill with its lines and document joined, inside this entity manager.
			// The racun field now points to this managed copy, which done() later archives.
			racun = (Fiskalniracun) em.createQuery("SELECT f FROM Fiskalniracun F JOIN FETCH f.proizvodfiskalniracuns JOIN FETCH f.dokument WHERE f.idDok=" + racun.getIdDok()).getSingleResult();
			// The discount percent is added to each line's existing rebate, for example 5 plus 10
			// gives 15, and prices are then recomputed. A retry refetches the lines from the
			// database, so the percent is not added twice.
			if(dfPopust.getVal().compareTo(new Double(0d)) > 0){
				if(racun.getProizvodfiskalniracuns() != null && 
						racun.getProizvodfiskalniracuns().size() > 0){
					for(Proizvodfiskalniracun p : racun.getProizvodfiskalniracuns()){
						p.setProcRabata(p.getProcRabata() + dfPopust.getVal());
					}
					racun.primeniPopustNaCene();
				}	
			}
			// dva glavna tipa racuna SALE i REFUND
			racun.setTip(it.getInvoiceType().equals("Normal") ? "FISKALNI_RACUN" : "ISECAK");
			racun.setPodTip(it.getValue());
			// Any Refund transaction type marks the bill as storno with 1; every other type gets
			// 0.
			racun.setStorno(it.getTransactionType().equals("Refund") ? (short) 1 : (short) 0);
			
			racun.sumirajPopust();
			// Cash and received are stored separately; received can exceed cash when the customer
			// overpays in cash.
			racun.setGotovina(dfGotovina.getBigDecimal());
			racun.setCekovi(dfCek.getBigDecimal());
			racun.setKartice(dfPlatnaKartica.getBigDecimal());
			racun.setVirman(dfVirman.getBigDecimal());
			racun.setVaucer(dfVaucer.getBigDecimal());
			racun.setIps(dfInstant.getBigDecimal());
			racun.setOstalo(dfOstalo.getBigDecimal());
			racun.setPrimljeno(dfPrimljeno.getBigDecimal());
			if(!txtRefNumber.getText().equals("")){
				racun.setRefBroj(txtRefNumber.getText());
			}
			if(txtRefVreme.isEnabled() && 
					txtRefVreme.getDate() != null){
				racun.setRefVreme(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(txtRefVreme.getDate()));
			}
			if(cbIdentifikacija.getSelectedIndex() != -1){
				BuyerIdentification bi = (BuyerIdentification) cbIdentifikacija.getSelectedItem();
				if(bi.getId() != null){
					racun.setIdKupca(bi.value(txtIdentifikator.getText()));
				}						
			}
			// The advance partner is loaded again through this entity manager so that the managed
			// bill refers to a managed partner.
			if(InvoiceTransaction.isAdvance(it) || kupacAvans != null){
				racun.setKomitent(em.find(Komitent.class, kupacAvans.getSfrKomitent()));
			}
			if(cbOpcionoPolje.getSelectedIndex() != -1){
				BuyerCostCenter bc = (BuyerCostCenter) cbOpcionoPolje.getSelectedItem();
				if(bc.getValue() != null){
					racun.setOpcionoPolje(bc.value(txtIdentifikator1.getText()));
				}
			}
			
			// Server time is the bill time, unless there is no till, in which case the date field
			// is used.
			Timestamp datum = PzDateUtility.getServerTime(em);
			Boolean bezKase = getSession().getParameter("bez_kase") != null ?
					(Boolean) getSession().getParameter("bez_kase") : false;
			if(bezKase){
				racun.setVreme(new Timestamp(dfDatum.getVal().getTime()));	
			}else{
				racun.setVreme(datum);
			}			
			
			//prepare nivelacija if
			Nivelacija nivelacija = null;
			// A price-level adjustment is built only when the checkbox is ticked and the type is
			// NORMAL_SALE or NORMAL_REFUND. It is created from a temporary invoice of the bill's
			// lines and archived in this same transaction.
			if(saNivelacijom && Arrays.asList(InvoiceTransaction.NORMAL_SALE, InvoiceTransaction.NORMAL_REFUND).contains(it)){
				Faktura f = getFaktura(racun, em);
					nivelacija = PzEntityUtil.createNivelacija(f, false, true, em);
					arhiviraj(nivelacija, em);
			}			
			// Data of the buyer chosen in the B2B dialog is copied onto the bill.
			if(kupac != null){
				racun.setPib(kupac.getPib());
				racun.setMbr(kupac.getMbr());
				racun.setNazivKupca(kupac.getNaziv());
				racun.setAdresa(kupac.getAdresa());
				racun.setGrad(kupac.getGrad());
			}			
			// Preparation and commit must both succeed before the header reports that a
			// price-level adjustment will be made.
			PzKasaUtil.pripremiZaStampu(racun, em, arhiviraj);			
			em.getTransaction().commit();
			if(nivelacija != null){
				header.setText("Registrovana je promena cene tako da će biti izrađena nivelacija.");
			}		
		}catch (Exception e) {
			if(em.getTransaction().isActive()){
				em.getTransaction().rollback();
			}				

			
			if(e instanceof OptimisticLockException 
					|| e instanceof OptimisticLockException){	
				// On an optimistic lock failure the whole preparation is retried with a fresh
				// entity manager. The second argument is saNivelacijom, so a price-level adjustment
				// (nivelacija) discarded by the rollback is requested again. A
				// lock conflict that keeps repeating recurses without a limit.
				return pripremiRacunZaStampu(arhiviraj, saNivelacijom, kupac);
				
			}else{
				throw e;
			}
		} finally {
			em.close();
		}
		return true;
	}
	
	/**
	 * Archives the bill through PzKasaUtil, and for Advance-Sale bills also creates the advance
	 * invoice. An optimistic lock failure, whether thrown directly or as the cause, repeats the
	 * whole step. Other exceptions reach the worker's done() handler.
	 */
	private void arhivirajRacun(boolean bezKase) throws Exception {
		try {
			PzKasaUtil.arhivirajRacun(racun, updateKolicine, bezKase);
			if(racun.getPodTip().equals("Advance-Sale")){
				PzKasaUtil.napraviAvansnuFakturu(racun);
			}
		} catch (Exception e) {			
			Throwable cause = e.getCause();
			if(e instanceof OptimisticLockException || (cause != null &&  cause instanceof OptimisticLockException)){
				e.printStackTrace();
				arhivirajRacun(bezKase);
			}else{
				throw e;
			}						
		}
	}
	
	/**
	 * 
	 * @param racun treba da sadrzi proizvode
	 * @return napravljena faktura koja odgovara proizvodima datog racuna
	 */
	public Faktura getFaktura(Fiskalniracun racun, EntityManager em){
		Faktura f = null; 
		
		// The invoice is built in memory only and is used as the source for the price-level
		// adjustment.
		f = new Faktura();
		f.setTip("FAKTURA");
		f.setArtikalfakturas(new IndirectList<Artikalfaktura>());
				f.setRadnajedinica(racun.getRadnajedinica());
				f.setDatum(PzDateUtility.getServerDate(em));
				for(Proizvodfiskalniracun proizvod : racun.getProizvodfiskalniracuns()){
					// Lines whose product code ends with "U" are left out of the invoice.
					if(!proizvod.getId().getSfrProizvod().endsWith("U")){
						Artikalfaktura af = new Artikalfaktura();
						Artikal a = em.find(Artikal.class, proizvod.getId().getSfrProizvod());
						af.setArtikal(a);
						af.setId(1,proizvod.getId().getSfrProizvod(), 1);
						af.setKolicina(proizvod.getKolicina());
						af.setCena(proizvod.getCena());
						af.setNaziv(proizvod.getNaziv());
						af.setJm(proizvod.getJm());
						af.setAftaksas(new Vector<Aftaksa>());
						if(proizvod.getTaksas() != null && 
								proizvod.getTaksas().size() != 0){
							// Each tax of the line becomes one Aftaksa carrying its tariff group,
							// rate and kind.
							for(PzADTaksa t : proizvod.getTaksas()){
								af.getAftaksas().add(new Aftaksa(f.getIdDok(), proizvod.getId().getSfrProizvod(),
										t.getOznTarGr(), 0, t.getStopa(), t.getOznVrstaTG(), ""));
							}
						}
						f.getArtikalfakturas().add(af);
					}
				}
		return f;	
	}
	
	/**
	 * Null input does nothing. Otherwise the document is archived in the caller's entity manager,
	 * so the caller's commit or rollback decides its fate.
	 */
	private void arhiviraj(Nivelacija nivel, EntityManager em) throws Exception{
		if(nivel == null){
			return;
		}
		PzDokumentManager.getInstance().arhivirajDokument(nivel, true, null, em);
	}
	
	
	/**
	 * Skipped when the session holds izArhiveObrisanih. The parent must be a
	 * PzDialogIzradaMaloprodajnogRacunaNew. If the parent reports no current bill, a new one is
	 * created inside this transaction, and the parent's table, amount and dialog data are then
	 * refreshed. An optimistic lock failure rolls back and retries; other errors go to the
	 * handler.
	 */
	private void napraviPrazanRacun(){	
		if(getSession().getParameter("izArhiveObrisanih") != null){
			return;
		}
		EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();			
			if(!((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).getFiskalniRacun()){
				((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).createFiskalniRacun(em);	
			}
			((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).refreshDataTable();
			((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).refreshIznos();
			((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).resetDialogData();
			em.getTransaction().commit();
		} catch (Exception e) {
			if(em.getTransaction().isActive()){
				em.getTransaction().rollback();
			}				
			if(e instanceof OptimisticLockException 
					|| e.getCause() instanceof OptimisticLockException){						
				napraviPrazanRacun();					
			}else{							
				PzMysqlExceptionHandler.handle(e);				
			}
		} finally {
			em.close();
		}		
	}
}
