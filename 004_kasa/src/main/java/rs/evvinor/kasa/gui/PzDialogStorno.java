/*
 * Lets the user reverse ("storno") a retail fiscal receipt that is taken from the session
 * parameter "stornoRacun". The constructor clears line discounts and snapshots the original
 * quantities. It then builds a checkbox table where the user picks the lines to reverse, edits
 * quantities through the Kolicina dialog, and chooses a reason and a date. On "dalje", arhiviraj
 * builds the storno document and passes it through the Arhiviranje dialog using the session key
 * "racun". It then sends a Refund request through LPFRClient and archives the result with
 * PzDokumentManager, optionally adding a price leveling and an invoice. Data moves between dialogs
 * only through session parameters, so the order of these steps matters.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;

import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityUtil;
import rs.evvinor.db.commons.PzFirma;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Nivelacija;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.lpfr.model.BuyerIdentification;
import rs.evvinor.kasa.lpfr.model.InvoiceResponse;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.model.RequestParams;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzChoice;
import rs.evvinor.swing.PzComboBox;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.PzToolBarIcon;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.util.PzGradient;
import rs.evvinor.swing.util.PzSwingUtility;

public class PzDialogStorno extends PzDialog {

	private static final long serialVersionUID = -7745443644331406254L;

	private PzComboBox razlog;
	private JLabel jLabel6;
	private PzPanel panelRazlog;
	private PzToolBarIcon icnArhiva;
	private PzPanel pnlGlavni;
	private JToolBar toolbar;
	private PzButton icnInverznaSelekcija;
	private PzButton icnDeselektujSve;
	private PzButton icnSelektujSve;
	private PzButton icnSelektuj;
	private JPanel pnlSelect;
	private PzButton btnOK;
	private PzDateField datIzrade;
	private JLabel jLabel1;
	private PzToolBarIcon icnIzmena;
	private PzTable table;
	private JScrollPane scpArtikli;
	/**
	 * Original quantity of each receipt line, keyed "sfrProizvod/rBroj". The values are taken once
	 * in the constructor, so later changes to the line entities do not alter them.
	 */
	private HashMap<String, Double> mapaKolicina = null;

	/**
	 * The receipt being reversed. Its lines fill the table, and its LPFR number, time, sub-type
	 * and buyer data become the reference for the refund.
	 */
	private Fiskalniracun racun;

	public PzDialogStorno(PzDialog parent) {
		super(parent);
		try {
			// Any exception during set-up, including a missing or wrongly typed session value, is
			// caught below and passed to PzMysqlExceptionHandler.
			this.racun = (Fiskalniracun) getSession().getParameter("stornoRacun");
			if (racun.getProizvodfiskalniracuns() != null && racun.getProizvodfiskalniracuns().size() > 0) {
				for (Proizvodfiskalniracun p : racun.getProizvodfiskalniracuns()) {
					// Each line's discount percent is set to zero on the original's own line
					// objects before the table shows them.
					p.setProcRabata(0.0d);
				}
			}

			// Runs before initGUI, so the snapshot holds the quantities as loaded, before any user
			// edit through the table.
			mapaKolicina = this.setMapaKolicina(racun);
			initGUI();
			this.setTitle("Storno maloprodajnog racuna");
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
			e.printStackTrace();
		}

		// Sits outside the try block, so it runs even when set-up above threw.
		paintPanel();

	}

	/**
	 * Example: product code "A12" on row 3 gives key "A12/3". The row number keeps two lines of
	 * the same product apart. A repeated key keeps the value of the later line.
	 */
	private HashMap<String, Double> setMapaKolicina(Fiskalniracun fiskalniRacun) {
		HashMap<String, Double> rez = new HashMap<String, Double>();
		for (Proizvodfiskalniracun proizvod : fiskalniRacun.getProizvodfiskalniracuns()) {
			rez.put(proizvod.getId().getSfrProizvod() + "/" + proizvod.getId().getrBroj(), proizvod.getKolicina());
		}
		return rez;
	}

	/**
	 * Looks up the snapshot quantity by the same key format. If the line was not part of the
	 * receipt at construction, get returns null and doubleValue throws a NullPointerException.
	 */
	public double getKolicinaFor(Proizvodfiskalniracun proizvod) {
		return mapaKolicina.get(proizvod.getId().getSfrProizvod() + "/" + proizvod.getId().getrBroj()).doubleValue();
	}

	/**
	 * Casts each entity to Proizvodfiskalniracun and collects them into a new Vector. A null list
	 * gives null, and an entity of another type throws ClassCastException.
	 */
	public List<Proizvodfiskalniracun> prebaciUListu(List<PzEntity> lista) {
		List<Proizvodfiskalniracun> rez = null;
		if (lista != null) {
			rez = new Vector<Proizvodfiskalniracun>();
			for (PzEntity entitet : lista) {
				rez.add((Proizvodfiskalniracun) entitet);
			}

			return rez;
		}
		return rez;
	}

	/**
	 * Uses the gradient stored in the session under "gradient" if there is one, otherwise
	 * PzGradient.DEFAULT_GRADIENT.
	 */
	private void paintPanel() {
		pnlGlavni.setPaintGradient(true);
		if (getSession().getParameter("gradient") != null) {
			pnlGlavni.setGradient((PzGradient) getSession().getParameter("gradient"));
		} else {
			pnlGlavni.setGradient(PzGradient.DEFAULT_GRADIENT);
		}
	}

	private void initGUI() {
		try {

			pnlGlavni = new PzPanel();
			GridBagLayout pnlGlavniLayout = new GridBagLayout();
			getContentPane().add(pnlGlavni, BorderLayout.CENTER);
			pnlGlavni.setPreferredSize(new java.awt.Dimension(943, 367));
			pnlGlavni.setLayout(pnlGlavniLayout);
			// Four equal columns. Row 0 holds the toolbar, rows 1–2 hold the table, and row 3
			// holds the reason panel. Only row 2 has weight, so extra height goes to the table.
			pnlGlavniLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1 };
			pnlGlavniLayout.columnWidths = new int[] { 7, 7, 7, 7 };
			pnlGlavniLayout.rowWeights = new double[] { 0.0, 0.0, 0.1, 0.0 };
			pnlGlavniLayout.rowHeights = new int[] { 115, 142, 159, 7 };
			pnlGlavni.setOpaque(false);
			{
				scpArtikli = new JScrollPane();
				pnlGlavni.add(scpArtikli, new GridBagConstraints(0, 1, 4, 2, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
				{
					table = new PzTable(racun.getProizvodfiskalniracuns(), Proizvodfiskalniracun.class);
					// Column 0 becomes the check column, bound to F2 alone and F2 with Alt, Ctrl
					// and Ctrl+Alt, the same combinations named on the four selection buttons.
					table.setCheckboxColumn(0, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
							KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.ALT_DOWN_MASK),
							KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_DOWN_MASK),
							KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_DOWN_MASK + InputEvent.ALT_DOWN_MASK));
					// Nothing starts checked. The user must pick lines, and "dalje" refuses an
					// empty selection.
					table.unCheckAll();
					scpArtikli.setViewportView(table);
					table.getTableHeader().setFocusable(false);
					table.requestFocusInWindow();
					// Selecting row 0 throws IllegalArgumentException when the receipt has no
					// lines. That exception is caught at the end of this method.
					table.setRowSelectionInterval(0, 0);
				}
			}
			{
				toolbar = new JToolBar();
				pnlGlavni.add(toolbar, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				FlowLayout jToolBar1Layout = new FlowLayout();
				toolbar.setLayout(jToolBar1Layout);
				jToolBar1Layout.setAlignment(FlowLayout.LEFT);
				jToolBar1Layout.setHgap(10);
				toolbar.setOpaque(false);
				{
					icnIzmena = new PzToolBarIcon();
					toolbar.add(icnIzmena);
					icnIzmena.setText("Ažuriranje|količine|(F3)");
					icnIzmena.setIcon(
							new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/product_edit_small.png")));
					// The action command "Kolicina" is matched case-insensitively in
					// actionPerformed.
					icnIzmena.setActionCommand("Kolicina");
					icnIzmena.addActionListener(this);
					icnIzmena.setShortcut("F3");
				}
				{
					icnArhiva = new PzToolBarIcon();
					icnArhiva.setText("Arhiva|i štampa|(CTRL+W)");
					icnArhiva.setIcon(
							new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/printer_preferences.png")));
					// This command is replaced by "dalje" after the first press, so a second press
					// runs the storno itself.
					icnArhiva.setActionCommand("arhiva");
					icnArhiva.addActionListener(this);
					icnArhiva.setShortcut("ctrl+w");
				}
				{
					pnlSelect = new JPanel();
					FlowLayout pnlSelectLayout = new FlowLayout();
					pnlSelectLayout.setAlignment(FlowLayout.LEFT);
					pnlSelectLayout.setVgap(2);
					pnlSelect.setLayout(pnlSelectLayout);
					toolbar.add(pnlSelect);
					pnlSelect.setPreferredSize(new java.awt.Dimension(221, 113));
					pnlSelect.setOpaque(false);
					{
						icnSelektuj = new PzButton();
						pnlSelect.add(icnSelektuj);
						icnSelektuj.setText("Selektuj trenutni (f2)");
						icnSelektuj.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
						icnSelektuj.setIcon(
								new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/selektuj.png")));
						icnSelektuj.setPreferredSize(new java.awt.Dimension(207, 24));
						icnSelektuj.setHorizontalAlignment(SwingConstants.LEADING);
						icnSelektuj.setFocusable(false);
						icnSelektuj.setOpaque(false);
						icnSelektuj.addActionListener(this);
					}
					{
						icnSelektujSve = new PzButton();
						pnlSelect.add(icnSelektujSve);
						icnSelektujSve.setText("Selektuj sve (alt+f2)");
						icnSelektujSve.setOpaque(false);
						icnSelektujSve.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
						icnSelektujSve.setIcon(
								new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/selection_sve.png")));
						icnSelektujSve.setPreferredSize(new java.awt.Dimension(207, 24));
						icnSelektujSve.setHorizontalAlignment(SwingConstants.LEADING);
						icnSelektujSve.setFocusable(false);
						icnSelektujSve.addActionListener(this);
					}
					{
						icnDeselektujSve = new PzButton();
						pnlSelect.add(icnDeselektujSve);
						icnDeselektujSve.setText("Deselektuj sve (ctrl+f2)");
						icnDeselektujSve.setOpaque(false);
						icnDeselektujSve.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
						icnDeselektujSve.setIcon(new ImageIcon(
								getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/deselektuj_sve.png")));
						icnDeselektujSve.setPreferredSize(new java.awt.Dimension(207, 24));
						icnDeselektujSve.setHorizontalAlignment(SwingConstants.LEADING);
						icnDeselektujSve.setFocusable(false);
						icnDeselektujSve.addActionListener(this);
					}
					{
						icnInverznaSelekcija = new PzButton();
						pnlSelect.add(icnInverznaSelekcija);
						icnInverznaSelekcija.setText("Inverzna selekcija (ctrl+alt+f2)");
						icnInverznaSelekcija.setOpaque(false);
						icnInverznaSelekcija.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
						icnInverznaSelekcija.setIcon(new ImageIcon(
								getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/selektuj inverzno.png")));
						icnInverznaSelekcija.setPreferredSize(new java.awt.Dimension(208, 24));
						icnInverznaSelekcija.setHorizontalAlignment(SwingConstants.LEADING);
						icnInverznaSelekcija.setFocusable(false);
						icnInverznaSelekcija.addActionListener(this);
					}
				}
			}
			{
				panelRazlog = new PzPanel();
				pnlGlavni.add(panelRazlog, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				{
					GridBagLayout panelRazlogLayout = new GridBagLayout();
					panelRazlogLayout.rowWeights = new double[] { 0.0, 0.1, 0.1, 0.1, 0.1 };
					panelRazlogLayout.rowHeights = new int[] { 25, 25, 20, 30, 35 };
					panelRazlogLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
					panelRazlogLayout.columnWidths = new int[] { 80, 85, 110, 20 };
					panelRazlog.setLayout(panelRazlogLayout);
					panelRazlog.setPreferredSize(new java.awt.Dimension(1295, 163));
					panelRazlog.setOpaque(false);
					{
						jLabel6 = new JLabel();
						panelRazlog.add(jLabel6, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
						jLabel6.setText("Razlog storniranja:");
					}
					{
						razlog = new PzComboBox();
						// The stored values "greska" and "povracaj_robe" are what arhiviraj
						// compares and writes into the storno's message.
						razlog.addItem(new PzChoice("Račun sadrži grešku", "greska"));
						razlog.addItem(new PzChoice("Kupac je vratio robu", "povracaj_robe"));
						// No reason is preselected, so getSelectedChoice stays null until the user
						// picks one. actionPerformed checks for that.
						razlog.setSelectedIndex(-1);
						panelRazlog.add(razlog, new GridBagConstraints(0, 2, 4, 2, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 10, 8, 10), 0, 0));
						razlog.setPreferredSize(new java.awt.Dimension(762, 96));
					}
					{
						jLabel1 = new JLabel();
						panelRazlog.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
						jLabel1.setText("Datum izrade:");
						jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
					}
					{
						datIzrade = new PzDateField();
						panelRazlog.add(datIzrade, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
						datIzrade.setFont(new java.awt.Font("Tahoma", 0, 14));
					}
					{
						btnOK = new PzButton();
						panelRazlog.add(btnOK, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
								new Insets(0, 0, 4, 0), 0, 0));
						btnOK.setText("Dalje");
						btnOK.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
						btnOK.setPreferredSize(new java.awt.Dimension(100, 30));
						btnOK.setActionCommand("dalje");
						btnOK.addActionListener(this);
						btnOK.setShortcut("ctrl+w");
					}
				}
			}
			this.setLocationRelativeTo(null);
			this.pack();
			// The fixed size and minimum size are set after pack, so they override the size pack
			// computed.
			this.setSize(1100, 645);
			this.setMinimumSize(new Dimension(1100, 645));
			// Applies the resource map for this class to the content pane's components after they
			// are all built.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	/**
	 * The four selection buttons are matched by source identity and change only the table's
	 * checks. Any other source is treated as an AbstractButton and dispatched by its action
	 * command.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == icnSelektujSve) {
			table.checkAll();
		} else if (event.getSource() == icnDeselektujSve) {
			table.unCheckAll();
		} else if (event.getSource() == icnInverznaSelekcija) {
			table.inverseCheck();
		} else if (event.getSource() == icnSelektuj) {
			table.switchIt();
		} else {
			String actionCommand = ((AbstractButton) event.getSource()).getActionCommand();
			if (actionCommand.equalsIgnoreCase("kolicina")) {
				// The Kolicina dialog gets the table and the currently selected line through the
				// session keys "tabela" and "artikal".
				getSession().putParameter("tabela", table);
				getSession().putParameter("artikal", table.getSelectedEntity());
				showDialog(Kolicina.class);
			} else if (actionCommand.equals("arhiva")) {
				btnOK.setEnabled(true);
				icnArhiva.setActionCommand("dalje");
				razlog.requestFocusInWindow();
			} else if (actionCommand.equals("dalje")) {
				// Checked lines are validated before the reason, and either failure returns
				// without touching the receipt.
				if (table.getCheckedEntities().size() == 0) {
					JOptionPane.showMessageDialog(getParent(), "Mora biti selektovan barem jedan artikal!", "Informacija",
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				if (razlog.getSelectedChoice() == null) {
					JOptionPane.showMessageDialog(getParent(), "Morate uneti razlog storniranja!", "Informacija",
							JOptionPane.INFORMATION_MESSAGE);
					razlog.requestFocusInWindow();
					return;
				}
				arhiviraj();
			}
		}
	}

	/**
	 * Combines the chosen day with the current time of day. For example, a press at 14:05:09 gives
	 * the chosen day at 14:05:09.000.
	 */
	private Timestamp getDatum(Date datum) {
		Calendar cal = Calendar.getInstance();

		// The clock fields are read before setTime, because setTime replaces them with the chosen
		// date's fields.
		int sat = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		cal.setTime(datum);

		cal.set(Calendar.HOUR_OF_DAY, sat);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Storno flow in order: build the document, review it in Arhiviranje, check the original's
	 * sub-type, fiscalize through LPFR, fill in fiscal data, archive stock, then add leveling and
	 * invoice. The shared EntityManager is closed in every case. Early returns skip dispose, which
	 * leaves the dialog open.
	 */
	private void arhiviraj() {
		EntityManager em = PzEntityManager.getEm();
		InvoiceResponse response = null;
		try {
			Fiskalniracun stornoRacun = (Fiskalniracun) PzEntityUtil.createStorno(this.racun);
			if (stornoRacun == null)
				return;
			stornoRacun.setVreme(getDatum(this.datIzrade.getVal()));
			stornoRacun.setStorno(1);
			stornoRacun.setPoruka((String) razlog.getSelectedChoice().getValue());

			// Only checked lines go into the storno, taken with their current values from the
			// table.
			stornoRacun.setProizvodfiskalniracuns(this.prebaciUListu(table.getCheckedEntities()));

			// Arhiviranje reads the document and the mode "storno" from the session, and the
			// document is read back afterward. A null there ends the method before anything is
			// fiscalized.
			getSession().putParameter("racun", stornoRacun);
			getSession().putParameter("parameter", "storno");

			showDialog(Arhiviranje.class);

			stornoRacun = (Fiskalniracun) getSession().getParameter("racun");

			if (stornoRacun == null) {
				return;
			}

			// A receipt without a transaction sub-type cannot be refunded here. The check comes
			// after Arhiviranje, so the user may already have reviewed the document.
			if (racun.getPodTip() == null || racun.getPodTip().equals("")) {
				PzSwingUtility
						.showErrorMessage(
								scpArtikli, "Racun ne sadrzi tip transakcije. Za storniranje koristite opciju 'Izrada maloprodajnog racuna'");
				return;
			}

			// For the reason "greska", the buyer id on the original is set to the company's PIB.
			// That value then goes both into the LPFR request and into the storno's own buyer id
			// below.
			if (razlog.getSelectedChoice().getValue().equals("greska")) {
				racun.setIdKupca(BuyerIdentification.PIB_KUPCA.value(PzFirma.getFirma().getPib()));
			}

			InvoiceTransaction invoiceTransaction = InvoiceTransaction.of(racun.getPodTip());

			// The refund refers to the original's LPFR number and time. Payment amounts come from
			// the storno as it was after Arhiviranje.
			RequestParams.Builder builder = RequestParams.getBuilder().withReferentDocumentNumber(racun.getLpfrBroj())
					.withReferentDocumentDT(racun.getLpfrVreme()).withBuyerId(racun.getIdKupca())
					.withBuyerCostCenterId(racun.getOpcionoPolje()).withInvoiceType(invoiceTransaction.getInvoiceType())
					.withTransactionType("Refund").withPayment("Cash", stornoRacun.getGotovina())
					.withPayment("Card", stornoRacun.getKartice()).withPayment("Check", stornoRacun.getCekovi())
					.withPayment("WireTransfer", stornoRacun.getVirman()).withPayment("Voucher", stornoRacun.getVaucer())
					.withPayment("MobileMoney", stornoRacun.getIps()).withPayment("Other", stornoRacun.getOstalo());

			LPFRClient client = new LPFRClient();
			// The tax mapping is loaded from all TaxMap rows before the invoice is sent.
			client.setTaxMap(em.createQuery("SELECT t FROM TaxMap t").getResultList());
			// Once this returns, response is non-null. The catch block uses that to tell the user
			// the storno was fiscalized even though archiving failed.
			response = client.createInvoice(stornoRacun, builder.build());

			// configure invoice information
			stornoRacun.setTip(invoiceTransaction.getInvoiceType().equals("Normal") ? "FISKALNI_RACUN" : "ISECAK");
			// The storno is labelled "FISKALNI_RACUN" for Normal invoices and "ISECAK" otherwise.
			// For example, a Normal original gives sub-type "Normal-Refund".
			stornoRacun.setLpfrBroj(response.getInvoiceNumber());
			stornoRacun.setLpfrVreme(response.getSdcDateTime());
			stornoRacun.setRefBroj(racun.getLpfrBroj());
			stornoRacun.setRefVreme(racun.getLpfrVreme());
			stornoRacun.setIdKupca(racun.getIdKupca());
			stornoRacun.setOpcionoPolje(racun.getOpcionoPolje());
			stornoRacun.setPodTip(invoiceTransaction.getInvoiceType() + "-Refund");

			// Stock is increased only for Normal invoices, and only when the unit type is not "V"
			// or the parameter KOLICINE_U_VRED_PROD is true. In every other case quantities stay
			// unchanged.
			if (invoiceTransaction.getInvoiceType().equals("Normal")
					&& (!stornoRacun.getRadnajedinica().getpTip().equals("V")
							|| PzParameter.getBoolean("KOLICINE_U_VRED_PROD", false, em))) {
				PzDokumentManager.getInstance().arhivirajStorno(stornoRacun, PzEntityManager.KOLICINE_UVECANJE,
						PzEntityManager.KOLICINA_UKUPNA, true, null);
			} else {
				PzDokumentManager.getInstance().arhivirajStorno(stornoRacun, PzEntityManager.KOLICINE_NEPROMENJENE,
						PzEntityManager.KOLICINA_UKUPNA, true, null);
			}

			// Leveling runs only when the session flag is exactly Boolean.TRUE, and the leveling
			// document is archived only if it has at least one line.
			if (Boolean.TRUE.equals(getSession().getParameter("saNivelacijom"))) {
				Nivelacija nivelacija = PzEntityUtil.createNivelacija(stornoRacun, false, false, em);
				if (nivelacija != null && nivelacija.getArtikalnivelacijas() != null && nivelacija.getArtikalnivelacijas().size() > 0)
					PzDokumentManager.getInstance().arhivirajDokument(nivelacija, true, null, em);
			}

			// If a Faktura exists whose document mark equals the original's LPFR number, an
			// invoice is also made for the storno.
			if (em.createQuery("SELECT f FROM Faktura f WHERE f.oznDokumenta = :oznDokumenta ")
					.setParameter("oznDokumenta", racun.getLpfrBroj()).getResultList().size() > 0) {
				PzKasaUtil.napraviFakturu(stornoRacun, stornoRacun.getKomitent(), stornoRacun.getDatValute());
			}
		} catch (Exception e) {
			// Rolls back any transaction still open on the shared EntityManager before reporting
			// the error.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			PzMysqlExceptionHandler.handle(this, e);
			if (response != null) {
				PzSwingUtility.showErrorMessage(scpArtikli, "Storno je fiskalizovan (" + response.getInvoiceNumber()
						+ "), ali arhiviranje nije uspelo. Ne ponavljajte storniranje, obratite se administratoru.");
			} else {
				PzSwingUtility.showErrorMessage(scpArtikli, "Greška prilikom storniranja fakture. Pokušajte ponovo.");
			}
		} finally {
			em.close();
		}
		// Reached after normal completion or after the catch block has shown its message, but not
		// after the early returns above.
		this.dispose();
	}

	/**
	 * Returns an instance built with the no-GUI constructor, so no session or table is needed.
	 */
	public static Object getGUIBuilderInstance() {
		return new PzDialogStorno(Boolean.FALSE);
	}

	/**
	 * Creates an empty instance for the GUI builder, without building the GUI.
	 */
	public PzDialogStorno(Boolean initGUI) {
	}
}
