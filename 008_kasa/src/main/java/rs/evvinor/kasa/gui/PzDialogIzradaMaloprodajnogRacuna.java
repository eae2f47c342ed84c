/*
 * Dialog for building a retail receipt (Fiskalniracun) item by item, for one work unit and the
 * logged-in user. shouldBeShown must run before the dialog is used. It picks the work unit and the
 * shift, then loads the user's unarchived receipt for that unit or creates and saves a new one.
 * Items are looked up by code or by bar code: a code starting with "u" in either case is a service
 * (Usluga), and any other code is an article (Artikal), whose Stanje row for the work unit
 * supplies available quantity and price. The field verifiers keep the line amount in step with
 * price, quantity and discount. The OK button and the three toolbar buttons all go through
 * actionPerformed, which opens a fresh EntityManager per action and changes the allocated quantity
 * in Stanje whenever article items are added or removed.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.html.HTMLEditorKit;

import org.eclipse.persistence.indirection.IndirectList;
import org.jdesktop.application.Application;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Proizvod;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;
import rs.evvinor.db.entity.Stanjeartikal;
import rs.evvinor.db.entity.Usluga;
import rs.evvinor.sifarnici.gui.PzArtikliBrowser;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.sifarnici.gui.PzDialogUsluge;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzRadioGroup;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.PzToolBarIcon;
import rs.evvinor.swing.event.PzRadioGroupEvent;
import rs.evvinor.swing.event.PzRadioGroupListener;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.fields.PzNumericOnlyTextField;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.util.PzSwingUtility;

public class PzDialogIzradaMaloprodajnogRacuna extends PzDialog {

	private static final long serialVersionUID = 3333439535155147837L;
	private JToolBar toolbar;
	private PzPanel pnlTable;
	private JScrollPane scrpTable;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private PzDoubleField dfIznos;
	private PzDateField dfDatum;
	private PzNumericOnlyTextField nfSmena;
	private PzTextField tfBarKod;
	private PzPanel pnlGlavni;
	private JScrollPane scrollPanePoruke;
	private PzPanel pnlPoruke;
	@SuppressWarnings("rawtypes")
	private PzRadioGroup<String> panelRBs;
	private JLabel lblBarKod;
	private JSeparator jSeparator1;
	private PzButton btnOk;
	private PzDoubleField dfIznosStavke;
	private PzDoubleField dfCenaStanje;
	private JPanel panelInfo;
	private PzDoubleField dfKolicina;
	private PzDoubleField dfCena;
	private JLabel jLabel7;
	private PzTextField opisProizvoda;
	private PzDoubleField dfRaspKol;
	private PzDoubleField dfProcRabata;
	private PzTextField tfSifraProizvoda;
	private JLabel jLabel3;
	@SuppressWarnings("unused")
	private JLabel jLabel2;
	private JLabel jLabel1;
	private PzPanel panelArhiva;
	private PzTable table;
	private PzToolBarIcon btnArhivaIStampa;
	private PzToolBarIcon btnBrisanjeDokumenta;
	private PzToolBarIcon btnBrisanjeReda;
	/**
	 * Work unit that keys every Stanje lookup (through StanjePK) and the open-receipt query. The
	 * PzDialog constructor reads it from the session, and shouldBeShown overwrites it with the
	 * user's choice.
	 */
	private Radnajedinica rj;

	@SuppressWarnings("unused")
	private PzDialog thisDialog = null;
	/**
	 * The open receipt being filled. It is loaded by getFiskalniRacun or built by
	 * createFiskalniRacun, and replaced by a new empty one after "brisanjeSvega".
	 */
	private Fiskalniracun racun;
	private Usluga u;
	/**
	 * Last article found by code or bar code. dodajArtikal reads its extra description and unit of
	 * measure whenever it is not null.
	 */
	private Artikal a = null;
	private Proizvod p;
	/**
	 * Supplier code for the current entry. setArtikalData copies it from the article,
	 * setUslugaData sets it to "", and dodajArtikal writes it onto the new item.
	 */
	private String sifraDob;
	/**
	 * Static and shared by all instances. While false, the next setInfoUredjaj call replaces the
	 * pane text instead of appending; shouldBeShown resets it to false.
	 */
	private static boolean first;
	/**
	 * Static so that setInfoUredjaj can reach it without an instance. Each call to initGUI
	 * reassigns it, so messages go to the most recently built dialog.
	 */
	private static JEditorPane editorPane;

	/**
	 * Leaves rj unset; shouldBeShown assigns it before any lookup needs it.
	 */
	public PzDialogIzradaMaloprodajnogRacuna(JFrame frame) {
		super(frame);
		this.thisDialog = this;
		initGUI();
	}

	public PzDialogIzradaMaloprodajnogRacuna(PzDialog dialog) {
		super(dialog);
		// Work unit handed over by the calling dialog through the session parameter
		// "radnaJedinica".
		this.rj = (Radnajedinica) getSession().getParameter("radnaJedinica");
		this.thisDialog = this;
		initGUI();
	}

	@SuppressWarnings("unchecked")
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			{
				pnlGlavni = new PzPanel();
				pnlGlavni.setPaintGradient(true);
				pnlGlavni.setGradient(Color.WHITE, Color.BLUE,
						PzPanel.GRADIENT_WEST_EAST);
				BorderLayout pnlGlavniLayout = new BorderLayout();
				getContentPane().add(pnlGlavni, BorderLayout.CENTER);
				pnlGlavni.setLayout(pnlGlavniLayout);
				{
					pnlTable = new PzPanel();
					GridBagLayout pnlTableLayout = new GridBagLayout();
					pnlGlavni.add(pnlTable, BorderLayout.CENTER);
					pnlTable.setLayout(pnlTableLayout);
					// A single cell with non-zero weights, so the scroll pane takes all of the
					// table panel's space.
					pnlTableLayout.rowWeights = new double[] { 0.1 };
					pnlTableLayout.rowHeights = new int[] { 7 };
					pnlTableLayout.columnWeights = new double[] { 0.1 };
					pnlTableLayout.columnWidths = new int[] { 7 };
					pnlTable.setOpaque(false);
					{
						scrpTable = new JScrollPane();
						pnlTable.add(scrpTable, new GridBagConstraints(0, 0, 1,
								1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(10,
										10, 10, 10), 0, 0));
						{
							table = new PzTable();
							scrpTable.setViewportView(table);
						}
					}
				}
				{
					panelArhiva = new PzPanel();
					pnlGlavni.add(panelArhiva, BorderLayout.SOUTH);
					GridBagLayout panelArhivaLayout1 = new GridBagLayout();
					// Columns: 0 holds the radio group and the info block, 1 the vertical
					// separator, 2 the labels, 3 the input fields, and 4 the read-only companions.
					// Rows 7 and 8 hold the device-message panel.
					panelArhivaLayout1.columnWidths = new int[] { 175, 21, 53,
							110, 112, 20 };
					panelArhivaLayout1.rowHeights = new int[] { 25, 25, 25, -1,
							25, 25, 25, 20, 7 };
					panelArhivaLayout1.columnWeights = new double[] { 0.0, 0.0,
							0.0, 0.0, 0.0, 0.1 };
					panelArhivaLayout1.rowWeights = new double[] { 0.0, 0.0,
							0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.1 };
					panelArhiva.setLayout(panelArhivaLayout1);
					panelArhiva
							.setBorder(BorderFactory.createTitledBorder(null,
									"Iznos", TitledBorder.LEADING,
									TitledBorder.DEFAULT_POSITION,
									new java.awt.Font("Segoe UI", 1, 12),
									new java.awt.Color(0, 0, 255)));
					panelArhiva.setOpaque(false);
					panelArhiva.setPreferredSize(new Dimension(878, 315));
					{
						jLabel1 = new JLabel();
						panelArhiva.add(jLabel1, new GridBagConstraints(2, 2, 1, 1,
								0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 3),
								0, 0));
						jLabel1.setName("jLabel1");
					}
					{
						jLabel2 = new JLabel();
						panelArhiva.add(jLabel2, new GridBagConstraints(2, 4, 1, 1,
								0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 3),
								0, 0));
						jLabel2.setName("jLabel2");
					}
					{
						jLabel3 = new JLabel();
						panelArhiva.add(jLabel3, new GridBagConstraints(2, 1, 1, 1,
								0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 3),
								0, 0));
						jLabel3.setName("jLabel3");
					}
					{
						tfSifraProizvoda = new PzTextField();
						panelArhiva.add(tfSifraProizvoda, new GridBagConstraints(3,
								1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 1,
										0), 0, 0));
						// The component name differs from the field name; resource injection
						// matches components by this name.
						tfSifraProizvoda.setName("tfSifraArtikla");
						tfSifraProizvoda.setVerifyInput(true);
						// Handles Enter in the code field and picks one of three paths: a service
						// code, an empty code (browse articles), or an article code.
						tfSifraProizvoda.addKeyListener(new KeyAdapter() {
							@Override
							public void keyPressed(KeyEvent evt) {
								// Key code 10 is KeyEvent.VK_ENTER.
								if (evt.getKeyCode() == 10) {
									// The prefix test ignores case, so "U12" and "u12" are both
									// treated as service codes.
									if (PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
											.getVal().toLowerCase()
											.startsWith("u")) {
										// A bare "u" opens the service picker, which hands its
										// choice back through the session parameter "usluga". The
										// parameter is cleared first so that an earlier pick is
										// not read as a new one. The "izradaMaloprodajnogRacuna"
										// flag is set for the picker.
										if (PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
												.getVal().length() == 1) {
											PzDialogIzradaMaloprodajnogRacuna.this
													.getSession()
													.putParameter(
															"izradaMaloprodajnogRacuna",
															true);
											PzDialogIzradaMaloprodajnogRacuna.this
													.getSession().putParameter(
															"usluga", null);
											PzDialogIzradaMaloprodajnogRacuna.this
													.showDialog(PzDialogUsluge.class);
											PzDialogIzradaMaloprodajnogRacuna.this.u = ((Usluga) PzDialogIzradaMaloprodajnogRacuna.this
													.getSession().getParameter(
															"usluga"));
											if (PzDialogIzradaMaloprodajnogRacuna.this.u != null) {
												PzDialogIzradaMaloprodajnogRacuna.this
														.setUslugaData(PzDialogIzradaMaloprodajnogRacuna.this.u);
												// Puts the chosen service's full code into the
												// field, because dodajArtikal reads the item code
												// from this field.
												PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
														.setVal(PzDialogIzradaMaloprodajnogRacuna.this.u
																.getSfrProizvod());
											} else {
												PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
														.setText("");
												PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
														.requestFocus();
											}
										} else {
											// A longer "u" code is looked up directly as an Usluga
											// primary key; null means there is no such service.
											PzDialogIzradaMaloprodajnogRacuna.this.u = ((Usluga) PzDialogIzradaMaloprodajnogRacuna.this
													.getProizvod(
															PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
																	.getVal(),
															true));
											if (PzDialogIzradaMaloprodajnogRacuna.this.u == null) {
												JOptionPane
														.showMessageDialog(
																null,
																"Ne postoji usluga "
																		+ PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
																				.getVal()
																		+ "!",
																"Informacija",
																1);
												PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
														.setText("");
												PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
														.requestFocus();
											} else {
												PzDialogIzradaMaloprodajnogRacuna.this
														.setUslugaData(PzDialogIzradaMaloprodajnogRacuna.this.u);
											}
										}
									} else if (PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
											.getVal().length() == 0) {
										// An empty code opens the article browser for this work
										// unit. A null result, meaning nothing was chosen, leaves
										// the fields untouched.
										Stanjeartikal stanje = PzArtikliBrowser
												.getStanjeArtikal(
														PzDialogIzradaMaloprodajnogRacuna.this.thisDialog,
														PzDialogIzradaMaloprodajnogRacuna.this.rj);
										// setArtikalData returns false when the product has no
										// Stanje row in this work unit; the entry is then refused
										// and the code field is cleared.
										if ((stanje != null)
												&& (!PzDialogIzradaMaloprodajnogRacuna.this
														.setArtikalData(stanje
																.getId()
																.getSfrProizvod()))) {
											JOptionPane
													.showMessageDialog(
															null,
															"Proizvod "
																	+ stanje.getId()
																			.getSfrProizvod()
																	+ " do sada nije imao promet u izabranoj radnoj jedinici! Unos nije mogu\u0107!",
															"Informacija", 1);
											PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
													.setText("");
											PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
													.requestFocus();
										}
									} else {
										// Any other code is looked up as an Artikal primary key.
										// Finding the article is not enough: it also needs a
										// Stanje row in this work unit.
										PzDialogIzradaMaloprodajnogRacuna.this.a = ((Artikal) PzDialogIzradaMaloprodajnogRacuna.this
												.getProizvod(
														PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
																.getVal(), false));
										if (PzDialogIzradaMaloprodajnogRacuna.this.a == null) {
											JOptionPane
													.showMessageDialog(
															null,
															"Ne postoji artikal "
																	+ PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
																			.getVal()
																	+ "!",
															"Informacija",
															1);
											PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
													.setText("");
											PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
													.requestFocus();
										} else if (!PzDialogIzradaMaloprodajnogRacuna.this
												.setArtikalData(PzDialogIzradaMaloprodajnogRacuna.this.a
														.getSfrProizvod())) {
											JOptionPane
													.showMessageDialog(
															null,
															"Proizvod "
																	+ PzDialogIzradaMaloprodajnogRacuna.this.a
																			.getSfrProizvod()
																	+ " do sada nije imao promet u izabranoj radnoj jedinici! Unos nije mogu\u0107!",
															"Informacija", 1);
											PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
													.setText("");
											PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
													.requestFocus();
										}
									}
								}
							}
						});
					}
					{
						dfProcRabata = new PzDoubleField();
						panelArhiva.add(dfProcRabata, new GridBagConstraints(3, 4,
								1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 1,
										0), 0, 0));
						dfProcRabata.setName("dfProcRabata");
						dfProcRabata.setDecimalFormat(PzFormatFactory
								.getProcRabataFormat());
						// Applies the discount percentage to whatever dfIznosStavke currently
						// holds. For example, 200 with 10 gives 200 - 200*10/100 = 180. It always
						// returns true, so focus can always leave the field. A zero discount
						// leaves the amount unchanged.
						dfProcRabata.setInputVerifier(new InputVerifier() {
							@Override
							public boolean verify(JComponent arg0) {
								if (PzDialogIzradaMaloprodajnogRacuna.this.dfProcRabata
										.getVal().doubleValue() != 0.0D) {
									PzDialogIzradaMaloprodajnogRacuna.this.dfIznosStavke
											.setVal(PzDialogIzradaMaloprodajnogRacuna.this.dfIznosStavke
													.getVal()
													- PzDialogIzradaMaloprodajnogRacuna.this.dfIznosStavke
															.getVal()
													* PzDialogIzradaMaloprodajnogRacuna.this.dfProcRabata
															.getVal() / 100.0D);
								}
								return true;
							}
						});
					}
					{
						dfKolicina = new PzDoubleField();
						panelArhiva.add(dfKolicina, new GridBagConstraints(3, 2, 1,
								1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 1,
										0), 0, 0));
						dfKolicina.setName("dfKolicina");
						dfKolicina.setLimit(5, 3);
						final PzDoubleField thisField = null;
						// Rejects a quantity of zero or less. For an article whose quantity
						// exceeds the available quantity, it refuses the entry when the receipt's
						// work unit has minus quantities set to "ZABRANJEN" and otherwise asks the
						// user. On acceptance, the line amount becomes price times quantity.
						dfKolicina.setInputVerifier(new InputVerifier() {
							@Override
							public boolean verify(JComponent arg0) {
								if (PzDialogIzradaMaloprodajnogRacuna.this.dfKolicina
										.getVal() <= 0.0D)
									return false;
								// services have no stock, so only articles are checked
								if ((PzDialogIzradaMaloprodajnogRacuna.this.dfKolicina
										.getVal() > PzDialogIzradaMaloprodajnogRacuna.this.dfRaspKol
										.getVal())
										&& (!PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
												.getVal().toLowerCase().startsWith("u"))) {
									try {
										// Reads the setting from the receipt's own work unit
										// rather than from rj.
										if (PzDialogIzradaMaloprodajnogRacuna.this.racun
												.getRadnajedinica()
												.getMinusKolicine()
												.equals("ZABRANJEN")) {
											PzSwingUtility
													.showErrorMessage(
															null,
															"Nema dovoljno raspolo\u017eive koli\u010dine! Unos nije mogu\u0107!");
											return false;
										}
										// The option type 0 is YES_NO_OPTION.
										int rez = JOptionPane
												.showConfirmDialog(
														SwingUtilities.getRoot(null),
														"Nema dovoljno raspolo\u017eive koli\u0161ine! Nastavak rada?",
														"Informacija", 0);
										// 1 is NO_OPTION. Yes, or closing the dialog (-1), falls
										// through and accepts the quantity.
										if (rez == 1) {
											// On No, the quantity is zeroed and focus returns to
											// whichever entry field the radio group makes active.
											PzDialogIzradaMaloprodajnogRacuna.this.dfKolicina
													.setVal(0.0);
											if (PzDialogIzradaMaloprodajnogRacuna.this.panelRBs
													.getSelectedValue().equals(
															"\u0160ifra artikla"))
												PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
														.requestFocus();
											else {
												PzDialogIzradaMaloprodajnogRacuna.this.tfBarKod
														.requestFocus();
											}
											return false;
										}
									} catch (Exception e) {
										PzMysqlExceptionHandler.handle(thisField, e);
									}
								}

								// This amount has no discount in it; the dfProcRabata verifier
								// applies the discount afterwards. Example: price 150 and quantity
								// 2 give 300.
								PzDialogIzradaMaloprodajnogRacuna.this.dfIznosStavke
										.setVal(PzDialogIzradaMaloprodajnogRacuna.this.dfCena
												.getVal()
												* PzDialogIzradaMaloprodajnogRacuna.this.dfKolicina
														.getVal());
								return true;
							}
						});
					}
					{
						dfRaspKol = new PzDoubleField();
						panelArhiva.add(dfRaspKol, new GridBagConstraints(4, 2, 1,
								1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 3, 1,
										0), 0, 0));
						dfRaspKol.setName("dfRaspKol");
						// Read-only companions are not focusable, so tabbing skips them.
						dfRaspKol.setFocusable(false);
						dfRaspKol.setLimit(5, 3);
					}
					{
						opisProizvoda = new PzTextField();
						panelArhiva.add(opisProizvoda, new GridBagConstraints(4, 1,
								2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 3, 1,
										19), 0, 0));
						opisProizvoda.setName("opisArtikla");
						opisProizvoda.setFocusable(false);
					}
					{
						jLabel7 = new JLabel();
						panelArhiva.add(jLabel7, new GridBagConstraints(2, 3, 1, 1,
								0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 3),
								0, 0));
						jLabel7.setName("jLabel7");
					}
					{
						dfCena = new PzDoubleField();
						panelArhiva.add(dfCena, new GridBagConstraints(3, 3, 1, 1,
								0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
								0, 0));
						dfCena.setName("dfCena");
						dfCena.setLimit(7, 2);
						// Rejects a price of zero or less and otherwise recomputes the line amount
						// from price and quantity, just as the quantity verifier does.
						dfCena.setInputVerifier(new InputVerifier() {
							@Override
							public boolean verify(JComponent arg0) {
								if (PzDialogIzradaMaloprodajnogRacuna.this.dfCena
										.getVal() <= 0.0D)
									return false;
								PzDialogIzradaMaloprodajnogRacuna.this.dfIznosStavke
										.setVal(PzDialogIzradaMaloprodajnogRacuna.this.dfCena
												.getVal()
												* PzDialogIzradaMaloprodajnogRacuna.this.dfKolicina
														.getVal());
								return true;
							}
						});
					}
					{
						// Holds the price loaded from Stanje or Usluga, shown beside dfCena, which
						// the user may edit.
						dfCenaStanje = new PzDoubleField();
						panelArhiva.add(dfCenaStanje, new GridBagConstraints(4, 3,
								1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 3, 1, 0),
								0, 0));
						dfCenaStanje.setName("dfCenaStanje");
						dfCenaStanje.setFocusable(false);
						dfCenaStanje.setLimit(7, 2);
					}
					{
						dfIznosStavke = new PzDoubleField();
						panelArhiva.add(dfIznosStavke, new GridBagConstraints(3, 5,
								1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
								0, 0));
						dfIznosStavke.setName("iznosStavke");
						dfIznosStavke.setFocusable(false);
					}
					{
						panelInfo = new JPanel();
						GridBagLayout panelInfoLayout = new GridBagLayout();
						panelInfoLayout.columnWidths = new int[] { 84, 7 };
						panelInfoLayout.rowHeights = new int[] { 45, 25, 25 };
						panelInfoLayout.columnWeights = new double[] { 0.0, 0.1 };
						panelInfoLayout.rowWeights = new double[] { 0.0, 0.0,
								0.0 };
						// Spans rows 3 to 6 of column 0 and shows the receipt total, the date and
						// the shift.
						panelArhiva.add(panelInfo, new GridBagConstraints(0, 3, 1,
								4, 0.0, 0.0, GridBagConstraints.NORTH,
								GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
								0, 0));
						panelInfo.setLayout(panelInfoLayout);
						panelInfo.setOpaque(false);
						{
							jLabel4 = new JLabel();
							panelInfo.add(jLabel4, new GridBagConstraints(0, 1, 1,
									1, 0.0, 0.0, GridBagConstraints.EAST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 3), 0, 0));
							jLabel4.setName("jLabel4");
						}
						{
							jLabel5 = new JLabel();
							panelInfo.add(jLabel5, new GridBagConstraints(0, 2, 1,
									1, 0.0, 0.0, GridBagConstraints.EAST,
									GridBagConstraints.NONE,
									new Insets(0, 0, 0, 3), 0, 0));
							jLabel5.setName("jLabel5");
						}
						{
							nfSmena = new PzNumericOnlyTextField();
							panelInfo.add(nfSmena, new GridBagConstraints(1, 2, 1,
									1, 0.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1,
											0), 0, 0));
							nfSmena.setName("nfSmena");
							nfSmena.setFocusable(false);
						}
						{
							dfDatum = new PzDateField();
							panelInfo.add(dfDatum, new GridBagConstraints(1, 1, 1,
									1, 0.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0, 1,
											0), 0, 0));
							dfDatum.setName("dfDatum");
							dfDatum.setFocusable(false);
						}
						{
							dfIznos = new PzDoubleField();
							panelInfo.add(dfIznos, new GridBagConstraints(0, 0, 2,
									1, 0.0, 0.0, GridBagConstraints.NORTH,
									GridBagConstraints.BOTH, new Insets(0, 0,
											1, 0), 0, 0));
							dfIznos.setName("dfIznos");
							dfIznos.setBackground(Color.WHITE);
							dfIznos.setFocusable(false);
						}
					}
					{
						btnOk = new PzButton();
						panelArhiva.add(btnOk, new GridBagConstraints(3, 6, 1, 1,
								0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(1, 0, 2,
										0), 0, 0));
						btnOk.setPreferredSize(new java.awt.Dimension(80, 30));
						btnOk.setName("btnOk");
						// The OK button sends "potvrdi" to actionPerformed, which adds the entered
						// item.
						btnOk.addActionListener(this);
						btnOk.setActionCommand("potvrdi");
					}
					{
						jSeparator1 = new JSeparator();
						// Orientation 1 is SwingConstants.VERTICAL; the separator spans rows 0 to
						// 6.
						jSeparator1.setOrientation(1);
						panelArhiva.add(jSeparator1, new GridBagConstraints(1, 0,
								1, 7, 0.0, 0.0, GridBagConstraints.NORTH,
								GridBagConstraints.VERTICAL, new Insets(0, 0, 0,
										0), 0, 0));
					}
					{
						lblBarKod = new JLabel();
						panelArhiva.add(lblBarKod, new GridBagConstraints(2, 0, 1,
								1, 0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 3),
								0, 0));
						lblBarKod.setName("lblBarKod");
						// Disabled at start because entry by code is the default radio choice.
						lblBarKod.setEnabled(false);
					}
					{
						tfBarKod = new PzTextField();
						panelArhiva.add(tfBarKod, new GridBagConstraints(3, 0, 1,
								1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH,
								new Insets(0, 0, 0, 0), 0, 0));
						// Unfocusable until "Bar kod" is chosen. The radio listener switches
						// focusability between the two entry fields, so only one of them can be
						// reached.
						tfBarKod.setFocusable(false);
						// Rejects an empty bar code. Otherwise it finds the article by bar code
						// and fills the fields through setArtikalData. That also writes the
						// article's code into tfSifraProizvoda, so dodajArtikal handles bar-code
						// entries through the same code field.
						tfBarKod.setInputVerifier(new InputVerifier() {
							@Override
							public boolean verify(JComponent arg0) {
								if (PzDialogIzradaMaloprodajnogRacuna.this.tfBarKod
										.getVal().length() == 0)
									return false;
								PzDialogIzradaMaloprodajnogRacuna.this.a = ((Artikal) PzDialogIzradaMaloprodajnogRacuna.this
										.getBarKodProizvod(PzDialogIzradaMaloprodajnogRacuna.this.tfBarKod
												.getVal()));
								if (PzDialogIzradaMaloprodajnogRacuna.this.a == null) {
									JOptionPane
											.showMessageDialog(
													null,
													"Ne postoji artikal sa bar kodom "
															+ PzDialogIzradaMaloprodajnogRacuna.this.tfBarKod
																	.getVal()
															+ "!",
													"Informacija", 1);
									// On failure the code field is cleared and false keeps focus
									// in the bar-code field.
									PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
											.setText("");
									return false;
								}
								if (!PzDialogIzradaMaloprodajnogRacuna.this
										.setArtikalData(PzDialogIzradaMaloprodajnogRacuna.this.a
												.getSfrProizvod())) {
									JOptionPane
											.showMessageDialog(
													null,
													"Proizvod "
															+ PzDialogIzradaMaloprodajnogRacuna.this.a
																	.getSfrProizvod()
															+ " do sada nije imao promet u izabranoj radnoj jedinici! Unos nije mogu\u0107!",
													"Informacija", 1);
									PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
											.setText("");
									return false;
								}
								return true;
							}
						});
					}
					{
						panelRBs = new PzRadioGroup<String>(new String[] {
								"\u0160ifra artikla", "Bar kod" });
						// Axis 1 is BoxLayout.Y_AXIS, so the two radio buttons stack vertically.
						BoxLayout panelRBsLayout = new BoxLayout(panelRBs, 1);
						panelRBs.setLayout(panelRBsLayout);
						panelArhiva.add(panelRBs, new GridBagConstraints(0, 0, 1,
								3, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
								0, 0));
						panelRBs.setBorder(BorderFactory
								.createTitledBorder("Izbor"));
						panelRBs.setSelectedValue("\u0160ifra artikla");
						panelRBs.setOpaque(false);
						panelRBs.addRadioGroupListener(new PzRadioGroupListener() {
							public void selectionChanged(PzRadioGroupEvent evt) {
								// Only events with state change 1 are acted on.
								if (evt.getStateChange() == 1) {
									if (((String) evt.getValue())
											.equals("\u0160ifra artikla")) {
										PzDialogIzradaMaloprodajnogRacuna.this.lblBarKod
												.setEnabled(false);
										PzDialogIzradaMaloprodajnogRacuna.this.tfBarKod
												.setFocusable(false);
										PzDialogIzradaMaloprodajnogRacuna.this.jLabel3
												.setEnabled(true);
										PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
												.setFocusable(true);
									} else if (((String) evt.getValue())
											.equals("Bar kod")) {
										PzDialogIzradaMaloprodajnogRacuna.this.lblBarKod
												.setEnabled(true);
										PzDialogIzradaMaloprodajnogRacuna.this.tfBarKod
												.setFocusable(true);
										PzDialogIzradaMaloprodajnogRacuna.this.jLabel3
												.setEnabled(false);
										PzDialogIzradaMaloprodajnogRacuna.this.tfSifraProizvoda
												.setFocusable(false);
									}
								}
							}
						});
					}

					{
						pnlPoruke = new PzPanel();
						BorderLayout pnlPorukeLayout = new BorderLayout();
						pnlPoruke.setLayout(pnlPorukeLayout);
						GridBagLayout pnlPorukeLayout1 = new GridBagLayout();
						panelArhiva.add(pnlPoruke, new GridBagConstraints(0, 7, 6,
								2, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(0, 0, 0,
										0), 0, 0));
						pnlPoruke.setBorder(BorderFactory
								.createTitledBorder("Info Ure\u0111aja"));
						pnlPorukeLayout1.rowWeights = new double[] { 0.1, 0.1 };
						pnlPorukeLayout1.rowHeights = new int[] { 7, 7 };
						pnlPorukeLayout1.columnWeights = new double[] { 0.1, 0.1,
								0.1, 0.1 };
						pnlPorukeLayout1.columnWidths = new int[] { 7, 7, 7, 7 };
						pnlPoruke.setOpaque(false);
						{
							scrollPanePoruke = new JScrollPane();
							pnlPoruke.add(scrollPanePoruke, BorderLayout.CENTER);
							scrollPanePoruke.setPreferredSize(new Dimension(146,
									40));
							{
								// Assigned to the static field so that setInfoUredjaj can write
								// into it.
								editorPane = new JEditorPane();
								scrollPanePoruke.setViewportView(editorPane);
								// The HTML kit lets setInfoUredjaj colour each message with font
								// tags.
								editorPane.setEditorKit(new HTMLEditorKit());
								editorPane.setFont(new Font("SansSerif", 0, 14));
								editorPane
										.setPreferredSize(new java.awt.Dimension(
												454, 37));
							}
						}
					}
				}
				{
					toolbar = new JToolBar();
					pnlGlavni.add(toolbar, BorderLayout.NORTH);
					FlowLayout toolbarLayout = new FlowLayout();
					// Alignment 0 is FlowLayout.LEFT.
					toolbarLayout.setAlignment(0);
					toolbarLayout.setHgap(10);
					toolbar.setLayout(toolbarLayout);
					toolbar.setOpaque(false);
					{
						this.btnBrisanjeReda = new PzToolBarIcon();
						toolbar.add(this.btnBrisanjeReda);
						this.btnBrisanjeReda.setIcon(new ImageIcon(getClass()
								.getClassLoader()
								.getResource(
										"rs/evvinor/kasa/resource/img/row_delete.png")));
						this.btnBrisanjeReda.setActionCommand("brisanje");
						this.btnBrisanjeReda.addActionListener(this);
						this.btnBrisanjeReda.setShortcut("delete");
						this.btnBrisanjeReda
								.setText("Brisanje|reda|(Delete)");
					}
					{
						this.btnBrisanjeDokumenta = new PzToolBarIcon();
						toolbar.add(this.btnBrisanjeDokumenta);
						this.btnBrisanjeDokumenta.setIcon(new ImageIcon(
								getClass()
										.getClassLoader()
										.getResource(
												"rs/evvinor/kasa/resource/img/note_delete.png")));
						this.btnBrisanjeDokumenta.setActionCommand("brisanjeSvega");
						this.btnBrisanjeDokumenta.addActionListener(this);
						this.btnBrisanjeDokumenta.setShortcut("CTRL+Q");
						this.btnBrisanjeDokumenta
								.setText("Brisanje|svega|(Ctrl+Q)");
					}
					{
						this.btnArhivaIStampa = new PzToolBarIcon();
						toolbar.add(this.btnArhivaIStampa);
						this.btnArhivaIStampa.setIcon(new ImageIcon(getClass()
								.getClassLoader()
								.getResource(
										"rs/evvinor/kasa/resource/img/printer_preferences.png")));
						this.btnArhivaIStampa.setActionCommand("ArhivaStampa");
						this.btnArhivaIStampa.addActionListener(this);
						this.btnArhivaIStampa.setShortcut("ctrl+w");
						this.btnArhivaIStampa
								.setText("Arhiva i|\u0161tampa|(Ctrl+W)");
					}
				}
			}
			// pack runs first, then the size is fixed at 800 by 765 and the same value is set as
			// the minimum.
			this.pack();
			this.setSize(800, 765);
			this.setMinimumSize(new java.awt.Dimension(800, 765));
			// Injects texts and other properties from the resource map by component name, which is
			// why the labels above get names but no text.
			Application.getInstance().getContext()
					.getResourceMap(getClass())
					.injectComponents(getContentPane());
		} catch (Exception e) {
			// Any failure while building goes to the handler, which can leave the dialog only
			// partly built.
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EntityManager em = PzEntityManager.getEm();
		try {
			PzButton button = (PzButton) e.getSource();
			String actionCommand = button.getActionCommand();
			if (actionCommand.equals("potvrdi")) {
				// dodajArtikal opens a transaction only when it actually adds an item, so the
				// commit is guarded by isActive.
				dodajArtikal(em);
				if (em.getTransaction().isActive())
					em.getTransaction().commit();
			} else if (actionCommand.equals("brisanjeSvega")) {
				// Option type 0 is YES_NO_OPTION, and a result of 0 is YES.
				int rez = JOptionPane.showConfirmDialog(
						SwingUtilities.getRoot(this), "Da li ste sigurni?!",
						"Brisanje", 0);
				if (rez == 0) {
					em.getTransaction().begin();

					// The receipt is looked up in this EntityManager before it is removed, rather
					// than removing this.racun itself.
					em.remove(em.find(Fiskalniracun.class,
							this.racun.getIdDok()));

					// Releases the allocated quantity of each article item on the receipt; service
					// items hold no stock.
					for (Proizvodfiskalniracun p : this.racun
							.getProizvodfiskalniracuns()) {
						// services have no stock to release
						if (!p.getSifra().toLowerCase().startsWith("u")) {
							Stanje s = (Stanje) em.find(Stanje.class,
									new StanjePK(p.getId().getSfrProizvod(),
											this.rj));
							// Example: an allocated quantity of 5 and an item quantity of 2 leave
							// 3.
							s.setAlocKolicina(s.getAlocKolicina()
									- p.getKolicina());
						}
					}

					// A new empty receipt is saved in the same transaction, so removal, stock
					// release and the replacement commit together. createFiskalniRacun also
					// replaces this.racun, which the following refresh calls read.
					createFiskalniRacun(em);

					refreshDataTable();
					emptyFields(Boolean.valueOf(true));
					refreshIznos();
					this.tfSifraProizvoda.requestFocus();

					if (em.getTransaction().isActive()) {
						em.getTransaction().commit();
					}
				}

			} else if (actionCommand.equals("brisanje")) {
				em.getTransaction().begin();

				// Requires a selected row; the selected entity is cast to Proizvodfiskalniracun.
				Proizvodfiskalniracun proizvod = (Proizvodfiskalniracun) this.table
						.getSelectedEntity();
				if (!proizvod.getSifra().toLowerCase().startsWith("u")) {
					Stanje s = (Stanje) em
							.find(Stanje.class, new StanjePK(proizvod
									.getId().getSfrProizvod(), this.rj));
					s.setAlocKolicina(s.getAlocKolicina()
							- proizvod.getKolicina());
				}
				// The table removes the row through this EntityManager inside the transaction.
				// commitRemove runs only after the commit succeeds.
				this.table.removeSelectedEntity(true, em);
				em.getTransaction().commit();
				this.table.commitRemove();
				refreshIznos();
				if (((String) this.panelRBs.getSelectedValue())
						.equals("\u0160ifra artikla"))
					this.tfSifraProizvoda.requestFocus();
				else {
					this.tfBarKod.requestFocus();
				}
				// After the commit above the transaction is no longer active, so this guard does
				// not commit a second time.
				if (em.getTransaction().isActive()) {
					em.getTransaction().commit();
				}

			} else if (actionCommand.equals("ArhivaStampa")) {
				// A receipt without items cannot be archived. Otherwise the receipt and the mode
				// "izradaRacuna" reach the Arhiviranje dialog through the session.
				if (this.racun.getProizvodfiskalniracuns().size() == 0)
					PzSwingUtility
							.showInformationMessage(
									this,
									"Arhiviranje ra\u010duna nije dozvoljeno jer isti nema stavke");
				else {
					getSession().putParameter("racun", this.racun);
					getSession().putParameter("parameter", "izradaRacuna");
					showDialog(Arhiviranje.class);
				}
			}
		} catch (Exception e1) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			PzMysqlExceptionHandler.handle(this, e1);
		} finally {
			em.close();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void dodajArtikal(EntityManager em) {
		// When the receipt returns an existing item for this code, document id, price and
		// discount, the entry is refused: nothing is written and no transaction is opened.
		Proizvodfiskalniracun proizvod = this.racun.getProizvod(this.tfSifraProizvoda.getVal(), this.racun.getIdDok(), this.dfCena.getVal(),
				this.dfProcRabata.getVal());
		if (proizvod != null) {
			PzSwingUtility
					.showErrorMessage(
							null,
							"Proizvod ve\u0107 postoji ali sa drugom cenom ili rabatom!");
			this.tfSifraProizvoda.requestFocus();
		} else {
			em.getTransaction().begin();
			// The check here ignores case, like the deletion paths, so a service code in either
			// case allocates no stock.
			if (!this.tfSifraProizvoda.getVal().toLowerCase().startsWith("u")) {
				// Allocates stock in this work unit. Example: an allocated quantity of 3 plus an
				// entered quantity of 2 gives 5.
				Stanje s = (Stanje) em.find(Stanje.class, new StanjePK(this.tfSifraProizvoda.getVal(), this.rj));
				s.setAlocKolicina(s.getAlocKolicina()
						+ this.dfKolicina.getVal());
			}
			proizvod = new Proizvodfiskalniracun();
			// The generic Proizvod row for the code initialises the item's link to the receipt and
			// the product.
			this.p = ((Proizvod) em.find(Proizvod.class, this.tfSifraProizvoda.getVal()));
			proizvod.init(this.racun, this.p);
			proizvod.setKolicina(this.dfKolicina.getVal());
			// Extra description and unit of measure come from the last article looked up, or ""
			// when none has been found.
			proizvod.setBliziOpis(this.a != null ? this.a.getBliziOpis()
					: "");
			proizvod.setJm(this.a != null ? this.a.getJedMere() : "");
			proizvod.setNaziv(this.opisProizvoda.getVal());
			proizvod.setProcRabata(this.dfProcRabata.getVal());
			proizvod.setCena(this.dfCena.getVal());

			proizvod.setDobSifra(this.sifraDob);
			this.racun.getProizvodfiskalniracuns().add(proizvod);
			// The receipt, now holding the new item, is merged into this EntityManager so the
			// commit in actionPerformed writes it.
			em.merge(this.racun);
			this.table.setData((List) this.racun.getProizvodfiskalniracuns(),
					Proizvodfiskalniracun.class);
			// Clearing everything after a successful add leaves quantity at 0 for the next entry.
			emptyFields(Boolean.valueOf(true));
			refreshIznos();
			if (((String) this.panelRBs.getSelectedValue())
					.equals("\u0160ifra artikla"))
				this.tfSifraProizvoda.requestFocus();
			else
				this.tfBarKod.requestFocus();
		}
	}

	/**
	 * Resets the per-item fields. With all false the quantity is left at 1 and the line amount is
	 * kept; with all true the code and bar-code fields are also cleared, and quantity and line
	 * amount become 0.
	 */
	public void emptyFields(Boolean all) {
		this.dfRaspKol.setVal(0);
		this.opisProizvoda.setVal("");
		this.dfCena.setVal(0);
		this.dfCenaStanje.setVal(0);
		// When all is true this 1 is overwritten with 0.0 below.
		this.dfKolicina.setVal(1);
		this.dfProcRabata.setVal(0);
		if (all.booleanValue()) {
			this.tfBarKod.setText("");
			this.tfSifraProizvoda.setText("");
			this.dfKolicina.setVal(0.0);
			this.dfIznosStavke.setVal(0.0);
		}
	}

	/**
	 * Updates the total later on the event thread, from the receipt's computed amount, so it
	 * reflects changes made in the current event.
	 */
	public void refreshIznos() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PzDialogIzradaMaloprodajnogRacuna.this.dfIznos
						.setVal(PzDialogIzradaMaloprodajnogRacuna.this.racun
								.getIznosRacuna());
			}
		});
	}

	@SuppressWarnings("unused")
	private void refreshTable() {
		this.table.requestFocus();
		// Needs at least one row, because JTable rejects a selection interval outside its rows.
		this.table.setRowSelectionInterval(0, 0);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void refreshDataTable() {
		// Rebinds the table to the receipt's current item list.
		this.table.setData((List) this.racun.getProizvodfiskalniracuns(),
				Proizvodfiskalniracun.class);
	}

	/**
	 * Fills the entry fields for an article code. It returns false when the product has no Stanje
	 * row in rj, which blocks articles that have never had turnover in this unit. If an exception
	 * is handed to the handler, the value of stanje at that point is returned.
	 */
	private boolean setArtikalData(String sifra) {
		boolean stanje = true;
		try {
			Stanje s = (Stanje) PzEntityManager.find(Stanje.class, new StanjePK(sifra, this.rj));
			if (s == null)
				stanje = false;
			else {
				Artikal a = (Artikal) PzEntityManager.find(Artikal.class, sifra);
				// Writes the article's code into the code field, which bar-code and browser
				// entries rely on.
				this.tfSifraProizvoda.setVal(a.getSfrProizvod());
				// Available quantity and selling price both come from the Stanje row of this work
				// unit.
				this.dfRaspKol.setVal(s != null ? s.getRaspolozivaKolicina()
						: 0.0D);
				this.dfKolicina.setVal(1);

				this.dfCena.setVal(s != null ? s.getProdCena() : 0.0D);
				this.dfCenaStanje.setVal(s != null ? s.getProdCena() : 0.0D);
				this.opisProizvoda.setVal(a.getNaziv());
				this.sifraDob = a.getDobSifra();
				System.out.println("bar kod je: " + a.getBarKod());
			}
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}

		return stanje;
	}

	/**
	 * Fills the entry fields from a service. Available quantity is set to 0, which does not block
	 * entry, because the quantity verifier skips the stock check for "u" codes.
	 */
	private void setUslugaData(Usluga u) {
		this.opisProizvoda.setVal(u.getNaziv());
		this.dfCenaStanje.setVal(u.getCena());
		this.dfCena.setVal(u.getCena());
		this.dfKolicina.setVal(1);
		this.dfRaspKol.setVal(0);

		this.sifraDob = "";
	}

	/**
	 * Finds a service or an article by primary key, depending on the flag. It returns null when
	 * there is no row or when an exception is passed to the handler.
	 */
	private PzEntity getProizvod(String sfrProizvod, boolean usluga) {
		EntityManager em = PzEntityManager.getEm();
		try {
			if (usluga) {
				Usluga u = (Usluga) em.find(Usluga.class, sfrProizvod);
				return u;
			}
			Artikal a = (Artikal) em.find(Artikal.class, sfrProizvod);
			return a;
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
		return null;
	}

	/**
	 * Adds a device message to the shared pane. Level "H" gives red, "M" blue, "L" green, and
	 * anything else black. Example: ("x", "H") produces a font tag with color #FF0000 around "x".
	 */
	public static void setInfoUredjaj(final String message, final String boja) {
		String color = "#000000";
		String text = "";
		if (boja.equals("H"))
			color = "#FF0000";
		else if (boja.equals("M")) {
			color = "#0000FF";
		} else if (boja.equals("L")) {
			color = "#00FF00";
		}
		// Before any dialog has been built the pane is null and the message is dropped.
		if (null != editorPane) {
			if (!first) {
				editorPane.setText("<html><font color=" + color + ">" + message
						+ "</font></html>");
				first = true;
			} else {
				// Later messages are inserted just before the closing body tag of the pane's HTML,
				// each on a new line after a br tag.
				text = editorPane.getText().replace(
						"</body>",
						"<br><font color=" + color + ">" + message
								+ "</font></body>");
				editorPane.setText(text);
			}
		}
	}

	/**
	 * Finds an article by bar code, returning null when none matches. When more than one matches,
	 * getSingleResult throws; the handler reports it and null is returned.
	 */
	private PzEntity getBarKodProizvod(String barKod) {
		EntityManager em = PzEntityManager.getEm();
		try {
			Query q = em
					.createQuery("Select a from Artikal a where a.barKod=:barKod");
			q.setParameter("barKod", barKod);
			if (q.getResultList().size() == 0) {
				return null;
			}
			Artikal artikal = (Artikal) q.getSingleResult();

			return artikal;
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}

		return null;
	}

	/**
	 * Must succeed before the dialog is used: it returns false when the user cancels the work-unit
	 * or shift choice, or when a new receipt cannot be saved. Otherwise it fills date and shift,
	 * loads or creates the receipt, loads the table, and puts the radio group in focus.
	 */
	public boolean shouldBeShown() {
		// Only work units of type 'E' are offered.
		this.rj = PzDialogRJ.getRJ(this, new Character[] { Character.valueOf('E') });
		if (this.rj != null) {
			setVisible(false);
			setTitle("Izrada maloprodajnog ra\u010duna iz: "
					+ this.rj.getPunNaziv());
		} else {
			setVisible(false);
			return false;
		}
		// A shift of 0 means no shift was chosen.
		int smena = IzborSmene.getSmena(this.rj, this);
		if (smena == 0) {
			return false;
		}
		this.dfDatum.setVal(getSession().getParameter("datum"));
		this.nfSmena.setVal(smena);
		// Reset so that the first device message for this session replaces any text left from
		// before.
		first = false;

		// getFiskalniRacun sets this.racun when it finds the user's unarchived receipt for the
		// unit; otherwise a new one is created and committed here.
		if (!getFiskalniRacun().booleanValue()) {
			EntityManager em = PzEntityManager.getEm();
			em.getTransaction().begin();
			try {
				createFiskalniRacun(em);
				em.getTransaction().commit();
			} catch (Exception e1) {
				if (em.getTransaction().isActive()) {
					em.getTransaction().rollback();
				}
				PzMysqlExceptionHandler.handle(this, e1);
				return false;
			} finally {
				em.close();
			}
		} else {
			this.dfIznos.setVal(this.racun.getIznosRacuna());
		}
		refreshDataTable();
		// Selects the first row only when there is data, since an empty table has no row 0.
		if (this.table.getDataSize() != 0) {
			this.table.setRowSelectionInterval(0, 0);
		}
		setFirstComponentInFocus(this.panelRBs);

		return true;
	}

	/**
	 * Builds and saves an empty receipt for rj and the logged user through the caller's
	 * EntityManager, leaving the transaction to the caller. this.racun is replaced before saving.
	 */
	public void createFiskalniRacun(EntityManager em) throws Exception {
		this.racun = new Fiskalniracun();
		Calendar cal = Calendar.getInstance();
		// Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND. The current time is read before
		// setTime overwrites it with the dialog's date.
		int sat = cal.get(11);
		int min = cal.get(12);
		int sec = cal.get(13);
		cal.setTime(this.dfDatum.getVal());
		cal.set(11, sat);
		cal.set(12, min);
		cal.set(13, sec);
		// Field 14 is MILLISECOND. Example: a current time of 14:05:30 gives a timestamp on the
		// chosen day at 14:05:30.000.
		cal.set(14, 0);
		Timestamp datum = new Timestamp(cal.getTimeInMillis());

		this.racun.setVreme(datum);

		this.racun.setRadnajedinica(this.rj);
		this.racun.setTaksafiskalniracuns(new IndirectList());
		this.racun.setCekovi(new BigDecimal(0.0D));
		this.racun.setKartice(new BigDecimal(0.0D));
		// Arhiviran 0 is the value getFiskalniRacun searches for, so this receipt is found again
		// the next time the dialog is opened.
		this.racun.setArhiviran((short) 0);
		this.racun.setStorno(0);
		this.racun.setIznos(new BigDecimal(0));
		this.racun.setPzuser(PzApplication.getApplication().getSession().getLoggedUser());
		this.racun.setProizvodfiskalniracuns(new IndirectList());
		PzDokumentManager.getInstance().snimiDokument(this.racun, true, null, em);
	}

	/**
	 * Looks up the logged user's unarchived receipt for rj and stores it in this.racun. It returns
	 * false when there is none or when an exception is passed to the handler.
	 */
	private Boolean getFiskalniRacun() {
		Boolean res = Boolean.valueOf(false);
		try {
			EntityManager em = PzEntityManager.getEm();
			Query q = null;
			q = em.createQuery("SELECT f FROM Fiskalniracun f where f.arhiviran=0 and f.radnajedinica=:rj and f.pzuser=:user");
			q.setParameter("rj", this.rj);
			q.setParameter("user", PzApplication.getApplication().getSession().getLoggedUser());
			if (q.getResultList().size() != 0) {
				this.racun = ((Fiskalniracun) q.getSingleResult());
				res = Boolean.valueOf(true);
			}
		} catch (Exception e1) {
			PzMysqlExceptionHandler.handle(this, e1);
		}
		return res;
	}

	/**
	 * Uses the Boolean constructor, which builds no components.
	 */
	public static Object getGUIBuilderInstance() {
		return new PzDialogIzradaMaloprodajnogRacuna(Boolean.FALSE);
	}

	/**
	 * Does nothing: no components are created and no fields are set.
	 */
	public PzDialogIzradaMaloprodajnogRacuna(Boolean initGUI) {
	}
}
