/*
 * Shows a modal Swing dialog for choosing the serial port and baud rate of a GP100 printer and
 * shows whether its serial support is installed. The static entry points build a new dialog, store
 * it in the static panel field and block in setVisible until the dialog is disposed. Pressing
 * Podesi writes BAUD, PORT and LOG into the static map. In driver mode it also builds and starts a
 * GP100Driver from that map, which getGp100Driver then returns. Detektuj asks Gp100Port to probe
 * for the printer and copies the found port and baud into the combo boxes.
 */
package rs.evvinor.cashregister.galeb.gp100.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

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

import rs.evvinor.cashregister.galeb.gp100.port.Gp100Port;
import rs.evvinor.kasa.util.OSTool;
import rs.evvinor.msg.device.interfaces.FsmListener;

public class PzSetupPanelGP100 extends javax.swing.JDialog implements ActionListener {

	private JPanel pnlSve;
	private JLabel lblPort;
	private JButton btnGotovo;
	private JComboBox cmbBrzina;
	private JComboBox cmbPort;
	private JLabel lblBrzina;
	private JPanel pnlStampac;

	Vector<String> portList;
	/**
	 * Shared by all dialogs and holds the last confirmed settings. The getParams methods return
	 * whatever it holds after the dialog closes, so closing without pressing Podesi yields the
	 * previous map, or null if none was ever confirmed.
	 */
	private static HashMap<String, String> map;
	private static boolean odustani = false;
	/**
	 * Most recently opened dialog; each static entry point replaces it.
	 */
	private static PzSetupPanelGP100 panel;
	private JLabel lblNewLabel;
	private JLabel lblEvvinor;
	private JLabel lblSpregaZaRad;
	private JLabel lblFpFiskalniPrinter;
	private JLabel lblFwsr;
	private JLabel lblCopyrightTetrabyteDoo;
	private JLabel lblWwwtetrabyters;
	private JLabel lblInstaliran;

	/**
	 * Set only in driver mode by onPoveziPressed and reset to null when starting fails, so a
	 * dialog closed after a failed start makes getGp100Driver return null.
	 */
	private GP100Driver driver;
	private FsmListener fsmListener;
	/**
	 * True only when the two-argument constructor receives true; it makes Podesi also start a
	 * driver. It must not be null, because onGotovoPressed unboxes it.
	 */
	private Boolean driverInit;
	private JLabel lblInstaliranOsIcon;
	private JButton btnDetektuj;
	/**
	 * Assigned by getGp100Driver after construction but before setVisible, so it is in place when
	 * Podesi reads it.
	 */
	private String databasePath;

	/**
	 * Read through isDriverInstalled, which initGUI uses to choose the status text and OS icon.
	 */
	private Boolean instaliran = false;
	
	/**
	 * This constructor and the driver-mode one record installation status; the parent-only one
	 * leaves instaliran false, so its status label reads as not installed.
	 */
	public PzSetupPanelGP100() {
		{
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.driverInit = false;
		try {
			// When the support is missing it is installed with this dialog as parent, yet
			// instaliran stays false. The status label therefore reads not installed until a later
			// dialog finds the support present.
			if (!Gp100Port.isInstalled()) {
				Gp100Port.install(this);
				instaliran = false;
			} else instaliran = true;
		} catch (Exception e) {
			instaliran = false;
			JOptionPane.showMessageDialog(this, "Instalacija drivera neuspesna. "+e.getMessage(), "Greska", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		// The port names must be fetched before initGUI, which builds the port combo box from this
		// vector.
		portList = Gp100Port.getAvailablePortNames();
		initGUI();
	}
	
	public PzSetupPanelGP100(JDialog  the, Boolean driverInit) {
		super(the);
		{
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.driverInit = false;
		this.instaliran = false;
		// The caller's value replaces the false set just above.
		this.driverInit = driverInit;
		try {
			// Installs without a parent here; a failed install leaves instaliran at the false set
			// above.
			if (!Gp100Port.isInstalled()) Gp100Port.install();
			else instaliran = true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Instalacija drivera neuspesna. "+e.getMessage(), "Greska", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		portList = Gp100Port.getAvailablePortNames();
		initGUI();
	}
	
	public PzSetupPanelGP100(JDialog  the) {
		super(the);
		{
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.driverInit = false;
		this.instaliran = false;
		// This variant never checks or installs the support, so its status always reads not
		// installed.
		portList = Gp100Port.getAvailablePortNames();
		initGUI();
	}

	/**
	 * Places every component with absolute bounds on null layouts and registers this dialog as the
	 * listener for both buttons. Any exception while building is only printed, which can leave a
	 * partly built dialog.
	 */
	private void initGUI() {
		try {

			this.setResizable(false);
			this.setTitle("Evvinor GP100 sprega");
			this.setPreferredSize(new java.awt.Dimension(440, 473));
			{
				pnlSve = new JPanel();
				getContentPane().add(pnlSve, BorderLayout.CENTER);
				pnlSve.setLayout(null);
				pnlSve.setPreferredSize(new java.awt.Dimension(238, 227));
				{
					pnlStampac = new JPanel();
					pnlStampac.setLayout(null);
					pnlSve.add(pnlStampac);
					pnlStampac.setBounds(10, 226, 367, 92);
					pnlStampac.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Parametri konekcije", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
					{
						lblPort = new JLabel();
						lblPort.setHorizontalAlignment(SwingConstants.RIGHT);
						pnlStampac.add(lblPort);
						lblPort.setText("Port:");
						lblPort.setBounds(10, 24, 83, 14);
					}
					{
						lblBrzina = new JLabel();
						lblBrzina.setHorizontalAlignment(SwingConstants.RIGHT);
						pnlStampac.add(lblBrzina);
						lblBrzina.setText("Brzina:");
						lblBrzina.setBounds(10, 52, 83, 14);
					}
					{
						ComboBoxModel cmbPortModel = 
								new DefaultComboBoxModel<String>(portList);
						cmbPort = new JComboBox<String>();
						pnlStampac.add(cmbPort);
						cmbPort.setModel(cmbPortModel);
						cmbPort.setBounds(103, 21, 145, 21);
					}
					{
						ComboBoxModel cmbBrzinaModel = 
								new DefaultComboBoxModel<String>(new String[]{"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"});
						cmbBrzina = new JComboBox<String>();
						pnlStampac.add(cmbBrzina);
						cmbBrzina.setModel(cmbBrzinaModel);
						// Index 3 of the rate list is 9600, the default baud.
						cmbBrzina.setSelectedIndex(3);
						cmbBrzina.setBounds(103, 49, 145, 21);
					}
					{
						btnDetektuj = new JButton("Detektuj!");
						btnDetektuj.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
							}
						});
						btnDetektuj.setBounds(258, 24, 89, 48);
						// This dialog's actionPerformed tells the two buttons apart by event
						// source.
						btnDetektuj.addActionListener(this);
						pnlStampac.add(btnDetektuj);
					}
				}
				{
					btnGotovo = new JButton();
					pnlSve.add(btnGotovo);
					btnGotovo.setText("Podesi");
					btnGotovo.setBounds(142, 329, 101, 32);
				}
				
				lblNewLabel = new JLabel("");
				lblNewLabel.setIcon(new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_128.png")));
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
				
				lblFpFiskalniPrinter = new JLabel("GP100 fiskalni printer");
				lblFpFiskalniPrinter.setFont(new Font("Tahoma", Font.BOLD, 18));
				lblFpFiskalniPrinter.setHorizontalAlignment(SwingConstants.CENTER);
				lblFpFiskalniPrinter.setBounds(156, 57, 211, 20);
				pnlSve.add(lblFpFiskalniPrinter);
				
				lblFwsr = new JLabel("SW: 1.0 GP100 FW: 4.23SR");
				lblFwsr.setFont(new Font("Tahoma", Font.BOLD, 11));
				lblFwsr.setHorizontalAlignment(SwingConstants.CENTER);
				lblFwsr.setBounds(156, 83, 211, 14);
				pnlSve.add(lblFwsr);
				
				lblCopyrightTetrabyteDoo = new JLabel("Copyright Example Soft DOO");
				lblCopyrightTetrabyteDoo.setHorizontalAlignment(SwingConstants.CENTER);
				lblCopyrightTetrabyteDoo.setBounds(156, 108, 211, 14);
				pnlSve.add(lblCopyrightTetrabyteDoo);
				
				lblWwwtetrabyters = new JLabel("www.vendor.example");
				lblWwwtetrabyters.setHorizontalAlignment(SwingConstants.CENTER);
				lblWwwtetrabyters.setBounds(156, 121, 211, 14);
				pnlSve.add(lblWwwtetrabyters);
				
				// This local shadows the instaliran field; the field is read through
				// isDriverInstalled.
				String instaliran = "";
				String ico = "";
				// If the support is installed on an OS that is neither Windows nor Unix, both
				// strings stay empty and the status is blank.
				try {
					if (isDriverInstalled()){
						if (OSTool.isWindows()) {
							instaliran = "Sprega je instalirana. Windows verzija.";
							ico = "/rs/evvinor/kasa/res/osLogo/logoWin3.png";
						} else if (OSTool.isUnix()) {
							instaliran = "Sprega je instalirana. Linux verzija.";
							ico = "/rs/evvinor/kasa/res/osLogo/logoLin4.png";
						}
					} else instaliran = "Sprega nije instalirana.";
				} catch (Exception e) {}
				lblInstaliran = new JLabel(instaliran);
				lblInstaliran.setHorizontalTextPosition(SwingConstants.LEADING);
				lblInstaliran.setHorizontalAlignment(SwingConstants.CENTER);
				lblInstaliran.setBounds(10, 205, 367, 20);
				pnlSve.add(lblInstaliran);
				
				lblInstaliranOsIcon = new JLabel("");
				lblInstaliranOsIcon.setHorizontalAlignment(SwingConstants.CENTER);
				lblInstaliranOsIcon.setBounds(10, 143, 367, 65);
				// When ico is still empty, as on a non-Windows, non-Unix OS or when the status is
				// not installed, no icon is set.
				if (!ico.isEmpty()) {
					lblInstaliranOsIcon.setIcon(new ImageIcon(PzSetupPanelGP100.class.getResource(ico)));
				}
				pnlSve.add(lblInstaliranOsIcon);
			}

			btnGotovo.addActionListener(this);

			// The final size replaces the preferred size set at the top, and the bounds above fit
			// within 393 by 400.
			this.setSize(393, 400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent a) {
		if(a.getSource().equals(btnGotovo))
			onGotovoPressed();
		else if(a.getSource().equals(btnDetektuj))
			onDetektujPressed();
	}
	
	private void onDetektujPressed() {
		// A non-null result is read for its PORT and BAUD entries; null means the printer was not
		// found.
		HashMap<String, String> ports = Gp100Port.probeDevice();
		if (ports != null) {
			JOptionPane.showMessageDialog(this, "Printer detektovan na portu: "+ports.get("PORT"), "Detektovan!", JOptionPane.INFORMATION_MESSAGE);
			cmbPort.setSelectedItem(ports.get("PORT"));
			cmbBrzina.setSelectedItem(ports.get("BAUD"));
		} else {
			JOptionPane.showMessageDialog(this, "Printer nije detektovan", "Nije detektovan!", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void onOdustaniPressed() {
		odustani = true;
		dispose();
	}

	/**
	 * The map is stored before any driver start, so it keeps the chosen settings even if the start
	 * fails.
	 */
	private void onGotovoPressed() {
		map = new HashMap<String, String>();
		map.put("BAUD", cmbBrzina.getModel().getSelectedItem().toString());
		map.put("PORT", cmbPort.getModel().getSelectedItem().toString());
		map.put("LOG", "ERRORS");
		if (driverInit) {
			try {
				onPoveziPressed();
			} catch (Exception e) {
				// A failed start stops and drops the driver and returns without disposing, so the
				// dialog stays open to change settings and retry.
				if (driver != null) {
					driver.stopDriver();
					driver = null;
				}
				JOptionPane.showMessageDialog(this, e.getMessage(), "Greska", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Reached only after a successful start, so driver is non-null here.
			driver.getInfos();
		}
		dispose();
	}

	public FsmListener getFsmListener() {
		return this.fsmListener;
	}

	private void onPoveziPressed() throws NumberFormatException, Exception {
		// Uses the map just stored and the panel's database path; runDriver may throw, and
		// onGotovoPressed handles that.
		driver = new GP100Driver(this.map, this.fsmListener);
		driver.setDatabasePath(databasePath);
		driver.runDriver();
	}

	public static HashMap<String, String> getParams() {
		// Standalone setup: the dialog has no parent and never starts a driver, so only the chosen
		// settings come back.
		panel = new PzSetupPanelGP100();
		panel.setModal(true);
		panel.setVisible(true);
		return map;
	}
	
	public static GP100Driver getGp100Driver(JDialog the, String databasePath) {
		// Passing true enables driver mode; the returned driver has already been started, or is
		// null if none was started.
		panel = new PzSetupPanelGP100(the, true);
		panel.databasePath = databasePath;
		panel.setModal(true);
		panel.setVisible(true);
		return panel.driver;
	}

	public static HashMap<String, String> getParams(JDialog  the) {
		panel = new PzSetupPanelGP100(the);
		panel.setModal(true);
		panel.setVisible(true);
		return map;
	}
	
	public boolean isDriverInstalled() throws Exception{
		return instaliran;
	}

	private static final long serialVersionUID = 1L;

	public static void main(String[] args) {
		// Checks only for the RXTX jar in the JRE lib/ext folder and rxtxSerial.dll in its bin
		// folder, using backslash separators as on Windows. Both files must exist for it to print
		// installed.
		File rxtx = new File(System.getProperties().getProperty("java.home")+"\\lib\\ext\\RXTXcomm.jar");
		File rxtx2 = new File(System.getProperties().getProperty("java.home")+"\\bin\\rxtxSerial.dll");
		if (rxtx.exists() && rxtx2.exists()) {
			System.out.println("Sprega instalirana");
		} else System.out.println("Sprega nije instalirana");
	}
}
