/*
 * Collects how a retail fiscal receipt is paid (card, cheque, cash, amount received) and then
 * issues, prints and archives that receipt. The constructor reads the mode and the receipt from
 * the session and fills in the total. Key listeners keep cash, received and change in step as the
 * cashier types. On confirm, a SwingWorker reloads and prepares the receipt in one transaction,
 * with the discount, the payment split and an optional leveling document. It then prints the
 * receipt on the fiscal printer, or only registers it when "bez_kase" is set. Back on the event
 * thread the receipt is archived, the parent dialog starts a new empty receipt, the leveling
 * checkbox state is saved and the dialog closes.
 */
package rs.evvinor.kasa.gui;

import com.swtdesigner.FocusTraversalOnArray;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.eclipse.persistence.indirection.IndirectList;
import org.jdesktop.jxlayer.JXLayer;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.PzEntityUtil;
import rs.evvinor.db.PzUslugaDokument;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Aftaksa;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Nivelacija;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.swing.PzBusyPainterUI;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.fields.PzField;
import rs.evvinor.swing.util.PzGradient;
import rs.evvinor.swing.util.PzSwingUtility;
import rs.evvinor.util.PzDateUtility;

public class ArhiviranjeNew extends PzDialog {

	/**
	 * Possible values of the session parameter "parameter", which picks the dialog mode: paying an
	 * invoice (Faktura), reversing a receipt, or issuing a new receipt.
	 */
	private static final String FISKALNI_PREKO_FAKTURE = "fiskalniPrekoFakture";
	private static final String STORNO_RACUNA = "storno";
	private static final String IZRADA_RACUNA = "izradaRacuna";

	private static final long serialVersionUID = 4634561238599267310L;
	private PzPanel pnlGlavni;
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
	 * The receipt being paid; pripremiRacunZaStampu replaces it with a freshly loaded copy, and
	 * later steps work on that copy. It stays null in the invoice mode.
	 */
	private Fiskalniracun racun;
	/**
	 * Invoice passed in the invoice mode; only its amounts are read here.
	 */
	private Faktura f;

	private final boolean showReport = false;

	public Double gotovina = 0.0D;

	public Double cekovi = 0.0D;
	private PzDateField dfDatum;
	private JLabel lblDatum;
	private PzDoubleField dfPopust;
	private JLabel lblPopust;
	private JCheckBox cbSaNivelacijom;
	private JPanel jPanel1;
	private JCheckBox cbGotovinski;
	private PzPanelHeader header;

	public Double kartice = 0.0D;

	private final boolean arhiviraj = true;

	private final String parameter;

	/**
	 * Holds the saved checkbox state, loaded by restState, or the defaults when nothing could be
	 * loaded.
	 */
	private HashMap<String, Object> stateMap;
	/**
	 * Wraps pnlGlavni so the busy painter can lock the whole panel while the background work runs.
	 */
	private JXLayer<Component> layer;
	private PzBusyPainterUI layerUI;

	/**
	 * Passed to PzKasaUtil.arhivirajRacun; read from the session after the GUI is built.
	 */
	private boolean updateKolicine;
	/**
	 * Order of this list is the Up/Down arrow order used by addFieldShortcuts: card, cheque,
	 * received, cash-receipt checkbox, confirm button.
	 */
	private ArrayList<Component> fieldList = new ArrayList<Component>();

	/**
	 * Konstruktor.
	 */
	public ArhiviranjeNew(final PzDialog dialog) {
		super(dialog);

		// The mode string must be present in the session; each branch below compares against it.
		parameter = (String) getSession().getParameter("parameter");

		initGUI();

		// Invoice mode: cash and received start at the invoice amount minus its reversed amount,
		// e.g. 1000 - 200 = 800, while the displayed total stays 1000.
		if (parameter.equals(FISKALNI_PREKO_FAKTURE)) {
			f = (Faktura) getSession().getParameter("racun");
			dfIznosRacuna.setVal(f.getIznos());
			dfGotovina.setVal(f.getIznos().subtract(f.getStornoIznos()));
			dfPrimljeno.setVal(f.getIznos().subtract(f.getStornoIznos()));
			cbGotovinski.setEnabled(false);
		} else if (parameter.equals(STORNO_RACUNA)) {
			racun = (Fiskalniracun) getSession().getParameter("racun");
			dfIznosRacuna.setVal(racun.getIznosRacuna());
			dfGotovina.setVal(racun.getIznosRacuna());
			dfPrimljeno.setVal(racun.getIznosRacuna());
			cbGotovinski.setEnabled(false);
		} else {
			racun = (Fiskalniracun) getSession().getParameter("racun");
			dfIznosRacuna.setVal(racun.getIznosRacuna());
			dfGotovina.setVal(racun.getIznosRacuna());
			dfPrimljeno.setVal(racun.getIznosRacuna());
		}

		// A missing "bez_kase" counts as false; only without a fiscal printer may the cashier pick
		// the receipt date.
		final Boolean bezKase = getSession().getParameter("bez_kase") != null ? (Boolean) getSession().getParameter("bez_kase") : Boolean.FALSE;
		if (bezKase) {
			dfDatum.setEnabled(true);
		} else {
			dfDatum.setEnabled(false);
		}

		// restState runs after racun is set, because its default for the leveling checkbox depends
		// on the receipt's work unit type.
		paintPanel();
		restState();
		setFocusTraversal();

		updateKolicine = (Boolean) getSession().getParameter("updateKolicine");

		// The discount field stays editable only when KASA_POPUST is "generalni" and the logged
		// user has the special FAKTURA_PROMENA_RABATA permission; otherwise it is disabled.
		if (!"generalni".equals(PzParameter.getParameterValue("KASA_POPUST", "")) || (PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA", "FAKTURA_PROMENA_RABATA") == null)) {
			dfPopust.setEnabled(false);
		}
	}

	/**
	 * Builds the Tab order from KASA_ARHIVA_FOCUS, a whitespace-separated list of component names.
	 * Only PzDoubleField entries from pnlFields.getAllFields() match, taken in the listed order,
	 * and the confirm button is always added last. For example "dfPlatneKartice dfPrimljeno" gives
	 * card, received, button. If there are no matches, no parameter, or any exception, the order
	 * falls back to received then button.
	 */
	private void setFocusTraversal() {
		try {
			pnlGlavni.setFocusTraversalPolicyProvider(true);
			final String focus = PzParameter.getParameterValue("KASA_ARHIVA_FOCUS");
			if (focus != null) {
				final String[] focArr = focus.split("\\s+");
				final List<PzField> fields = pnlFields.getAllFields();
				final List<Component> fieldsFiltered = new ArrayList<Component>();

				for (int i = 0; i < focArr.length; i++) {
					for (final PzField field : fields) {
						if (field instanceof PzDoubleField && focArr[i].equals(((Component) field).getName())) {
							fieldsFiltered.add((Component) field);
						}
					}
				}

				if (fieldsFiltered.size() > 0) {
					fieldsFiltered.add(btnPotvrdi);

					final Object[] cObj = fieldsFiltered.toArray();
					final Component[] components = new Component[cObj.length];

					for (int i = 0; i < components.length; i++) {
						components[i] = (Component) cObj[i];
					}

					pnlGlavni.setFocusTraversalPolicy(new FocusTraversalOnArray(components));
				} else {
					pnlGlavni.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] { dfPrimljeno, btnPotvrdi }));
				}
			} else {
				pnlGlavni.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] { dfPrimljeno, btnPotvrdi }));
			}

		} catch (final Exception e) {
			pnlGlavni.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] { dfPrimljeno, btnPotvrdi }));
		}
	}

	/**
	 * Uses the gradient passed in the session under "gradient" when present, otherwise the default
	 * gradient.
	 */
	private void paintPanel() {
		pnlGlavni.setPaintGradient(true);
		if (getSession().getParameter("gradient") != null) {
			pnlGlavni.setGradient((PzGradient) getSession().getParameter("gradient"));
		} else {
			pnlGlavni.setGradient(PzGradient.DEFAULT_GRADIENT);
		}
	}

	/**
	 * Inicijalizacija GUI-a.
	 */
	private void initGUI() {
		try {
			final BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			{
				setTitle("ARHIVIRANJE");
			}
			{
				pnlGlavni = new PzPanel();
				layerUI = new PzBusyPainterUI();
				// The layer, not pnlGlavni itself, goes into the content pane, so locking layerUI
				// covers every control.
				layer = new JXLayer<Component>(pnlGlavni, layerUI);
				final GridBagLayout pnlGlavniLayout = new GridBagLayout();
				getContentPane().add(layer, BorderLayout.CENTER);
				pnlGlavniLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
				pnlGlavniLayout.rowHeights = new int[] { 23, 80, 7 };
				pnlGlavniLayout.columnWeights = new double[] { 0.10000000000000001 };
				pnlGlavniLayout.columnWidths = new int[] { 32 };
				pnlGlavni.setLayout(pnlGlavniLayout);
				pnlGlavni.setPreferredSize(new java.awt.Dimension(390, 284));

				{
					pnlFields = new PzPanel();
					final GridBagLayout pnlFieldsLayout = new GridBagLayout();
					pnlFieldsLayout.columnWeights = new double[] { 0.0, 0.10000000000000001, 0.0 };
					pnlFieldsLayout.columnWidths = new int[] { 145, 7, 0 };
					pnlFieldsLayout.rowWeights = new double[] { 0.0, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1 };
					pnlFieldsLayout.rowHeights = new int[] { 20, 20, 7, 7, 7, 7, 7, 7, 20, 20 };
					// Field rows from top to bottom: date, discount, total, card, cheque, cash,
					// received, change, cash-receipt checkbox, leveling checkbox.
					pnlGlavni.add(pnlFields, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					pnlFields.setLayout(pnlFieldsLayout);
					pnlFields.setOpaque(false);
					pnlFields.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
					{
						lbIznosRacuna = new JLabel();
						pnlFields.add(lbIznosRacuna, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
						lbIznosRacuna.setText("Iznos racuna");
						lbIznosRacuna.setFont(new java.awt.Font("Tahoma", 1, 11));
					}
					{
						dfIznosRacuna = new PzDoubleField();
						dfIznosRacuna.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfIznosRacuna, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
						dfIznosRacuna.setLimit(7, 2);
						// Total, cash and change are derived values, so they are not focusable;
						// the cashier edits only card, cheque, received and discount.
						dfIznosRacuna.setFocusable(false);
						dfIznosRacuna.setName("dfIznosRacuna");
					}
					{
						lbPlatnaKartica = new JLabel();
						pnlFields.add(lbPlatnaKartica, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(0, 10, 0, 0), 0, 0));
						lbPlatnaKartica.setText("Platne kartice");
					}
					{
						dfPlatnaKartica = new PzDoubleField();
						dfPlatnaKartica.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfPlatnaKartica, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 5, 5), 0, 0));
						dfPlatnaKartica.setLimit(7, 2);
						dfPlatnaKartica.addKeyListener(new KeyAdapter() {

							@Override
							public void keyReleased(KeyEvent evt) {
								// Any change to the card amount recomputes cash, received and
								// change.
								calculateGotovinaPrimljeno();
							}
						});
						dfPlatnaKartica.setName("dfPlatneKartice");
						fieldList.add(dfPlatnaKartica);
					}
					{
						lbCek = new JLabel();
						pnlFields.add(lbCek, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0),
								0, 0));
						lbCek.setText("Cekovi");
					}
					{
						dfCek = new PzDoubleField();
						dfCek.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfCek, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5),
								0, 0));
						dfCek.setDecimalFormat(PzFormatFactory.getIznosFormat());
						dfCek.addKeyListener(new KeyAdapter() {

							@Override
							public void keyReleased(KeyEvent evt) {
								calculateGotovinaPrimljeno();
							}
						});
						dfCek.setName("dfCekovi");
						fieldList.add(dfCek);
					}
					{
						lbGotovina = new JLabel();
						pnlFields.add(lbGotovina, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0,
								0), 0, 0));
						lbGotovina.setText("Gotovina");
					}
					{
						dfGotovina = new PzDoubleField();
						dfGotovina.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfGotovina, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								5, 5), 0, 0));
						dfGotovina.setDecimalFormat(PzFormatFactory.getIznosFormat());
						dfGotovina.setFocusable(false);
						dfGotovina.setName("dfGotovina");
					}
					{
						lbPrimljeno = new JLabel();
						pnlFields.add(lbPrimljeno, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10,
								0, 0), 0, 0));
						lbPrimljeno.setText("Primljeno");
					}
					{
						dfPrimljeno = new PzDoubleField();
						dfPrimljeno.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfPrimljeno, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
								0, 5, 5), 0, 0));
						dfPrimljeno.setDecimalFormat(PzFormatFactory.getIznosFormat());
						dfPrimljeno.addKeyListener(new KeyAdapter() {

							@Override
							public void keyReleased(final KeyEvent e) {
								// Typing the received amount only recomputes the change; cash is
								// left unchanged.
								calculatePovracaj();
							}
						});
						dfPrimljeno.setName("dfPrimljeno");
						fieldList.add(dfPrimljeno);
					}
					{
						lbKusur = new JLabel();
						pnlFields.add(lbKusur, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0,
								0), 0, 0));
						lbKusur.setText("Povraćaj");
						lbKusur.setFont(new java.awt.Font("Tahoma", 1, 11));
					}
					{
						dfKusur = new PzDoubleField();
						dfKusur.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfKusur, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								5, 5), 0, 0));
						dfKusur.setDecimalFormat(PzFormatFactory.getIznosFormat());
						dfKusur.setFocusable(false);
						dfKusur.setName("dfKusur");
					}
					{
						cbGotovinski = new JCheckBox("Gotovinski račun");
						cbGotovinski.setFont(new java.awt.Font("SansSerif", 0, 18));
						cbGotovinski.setOpaque(false);
						pnlFields.add(cbGotovinski, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								5, 0), 0, 0));
						fieldList.add(cbGotovinski);
					}
					{
						cbSaNivelacijom = new JCheckBox("Sa nivelacijom");
						cbSaNivelacijom.setFont(new java.awt.Font("SansSerif", 0, 18));
						cbSaNivelacijom.setOpaque(false);
						cbSaNivelacijom.setFocusable(false);
						pnlFields.add(cbSaNivelacijom, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
								0, 5, 0), 0, 0));
					}
					{
						lblDatum = new JLabel("Datum");
						pnlFields.add(lblDatum, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0,
								0), 0, 0));
						lblDatum.setName("lblDatum");
					}
					{
						dfDatum = new PzDateField();
						dfDatum.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfDatum, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5,
								5), 0, 0));
					}
					{
						lblPopust = new JLabel("Popust ( % )");
						pnlFields.add(lblPopust, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0,
								0), 0, 0));
					}
					{
						dfPopust = new PzDoubleField();
						dfPopust.addKeyListener(new KeyAdapter() {

							@Override
							public void keyReleased(final KeyEvent e) {
								dfPopustKeyPressed();
							}
						});
						dfPopust.setFont(new java.awt.Font("SansSerif", 0, 18));
						pnlFields.add(dfPopust, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
								5, 5), 0, 0));
					}
				}
				{
					jPanel1 = new JPanel();
					jPanel1.setOpaque(false);
					pnlGlavni.add(jPanel1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 15,
							0), 0, 0));
					{
						btnPotvrdi = new PzButton();
						btnPotvrdi.setFont(new java.awt.Font("SansSerif", 0, 18));
						jPanel1.add(btnPotvrdi);
						btnPotvrdi.setText("Izdaj račun (Ctrl+W)");
						btnPotvrdi.setBounds(195, 12, 133, 30);
						btnPotvrdi.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
						btnPotvrdi.setActionCommand("potvrdi");
						btnPotvrdi.addActionListener(this);
						btnPotvrdi.setShortcut("Ctrl+W");
						btnPotvrdi.setPreferredSize(new java.awt.Dimension(256, 36));
						fieldList.add(btnPotvrdi);
					}
				}
				{
					header = new PzPanelHeader();
					header.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/cashier1.png")));
					header.setTitle("Izdavanje računa maloprodaje");
					header.setOpaque(false);
					pnlGlavni.add(header, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
							0, 0));
				}
			}
			// Must run after all fields are added to fieldList, because each listener looks up its
			// own position in that list.
			addFieldShortcuts(fieldList);
			setSize(459, 480);
			setRestorable(false);
		} catch (final Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	/**
	 * Adds arrow-key navigation along the list order, plus F2 to jump to the discount field. When
	 * moving between two PzDoubleFields and the field being left holds the full total, the total
	 * moves to the next field. For example, card at 1000 of a 1000 total plus Down gives card 0
	 * and cheque 1000, then recalculation. Checkboxes and buttons only move focus. Listeners fire
	 * on key release, so focus moves before the values are changed.
	 */
	private void addFieldShortcuts(final ArrayList<Component> list) {

		for (final Component field : list) {
			field.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(final KeyEvent e) {
					final int i = list.indexOf(field);
					if (e.getKeyCode() == KeyEvent.VK_UP) {
						if (i != 0) {
							list.get(i - 1).requestFocusInWindow();
							if (list.get(i - 1) instanceof PzDoubleField && list.get(i) instanceof PzDoubleField) {
								final PzDoubleField s = (PzDoubleField) list.get(i - 1);
								final PzDoubleField t = (PzDoubleField) list.get(i);
								if (t.getVal().equals(dfIznosRacuna.getVal())) {
									t.setVal(new Double(0));
									s.setVal(dfIznosRacuna.getVal());
									calculateGotovinaPrimljeno();
								}
							}
						}
					} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						if (i != list.size() - 1) {
							list.get(i + 1).requestFocusInWindow();
							if (list.get(i + 1) instanceof PzDoubleField && list.get(i) instanceof PzDoubleField) {
								final PzDoubleField s = (PzDoubleField) list.get(i + 1);
								final PzDoubleField t = (PzDoubleField) list.get(i);
								if (t.getVal().equals(dfIznosRacuna.getVal())) {
									t.setVal(new Double(0));
									s.setVal(dfIznosRacuna.getVal());
									calculateGotovinaPrimljeno();
								}
							}
						}
					} else if (e.getKeyCode() == KeyEvent.VK_F2) {
						dfPopust.requestFocusInWindow();
					}
				}
			});
		}
	}

	/**
	 * Cash is the total minus cheque and card; received is the same value but never below zero.
	 * With total 1000, cheque 200 and card 300, cash and received become 500 and change is 0. With
	 * card 1200, cash is -200, received is 0 and change is 200.
	 */
	private void calculateGotovinaPrimljeno() {
		final double i = dfIznosRacuna.getVal();
		final double c = dfCek.getVal();
		final double k = dfPlatnaKartica.getVal();

		final double raz = i - c - k;

		dfGotovina.setVal(raz);
		dfPrimljeno.setVal(raz > 0 ? raz : 0);

		calculatePovracaj();
	}

	/**
	 * Change is received plus cheque plus card minus total; e.g. received 600, cheque 200, card
	 * 300 on 1000 gives 100.
	 */
	private void calculatePovracaj() {
		dfKusur.setVal((dfPrimljeno.getVal() + dfCek.getVal() + dfPlatnaKartica.getVal()) - dfIznosRacuna.getVal());
	}

	/**
	 * Recomputes everything from the receipt's stored total: 1000 with a 10 % discount gives 900,
	 * which goes into total, cash and received. Card and cheque are reset to zero, so the cashier
	 * re-enters the split after any discount change.
	 */
	private void dfPopustKeyPressed() {
		final Double iznos = new Double(racun.getIznosRacuna().doubleValue() - (racun.getIznosRacuna().doubleValue() * (dfPopust.getVal().doubleValue() / 100)));
		dfIznosRacuna.setVal(iznos);
		dfGotovina.setVal(iznos);
		dfPrimljeno.setVal(iznos);
		dfPlatnaKartica.setVal(new Double(0));
		dfCek.setVal(new Double(0));
	}

	/**
	 * Only the issuing mode does anything on confirm; in the invoice and reversal modes the button
	 * press has no effect here.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		try {
			final PzButton button = (PzButton) e.getSource();
			final String actionCommand = button.getActionCommand();
			if (actionCommand.equals("potvrdi")) {
				if (parameter.equals(IZRADA_RACUNA)) {
					izdavanjeRacuna();
				}
			}
		} catch (final Exception e1) {
			PzMysqlExceptionHandler.handle(this, e1);
		}
	}

	/**
	 * Rejects a negative received amount or negative change before any database work. It then
	 * locks the panel and runs the work off the event thread, and the lock is released in done().
	 */
	private void izdavanjeRacuna() {
		if (dfPrimljeno.getVal() < 0) {
			PzSwingUtility.showErrorMessage(this, "Primljeni iznos ne može biti negativan");
			return;
		}
		if (dfKusur.getVal() < new Double(0)) {
			PzSwingUtility.showErrorMessage(this, "Greška! Povraćaj ne može biti negativan. Proverite unete podatke.");
			return;
		}
		layerUI.setLocked(true);
		SwingWorker<Boolean, Object> worker = new SwingWorker<Boolean, Object>() {

			// Runs in the background: clears the tax rows, then prepares the receipt. With a
			// printer it also calls prevedi on the receipt and prints it, and the result is the
			// printer's success flag. Without a printer it sets a message and prepares with
			// archiving on, and the result stays false.
			@Override
			protected Boolean doInBackground() throws Exception {
				ocisti();
				Boolean bezKase = (Boolean) getSession().getParameter("bez_kase");
				boolean odstampan = false;

				if (bezKase == null) {
					bezKase = Boolean.FALSE;
				}

				if (!bezKase) {
					pripremiRacunZaStampu(false, cbSaNivelacijom.isSelected());
					PzKasaUtil.prevedi(racun);
					odstampan = PzKasaUtil.stampajRacun(racun, false, null);
				} else {
					racun.setPoruka("Račun registrovan bez štampanja na fiskalnom štampaču");
					pripremiRacunZaStampu(true, cbSaNivelacijom.isSelected());
				}
				return odstampan;
			}

			// Runs on the event thread after the background work; get() rethrows any background
			// failure, which lands in the catch below.
			@Override
			protected void done() {
				try {
					Boolean odstampan = get();
					boolean arhiva = true;
					Boolean bezKase = getSession() != null && getSession().getParameter("bez_kase") != null ? (Boolean) getSession().getParameter("bez_kase") : Boolean.FALSE;
					// When printing failed on a printer till, the cashier chooses. The first
					// answer (0) books the receipt as if no printer were used. Any other answer
					// skips archiving, but the dialog still resets the parent and closes.
					if (!odstampan && !bezKase) {
						int res = PzSwingUtility.daNeDijalog(ArhiviranjeNew.this, "Fiskalni štampač je prijavio grešku prilikom štampanja računa.\nDa li želite da proknjižite račun bez ponovnog slanja na štampu?", "Problem", null, true);
						if (res != 0) {
							arhiva = false;
						} else {
							bezKase = true;
						}
					}
					if (arhiva) {
						arhivirajRacun(bezKase);
						if (cbGotovinski.isSelected()) {
							// For a cash receipt StampaFakture may replace racun; if the returned
							// fiscal slip number is empty, done() returns early, so the dialog
							// stays open and the parent is not reset.
							racun = StampaFakture.getRacun(racun, ArhiviranjeNew.this);
							if (racun.getBrFiskalnogIsecka().equals("")) {
								return;
							}
						}
					}
					napraviPrazanRacun();
					saveState();
					ArhiviranjeNew.this.dispose();
				} catch (Exception e) {
					// Optimistic lock conflicts here are only printed; other exceptions go to the
					// MySQL handler. In every case the finally block unlocks the panel.
					if (e instanceof OptimisticLockException || e instanceof OptimisticLockException) {
						e.printStackTrace();
					} else {
						PzMysqlExceptionHandler.handle(e);
					}
				} finally {
					layerUI.setLocked(false);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Deletes the Taksafiskalniracun and Dtaksa rows of this receipt's document in its own
	 * transaction. That transaction is committed before pripremiRacunZaStampu opens another one.
	 */
	private void ocisti() {
		EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();
			em.createQuery("DELETE FROM Taksafiskalniracun t WHERE t.id.idDok=" + racun.getIdDok()).executeUpdate();
			em.createQuery("DELETE FROM Dtaksa t WHERE t.id.idDok=" + racun.getIdDok()).executeUpdate();
			em.getTransaction().commit();
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(e);
			if (em.getTransaction().isActive()) {
				em.getTransaction().commit();
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Stores only the leveling checkbox state under "arh_fisk.sav"; restState reads it back the
	 * next time the dialog opens.
	 */
	private void saveState() throws IOException {
		final HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("cbSaNivelacijom", cbSaNivelacijom.isSelected());
		PzApplication.getApplication().getPropManager().saveObject(m, "arh_fisk.sav");
	}

	/**
	 * A failed load is ignored and treated like no saved state.
	 */
	private void restState() {
		try {
			stateMap = (HashMap<String, Object>) PzApplication.getApplication().getPropManager().loadObject("arh_fisk.sav");
		} catch (Exception e) {
			;
		}
		if (stateMap == null) {
			stateMap = new HashMap<String, Object>();
			// Default when nothing is saved: leveling off for a work unit of type "V", on
			// otherwise, including the invoice mode where racun is null. Once a state has been
			// saved, that saved value wins.
			if (racun != null && racun.getRadnajedinica().getpTip().equals("V")) {
				stateMap.put("cbSaNivelacijom", false);
			} else {
				stateMap.put("cbSaNivelacijom", true);
			}
		}
		cbSaNivelacijom.setSelected((Boolean) stateMap.get("cbSaNivelacijom"));
	}

	@SuppressWarnings("unused")
	private void prebaciNaMaloprodajneCene(final Faktura f) {
		if (f.getDokument().getRadnajedinica().getpTip().equals("S")) {
			for (int i = 0; i < f.getArtikalDocuments().size(); i++) {
				final BigDecimal cena = f.getArtikalDocuments().get(i).getProdCena();
				final BigDecimal stopa = new BigDecimal(String.valueOf(f.getArtikalDocuments().get(i).getTaksa("PDV").getStopa()));
				final BigDecimal novaProdCena = cena.add(cena.multiply(stopa.divide(new BigDecimal(100))));
				f.getArtikalDocuments().get(i).setCena(novaProdCena.doubleValue());
			}
			for (int i = 0; i < f.getUslugaDocuments().size(); i++) {
				final BigDecimal cena = new BigDecimal(String.valueOf(f.getUslugaDocuments().get(i).getCena()));
				final BigDecimal stopa = new BigDecimal(String.valueOf(f.getUslugaDocuments().get(i).getTaksa("PDV").getStopa()));
				final BigDecimal novaProdCena = cena.add(cena.multiply(stopa.divide(new BigDecimal(100))));
				f.getUslugaDocuments().get(i).setCena(novaProdCena.doubleValue());
			}
		}
	}

	/**
	 * Does everything in one transaction, so a mismatch or failure leaves no partial change. The
	 * arhiviraj flag is passed on to PzKasaUtil.pripremiZaStampu; the call in the no-printer path
	 * passes true.
	 */
	private void pripremiRacunZaStampu(final boolean arhiviraj, final boolean saNivelacijom) throws Exception {
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		// On an optimistic lock conflict the transaction rolls back and the whole method runs
		// again with the same leveling request.
		try {
			em.getTransaction().begin();

			// Reloads the receipt with its items and document fetched in one query, replacing the
			// field, so every later step uses the copy from this EntityManager.
			this.racun = (Fiskalniracun) em.createQuery("SELECT f FROM Fiskalniracun F JOIN FETCH f.proizvodfiskalniracuns JOIN FETCH f.dokument WHERE f.idDok=" + this.racun.getIdDok()).getSingleResult();

			// A positive discount is added to each item's existing rebate percentage, e.g. 5 + 10
			// = 15; zero or less leaves the items unchanged.
			if (dfPopust.getVal().compareTo(new Double(0)) > 0) {
				if (this.racun.getProizvodfiskalniracuns() != null && this.racun.getProizvodfiskalniracuns().size() > 0) {
					for (Proizvodfiskalniracun p : this.racun.getProizvodfiskalniracuns()) {
						p.setProcRabata(p.getProcRabata() + this.dfPopust.getVal());
					}
				}
			}

			this.racun.sumirajPopust();
			this.racun.primeniPopustNaCene();

			this.racun.setGotovina(dfGotovina.getBigDecimal());
			this.racun.setCekovi(dfCek.getBigDecimal());
			this.racun.setKartice(dfPlatnaKartica.getBigDecimal());
			this.racun.setPrimljeno(dfPrimljeno.getBigDecimal());

			// Card plus cheque plus cash must equal the displayed total exactly, so the values
			// typed in the fields must add up. A mismatch throws PzInfoException, which rolls back
			// and is rethrown to the caller.
			if (this.racun.getCekovi().add(this.racun.getKartice()).add(this.racun.getGotovina()).compareTo(dfIznosRacuna.getBigDecimal()) != 0) {
				throw new PzInfoException("Iznos racuna se neslaze sa zbirom pojedinacnih iznosa (gotovina + cekovi + kartice) ");
			}

			final Timestamp datum = PzDateUtility.getServerTime(em);
			final Boolean bezKase = getSession().getParameter("bez_kase") != null ? (Boolean) getSession().getParameter("bez_kase") : Boolean.FALSE;

			// Without a fiscal printer the receipt time comes from the date field; otherwise it is
			// the database server's time.
			if (bezKase) {
				this.racun.setVreme(new Timestamp(dfDatum.getVal().getTime()));
			} else {
				this.racun.setVreme(datum);
			}

			Nivelacija nivelacija = null;
			// Leveling builds an unsaved invoice from the receipt's items and creates a leveling
			// document from it. That document is archived in this same transaction, so it commits
			// or rolls back together with the receipt.
			if (saNivelacijom) {
				final Faktura f = getFaktura(this.racun, em);
				nivelacija = PzEntityUtil.createNivelacija(f, false, true, em);
				this.arhiviraj(nivelacija, em);
			}
			PzKasaUtil.pripremiZaStampu(this.racun, em, arhiviraj);
			em.getTransaction().commit();
			// The header message is shown only after a successful commit that created a leveling
			// document.
			if (nivelacija != null) {
				header.setText("Registrovana je promena cene tako da će biti izrađena nivelacija.");
			}
		} catch (final Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			if (e instanceof OptimisticLockException || e instanceof OptimisticLockException) {
				pripremiRacunZaStampu(arhiviraj, saNivelacijom);
			} else {
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Archives through PzKasaUtil. An optimistic lock conflict, thrown directly or as the direct
	 * cause, is printed and the call is repeated with the same flag; any other exception is
	 * rethrown.
	 */
	private void arhivirajRacun(final boolean bezKase) throws Exception {
		try {
			PzKasaUtil.arhivirajRacun(racun, updateKolicine, bezKase);
		} catch (final Exception e) {
				Throwable cause = e.getCause();
				if (e instanceof OptimisticLockException || (cause != null && cause instanceof OptimisticLockException)) {
					e.printStackTrace();
					arhivirajRacun(bezKase);
				} else {
					throw e;
				}
		}
	}

	/**
	 * Pravi fakturu od artikala fiskalnog racuna (stavke cija sifra zavrsava na "U" se preskacu).
	 */
	public Faktura getFaktura(final Fiskalniracun racun, final EntityManager em) {

		Faktura f = null;
		f = new Faktura();
		// The invoice is never persisted here; it only serves as input to
		// PzEntityUtil.createNivelacija.
		f.setTip("FAKTURA");
		f.setArtikalfakturas(new IndirectList<Artikalfaktura>());
		f.setRadnajedinica(racun.getRadnajedinica());
		f.setDatum(PzDateUtility.getServerDate(em));
		for (final Proizvodfiskalniracun proizvod : racun.getProizvodfiskalniracuns()) {
			if (!proizvod.getId().getSfrProizvod().endsWith("U")) {
				final Artikalfaktura af = new Artikalfaktura();
				// em.find returns null when no Artikal has this code, and the line then carries a
				// null article.
				final Artikal a = em.find(Artikal.class, proizvod.getId().getSfrProizvod());
				af.setArtikal(a);
				// Every line gets the same id parts 1 and 1 around the item code, so two items
				// with the same code would have equal ids.
				af.setId(1, proizvod.getId().getSfrProizvod(), 1);
				af.setKolicina(proizvod.getKolicina());
				af.setCena(proizvod.getCena());
				af.setNaziv(proizvod.getNaziv());
				af.setJm(proizvod.getJm());
				af.setAftaksas(new Vector<Aftaksa>());
				// Each tax of the item is copied with stopa and group codes; the document id is
				// read from the new invoice and the remaining arguments are fixed.
				if (proizvod.getTaksas() != null && proizvod.getTaksas().size() != 0) {
					for (final PzADTaksa t : proizvod.getTaksas()) {
						af.getAftaksas().add(new Aftaksa(f.getIdDok(), proizvod.getId().getSfrProizvod(), t.getOznTarGr(), 0, t.getStopa(), t.getOznVrstaTG(), ""));
					}
				}
				f.getArtikalfakturas().add(af);
			}
		}
		return f;
	}

	/**
	 * Does nothing for a null leveling document; otherwise archives it inside the caller's
	 * EntityManager and transaction.
	 */
	private void arhiviraj(final Nivelacija nivel, final EntityManager em) throws Exception {
		if (nivel == null) {
			return;
		}
		PzDokumentManager.getInstance().arhivirajDokument(nivel, true, null, em);
	}

	/**
	 * Resets the parent receipt dialog for the next sale, except when opened with
	 * "izArhiveObrisanih". The parent must be a PzDialogIzradaMaloprodajnogRacunaNew, or the cast
	 * throws and the exception goes to the handler.
	 */
	private void napraviPrazanRacun() {
		if (getSession().getParameter("izArhiveObrisanih") != null) {
			return;
		}
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();
			// A new fiscal receipt is created in this transaction only when the parent reports it
			// has none. The table, total and dialog data are then refreshed before commit.
			if (!((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).getFiskalniRacun()) {
				((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).createFiskalniRacun(em);
			}
			((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).refreshDataTable();
			((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).refreshIznos();
			((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).resetDialogData();
			em.getTransaction().commit();
		} catch (Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			// On an optimistic lock conflict, thrown directly or as the cause, the transaction is
			// rolled back and the whole reset runs again; any other error goes to the handler.
			if (e instanceof OptimisticLockException || e.getCause() instanceof OptimisticLockException) {
				napraviPrazanRacun();
			} else {
				PzMysqlExceptionHandler.handle(e);
			}
		} finally {
			em.close();
		}
	}
}
