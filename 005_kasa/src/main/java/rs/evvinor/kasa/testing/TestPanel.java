/*
 * Builds a Swing window for driving an FP550 fiscal printer by hand, where each button runs one
 * driver operation and shows what comes back. The constructor creates an FsmListener that writes
 * driver messages into the Infos area, then builds the layout. The Init button obtains the driver
 * from PzSetupPanel and passes it that listener. Every other handler stops with an error dialog
 * until a driver is loaded. Handlers read their arguments from the parameter field, split on ';',
 * call the driver, and print the returned Vector<String> into the Data area, either replacing it
 * (setData) or adding to it (appendData). Close port stops the driver and clears it, so Init must
 * be pressed again before any other button works.
 */
package rs.evvinor.kasa.testing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DebugGraphics;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import rs.evvinor.kasa.FP550Driver;
import rs.evvinor.kasa.PzDeviceDriver;
import rs.evvinor.kasa.gui.frames.CommonsPanel;
import rs.evvinor.kasa.gui.frames.PzSetupPanel;
import rs.evvinor.kasa.testing.testCase.TestCaseSuite;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.interfaces.FsmListener;

/**
 * 
 * Test panel za FP550 drajver
 * 
 */
@SuppressWarnings("serial")
public class TestPanel extends javax.swing.JFrame implements ActionListener {
    /**
     * Root panel with a null layout, so its children are placed only by their setBounds rectangles
     * and pack() relies on its preferred size.
     */
    private JPanel jPanel1;
    private JButton btnDijagnoza;
    private JButton btnBeep;
    private JButton btnCut;
    private JButton btnRollDown;
    private JButton btnPaperUp;
    private JButton btnHeaderFooterGet;
    private JButton btnAddArticle;
    private JButton btnCommons;
    private JButton btnTestInit;
    private JButton btnTestAll;
    private JButton btnClose;
    private JButton btnOpen;
    private JButton btnPredracun;
    private JButton btnIzdajRacun2;
    private JButton btnCloseBill;
    private JButton btnUnused;
    private JButton btnBill;
    private JButton btnInfoDevice;
    private JButton btnSpaceLeft;
    private JButton btnMemDump;
    private JButton btnFiscalTransaction;
    private JButton btnLastBill;
    private JButton btnLastPrinted;
    private JButton btnProdajaInfo;
    private JButton btnPib;
    private JButton btnInfoTaxRates;
    private JButton btnTestFiskMem;
    private JButton btnReportArticle;
    private JPanel panel4;
    private JPanel panel3;
    private JPanel panel2;
    private JPanel panel1;
    private JButton btnFabricating;
    private JButton btnGetId;
    private JButton btnPrintDiagnose;
    private JButton btnReportOperater;
    private JButton btnDateTime;
    private JButton btnInfoPeriod;
    private JButton btnInfoCurrentBill;
    private JButton btnOpenDrawer;
    private JButton btnAdditionalInfo;
    private JButton btnDaily;
    private JButton btnEraseAll;
    private JButton btnShowArticleData;
    private JButton btnChangePrice;
    private JButton btnPeriodicniIzv;
    private JButton btnSetFuterHeader;
    /**
     * Receives driver messages through fsmListener.onInfo, which replaces the whole text on every
     * call.
     */
    private JTextArea textInfos;
    /**
     * Output area for driver results; setData and appendData write into it, and a few handlers
     * first write a heading line here.
     */
    private JTextArea textData;
    private JButton btnInit;
	/**
	 * Null until Init succeeds and set back to null by Close port; every handler except Init
	 * checks it before calling the device.
	 */
	FP550Driver driver;
	/**
	 * Assigned only when the automated tests window is opened, and replaced by a new wrapper on
	 * each such click.
	 */
	PzDeviceDriver drviceDriver;
	Logger logger;
	/**
	 * Created in the constructor before initGUI and handed to PzSetupPanel on each Init, so every
	 * driver instance reports into the same Infos area.
	 */
	FsmListener fsmListener;
	private JButton btnOperater;
	private JButton btnDisplayObrisi;
	private JButton btnInfofiskis;
	private JButton btnStatus;
	private JButton btnPrintText;
	private JButton btnDatumIVreme;
	private JButton btdDisplay;
	private JLabel lblParametar;
	/**
	 * Single shared input for all handlers that need arguments; several of them expect parts
	 * separated by ';', for example "100;16".
	 */
	private JTextField textParameter;
	private JButton btnDisplay;
	private JButton btnErase;
	private JButton btnCloseTheDay;
	private JButton btnGetAllArticles;
	private JScrollPane scrollPane;
	private JScrollPane scrollPane_1;
	private JButton btnAutomatizovaniTestovi;

	
	//Konstruktor, ucitava sve potrebne komponente za pocetak rada
	public TestPanel() {
		
		// A look-and-feel failure is only printed, and the window is still built with the default
		// look.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // Adapter za primanje poruka
        fsmListener = new FsmListener() {
			
			// Joins each message with a trailing newline and replaces the Infos text, so ["A","B"]
			// shows as "A\nB\n" and an empty vector clears the area.
			@Override
			public void onInfo(Vector<String> message) {
				String info="";
				for(int i=0 ;i <message.size();i++)
				{
					info += message.get(i)+"\n";
				}
				textInfos.setText(info);
			}
		};
        
		// Runs after the listener exists, so the listener is ready before any button can call
		// onInit.
		initGUI();
	}
	
	//Inicijalizuje GUI
	private void initGUI() {
		try {
			// Each nested block creates one component, adds it to its parent and wires this frame
			// as its ActionListener, and actionPerformed later tells the buttons apart by
			// identity.
			setTitle("Fp550 test");
			{
				jPanel1 = new JPanel();
				getContentPane().add(jPanel1, BorderLayout.CENTER);
				jPanel1.setLayout(null);
				// With a null layout this preferred size is the only size pack() can use, and it
				// is chosen to hold the panels laid out below.
				jPanel1.setPreferredSize(new java.awt.Dimension(1079, 624));
				{
					// The Data scroll pane sits in the right column above the Infos pane; both
					// text areas are transparent so their titled borders show.
					scrollPane = new JScrollPane();
					scrollPane.setBounds(692, 11, 371, 359);
					jPanel1.add(scrollPane);
					{
						textData = new JTextArea();
						scrollPane.setViewportView(textData);
						textData.setBorder(BorderFactory
								.createTitledBorder("Data"));
						textData.setOpaque(false);
					}
				}
				{
					scrollPane_1 = new JScrollPane();
					scrollPane_1.setBounds(692, 381, 371, 199);
					jPanel1.add(scrollPane_1);
					{
						textInfos = new JTextArea();
						scrollPane_1.setViewportView(textInfos);
						textInfos.setBorder(BorderFactory
								.createTitledBorder("Infos"));
						textInfos.setOpaque(false);
					}
				}
				{
					// Placed below the function panels; its contents are read when a button is
					// clicked, never when it is typed.
					textParameter = new JTextField();
					jPanel1.add(textParameter);
					textParameter.setBounds(167, 596, 441, 20);
				}
				{
					lblParametar = new JLabel();
					jPanel1.add(lblParametar);
					lblParametar.setText("Parametar za operacije:");
					lblParametar.setBounds(10, 599, 153, 14);
				}
				{
					// panel1 keeps JPanel's default flow layout, so its buttons are arranged by
					// preferred size in the order they are added, and the setBounds values on them
					// are replaced once the panel lays itself out.
					panel1 = new JPanel();
					jPanel1.add(panel1);
					panel1.setBounds(10, 77, 267, 503);
					panel1.setBorder(BorderFactory.createTitledBorder("Info Funkcije"));
					{
						btnBeep = new JButton();
						panel1.add(btnBeep);
						btnBeep.setText("Beep");
						btnBeep.setBounds(19, 47, 90, 23);
						btnBeep.setToolTipText("Aktivira zvucni ton");
						btnBeep.setPreferredSize(new java.awt.Dimension(109, 23));
						btnBeep.addActionListener(this);
					}
					{
						// The handler parses the whole field as one operator number, for example
						// "1".
						btnOperater = new JButton();
						panel1.add(btnOperater);
						btnOperater.setText("Op Info");
						btnOperater.setBounds(19, 75, 90, 23);
						btnOperater.setToolTipText("U parametar upisati broj operatera 1 - 8");
						btnOperater.setPreferredSize(new java.awt.Dimension(109, 23));
						btnOperater.setSize(109, 23);
						btnOperater.addActionListener(this);
					}
					{
						btnDisplayObrisi = new JButton();
						panel1.add(btnDisplayObrisi);
						btnDisplayObrisi.setText("brisi display");
						btnDisplayObrisi.setBounds(19, 104, 90, 23);
						btnDisplayObrisi.setToolTipText("Brise displej");
						btnDisplayObrisi.setPreferredSize(new java.awt.Dimension(109, 23));
						btnDisplayObrisi.addActionListener(this);
					}
					{
						btnStatus = new JButton();
						panel1.add(btnStatus);
						btnStatus.setText("Status Reg");
						btnStatus.setBounds(19, 162, 90, 23);
						btnStatus.setToolTipText("Vraca status registar u data sekciji");
						btnStatus.setPreferredSize(new java.awt.Dimension(109, 23));
						btnStatus.addActionListener(this);
					}
					{
						btnInfofiskis = new JButton();
						panel1.add(btnInfofiskis);
						btnInfofiskis.setText("Info fisk Is");
						btnInfofiskis.setBounds(19, 133, 90, 23);
						btnInfofiskis.setToolTipText("Podaci o trenutnom fiskalnom isecku");
						btnInfofiskis.setPreferredSize(new java.awt.Dimension(109, 23));
						btnInfofiskis.addActionListener(this);
					}
					{
						btnDatumIVreme = new JButton();
						panel1.add(btnDatumIVreme);
						btnDatumIVreme.setText("Datum i vreme");
						btnDatumIVreme.setBounds(19, 220, 90, 23);
						btnDatumIVreme.setToolTipText("Prikazuje datum i vreme na displeju");
						btnDatumIVreme.setPreferredSize(new java.awt.Dimension(109, 23));
						btnDatumIVreme.addActionListener(this);
					}
					{
						btnDisplay = new JButton();
						panel1.add(btnDisplay);
						btnDisplay.setText("Na displej");
						btnDisplay.setBounds(19, 191, 90, 23);
						// Expects "upper line;lower line"; onDisplay sends only the first two
						// parts.
						btnDisplay.setToolTipText("U parametar upisati: tekstza gornji red;tekst za donji red");
						btnDisplay.setPreferredSize(new java.awt.Dimension(109, 23));
						btnDisplay.addActionListener(this);
					}
					{
						btnHeaderFooterGet = new JButton();
						panel1.add(btnHeaderFooterGet);
						btnHeaderFooterGet.setText("Heder i Futer");
						btnHeaderFooterGet.setBounds(19, 249, 90, 23);
						btnHeaderFooterGet.setToolTipText("Ispisuje header i footer u data sekciji");
						btnHeaderFooterGet.setPreferredSize(new java.awt.Dimension(109, 23));
						btnHeaderFooterGet.addActionListener(this);
					}
					{
						btnSetFuterHeader = new JButton();
						panel1.add(btnSetFuterHeader);
						btnSetFuterHeader.setText("Podesi H i F");
						btnSetFuterHeader.setBounds(19, 278, 90, 23);
						btnSetFuterHeader.setPreferredSize(new java.awt.Dimension(109, 23));
						btnSetFuterHeader.addActionListener(this);
					}
					{
						btnChangePrice = new JButton();
						panel1.add(btnChangePrice);
						btnChangePrice.setText("Promeni cenu");
						btnChangePrice.setBounds(19, 307, 90, 23);
						// Expects "code;newPrice", which onChangePrice parses into an int and a
						// BigDecimal.
						btnChangePrice.setToolTipText("U polju parametar upisujemo kod artikla i novu cenu u formatu: kodartikla;novacena");
						btnChangePrice.setPreferredSize(new java.awt.Dimension(109, 23));
						btnChangePrice.addActionListener(this);
					}
					{
						btnAddArticle = new JButton();
						panel1.add(btnAddArticle);
						btnAddArticle.setText("Dodaj artikal");
						btnAddArticle.setBounds(19, 336, 90, 23);
						// onAddArticle reads five ';'-separated parts in the order code, tax
						// group, price, name, unit.
						btnAddArticle.setToolTipText("Dodaje novi artikal, u polje za parametre treba dodati podatke u sledecem formatu: kodArtikla;poreskaGrupa(A,G,D,d,E,Z,I,J,K);cena(primer:100.00);imeArtikla,jedinicaMere");
						btnAddArticle.setPreferredSize(new java.awt.Dimension(109, 23));
						btnAddArticle.addActionListener(this);
					}
					{
						btnShowArticleData = new JButton();
						panel1.add(btnShowArticleData);
						btnShowArticleData.setText("Prikazi artikal");
						btnShowArticleData.setBounds(19, 365, 90, 23);
						btnShowArticleData.setPreferredSize(new java.awt.Dimension(109, 23));
						btnShowArticleData.addActionListener(this);
					}
					{
						btnErase = new JButton();
						panel1.add(btnErase);
						btnErase.setText("Brise Artikal");
						btnErase.setBounds(19, 394, 90, 23);
						btnErase.setToolTipText("Brise artikal iz kase, u polje parametar treba upisati sifru artikla u kasi");
						btnErase.setPreferredSize(new java.awt.Dimension(109, 23));
						btnErase.addActionListener(this);
					}
					{
						btnAdditionalInfo = new JButton();
						panel1.add(btnAdditionalInfo);
						btnAdditionalInfo.setText("Dodatne Informacije");
						btnAdditionalInfo.setBounds(19, 452, 90, 23);
						btnAdditionalInfo.setToolTipText("Vraca dodatne informacije o danu");
						btnAdditionalInfo.setPreferredSize(new java.awt.Dimension(109, 23));
						btnAdditionalInfo.addActionListener(this);
					}
					{
						btnEraseAll = new JButton();
						panel1.add(btnEraseAll);
						btnEraseAll.setText("Brise Sve Artikle");
						btnEraseAll.setBounds(19, 423, 90, 23);
						btnEraseAll.setToolTipText("Brise sve artikle iz baze");
						btnEraseAll.setPreferredSize(new java.awt.Dimension(109, 23));
						btnEraseAll.addActionListener(this);
					}
					{
						btnInfoCurrentBill = new JButton();
						panel1.add(btnInfoCurrentBill);
						btnInfoCurrentBill.setText("Info o racunu");
						btnInfoCurrentBill.setBounds(126, 19, 97, 23);
						btnInfoCurrentBill.setPreferredSize(new java.awt.Dimension(109, 23));
						btnInfoCurrentBill.setToolTipText("Info o tekucem otvorenom racunu");
						btnInfoCurrentBill.addActionListener(this);
					}
					{
						btnInfoPeriod = new JButton();
						panel1.add(btnInfoPeriod);
						btnInfoPeriod.setText("Info za Period");
						btnInfoPeriod.setBounds(126, 47, 97, 23);
						// onInfoPeriod reads three ';'-separated parts: a start number, a type
						// character and an end number.
						btnInfoPeriod.setToolTipText("Info za zadati period, u polje za parametar treba uneti brojPocetnogFiskIzvestaja;tip;brojKrajnjegfiskalnogIzvestaja ");
						btnInfoPeriod.setPreferredSize(new java.awt.Dimension(109, 23));
						btnInfoPeriod.addActionListener(this);
					}
					{
						btnDateTime = new JButton();
						panel1.add(btnDateTime);
						btnDateTime.setText("Datum I Vreme");
						btnDateTime.setBounds(126, 75, 97, 23);
						btnDateTime.setToolTipText("Prikazuje trenutni datum i trenutno vreme iz kase");
						btnDateTime.setPreferredSize(new java.awt.Dimension(109, 23));
						btnDateTime.addActionListener(this);
					}
					{
						btnPrintDiagnose = new JButton();
						panel1.add(btnPrintDiagnose);
						btnPrintDiagnose.setText("Info Dijagnoza");
						btnPrintDiagnose.setBounds(126, 104, 97, 23);
						btnPrintDiagnose.setToolTipText("Vraca opste podatke o uredjaju");
						btnPrintDiagnose.setPreferredSize(new java.awt.Dimension(109, 23));
						btnPrintDiagnose.addActionListener(this);
					}
					{
						btnTestFiskMem = new JButton();
						panel1.add(btnTestFiskMem);
						btnTestFiskMem.setText("Test Fiskalne Mem");
						btnTestFiskMem.setPreferredSize(new java.awt.Dimension(109, 23));
						btnTestFiskMem.setToolTipText("Vraca broj slobodnih blokova u fiskalnoj memoriji");
						btnTestFiskMem.addActionListener(this);
					}
					{
						btnInfoTaxRates = new JButton();
						panel1.add(btnInfoTaxRates);
						btnInfoTaxRates.setText("Info Poreske stope");
						btnInfoTaxRates.setPreferredSize(new java.awt.Dimension(109, 23));
						btnInfoTaxRates.addActionListener(this);
					}
					{
						btnPib = new JButton();
						panel1.add(btnPib);
						btnPib.setText("Info PIB");
						btnPib.setPreferredSize(new java.awt.Dimension(109, 23));
						btnPib.addActionListener(this);
					}
					{
						btnProdajaInfo = new JButton();
						panel1.add(btnProdajaInfo);
						btnProdajaInfo.setText("Info Prodaja");
						btnProdajaInfo.setPreferredSize(new java.awt.Dimension(109, 23));
						// Only the first ';'-separated part is used as the register number.
						btnProdajaInfo.setToolTipText("Vraca registre koji opisuju prodaju iz operativne memorije stampaca, u polje parametar staviti broj registra (od 0 do 3)");
						btnProdajaInfo.addActionListener(this);
					}
					{
						btnLastPrinted = new JButton();
						panel1.add(btnLastPrinted);
						btnLastPrinted.setText("Zadnji odstampani dok");
						btnLastPrinted.setPreferredSize(new java.awt.Dimension(109, 23));
						btnLastPrinted.setToolTipText("Vraca broj zadnjeg odstampanog dokumenta, generalni brojac, odnosi se na sve dokumente");
						btnLastPrinted.addActionListener(this);
					}
					{
						btnLastBill = new JButton();
						panel1.add(btnLastBill);
						btnLastBill.setText("Zadnji odstampani dn izvestaj");
						btnLastBill.setPreferredSize(new java.awt.Dimension(109, 23));
						btnLastBill.setToolTipText("vraca broj zadnjeg odstampanog dnevnog izvestaja");
						btnLastBill.addActionListener(this);
					}
					{
						btnFiscalTransaction = new JButton();
						panel1.add(btnFiscalTransaction);
						btnFiscalTransaction.setText("Zadnja fiskalna transakcija");
						btnFiscalTransaction.setPreferredSize(new java.awt.Dimension(109, 23));
						btnFiscalTransaction.setToolTipText("Vraca info o zadnjoj fiskalnoj transakciji");
						btnFiscalTransaction.addActionListener(this);
					}
					{
						btnMemDump = new JButton();
						panel1.add(btnMemDump);
						btnMemDump.setText("Fisk Mem Dump");
						btnMemDump.setPreferredSize(new java.awt.Dimension(109, 23));
						btnMemDump.setToolTipText("Vraca sadrzinu lokacija iz fiskalne memorije");
						btnMemDump.addActionListener(this);
					}
					{
						btnSpaceLeft = new JButton();
						panel1.add(btnSpaceLeft);
						btnSpaceLeft.setText("FM preostalo mesta");
						btnSpaceLeft.setPreferredSize(new java.awt.Dimension(109, 23));
						btnSpaceLeft.addActionListener(this);
					}
					{
						btnUnused = new JButton();
						panel1.add(btnUnused);
						btnUnused.setText("Prvi neiskorisceni broj");
						btnUnused.setToolTipText("Vraca prvi neiskorisceni broj za artikal");
						btnUnused.setPreferredSize(new java.awt.Dimension(109, 23));
						btnUnused.addActionListener(this);
					}
					{
						btnTestInit = new JButton();
						panel1.add(btnTestInit);
						btnTestInit.setText("Test init");
						btnTestInit.setPreferredSize(new java.awt.Dimension(109, 23));
						btnTestInit.setToolTipText("Ovo je test koji bi trebalo da se pokrene pri startovanju programa i da detektuje da li je otvoren fiskalni isecak");
						btnTestInit.addActionListener(this);
					}
					{
						btnGetAllArticles = new JButton();
						panel1.add(btnGetAllArticles);
						btnGetAllArticles.setText("Svi Artikli iz stampaca");
						btnGetAllArticles.setPreferredSize(new java.awt.Dimension(109, 23));
						btnGetAllArticles.setToolTipText("Funkcija vraca sve artikle iz stampaca");
						btnGetAllArticles.addActionListener(this);
					}
				}
				{
					// Second column of buttons; like panel1 it uses flow layout, so the large x
					// offsets given to its buttons in setBounds have no effect.
					panel2 = new JPanel();
					jPanel1.add(panel2);
					panel2.setBounds(287, 77, 253, 503);
					panel2.setBorder(BorderFactory.createTitledBorder("Report funkcije"));
					{
						btnDijagnoza = new JButton();
						panel2.add(btnDijagnoza);
						btnDijagnoza.setText("Dijagnostika");
						btnDijagnoza.setBounds(279, 19, 90, 23);
						btnDijagnoza.setToolTipText("Izbacuje dijagnostiku stampaca na papiru");
						btnDijagnoza.setPreferredSize(new java.awt.Dimension(97, 23));
						btnDijagnoza.addActionListener(this);
					}
					{
						btnPaperUp = new JButton();
						panel2.add(btnPaperUp);
						btnPaperUp.setText("Roll 1");
						btnPaperUp.setBounds(279, 48, 90, 21);
						btnPaperUp.setToolTipText("Okrece glavnu traku");
						btnPaperUp.setPreferredSize(new java.awt.Dimension(97, 23));
						btnPaperUp.addActionListener(this);
					}
					{
						btnRollDown = new JButton();
						panel2.add(btnRollDown);
						btnRollDown.setText("Roll 2");
						btnRollDown.setBounds(279, 75, 90, 23);
						btnRollDown.setToolTipText("Okrece pomocnu traku");
						btnRollDown.setPreferredSize(new java.awt.Dimension(97, 23));
						btnRollDown.addActionListener(this);
					}
					{
						btnPrintText = new JButton();
						panel2.add(btnPrintText);
						btnPrintText.setText("Print Text");
						btnPrintText.setBounds(279, 133, 90, 23);
						btnPrintText.setToolTipText("U parametar upisati redove koji trba da se ispisu, odvajati ih sa ;");
						btnPrintText.setPreferredSize(new java.awt.Dimension(97, 23));
						btnPrintText.addActionListener(this);
					}
					{
						btnCut = new JButton();
						panel2.add(btnCut);
						btnCut.setText("Seci Papir");
						btnCut.setBounds(279, 104, 90, 23);
						btnCut.setToolTipText("Odseca papir");
						btnCut.setPreferredSize(new java.awt.Dimension(97, 23));
						btnCut.addActionListener(this);
					}
					{
						btnCloseTheDay = new JButton();
						panel2.add(btnCloseTheDay);
						btnCloseTheDay.setText("Zatvori dan");
						btnCloseTheDay.setBounds(279, 191, 90, 23);
						btnCloseTheDay.setPreferredSize(new java.awt.Dimension(97, 23));
						btnCloseTheDay.addActionListener(this);
					}
					{
						btnPeriodicniIzv = new JButton();
						panel2.add(btnPeriodicniIzv);
						btnPeriodicniIzv.setText("Per. izv. od-do");
						btnPeriodicniIzv.setBounds(279, 162, 90, 23);
						// The two dates are passed to the driver unchanged, with no format check
						// here.
						btnPeriodicniIzv.setToolTipText("Stampa periodicni izvestaj od datuma do datuma, u parametar treba upisati pocetni i krajnji datum respektabilno i to u formatu ddmmyy;ddmmyy");
						btnPeriodicniIzv.setPreferredSize(new java.awt.Dimension(97, 23));
						btnPeriodicniIzv.addActionListener(this);
					}
					{
						btnDaily = new JButton();
						panel2.add(btnDaily);
						btnDaily.setText("Presek stanja");
						btnDaily.setBounds(279, 220, 90, 23);
						btnDaily.setPreferredSize(new java.awt.Dimension(97, 23));
						btnDaily.addActionListener(this);
					}
					{
						btnOpenDrawer = new JButton();
						panel2.add(btnOpenDrawer);
						btnOpenDrawer.setText("Otvori kasu");
						btnOpenDrawer.setBounds(279, 249, 90, 23);
						btnOpenDrawer.setToolTipText("Otvara fioku uz kasu ako takva postoji");
						btnOpenDrawer.setPreferredSize(new java.awt.Dimension(97, 23));
						btnOpenDrawer.addActionListener(this);
					}
					{
						btnReportOperater = new JButton();
						panel2.add(btnReportOperater);
						btnReportOperater.setText("Report operater");
						btnReportOperater.setBounds(279, 278, 90, 23);
						btnReportOperater.setToolTipText("Stampa info po operaterima");
						btnReportOperater.setPreferredSize(new java.awt.Dimension(97, 23));
						btnReportOperater.addActionListener(this);
					}
					{
						btnReportArticle = new JButton();
						panel2.add(btnReportArticle);
						btnReportArticle.setText("Report Artikal");
						btnReportArticle.setPreferredSize(new java.awt.Dimension(97, 23));
						// The number is parsed before the handler's try block, so text that is not
						// a number leaves the handler without reaching the driver.
						btnReportArticle.setToolTipText("Stampa izvestaj o artiklima, u parametar treba upisati 1(stampa sve artikle iz kase) ili 0 (Stampa samo prodate artikle)");
						btnReportArticle.addActionListener(this);
					}
					{
						btnOpen = new JButton();
						panel2.add(btnOpen);
						// Routed to onLoad, which only checks whether a driver is loaded.
						btnOpen.setText("PrintTest");
						btnOpen.setPreferredSize(new java.awt.Dimension(97, 23));
						btnOpen.addActionListener(this);
					}
					{
						btnCommons = new JButton();
						btnCommons.addActionListener(this);
						panel2.add(btnCommons);
						btnCommons.setPreferredSize(new java.awt.Dimension(97, 23));
						// Given a component name as well as text, but dispatch still compares the
						// button by identity.
						btnCommons.setName("btnCommons");
						btnCommons.setText("Commons");
					}
				}
				{
					// Third column; like the other columns it uses flow layout, so the button
					// order here is the order of the add calls.
					panel3 = new JPanel();
					jPanel1.add(panel3);
					panel3.setBounds(546, 77, 136, 503);
					panel3.setBorder(BorderFactory.createTitledBorder("Hybrid funkcije"));
					{
						btnGetId = new JButton();
						panel3.add(btnGetId);
						btnGetId.setText("ID");
						btnGetId.setBounds(289, 464, 81, 23);
						btnGetId.setPreferredSize(new java.awt.Dimension(97, 23));
						btnGetId.addActionListener(this);
					}
					{
						btnFabricating = new JButton();
						panel3.add(btnFabricating);
						btnFabricating.setText("Fabricki broj");
						btnFabricating.setBounds(181, 457, 81, 23);
						btnFabricating.setPreferredSize(new java.awt.Dimension(97, 23));
						btnFabricating.addActionListener(this);
					}
					{
						btnInfoDevice = new JButton();
						panel3.add(btnInfoDevice);
						btnInfoDevice.setText("Info o uredjaju");
						btnInfoDevice.setPreferredSize(new java.awt.Dimension(97, 23));
						btnInfoDevice.setToolTipText("Prikazuje info o uredjaju");
						btnInfoDevice.addActionListener(this);
					}
					{
						btnBill = new JButton();
						panel3.add(btnBill);
						btnBill.setText("Izdaj Racun");
						btnBill.setPreferredSize(new java.awt.Dimension(97, 23));
						btnBill.addActionListener(this);
					}
					{
						btnCloseBill = new JButton();
						panel3.add(btnCloseBill);
						btnCloseBill.setText("Zatvori racun");
						btnCloseBill.setPreferredSize(new java.awt.Dimension(97, 23));
						btnCloseBill.addActionListener(this);
					}
					{
						btnIzdajRacun2 = new JButton();
						panel3.add(btnIzdajRacun2);
						btnIzdajRacun2.setText("Izdaj Racun Metod 2");
						btnIzdajRacun2.setPreferredSize(new java.awt.Dimension(97, 23));
						btnIzdajRacun2.setToolTipText("Metod 2 za izdavanje racuna");
						btnIzdajRacun2.addActionListener(this);
					}
					{
						btnPredracun = new JButton();
						panel3.add(btnPredracun);
						btnPredracun.setText("Predracun");
						btnPredracun.setPreferredSize(new java.awt.Dimension(97, 23));
						btnPredracun.addActionListener(this);
					}
				}
				{
					panel4 = new JPanel();
                    // A horizontal BoxLayout puts the driver buttons in one row in add order:
                    // Init, Close port, Test Sve, Automatizovani testovi.
                    BoxLayout panel4Layout = new BoxLayout(panel4, javax.swing.BoxLayout.X_AXIS);
					panel4.setLayout(panel4Layout);
					jPanel1.add(panel4);
					panel4.setBounds(10, 11, 672, 60);
					panel4.setBorder(BorderFactory.createTitledBorder("Ucitaj driver"));
					panel4.setDebugGraphicsOptions(DebugGraphics.BUFFERED_OPTION);
					{
						btnInit = new JButton();
						panel4.add(btnInit);
						btnInit.setText("Init");
						btnInit.setToolTipText("Ucitava drajver");
						btnInit.setPreferredSize(new java.awt.Dimension(119, 23));
						btnInit.addActionListener(this);
					}
					{
						btnClose = new JButton();
						panel4.add(btnClose);
						btnClose.setText("Close port");
						btnClose.addActionListener(this);
					}
					{
						btnTestAll = new JButton();
						panel4.add(btnTestAll);
						btnTestAll.setText("Test Sve");
						// Under BoxLayout these bounds are overridden; the button's place is set
						// by when it is added to panel4.
						btnTestAll.setBounds(73, 541, 99, 23);
						
						// Created inside the Test Sve block so that it is added right after that
						// button; its listener is registered before btnTestAll's, and this does
						// not affect dispatch.
						btnAutomatizovaniTestovi = new JButton("Automatizovani testovi");
						btnAutomatizovaniTestovi.addActionListener(this);
						panel4.add(btnAutomatizovaniTestovi);
						btnTestAll.addActionListener(this);
					}
				}
			}
			// Sizes the frame from jPanel1's preferred size, because the null layout cannot
			// compute one.
			pack();
		} catch (Exception e) {
			// Any exception while building is printed, and the frame is left with whatever
			// components were already added.
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// This check stands apart from the else-if chain below, so after onCommons returns the
		// chain is still tested and finds no match for this button.
		if(e.getSource().equals(btnCommons))
		{
			onCommons();
		}
		// The first branch whose button is the event source wins; each button maps to exactly one
		// handler. btnDatumIVreme goes to onDateTime, which shows the time on the device display,
		// while btnDateTime goes to onDateTime1, which reads the time into the Data area.
		if (e.getSource().equals(btnInit)) {
			onInit();
		} else if (e.getSource().equals(btnPaperUp)) {
			onRollUp();
		} else if (e.getSource().equals(btnRollDown)) {
			onRollDown();
		} else if (e.getSource().equals(btnCut)) {
			onCut();
		} else if (e.getSource().equals(btnBeep)) {
			onBeep();
		} else if (e.getSource().equals(btnDijagnoza)) {
			onDiagnose();
		} else if (e.getSource().equals(btnOperater)) {
			onOperaterInfo();
		} else if (e.getSource().equals(btnDisplayObrisi)) {
			onDisplayObrisi();
		} else if (e.getSource().equals(btnInfofiskis)) {
			oninfoFiskIs();
		} else if (e.getSource().equals(btnStatus)) {
			onStatus();
		} else if (e.getSource().equals(btnDisplay)) {
			onDisplay();
		} else if (e.getSource().equals(btnDatumIVreme)) {
			onDateTime();
		} else if (e.getSource().equals(btnPrintText)) {
			onPrintText();
		} else if (e.getSource().equals(btnHeaderFooterGet)) {
			onHeaderFooterGet();
		} else if (e.getSource().equals(btnSetFuterHeader)) {
			onSetHeaderFooterGet();
		} else if (e.getSource().equals(btnPeriodicniIzv)) {
			onGetPeriodical();
		} else if (e.getSource().equals(btnChangePrice)) {
			onChangePrice();
		} else if (e.getSource().equals(btnAddArticle)) {
			onAddArticle();
		} else if (e.getSource().equals(btnShowArticleData)) {
			onShowArticleData();
		} else if (e.getSource().equals(btnErase)) {
			onErase();
		} else if (e.getSource().equals(btnEraseAll)) {
			onEraseAll();
		} else if (e.getSource().equals(btnCloseTheDay)) {
			onCloseTheDay();
		} else if (e.getSource().equals(btnDaily)) {
			onDaily();
		} else if (e.getSource().equals(btnOpenDrawer)) {
			onOpenDrawer();
		} else if (e.getSource().equals(btnAdditionalInfo)) {
			onAdditionalInfo();
		} else if (e.getSource().equals(btnInfoCurrentBill)) {
			onInfoCurrentBill();
		} else if (e.getSource().equals(btnInfoPeriod)) {
			onInfoPeriod();
		} else if (e.getSource().equals(btnDateTime)) {
			onDateTime1();
		} else if (e.getSource().equals(btnReportOperater)) {
			onReportOperater();
		} else if (e.getSource().equals(btnPrintDiagnose)) {
			onPrintDiagnose();
		} else if (e.getSource().equals(btnGetId)) {
			onGetId();
		} else if (e.getSource().equals(btnFabricating)) {
			onFabricating();
		} else if (e.getSource().equals(btnReportArticle)) {
			onReportArticle();
		} else if (e.getSource().equals(btnTestFiskMem)) {
			onTestFiskMem();
		} else if (e.getSource().equals(btnInfoTaxRates)) {
			onInfoTaxRates();
		} else if (e.getSource().equals(btnPib)) {
			onPib();
		} else if (e.getSource().equals(btnProdajaInfo)) {
			onProdajaInfo();
		} else if (e.getSource().equals(btnLastPrinted)) {
			onLastPrinted();
		} else if (e.getSource().equals(btnLastBill)) {
			onLastBill();
		} else if (e.getSource().equals(btnFiscalTransaction)) {
			onFiscalTransaction();
		} else if (e.getSource().equals(btnMemDump)) {
			onMemDump();
		} else if (e.getSource().equals(btnSpaceLeft)) {
			onSpaceLeft();
		} else if (e.getSource().equals(btnInfoDevice)) {
			onInfoDevice();
		} else if (e.getSource().equals(btnBill)) {
			onPutBill();
		} else if (e.getSource().equals(btnUnused)) {
			onUnused();
		} else if (e.getSource().equals(btnCloseBill)) {
			onCloseBill();
		} else if (e.getSource().equals(btnIzdajRacun2)) {
			onBill2();
		} else if (e.getSource().equals(btnPredracun)) {
			onPredracun();
		} else if (e.getSource().equals(btnOpen)) {
			onLoad();
		} else if (e.getSource().equals(btnClose)) {
			onUnload();
		} else if (e.getSource().equals(btnTestAll)) {
			onTestAll();
		} else if (e.getSource().equals(btnTestInit)) {
			onBtnTestInit();
		} else if (e.getSource().equals(btnGetAllArticles)) {
			onbtnGetAllArticles();
		} else if (e.getSource().equals(btnAutomatizovaniTestovi)) {
			
			// The automated tests need a loaded driver, the same as every other handler.
			if(driver == null)
			{
				JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
						"Greska", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Wraps the current FP550Driver in a new PzDeviceDriver on every click and keeps it in
			// drviceDriver, so each suite window gets its own wrapper around the same driver.
			drviceDriver = new PzDeviceDriver(driver);
			TestCaseSuite tsc = new TestCaseSuite(drviceDriver);
			tsc.setVisible(true);
		}
	
		
	}
	
	/**
	 * Opens a separate window hosting CommonsPanel over a new PzDeviceDriver wrapper for the
	 * loaded driver.
	 */
	private void onCommons()
	{
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// A plain JFrame hides rather than exits when closed, so closing this window leaves the
		// test panel running.
		JFrame frame = new JFrame();
		FP550Driver fp550Driver = driver;
		PzDeviceDriver deviceDriver = new PzDeviceDriver(fp550Driver);
	    
		CommonsPanel cp = new CommonsPanel(deviceDriver);
		frame.add(cp);
		frame.pack();
		frame.setVisible(true);
		
	}
	
	/**
	 * Reads every article from the printer and prints the vector to standard output instead of the
	 * Data area.
	 */
	private void onbtnGetAllArticles() {

		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		// Starts as an empty vector, so if the driver call throws, "[]" is still printed.
		Vector<String> articles = new Vector<String>();
		try {
			articles = driver.GetArticlesFromFP();

		} catch (Exception e) {

			e.printStackTrace();
		}
		
		System.out.println(articles);
		
	}

	/**
	 * Runs the driver's own self test; nothing is written to the Data area here, so its output can
	 * appear only through the listener or in printed stack traces.
	 */
	private void onBtnTestInit() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		try {
			driver.testDriver();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls a fixed series of driver operations. Each setData replaces the Data area, so only the
	 * last non-null result stays visible. The first exception stops the rest of the series and is
	 * only printed.
	 */
	private void onTestAll() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		try {
			setData(driver.ArticleGetFirstUnusedNumber());
			setData(driver.InfoFiscalMemorySpaceLeft());
			setData(driver.InfoFiscalTransactionStatus());
			setData(driver.InfoLastBill());
			setData(driver.InfoNumberOnLastPrintedDocument());
			setData(driver.InfoPIB());
			setData(driver.InfoTaxRates());
			setData(driver.TestFiscalmemory());
			setData(driver.InfoDateTime());
			setData(driver.InfoCurrentBill());
			setData(driver.InfoAmountP());
			setData(driver.DrawerOpen());
			@SuppressWarnings("unused")
			int articleCode=0;
			articleCode=566;
			@SuppressWarnings("unused")
			double price=0;
			price=123.12;
			@SuppressWarnings("unused")
			char itemTaxGroup=0;
			itemTaxGroup='d';
			@SuppressWarnings("unused")
			String itemName=null;
			itemName="tst 566";
			@SuppressWarnings("unused")
			String unit=null;
			// Sets the price of article 1 to 1 on the device.
			setData(driver.ArticleChangePrice(1, new BigDecimal(1)));
			setData(driver.HeaderGet());
			setData(driver.FooterGet());
			setData(driver.DisplayErase());
			setData(driver.DisplayShowText("test1", "test2"));
			setData(driver.InfoStatusDeviceRegisterWait());
			setData(driver.InfoCurrentBill());
			setData(driver.InfoOperaterInfo(1));
			setData(driver.Beep());
			setData(driver.PaperRollSecond());
			setData(driver.PaperRollMain());
			Vector<String> test = new Vector<String>();
			test.add("Test uspesan");
			// Prints one line, "Test uspesan", on the printer; this is the last call of the
			// series.
			setData(driver.PrintText(test));
			
			
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints a pre-bill for the test bill returned by TestDialogBill, with a fixed title and a
	 * fixed footer line.
	 */
	private void onPredracun() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
	    // The value from TestDialogBill.getBillTest is cast to CashRegisterBill, and the cast
	    // fails at runtime if it returns another type.
	    CashRegisterBill bill = (CashRegisterBill)TestDialogBill.getBillTest();
		 
		 try {
			// A failure is only printed, and no dialog tells the user.
			driver.PrintPreBill(bill, "PREDRACUN", "Donesite ovaj predracun i dobicete racun");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Issues a bill step by step: a new bill, two fixed articles, then printing with fixed values.
	 * Each step is followed by a three-second pause.
	 */
	private void onBill2() {
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			driver.NewBill();
			// The sleeps run on the thread that delivered the click, so the window stops
			// repainting and responding for at least nine seconds during this method.
			Thread.currentThread().sleep(3000);
			// new BigDecimal(11.05D) carries the exact binary value of the double, which is a long
			// decimal slightly different from 11.05; the string constructor used for "100" keeps
			// its digits exactly.
			driver.AddArticle(123, "tst 123", new BigDecimal("100"), new BigDecimal(11.05D) , "12345Asd", 'd',"");
			Thread.currentThread().sleep(3000);
			driver.AddArticle(134, "tst 134", new BigDecimal("1100"), new BigDecimal(11.05D) , "12345Asd", 'd',"");
			Thread.currentThread().sleep(3000);
			
			// If any earlier step throws, this call is skipped and the exception is only printed.
			driver.PrintBill("00000", "1", "0000", new BigDecimal("100"), new BigDecimal("110"), new BigDecimal("0"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes a total from the current bill, sends it as a 'P' payment, and then closes the bill.
	 */
	private void onCloseBill() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		try {
			// Splits the first line of InfoCurrentBill on commas; field 0 is skipped by the loop
			// below.
			String[] temps = ((String)driver.InfoCurrentBill().get(0)).split(",");
			int sum = 0;
			for(int i=1;i<temps.length;i++)
			{
				// Each field loses its first character and its last two before parsing. For
				// example, the line "7,A1200,B0300" gives "12" and "03", a sum of 15 and, after
				// the 9 below, 24. A field that does not parse to an integer throws, and the bill
				// is neither totalled nor closed.
				sum+=Integer.parseInt(temps[i].substring(1, temps[i].length()-2));
			}
			// A fixed 9 is added to the parsed sum before it is sent as the total.
			sum += 9;
			// InfoCurrentBill is requested a second time here just to show it, so the device is
			// queried twice.
			appendData(driver.InfoCurrentBill());
			appendData(driver.BillTotal('P', new BigDecimal(sum)));
			// Runs only if BillTotal did not throw, because both calls share the same try block.
			driver.BillClose();
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the first unused article number to the Data area.
	 */
	private void onUnused() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			appendData(driver.ArticleGetFirstUnusedNumber());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the test bill from TestDialogBill through the driver's single-call PrintBill.
	 */
	private void onPutBill() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
	    CashRegisterBill bill = (CashRegisterBill)TestDialogBill.getBillTest();
	    
	    bill.getArticles();
		 
		 try {
			 // Unlike most handlers, a failure here is shown in an error dialog as well as
			 // printed.
			 driver.PrintBill(bill);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, 
					e.getMessage(),				
					"Greska", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the device info in a message dialog instead of the Data area.
	 */
	private void onInfoDevice() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		 // getDeviceInfo is called outside any try block, so it declares no checked exception, and
		 // anything unchecked it throws reaches the event dispatcher.
		 JOptionPane.showMessageDialog(this, driver.getDeviceInfo());		
		
	
	}

	private void onSpaceLeft() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Adds the remaining fiscal memory space to whatever the Data area already shows.
			appendData(driver.InfoFiscalMemorySpaceLeft());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onMemDump() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			
			// Expects "start;count". For example, "100;16" reads 16 locations from address 100. If
			// the second part is missing, the index error is caught and printed and nothing is
			// requested.
			String[] texts  = textParameter.getText().split(";");
			int startAddress =  Integer.parseInt(texts[0]);
			int count = Integer.parseInt(texts[1]);
			
			appendData(driver.InfoFiscalMemoryDump(startAddress, count));
			
			
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onFiscalTransaction() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Errors go to a dialog showing the exception message and are not printed.
			appendData(driver.InfoFiscalTransactionStatus());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(),
					"Greska", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onLastBill() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Adds the driver's last-bill information to the Data area.
			appendData(driver.InfoLastBill());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	private void onLastPrinted() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// Adds the number of the last printed document to the Data area.
			appendData(driver.InfoNumberOnLastPrintedDocument());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	private void onProdajaInfo() {
		
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			
			// Only the first part is used, so "2;x" asks for register 2; text that is not a number
			// throws NumberFormatException, which is caught and printed.
			String[] texts = textParameter.getText().split(";");
			int reg = Integer.parseInt(texts[0]);
			appendData(driver.InfoOnSellingsFromOperatngMemory(reg));
						
		} catch (HeadlessException e) {			
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPib() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// Adds the PIB reported by the device to the Data area.
			appendData(driver.InfoPIB());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onInfoTaxRates() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// Adds the device's tax rates to the Data area.
			appendData(driver.InfoTaxRates());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onTestFiskMem() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// Adds the fiscal memory test result to the Data area.
			appendData(driver.TestFiscalmemory());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onReportArticle() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		// Parsed outside the try block, so an empty or non-numeric field throws out of
		// actionPerformed before the driver is called. For example, "1;x" gives 1.
		String[] texts  = textParameter.getText().split(";");
		int articleNr = Integer.parseInt(texts[0]);
			
		
		try {
			appendData(driver.ReportArticle(articleNr));
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onFabricating() {

		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		// Shows the factory number in a dialog; this call has no try block.
		JOptionPane.showMessageDialog(this, driver.getFabricatingNr());
	}

	private void onGetId() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Shows the device id in a dialog; a failure is only printed.
			JOptionPane.showMessageDialog(this, driver.getDeviceId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPrintDiagnose() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Reads diagnostic data into the Data area, whereas onDiagnose calls PrintDiagnose
			// through the Dijagnostika button.
			appendData(driver.InfoDiagnose());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onReportOperater() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Adds the operator report result to the Data area.
			appendData(driver.ReportOperater());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDateTime1() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Reads the device date and time into the Data area; onDateTime instead shows them on
			// the device display.
			appendData(driver.InfoDateTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onInfoPeriod() {
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Expects "start;type;end". For example, "10;A;20" gives closure1 10, type 'A' and
			// closure2 20.
			String[] texts= textParameter.getText().split(";");
			
			
// Prvi Broj
			int closure1 = Integer.parseInt(texts[0]);
			
			// Only the first character of the second part is used; an empty second part throws and
			// the request is not sent.
			char type = texts[1].charAt(0);
			int closure2 = Integer.parseInt(texts[2]);
			// The three values are passed in the same order they appear in the field.
			appendData( driver.InfoDailyPeriod(closure1, type, closure2));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onInfoCurrentBill() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// Replaces the Data area with the current bill information; an error is shown in a
			// dialog.
			setData(driver.InfoCurrentBill());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(),
					"Greska", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onAdditionalInfo() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Replaces the Data area with the result of InfoAmountP.
			setData(driver.InfoAmountP());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onOpenDrawer() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Opens the drawer and replaces the Data area with the driver's reply.
			setData(driver.DrawerOpen());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDaily() {

		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// The Presek stanja button calls CloseTheWithoutWritingToFiscalMemory, a different
			// driver call from CloseTheDay, which Zatvori dan uses.
			setData(driver.CloseTheWithoutWritingToFiscalMemory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onCloseTheDay() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Called as soon as the button is clicked, with no confirmation step.
			setData(driver.CloseTheDay());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onEraseAll() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Erases all articles as soon as the button is clicked, with no confirmation step.
			setData(driver.ArticleEraseAll());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onErase() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// The whole field must be one number; "12;x" is not split and fails to parse, so
			// nothing is erased.
			int articleCode = Integer.parseInt(textParameter.getText());
			setData( driver.ArticleErase(articleCode));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onShowArticleData() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// The whole field is parsed as one article code, the same way as in onErase.
			int articleCode = Integer.parseInt(textParameter.getText());
			setData( driver.ArticleNumber(articleCode));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onAddArticle() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// Needs five ';'-separated parts. For example, "566;d;123.12;tst 566;kom" gives code
			// 566, tax group 'd', price 123.12, name "tst 566" and unit "kom". With fewer parts an
			// index error is caught and nothing is defined.
			String[] texts = textParameter.getText().split(";");
			int articleCode = Integer.parseInt(texts[0]);
			// The price comes from the third part and the tax group from the second, which is the
			// order the field uses, not the order of the ArticleDefine arguments.
			BigDecimal price = new BigDecimal(texts[2]);
			char itemTaxGroup = texts[1].charAt(0);
			String itemName = texts[3];
			String unit = texts[4];
			
			
			appendData(driver.ArticleDefine(articleCode, itemTaxGroup, price, itemName, unit));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onChangePrice() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// For example, "566;99.90" gives code 566 and an exact BigDecimal price of 99.90,
			// because it is built from a string.
			String[] texts= textParameter.getText().split(";");
			int articleCode = Integer.parseInt(texts[0]);
			BigDecimal newPrice = new BigDecimal(texts[1]);
			appendData(driver.ArticleChangePrice(articleCode, newPrice));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onGetPeriodical() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			String[] texts = textParameter.getText().split(";");
			// With no ';' in the field, texts[1] throws and no report is printed.
			appendData( driver.ReportPeriodical(texts[0], texts[1]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes empty text to header lines '0' to '5' and footer lines '6' to '9', adding each reply
	 * to the Data area.
	 */
	private void onSetHeaderFooterGet() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			appendData(driver.HeaderSet('0', ""));
			appendData(driver.HeaderSet('1', ""));
			appendData(driver.HeaderSet('2', ""));
			appendData(driver.HeaderSet('3', ""));
			appendData(driver.HeaderSet('4', ""));
			appendData(driver.HeaderSet('5', ""));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A separate try block, so a failure while setting the header does not stop the footer
		// attempts; within each block, the first failure skips the remaining lines.
		try {
			appendData(driver.FooterSet('6', ""));
			appendData(driver.FooterSet('7', ""));
			appendData(driver.FooterSet('8', ""));
			appendData(driver.FooterSet('9', ""));
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		
	}

	private void onHeaderFooterGet() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
	
		try {
			// Clears the Data area first so that only the header followed by the footer is shown.
			textData.setText("");
			appendData(driver.HeaderGet());
			appendData(driver.FooterGet());
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	private void onPrintText() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		
		try {
			// Each ';'-separated part becomes one printed line, so "Red 1;Red 2" prints two lines.
			// String.split drops trailing empty parts, so "a;;" prints one line, and an empty
			// field gives one empty line.
			String[] texts = textParameter.getText().split(";");
			Vector<String> text = new Vector<String>();
			
			for(int i = 0;i<texts.length;i++)
			{
				text.add(texts[i]);
			}
			
			appendData(driver.PrintText(text));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDateTime() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// Shows the date and time on the device display and adds the reply to the Data area.
			appendData(driver.DisplayShowDateAndTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDisplay() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// With one part the lower line is sent empty, and parts after the second are ignored.
			// An empty field splits to a single "" and both lines are sent empty.
			String[] texts = textParameter.getText().split(";");
			if(texts.length <2)
			{
				appendData(driver.DisplayShowText(texts[0], ""));
			}
			else
			{
				appendData(driver.DisplayShowText(texts[0], texts[1]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onStatus() {
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			
			// Writes a heading into the Data area and then adds the status reply below it.
			textData.setText(
					"Vracena informacija predstavlja bajt\npo bajt zapis koji je dekodovan\nu polju Inofs\n");
			appendData(driver.InfoStatusDeviceRegisterWait());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void oninfoFiskIs() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// Writes a heading into the Data area and then adds the current bill reply below it.
			textData.setText(
					"Evidentirani iznos po poreskim stopama odvojen zarezom\n");
			appendData(driver.InfoCurrentBill());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void onDisplayObrisi() {
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// Clears the device display and replaces the Data area with the reply.
			setData(driver.DisplayErase());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onOperaterInfo() {
		// Clears the Data area before the driver check, so it is emptied even when the error
		// dialog is shown.
		textData.setText("");
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		int brojOperatera = 0;
		try {
			// The whole field is one operator number; the tooltip gives the range 1 to 8.
			brojOperatera = Integer.parseInt(textParameter.getText());
			// A blank first line leaves the Data area empty. Otherwise the operator info is
			// requested a second time for splitting, so the device is queried twice.
			if(!((String)driver.InfoOperaterInfo(brojOperatera).get(0)).trim().equals(""))
			{

				// Needs at least six comma-separated fields, labelled in order below; with fewer,
				// an index error is caught and the Data area stays empty.
				String[] abc = ((String)driver.InfoOperaterInfo(brojOperatera).get(0)).split(",");
				String a ="Broj operatera: "+String.valueOf(brojOperatera)+"\n";
				a += "Broj fiskalnih isecaka: "+abc[0]+"\n";
				a += "Otvorene prodaje;iznos: "+abc[1]+"\n";
				a += "Broj popusta;iznos    : "+abc[2]+"\n";
				a += "Broj dodataka na cenu;iznos: "+abc[3]+"\n";
				a += "Broj korekcija; iznos : "+abc[4]+"\n";
				a += "Ime operatera         : "+abc[5]+"\n";
				
				textData.setText(a);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}

	private void onDiagnose() {
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// Calls PrintDiagnose and replaces the Data area with the reply.
			setData(driver.PrintDiagnose());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onBeep() {
		
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// Sounds the device beep and replaces the Data area with the reply.
			setData(driver.Beep());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}

	private void onCut() {
		
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}
		
		try {
			// Cuts the paper and replaces the Data area with the reply.
			setData(driver.PaperCut());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void onRollDown() {
		
		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// The Roll 2 button advances the second roll through PaperRollSecond.
			setData(driver.PaperRollSecond());
		} catch (Exception e) {

			e.printStackTrace();
		}
		
	
		
	}

	private void onRollUp() {

		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
		try {
			// The Roll 1 button advances the main roll through PaperRollMain.
			setData(driver.PaperRollMain());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	private void onInit() {

		// Stops the existing driver before the field is overwritten, so pressing Init again
		// replaces the driver instead of leaving two running.
		if(driver != null)
		{
			driver.stopDriver();
		}
		// The same fsmListener is passed on every Init, so messages from each new driver go to the
		// Infos area.
		driver = PzSetupPanel.getFp550Driver(null, "c:\\temp1", fsmListener);
		
	}

	private void onLoad() {

		if(driver == null)
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
			return ;
		}

		
	}

	private void onUnload() {

		// Stops the driver and clears the field, so every later handler shows the error dialog
		// until Init is pressed again; if no driver is loaded, only the dialog appears.
		if(driver != null)
		{
			driver.stopDriver();
			driver = null;
		}
		else
		{
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!",
					"Greska", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Replaces the Data area with one line per element, while a null vector leaves the current
	 * text unchanged; for example, ["x","y"] shows "x\ny\n".
	 */
	private void setData(Vector<String> data) {
		if(data !=null)
		{
			textData.setText("");
			for (int i = 0; i < data.size(); i++) {
				textData.append(data.get(i) + "\n");
			}
		}
		
	}
	
	/**
	 * Adds one line per element after the existing text, but a null vector clears the Data area,
	 * the opposite of setData's handling of null.
	 */
	private void appendData(Vector<String> data) {
		if(data !=null)
		{
			for (int i = 0; i < data.size(); i++) {
				textData.append(data.get(i) + "\n");
			}
		}
		else
		{
			textData.setText("");
		}
		
	}
	
	public static void main(String[] args)
	{
		 
		// The frame is created and shown on the Swing event thread through invokeLater.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				TestPanel testPanel= new TestPanel();
				testPanel.setVisible(true);
				// EXIT_ON_CLOSE on this frame ends the whole program when it closes, including any
				// Commons or test suite windows opened from it.
				testPanel.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);		
			}
		});
		
	}
}
