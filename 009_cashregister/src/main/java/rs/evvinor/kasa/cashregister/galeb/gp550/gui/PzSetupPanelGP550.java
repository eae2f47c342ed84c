/*
 * A modal Swing dialog in which the user picks a serial port and baud rate for the printer link or
 * asks for the printer to be detected, and which hands the choice back through static methods. The
 * constructors set the system look and feel, list the ports and build a fixed-position layout; two
 * of them first check for the port support and install it when it is missing. Pressing "Podesi"
 * fills the static map with BAUD, PORT and LOG and, when driverInit is set, also opens a
 * GP100Driver on those values before closing. The static entry points show the dialog modally, so
 * they block until it closes and then read map or the panel's driver.
 */
package rs.evvinor.kasa.cashregister.galeb.gp550.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import rs.evvinor.cashregister.galeb.gp100.gui.GP100Driver;
import rs.evvinor.cashregister.galeb.gp100.port.Gp100Port;
import rs.evvinor.kasa.util.OSTool;
import rs.evvinor.msg.device.interfaces.FsmListener;

/**
 * Panel za podesavanje parametara driver java - hardver fiskalni printer spregi.
 */
public class PzSetupPanelGP550 extends javax.swing.JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JPanel pnlSve;
	private JLabel lblPort;
	private JButton btnGotovo;
	private JComboBox cmbBrzina;
	private JComboBox cmbPort;
	private JLabel lblBrzina;
	private JPanel pnlStampac;
	Vector<String> portList;
	/**
	 * Shared by every dialog, and each "Podesi" press replaces it. getParams returns whatever it
	 * holds once the dialog closes: values from an earlier dialog, or null if none was ever
	 * confirmed.
	 */
	private static HashMap<String,String>map;
	private static boolean odustani=false;
	/**
	 * The last dialog opened by a static entry point; each call replaces it.
	 */
	private static PzSetupPanelGP550 panel;
	private JLabel lblNewLabel;
	private JLabel lblEvvinor;
	private JLabel lblSpregaZaRad;
	private JLabel lblFpFiskalniPrinter;
	private JLabel lblFwsr;
	private JLabel lblCopyrightTetrabyteDoo;
	private JLabel lblWwwtetrabyters;
	private JLabel lblInstaliran;
	/**
	 * Set only by a successful connect in onGotovoPressed, and cleared to null when connecting
	 * fails.
	 */
	private GP100Driver driver;
	private FsmListener fsmListener;
	private Boolean driverInit;
	private JLabel lblInstaliranOsIcon;
	private JButton btnDetektuj;
	/**
	 * Passed to the driver before runDriver; getGp550Driver fills it in before showing the dialog.
	 */
	private String databasePath;
	/**
	 * Read by isDriverInstalled to choose the status text.
	 */
	private Boolean instaliran;

	public PzSetupPanelGP550(){
		super();

		try {
			// Set before initGUI, so the components built there take the system look; the change
			// applies to the whole application, not only to this dialog.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		driverInit=false;
		instaliran=false;
		
		
		try {
			// A failed install leaves instaliran false and shows the error, but the dialog still
			// opens so the user can pick a port.
			if(!Gp100Port.isInstalled()){
				Gp100Port.install(this);
			}else{
				instaliran=true;
			}
		} catch (Exception e) {
			instaliran=false;
			JOptionPane.showMessageDialog(this,"Instalacija drivera neuspesna. "+ e.getMessage(),"Greska",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}

		// Ports are read after the install attempt and fixed for the life of the dialog; the port
		// combo is built from this list.
		portList = Gp100Port.getAvailablePortNames();
		initGUI();
	}

	/**
	 * driverInit set to true makes "Podesi" connect to the printer before closing. This
	 * constructor installs the port driver when missing, or records that it is installed.
	 */
	public PzSetupPanelGP550(JDialog parent,Boolean driverInit){
		super(parent);

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.driverInit=false;
		instaliran=false;
		
		this.driverInit=driverInit;
		try {
			if(!Gp100Port.isInstalled()){
				Gp100Port.install();
			}else{
				instaliran=true;
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,"Instalacija drivera neuspesna. "+ e.getMessage(),"Greska",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}

		portList = Gp100Port.getAvailablePortNames();
		initGUI();
	}

	public PzSetupPanelGP550(JDialog parent) {
		super(parent);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		driverInit=false;
		instaliran=false;
		
		// This constructor neither checks nor installs the port support, so instaliran stays false
		// and the status line reads as not installed.
		portList = Gp100Port.getAvailablePortNames();
		initGUI();
	}

	private void initGUI() {
		try {
			{
				setResizable(false);
				setTitle("Evvinor GP550 sprega");
				this.setPreferredSize(new Dimension(440, 473));
				
					pnlSve = new JPanel();
					getContentPane().add(pnlSve, BorderLayout.CENTER);
					// With null layouts, every component is placed by its setBounds call, so
					// moving or resizing one means changing its coordinates by hand.
					pnlSve.setLayout(null);
					pnlSve.setPreferredSize(new java.awt.Dimension(238,227));
												
					pnlStampac = new JPanel();
					pnlStampac.setLayout(null);
					pnlSve.add(pnlStampac);
					pnlStampac.setBounds(10,226, 367, 92);
					pnlStampac.setBorder(BorderFactory.createTitledBorder(UIManager.getBorder("TitledBorder.border"), "Parametri konekcije", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0,0,0)));
												
					lblPort = new JLabel();
					lblPort.setHorizontalAlignment(SwingConstants.RIGHT);
					pnlStampac.add(lblPort);
					lblPort.setText("Port:");
					lblPort.setBounds(10,24, 83,14);
												
					lblBrzina = new JLabel();
					lblBrzina.setHorizontalAlignment(SwingConstants.RIGHT);
					pnlStampac.add(lblBrzina);
					lblBrzina.setText("Brzina:");
					lblBrzina.setBounds(10,52, 83, 14);
												
						ComboBoxModel cmbPortModel = 
								new DefaultComboBoxModel(
										portList
								);
						
						cmbPort = new JComboBox();
						pnlStampac.add(cmbPort);
						cmbPort.setModel(cmbPortModel);
						cmbPort.setBounds(103,21, 145, 21);
												
							ComboBoxModel cmbBrzinaModel = 
									new DefaultComboBoxModel(
											new String[] { "1200", "2400", "4800","9600", "19200", "38400", "57600", "115200"}
									);
							
							cmbBrzina = new JComboBox();
							pnlStampac.add(cmbBrzina);
							cmbBrzina.setModel(cmbBrzinaModel);
							// Index 3 preselects a baud rate of 9600.
							cmbBrzina.setSelectedIndex(3);
							cmbBrzina.setBounds(103,49, 145, 21);
							
							btnDetektuj = new JButton("Detektuj!");
							btnDetektuj.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									
								}
							});
							btnDetektuj.setBounds(258, 24, 89, 48);
							
							btnDetektuj.addActionListener(this);
							pnlStampac.add(btnDetektuj);
							
							btnGotovo = new JButton();
							pnlSve.add(btnGotovo);
							btnGotovo.setText("Podesi");
							btnGotovo.setBounds(142, 329, 101, 32);
							
							lblNewLabel = new JLabel("");
							lblNewLabel.setIcon(new ImageIcon(getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_128.png")));
							lblNewLabel.setBounds(10, 0, 136, 141);
							pnlSve.add(lblNewLabel);
							
							lblEvvinor = new JLabel("Evvinor");
							lblEvvinor.setFont(new Font("Tahoma", Font.BOLD, 16));
							lblEvvinor.setHorizontalAlignment(SwingConstants.CENTER);
							lblEvvinor.setBounds(156, 11, 211, 20);
							pnlSve.add(lblEvvinor);
							
							lblSpregaZaRad = new JLabel("sprega za rad sa uredjajem");
							lblSpregaZaRad.setHorizontalAlignment(SwingConstants.CENTER);
							lblSpregaZaRad.setBounds(156, 32, 211, 14);
							pnlSve.add(lblSpregaZaRad);
							
							lblFpFiskalniPrinter = new JLabel("GP550 fiskalni printer");
							lblFpFiskalniPrinter.setFont(new Font("Tahoma", Font.BOLD, 18));
							lblFpFiskalniPrinter.setHorizontalAlignment(SwingConstants.CENTER);
							lblFpFiskalniPrinter.setBounds(156, 57, 211, 20);
							pnlSve.add(lblFpFiskalniPrinter);
							
							lblFwsr = new JLabel("SW: 2.2 - 2.76SR GP550 FW: 2.76-SR");
							lblFwsr.setFont(new Font("Tahoma", Font.BOLD, 11));
							lblFwsr.setHorizontalAlignment(SwingConstants.CENTER);
							lblFwsr.setBounds(156, 83, 211, 14);
							pnlSve.add(lblFwsr);
							
							lblCopyrightTetrabyteDoo = new JLabel("Copyright TETRABYTE DOO");
							lblCopyrightTetrabyteDoo.setHorizontalAlignment(SwingConstants.CENTER);
							lblCopyrightTetrabyteDoo.setBounds(156, 108, 211, 14);
							pnlSve.add(lblCopyrightTetrabyteDoo);
							
							lblWwwtetrabyters = new JLabel("www.tetrabyte.rs");
							lblWwwtetrabyters.setHorizontalAlignment(SwingConstants.CENTER);
							lblWwwtetrabyters.setBounds(156, 121, 211, 14);
							pnlSve.add(lblWwwtetrabyters);
							// These locals shadow the field of the same name, so isDriverInstalled
							// still reads the Boolean field. When the support is installed on an
							// OS that is neither Windows nor Unix, the text stays empty.
							String instaliran ="";
							String ico = "";
							
							try {
								if(isDriverInstalled()){
									if(OSTool.isWindows()){
										instaliran = "Sprega je instalirana. Windows verzija.";
										ico = "/rs/evvinor/kasa/res/osLogo/logoWin3.png";
									}else if(OSTool.isUnix()){
										instaliran = "Sprega je instalirana. Linux verzija.";
										ico = "/rs/evvinor/kasa/res/osLogo/logoLin4.png";
									}
								}else{
									instaliran= "Sprega nije instalirana.";
								}
							} catch (Exception e1) {
								
							}
							
							lblInstaliran = new JLabel(instaliran);
							lblInstaliran.setHorizontalTextPosition(SwingConstants.LEADING);
							lblInstaliran.setHorizontalAlignment(SwingConstants.CENTER);
							lblInstaliran.setBounds(10, 205, 367, 20);
							pnlSve.add(lblInstaliran);
							
							lblInstaliranOsIcon = new JLabel("");
							lblInstaliranOsIcon.setHorizontalAlignment(SwingConstants.CENTER);
							lblInstaliranOsIcon.setBounds(10, 143, 367, 65);
							// ico stays empty when the link is not installed or the OS is neither
							// Windows nor Unix, and then no icon is set.
							if(!ico.isEmpty()){
								lblInstaliranOsIcon.setIcon(new ImageIcon(PzSetupPanelGP550.class.getResource(ico)));
							}
							pnlSve.add(lblInstaliranOsIcon);
							btnGotovo.addActionListener(this);
			}
			// The window takes this size because pack is never called; the preferred size set
			// above does not decide it.
			setSize(393, 400);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
	}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			if(arg0.getSource().equals(btnGotovo)){
				onGotovoPressed();
			}else if (arg0.getSource().equals(btnDetektuj)){
				onDetektujPressed();
			}
			
		}
	
			private void onDetektujPressed() {
			// A null result means no printer was found. A non-editable JComboBox ignores
			// setSelectedItem for a value not in its list, so a port missing from portList, or a
			// baud rate outside the eight options, leaves the old selection.
			HashMap<String,String>p = Gp100Port.probeDevice();
			if(p!=null){
				JOptionPane.showMessageDialog(this,
						"Printer detektovan na portu: "+p.get("PORT"),
						"Detektovan!",
						JOptionPane.INFORMATION_MESSAGE);
				
				cmbPort.setSelectedItem(p.get("PORT"));
				cmbBrzina.setSelectedItem(p.get("BAUD"));
				
			}else{
				JOptionPane.showMessageDialog(this,
						"Printer nije detektovan",
						"Nije detektovan!",JOptionPane.ERROR_MESSAGE);
			}
			
		}

			
		private void onOdustaniPressed() {
				odustani=true;
				this.dispose();
			}
	
			private void onGotovoPressed() {
				// A new map replaces the static one on every press, even when the connection then
				// fails, and LOG is always ERRORS.
				map = new HashMap();
				
				map.put("BAUD", cmbBrzina.getModel().getSelectedItem().toString());
				map.put("PORT", cmbPort.getModel().getSelectedItem().toString());
				map.put("LOG", "ERRORS");
				
				
				// pokusaj konektovanja sprege sa stampacem
				if(driverInit){
					try {
						onPoveziPressed();
					} catch (Exception ex) {
						// The half-started driver is stopped and cleared, so getGp550Driver
						// returns null. The early return skips dispose and keeps the dialog open
						// for another try.
						if(driver!=null){
							driver.stopDriver();
							driver = null;
						}
						JOptionPane.showMessageDialog(this,ex.getMessage(),"Greska",JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Reached only after onPoveziPressed returned normally, so driver is non-null
					// here.
					driver.getInfos();
				}
				
				this.dispose();
			}
	
			public FsmListener getFsmListener() {
				return fsmListener;
			}
	
			/**
			 * Inicijalizacija tranzicije
			 * @throws Exception 
			 * @throws NumberFormatException 
			 */
			private void onPoveziPressed() throws NumberFormatException, Exception {
				// Builds the driver from the map that onGotovoPressed has just filled, so it must
				// run after that step; the database path is handed over before runDriver.
				driver = new GP100Driver(map,fsmListener);
				driver.setDatabasePath(databasePath);
				driver.runDriver();
				
			}
	
			public static HashMap<String,String> getParams(){
				// setVisible on a modal dialog blocks until dispose, so map is read only after the
				// user has finished.
				panel = new PzSetupPanelGP550();				
				panel.setModal(true);
				panel.setVisible(true);
				return map;
			}
			
			/**
			 * Otvara panel i povezuje driver sa stampacem.
			 * @param parent prozor koji poziva 
			 * @param databasePath putanja do baze podataka
			 * @return povezani driver ili null
			 */
			public static GP100Driver getGp550Driver(JDialog parent,String databasePath){
				// databasePath is assigned before setVisible because the modal call blocks, and
				// "Podesi" may use the path during that call.
				panel = new PzSetupPanelGP550(parent,true);
				panel.databasePath = databasePath;
				panel.setModal(true);
				panel.setVisible(true);
				// Null if the dialog closed without a successful connection. Otherwise it holds the
				// driver connected by "Podesi".
				return panel.driver;
			}
			
			public static HashMap<String,String> getParams(JDialog parent){
				// Uses the constructor that skips the install check and leaves driverInit false,
				// so only the parameters are gathered.
				panel = new PzSetupPanelGP550(parent);				
				panel.setModal(true);
				panel.setVisible(true);
				return map;
			}

			/**
			 * Returns the flag the constructor set rather than checking again.
			 */
			public boolean isDriverInstalled() throws Exception {
				return instaliran;
			}
	
			public static void main(String[] args) {
				// Works apart from the dialog. It reports installation by testing only whether the
				// two files exist under the Java home, built with Windows-style separators.
				File fileImportantJar = new File(System.getProperties().getProperty("java.home") + "\\lib\\ext\\RXTXcomm.jar"); 
				File fileImportantBinary = new File(System.getProperties().getProperty("java.home") + "\\bin\\rxtxSerial.dll");
				
				if(fileImportantJar.exists() && fileImportantBinary.exists()){
					System.out.println("Sprega instalirana");
				} else {
					System.out.println("Sprega nije instalirana");
				}
			}
				
			}
