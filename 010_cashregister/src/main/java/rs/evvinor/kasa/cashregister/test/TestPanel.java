/*
 * A Swing test window for an FP600 fiscal printer driver. Each button click goes through
 * actionPerformed to a handler, and the handler calls one or more driver methods. Returned string
 * vectors are written into the Data area, either replacing its text (setData) or adding to it
 * (appendData). The driver field stays null until Init, and most handlers check it first and show
 * an error dialog if it is missing. Info messages come back through fsmListener, which is handed
 * to the driver when it is created, and they replace the Infos area. Operation parameters come
 * from one shared text field, usually split on ';'.
 */
package rs.evvinor.kasa.cashregister.test;

import java.awt.BorderLayout;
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
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

import rs.evvinor.kasa.cashregister.intraster.fp600.FP600Driver;
import rs.evvinor.kasa.cashregister.intraster.fp600.gui.PzSetupPanelFP600;
import rs.evvinor.msg.device.interfaces.FsmListener;

/**
 * The frame is its own ActionListener: initGUI registers this instance on every button, so all
 * clicks arrive at actionPerformed and are told apart by their source object.
 */
public class TestPanel extends JFrame implements ActionListener {

	private JPanel jPanel1;
	private JButton btnDijagnoza;
	private JButton btnBeep;
	private JButton btnCut;
	private JButton btnRollDown;
	private JButton btnPaperUp;
	private JButton btnHeaderFooterGet;
	private JButton btnAddArticle;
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
	private JTextArea textInfos;
	private JTextArea textData;
	private JButton btnInit;
	
	/**
	 * Null means "not loaded"; onInit assigns it, onUnload stops it and sets it back to null, and
	 * every guard that shows the error dialog relies on this convention.
	 */
	FP600Driver driver;
	
	Logger logger;
	
	/**
	 * Built in the constructor and passed to the driver factory in onInit, so the driver reports
	 * its info messages through this one object for the window's lifetime.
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

	private JTextField textParameter;

	private JButton btnDisplay;

	private JButton btnErase;

	private JButton btnCloseTheDay;

	private JButton btnGetAllArticles;

	private JScrollPane scrollPane;

	private JScrollPane scrollPane_1;

	private JButton btnAutomatizovaniTestovi;

	private JButton btnOtvoriRacun;
	

	/**
	 * The order matters: the look and feel is set before any component exists, so every widget
	 * built in initGUI uses it. If that fails, only a stack trace is printed and the default look
	 * is kept.
	 */
	@SuppressWarnings("static-access")
	public TestPanel() {
		
		try {
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// The listener only reaches the driver through onInit, which needs a button click after
		// initGUI, so textInfos already exists whenever onInfo runs.
		fsmListener = new FsmListener() {
			
			// Each message element is joined with a trailing newline and the result replaces the
			// whole Infos area; for example ["A","B"] becomes "A\nB\n", and an empty vector clears
			// it.
			public void onInfo(Vector<String> message) {
				String info = "";
				for (int i = 0; i < message.size(); i++) {
					info += message.get(i) + "\n";
				}
				
				textInfos.setText(info);
			}
		};
		
	
		// Every component, including textInfos used by the listener above, is created here; a
		// failure inside is only printed, leaving a partially built window.
		initGUI();
	}
	
	/**
	 * Builds the whole window. jPanel1 uses absolute positioning, so its direct children (the two
	 * scroll panes, the parameter field and label, and panels 1-4) are placed by setBounds. The
	 * four inner panels keep their own layout managers.
	 */
	private void initGUI() {
		try {
			
			setTitle("Fp600 test");
			jPanel1 = new JPanel();
			getContentPane().add(jPanel1, BorderLayout.CENTER);
			// With a null layout, pack() cannot compute the panel's size from its children, so the
			// preferred size set next is what gives the frame its 1079x624 content area.
			jPanel1.setLayout(null);
			jPanel1.setPreferredSize(new java.awt.Dimension(1079, 624));
			
			{
				scrollPane = new JScrollPane();
				scrollPane.setBounds(692, 11, 371, 359);
				jPanel1.add(scrollPane);
				{
					textData = new JTextArea();
					scrollPane.setViewportView(textData);
					textData.setBorder(BorderFactory.createTitledBorder("Data"));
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
					textInfos.setBorder(BorderFactory.createTitledBorder("Infos"));
					textInfos.setOpaque(false);
				}
					
				
			}
			{
				// The single input shared by every handler that takes parameters; each handler
				// parses it in its own format, and most split it on ';'.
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
				panel1 = new JPanel();
				jPanel1.add(panel1);
				// panel1 keeps JPanel's default FlowLayout, so its buttons are placed in the order
				// they are added and sized by their preferred size. The setBounds calls on them
				// are replaced at layout time. At 267 wide with 109-wide buttons and 5-pixel gaps,
				// two buttons fit per row (5+109+5+109+5=233), while a third would need 347.
				panel1.setBounds(10, 77, 267, 503);
				panel1.setBorder(BorderFactory.createTitledBorder("Info Funkcije"));
				{
					btnBeep = new JButton();
					panel1.add(btnBeep);
					btnBeep.setText("Beep");
					btnBeep.setBounds(19, 47, 90, 23);
					
					btnBeep.setToolTipText("Aktivira zvucni ton");
					// This preferred size, not the setBounds just above, is what FlowLayout uses
					// for the button.
					btnBeep.setPreferredSize(new java.awt.Dimension(109, 23));
					btnBeep.addActionListener(this);
				}
				{
					btnOperater = new JButton();
					panel1.add(btnOperater);
					btnOperater.setText("Op Info");
					btnOperater.setBounds(19, 75, 90, 23);
					
					btnOperater.setToolTipText("U parametar upisati broj operatera 1 - 8");
					btnOperater.setPreferredSize(new java.awt.Dimension(109, 23));
					// Like setBounds, this size is replaced once the panel lays out its children.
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
					
					btnChangePrice.setToolTipText("U polju parametar upisujemo kod artikla i novu cenu u formatu: kodartikla;novacena");
					btnChangePrice.setPreferredSize(new java.awt.Dimension(109, 23));
					btnChangePrice.addActionListener(this);
				}
				{
					btnAddArticle = new JButton();
					panel1.add(btnAddArticle);
					btnAddArticle.setText("Dodaj artikal");
					btnAddArticle.setBounds(19, 336, 90, 23);
					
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
					btnDijagnoza.setPreferredSize(new java.awt.Dimension(97,23));
					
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
					btnReportArticle.setToolTipText("Stampa izvestaj o artiklima, u parametar treba upisati 1(stampa sve artikle iz kase) ili 0 (Stampa samo prodate artikle)");
					btnReportArticle.addActionListener(this);
				}
				{
					btnOpen = new JButton();
					panel2.add(btnOpen);
					btnOpen.setText("PrintTest");
					btnOpen.setPreferredSize(new java.awt.Dimension(97, 23));
					btnOpen.addActionListener(this);
				}
			}
			{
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
				{
					btnOtvoriRacun = new JButton();
					panel3.add(btnOtvoriRacun);
					btnOtvoriRacun.setText("Otvori racun");
					btnOtvoriRacun.setPreferredSize(new java.awt.Dimension(97, 23));
					btnOtvoriRacun.addActionListener(this);
				}
			
			}
			{
				panel4 = new JPanel();
				// BoxLayout along the X axis lines up Init, Close port, Test Sve and the
				// automated-tests button in a row, in the order they are added.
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
					// Under BoxLayout these bounds are replaced during layout, as with the other
					// explicit bounds inside the inner panels.
					btnTestAll.setBounds(73, 541, 99, 23);
					
				}
				{
					// This button's branch in actionPerformed only checks that a driver is loaded.
					btnAutomatizovaniTestovi = new JButton("Automatizovani testovi");
					btnAutomatizovaniTestovi.addActionListener(this);
					panel4.add(btnAutomatizovaniTestovi);
				}
				// btnTestAll gets its listener here, after the last button is added; it still
				// dispatches to onTestAll like any other button.
				btnTestAll.addActionListener(this);
			}
			
			// Sizes the frame from the preferred sizes, chiefly jPanel1's 1079x624, because the
			// content pane's children have no layout-derived size of their own.
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the event source with one else-if chain; the first matching button wins and
	 * each button maps to exactly one handler. Names do not always match: btnOpen (labelled
	 * PrintTest) goes to onLoad, btnClose goes to onUnload, btnPaperUp to onRollUp, and
	 * btnDatumIVreme and btnDateTime go to two different handlers.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if ( e.getSource().equals(btnInit) ) {
			onInit();
		} else if ( e.getSource().equals( btnPaperUp ) ) {
			onRollUp();			
		} else if ( e.getSource().equals(btnRollDown) ) {
			onRollDown();			
		} else if ( e.getSource().equals( btnCut ) ) {
			onCut();			
		} else if ( e.getSource().equals( btnBeep ) ) {
			onBeep();			
		} else if ( e.getSource().equals( btnDijagnoza ) ) {
			onDiagnose();			
		} else if ( e.getSource().equals(btnOperater)) {
			onOperaterInfo();
		} else if ( e.getSource().equals(btnDisplayObrisi)) {
			onDisplayObrisi();
		} else if (e.getSource().equals(btnInfofiskis)) {
			oninfoFiskIs();
		} else if (e.getSource().equals(btnStatus)) {
			onStatus();
		} else if (e.getSource().equals(btnDisplay)) {
			onDisplay();
		} else if (e.getSource().equals(btnDatumIVreme)){
			onDateTime();
		} else if (e.getSource().equals(btnPrintText)) {
			onPrintText();
		} else if (e.getSource().equals(btnHeaderFooterGet)){
			onHeaderFooterGet();
		} else if (e.getSource().equals(btnSetFuterHeader)){
			onSetHeaderFooterGet();
		} else if (e.getSource().equals(btnPeriodicniIzv)){
			onGetPeriodical();
		} else if (e.getSource().equals(btnChangePrice)){
			onChangePrice();
		} else if (e.getSource().equals(btnAddArticle)){
			onAddArticle();
		} else if (e.getSource().equals(btnShowArticleData)){
			onShowArticleData();
		} else if (e.getSource().equals(btnErase)){
			onErase();
		}else if (e.getSource().equals(btnEraseAll)){
			onEraseAll();
		} else if (e.getSource().equals(btnCloseTheDay)){
			onCloseTheDay();
		} else if (e.getSource().equals(btnDaily)) {
			onDaily();
		} else if (e.getSource().equals(btnOpenDrawer)) {
			onOpenDrawer();
		}else if (e.getSource().equals(btnAdditionalInfo)) {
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
		} else if (e.getSource().equals(btnPredracun)){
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
		} else if (e.getSource().equals(btnOtvoriRacun)) {
			onOpenBill();
		} else if(e.getSource().equals(btnAutomatizovaniTestovi)) {
			// The branch ends after the guard; with a loaded driver, this button produces no
			// further action.
			if(driver == null) {
				JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	/**
	 * The result goes to standard output, not the Data area. If GetArticlesFromFP throws, articles
	 * keeps its empty starting vector, so "[]" is printed.
	 */
	private void onbtnGetAllArticles() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Vector<String> articles = new Vector<String>();
		
		try {
			articles = driver.GetArticlesFromFP();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(articles);
	}

	/**
	 * Runs the driver's self test; nothing is shown in the window, and a failure is only printed.
	 */
	private void onBtnTestInit() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			driver.testDriver();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a fixed sequence, queries first and then device actions, all inside one try block. The
	 * first exception stops every call after it. Because setData replaces the area on each
	 * non-null reply, the Data area shows only the last non-null result when the method finishes.
	 */
	private void onTestAll() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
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
			
			// Most results go through setData, which replaces the whole text area with each reply,
			// so the text area ends up showing output from PrintText alone.
			setData(driver.DrawerOpen());
			// This is a write, not a query: it sets the price of article 1 to 1 on the device. new
			// BigDecimal(1.0) has value 1 with scale 0.
			setData(driver.ArticleChangePrice(1, new BigDecimal(1.0)));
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
			// PrintText receives a one-line vector, so exactly one line of text is sent for
			// printing.
			Vector<String> test = new Vector<String>();
			test.add("Test uspesan");
			setData(driver.PrintText(test));
			
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPredracun() {
		
	}

	/**
	 * Opens a new bill, adds two articles and prints the bill, with a 3-second sleep between
	 * steps. Since it runs on the Swing event thread, the window does not repaint or respond for
	 * about nine seconds. Any exception skips the remaining steps.
	 */
	private void onBill2() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			driver.NewBill();
			
			// Thread.sleep is static, so the currentThread() call has no effect; the pause comes
			// from sleep alone.
			Thread.currentThread(); Thread.sleep(3000);
			
			// new BigDecimal(double) carries the double's exact binary value. 100.0 becomes
			// exactly 100, while 11.05 becomes a value that differs from 11.05 in its far digits.
			driver.AddArticle(123, "tst 123", new BigDecimal(100.0), new BigDecimal(11.05), "12345Asd", 'd', "");
			
			Thread.currentThread(); Thread.sleep(3000);
			
			driver.AddArticle(134, "tst 134", new BigDecimal(1100.0), new BigDecimal(11.05), "12345Asd", 'd', "");
			
			Thread.currentThread(); Thread.sleep(3000);
			
			// The final three amounts are 100, 110 and 0, built the same way from double literals.
			driver.PrintBill("00000", "1", "0000", new BigDecimal(100.0), new BigDecimal(110.0), new BigDecimal(0.0));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes a total from the current bill, sends it with BillTotal and then closes the bill.
	 * The first reply element is split on commas and element 0 is skipped. Each remaining field
	 * loses its first character and last two characters, is parsed as an int and added to the sum,
	 * and then 9 is added. For example "a,x12yz,x30yz" gives 12+30+9=51. A short or non-numeric
	 * field, or an empty reply, throws, and then neither BillTotal nor BillClose runs.
	 */
	private void onCloseBill() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			
			// An empty reply vector makes get(0) throw here, which ends the method before anything
			// is shown.
			String[] temps = driver.InfoCurrentBill().get(0).split(",");
			
			int sum = 0;
			for (int i = 1; i < temps.length; i++) {
				sum += Integer.parseInt( temps[i].substring(1, temps[i].length() - 2));
			}
			sum +=  9;
			
			// InfoCurrentBill is queried a second time, and this second reply is what gets
			// appended.
			appendData(driver.InfoCurrentBill());
			
			appendData(driver.BillTotal('P', new BigDecimal(sum)));
			
			// BillClose's return value is not displayed; only the totals reply above is appended.
			driver.BillClose();
			
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a bill with three fixed string arguments and appends the device's reply.
	 */
	private void onOpenBill() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.BillOpen("1", "0000", "1"));
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the first free article number reported by the device, leaving earlier Data output in
	 * place.
	 */
	private void onUnused() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.ArticleGetFirstUnusedNumber());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPutBill() {
		
	}

	/**
	 * The getDeviceInfo call is not wrapped in try, so anything it throws goes to the Swing event
	 * dispatcher instead of being printed by this handler.
	 */
	private void onInfoDevice() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		JOptionPane.showMessageDialog(this, driver.getDeviceInfo());
	}

	private void onSpaceLeft() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.InfoFiscalMemorySpaceLeft());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects "start;count" in the parameter field; for example "100;16" asks for 16 locations
	 * starting at address 100. A missing second field throws ArrayIndexOutOfBoundsException and
	 * non-numeric text throws NumberFormatException; both are printed, and nothing is appended.
	 */
	private void onMemDump() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
		
			String[] texts = textParameter.getText().split(";");
			
			int startAddress = Integer.parseInt(texts[0]);
			int count = Integer.parseInt(texts[1]);
			
			appendData(driver.InfoFiscalMemoryDump(startAddress, count));
		} catch (HeadlessException e) {
			e.printStackTrace();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Unlike most handlers, a failure here is shown to the user in a dialog with the exception
	 * message instead of being printed.
	 */
	private void onFiscalTransaction() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			appendData(driver.InfoFiscalTransactionStatus());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Greska", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onLastBill() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.InfoLastBill());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onLastPrinted() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.InfoNumberOnLastPrintedDocument());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the first ';' field is read, and it is parsed as the register number. The value is
	 * passed on without a range check, so 5 reaches the driver unchanged.
	 */
	private void onProdajaInfo() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			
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
		
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.InfoPIB());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onInfoTaxRates() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.InfoTaxRates());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onTestFiskMem() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			appendData(driver.TestFiscalmemory());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter is parsed before the try block, so empty or non-numeric input throws
	 * NumberFormatException straight to the event dispatcher rather than into this method's catch.
	 */
	private void onReportArticle() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		String[] texts = textParameter.getText().split(";");
		int articleNr = Integer.parseInt(texts[0]);
		
		try {
			appendData(driver.ReportArticle(articleNr));
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like onInfoDevice, the driver call is not wrapped in try.
	 */
	private void onFabricating() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		JOptionPane.showMessageDialog(this, driver.getFabricatingNr());
	}

	/**
	 * Shows the device id in a dialog; a failure is only printed.
	 */
	private void onGetId() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			JOptionPane.showMessageDialog(this, driver.getDeviceId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads diagnostic information and appends it to Data; onDiagnose, by contrast, calls
	 * PrintDiagnose and replaces the area.
	 */
	private void onPrintDiagnose() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			appendData(driver.InfoDiagnose());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onReportOperater() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			appendData(driver.ReportOperater());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the date and time as data and appends them; onDateTime instead calls
	 * DisplayShowDateAndTime.
	 */
	private void onDateTime1() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			appendData(driver.InfoDateTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects "first;type;last". For example "5;A;9" gives closure1=5, type='A' and closure2=9.
	 * Only the first character of the middle field is used, so "5;AB;9" also sends 'A'. Fewer than
	 * three fields throws and nothing is appended.
	 */
	private void onInfoPeriod() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			String[] texts = textParameter.getText().split(";");
			int closure1 = Integer.parseInt(texts[0]);
			char type = texts[1].charAt(0);
			int closure2 = Integer.parseInt(texts[2]);
			
			appendData(driver.InfoDailyPeriod(closure1, type, closure2));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the Data area with the current bill information; errors appear in a dialog rather
	 * than being printed.
	 */
	private void onInfoCurrentBill() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.InfoCurrentBill());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Greska", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Replaces Data with the InfoAmountP reply; a null reply leaves the previous text in place.
	 */
	private void onAdditionalInfo() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.InfoAmountP());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onOpenDrawer() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.DrawerOpen());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Calls CloseTheWithoutWritingToFiscalMemory and replaces Data with its reply; onCloseTheDay
	 * below calls CloseTheDay instead.
	 */
	private void onDaily() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.CloseTheWithoutWritingToFiscalMemory());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Calls CloseTheDay on the device and replaces Data with its reply.
	 */
	private void onCloseTheDay() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.CloseTheDay());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Erases every article stored in the device in one call, with no confirmation step, and
	 * replaces Data with the reply.
	 */
	private void onEraseAll() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.ArticleEraseAll());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The whole field is parsed as one int with no ';' split, so "12" works but "12;3" throws
	 * NumberFormatException, which is printed, and no erase is sent.
	 */
	private void onErase() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			int articleCode = Integer.parseInt(textParameter.getText());
			setData(driver.ArticleErase(articleCode));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Reads one article by code, again parsing the whole field as a single int, and replaces Data
	 * with the result.
	 */
	private void onShowArticleData() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			int articleCode = Integer.parseInt(textParameter.getText());
			
			setData(driver.ArticleNumber(articleCode));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Expects five ';' fields: code;taxGroup;price;name;unit. For example "7;A;100.00;Item;pcs"
	 * gives code 7, group 'A', price 100.00, name "Item" and unit "pcs". String.split drops
	 * trailing empty strings, so "7;A;100.00;Item;" yields only four elements, and texts[4] throws
	 * before ArticleDefine is called.
	 */
	private void onAddArticle() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			String texts[] = textParameter.getText().split(";");
			
			int articleCode = Integer.parseInt(texts[0]);
			// BigDecimal built from a String keeps the written scale: "100.00" has scale 2 and
			// "100" has scale 0.
			BigDecimal price = new BigDecimal(texts[2]);
			char itemTaxGroup = texts[1].charAt(0);
			String itemName = texts[3];
			String unit = texts[4];
			
			appendData(driver.ArticleDefine(articleCode, itemTaxGroup, price, itemName, unit));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Expects "code;price"; for example "7;120.50" sets article 7's price to 120.50 with scale 2.
	 * Extra fields are ignored.
	 */
	private void onChangePrice() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {

			String[] texts = textParameter.getText().split(";");
			int articleCode = Integer.parseInt(texts[0]);
			BigDecimal newPrice = new BigDecimal(texts[1]);
			
			appendData(driver.ArticleChangePrice(articleCode, newPrice));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The two date fields are passed on as raw strings with no format check; a missing second
	 * field throws before ReportPeriodical runs.
	 */
	private void onGetPeriodical() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			String[] texts = textParameter.getText().split(";");
			
			appendData(driver.ReportPeriodical(texts[0], texts[1]));
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
	}

	/**
	 * Writes empty text to header lines '0' through '5' and footer lines '6' through '9'. Within
	 * each try block, the first failure skips the remaining lines of that block. Because headers
	 * and footers are in separate blocks, the footers are still attempted after a header failure.
	 */
	private void onSetHeaderFooterGet() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			appendData(driver.HeaderSet('0', ""));	
			appendData(driver.HeaderSet('1', ""));	
			appendData(driver.HeaderSet('2', ""));	
			appendData(driver.HeaderSet('3', ""));	
			appendData(driver.HeaderSet('4', ""));	
			appendData(driver.HeaderSet('5', ""));	
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			appendData(driver.FooterSet('6', ""));
			appendData(driver.FooterSet('7', ""));				
			appendData(driver.FooterSet('8', ""));
			appendData(driver.FooterSet('9', ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Data is cleared first, so the area ends up holding the header reply followed by the footer
	 * reply, with nothing from earlier operations.
	 */
	private void onHeaderFooterGet() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			textData.setText("");
			
			appendData(driver.HeaderGet());
			appendData(driver.FooterGet());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Each ';' segment becomes one printed line; for example "a;b;c" sends three lines. Empty
	 * input still sends one empty line, because "".split(";") returns [""]. Trailing empty
	 * segments are dropped, so "a;b;;" sends two lines.
	 */
	private void onPrintText() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			String[] texts = textParameter.getText().split(";");
			Vector<String> text = new Vector<String>();
			for (int i = 0; i < texts.length; i++) {
				text.add(texts[i]);
			}
			
			appendData(driver.PrintText(text));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onDateTime() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			appendData(driver.DisplayShowDateAndTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The first segment goes to the top display line and the second to the bottom one. With one
	 * segment the bottom line gets "". Empty input also lands in the one-segment case, because
	 * split returns [""], so both lines are sent as empty.
	 */
	private void onDisplay() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			String[] texts = textParameter.getText().split(";");
			if (texts.length < 2) {
				appendData(driver.DisplayShowText(texts[0], ""));
			} else {
				appendData(driver.DisplayShowText(texts[0], texts[1]));
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Data is first set to a fixed explanatory heading, and the status reply is appended beneath
	 * it rather than replacing it.
	 */
	private void onStatus() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			textData.setText("Vracena informacija predstavlja bajt\npo bajt zapis koji je dekodovan\nu polju Inofs\n");
			appendData(driver.InfoStatusDeviceRegisterWait());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like onStatus, this writes a fixed heading and then appends the current bill reply under it.
	 */
	private void oninfoFiskIs() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			
			textData.setText("Evidentirani iznos po poreskim stopama odvojen zarezom\n");
			
			appendData(driver.InfoCurrentBill());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Sends the display-erase command and replaces Data with the reply.
	 */
	private void onDisplayObrisi() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.DisplayErase());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Data is cleared before the driver check, so even a failed attempt leaves the area empty. The
	 * whole field is parsed as the operator number.
	 */
	private void onOperaterInfo() {
		textData.setText("");

		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			int brojOperatera = Integer.parseInt(textParameter.getText().toString());
			
			// The operator info is requested twice: once to check that the first element is not
			// blank, and again to get the text shown. Only that first element is displayed, and a
			// blank one leaves Data empty.
			if (!(driver.InfoOperaterInfo(brojOperatera).get(0).trim().equals(""))) {
				
				String abc = driver.InfoOperaterInfo(brojOperatera).get(0);
				
				textData.setText( abc);
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Calls PrintDiagnose, which prints the diagnostics on the device, and replaces Data with its
	 * reply.
	 */
	private void onDiagnose() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.PrintDiagnose());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the beep command and replaces Data with the reply.
	 */
	private void onBeep() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			setData(driver.Beep());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onCut() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.PaperCut());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onRollDown() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.PaperRollSecond());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void onRollUp() {
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			setData(driver.PaperRollMain());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops any existing driver before creating a new one, so only one instance is held at a time.
	 * The factory receives null, a fixed directory path and the shared listener. If it returns
	 * null, the field stays null and every guard keeps reporting the driver as not loaded.
	 */
	private void onInit() {
		
		if (driver != null) {
			driver.stopDriver();
		}
		
		driver = PzSetupPanelFP600.getFp600Driver(null,"c:\\temp1",fsmListener);
	}

	private void onLoad() {		
		if (driver == null) {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
			return;
		}

		
	}

	/**
	 * Stopping the driver and then clearing the field makes later handlers report that no driver
	 * is loaded, and it keeps onInit from stopping the same instance a second time.
	 */
	private void onUnload() {
		if (driver != null) {
			driver.stopDriver();
			driver = null;
		} else {
			JOptionPane.showMessageDialog(this, "Driver nije ucitan!", "Greska", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * The whole text area is replaced by the elements of the vector, each on its own line. A null
	 * vector leaves the current text untouched.
	 */
	private void setData(Vector<String> data) {
		// On null this keeps the existing text, which is the opposite of appendData, where null
		// clears the area.
		if (data != null) {
			textData.setText("");
			for (int i = 0; i < data.size(); i++) {
				textData.append( data.get(i) + "\n");
			}
		} else {
			return;
		}
	}
	
	/**
	 * Adds each element as a new line after the existing text; for example "X\n" plus ["a"] gives
	 * "X\na\n". A null vector clears the whole area instead of adding anything.
	 */
	private void appendData(Vector<String> data) {
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				textData.append( data.get(i) + "\n");
			}
		} else {
			textData.setText("");
		}
	}
	
	/**
	 * The frame is created and shown on the Swing event thread through invokeLater, so all
	 * component work starts on that thread.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable(){
			
			public void run(){
				TestPanel testPanel = new TestPanel();
				testPanel.setVisible(true);
				// EXIT_ON_CLOSE makes closing the window end the JVM; it does not call stopDriver
				// on a loaded driver first.
				testPanel.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			}
			
		});
	}
}
