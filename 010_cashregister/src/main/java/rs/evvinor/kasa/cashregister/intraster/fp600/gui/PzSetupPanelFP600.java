/*
 * Shows a modal dialog for choosing the serial port and baud rate of an FP600 fiscal printer, and
 * can open that printer with the chosen settings. Callers use the static entry points: each builds
 * a new dialog, stores it in the shared static panel field and shows it modally, so setVisible
 * blocks until the dialog is disposed. Pressing Podesi writes PORT and BAUD into the shared static
 * map. The entry point then returns that map or the panel's driver. getFp600Driver must set
 * databasePath and fsmListener before setVisible, because onPoveziPressed reads them while the
 * dialog is open.
 */
package rs.evvinor.kasa.cashregister.intraster.fp600.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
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

import rs.evvinor.kasa.cashregister.intraster.fp600.FP600Driver;
import rs.evvinor.kasa.commporthandler.Fp550Port;
import rs.evvinor.kasa.gui.frames.Upozorenje;
import rs.evvinor.kasa.util.OSTool;
import rs.evvinor.msg.device.interfaces.FsmListener;

public class PzSetupPanelFP600 extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JPanel pnlSve;
	private JLabel lblPort;
	private JButton btnGotovo;
	private JComboBox cmbBrzina;
	private JComboBox cmbPort;
	private JLabel lblBrzina;
	private JPanel pnlStampac;
	/**
	 * Port names read once in the constructor; they fill the port combo box in initGUI.
	 */
	Vector<String> portList;
	/**
	 * Static, so it outlives the dialog and holds the settings of the last Podesi press. If a
	 * dialog closes without that press, getParams returns the previous map, or null if none was
	 * ever made.
	 */
	private static HashMap<String, String> map;
	private static boolean odustani = false;
	/**
	 * Dialog last built by a static entry point; each call replaces it.
	 */
	private static PzSetupPanelFP600 panel;
	private JLabel lblNewLabel;
	private JLabel lblEvvinor;
	private JLabel lblSpregaZaRad;
	private JLabel lblFpFiskalniPrinter;
	private JLabel lblFwsr;
	private JLabel lblCopyrightTetrabyteDoo;

	private JLabel lblWwwtetrabyters;
	private JLabel lblInstaliran;
	private FP600Driver driver;
	private FsmListener fsmListener;
	/**
	 * When true, Podesi also opens the printer and closes the dialog only if that works.
	 */
	private Boolean driverInit;
	private JLabel lblInstaliranOsIcon;
	private JButton btnDetektuj;

	private String databasePath;

	/**
	 * Read by isDriverInstalled to choose the install label text in initGUI.
	 */
	private Boolean instaliran;

	public PzSetupPanelFP600() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		driverInit = false;
		instaliran = false;
		setIconImage(Toolkit
				.getDefaultToolkit()
				.getImage(
						PzSetupPanelFP600.class
								.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_24.png")));
		// instaliran is set true only when the port support was already installed; after a fresh
		// install it stays false.
		try {
			if (!Fp550Port.isInstalled())
				Fp550Port.install(this);
			else
				instaliran = true;
		} catch (Exception e) {
			instaliran = false;
			JOptionPane.showMessageDialog(this,
					"Instalacija drivera neuspesna. " + e.getMessage(),
					"Greska", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		this.portList = Fp550Port.getAvailablePortNames();
		initGUI();
	}

	public PzSetupPanelFP600(JDialog parent, Boolean driverInit) {
		super(parent);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.driverInit = false;
		instaliran = false;
		// driverInit is set to false just above and then replaced by the caller's value.
		this.driverInit = driverInit;
		setIconImage(Toolkit
				.getDefaultToolkit()
				.getImage(
						getClass()
								.getResource(
										"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_24.png")));
		try {
			if (!Fp550Port.isInstalled())
				Fp550Port.install();
			else
				instaliran = true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Instalacija drivera neuspesna. " + e.getMessage(),
					"Greska", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		this.portList = Fp550Port.getAvailablePortNames();
		initGUI();
	}

	/**
	 * Checks for no installation, so instaliran stays false and the label reports the link as not
	 * installed.
	 */
	public PzSetupPanelFP600(JDialog parent) {
		super(parent);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		driverInit = false;
		instaliran = false;
		this.portList = Fp550Port.getAvailablePortNames();
		initGUI();
	}

	private void initGUI() {
		try {

			setResizable(false);
			setTitle("Evvinor FP550 sprega");
			// Components are placed with a null layout and fixed bounds, and setSize at the end
			// overrides this preferred size.
			this.setPreferredSize(new Dimension(440, 473));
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
					pnlStampac.setBorder(BorderFactory.createTitledBorder(
							UIManager.getBorder("TitledBorder.border"),
							"Parametri konekcije", TitledBorder.LEFT,
							TitledBorder.TOP, null, new Color(
									0, 0, 0)));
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
						ComboBoxModel cmbPortModel = new DefaultComboBoxModel<>(
								portList);
						cmbPort = new JComboBox<>();
						pnlStampac.add(cmbPort);
						cmbPort.setModel(cmbPortModel);
						cmbPort.setBounds(103, 21, 145, 21);
					}
					{
						ComboBoxModel cmbBrzinaModel = new DefaultComboBoxModel<>(
								new String[] { "1200", "2400", "4800", "9600",
										"19200", "38400", "57600", "115200" });
						cmbBrzina = new JComboBox<>();
						pnlStampac.add(cmbBrzina);
						cmbBrzina.setModel(cmbBrzinaModel);
						// Index 6 of the list above selects 57600 as the default baud rate.
						cmbBrzina.setSelectedIndex(6);
						cmbBrzina.setBounds(103, 49, 145, 21);
					}
					{
						btnDetektuj = new JButton("Detektuj!");
						btnDetektuj.addActionListener(new ActionListener() {
							
							@Override
							public void actionPerformed(ActionEvent e) {
								
							}
						});
						btnDetektuj.setBounds(258, 24, 89, 48);
						// actionPerformed handles this button and btnGotovo, telling them apart by
						// event source.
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
				{
					lblNewLabel = new JLabel("");
					lblNewLabel
							.setIcon(new ImageIcon(
									getClass()
											.getResource(
													"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_128.png")));
					lblNewLabel.setBounds(10, 0, 136, 141);
					pnlSve.add(lblNewLabel);
				}
				{
					lblEvvinor = new JLabel("Evvinor");
					lblEvvinor.setFont(new Font("Tahoma", Font.BOLD, 16));
					lblEvvinor.setHorizontalAlignment(SwingConstants.CENTER);
					lblEvvinor.setBounds(156, 11, 211, 20);
					pnlSve.add(lblEvvinor);
				}
				{
					lblSpregaZaRad = new JLabel("sprega za rad sa uredjajem");
					lblSpregaZaRad.setHorizontalAlignment(SwingConstants.CENTER);
					lblSpregaZaRad.setBounds(156, 32, 211, 14);
					pnlSve.add(lblSpregaZaRad);
				}
				{
					lblFpFiskalniPrinter = new JLabel("FP600 fiskalni printer");
					lblFpFiskalniPrinter.setFont(new Font("Tahoma", Font.BOLD,
							18));
					lblFpFiskalniPrinter
							.setHorizontalAlignment(SwingConstants.CENTER);
					lblFpFiskalniPrinter.setBounds(156, 57, 211, 20);
					pnlSve.add(lblFpFiskalniPrinter);
				}
				{
					lblFwsr = new JLabel("SW: 2.2 - 1.0SR FP600 FW: 1.0-SR");
					lblFwsr.setFont(new Font("Tahoma", Font.BOLD, 11));
					lblFwsr.setHorizontalAlignment(SwingConstants.CENTER);
					lblFwsr.setBounds(156, 83, 211, 14);
					pnlSve.add(lblFwsr);
				}
				{
					lblCopyrightTetrabyteDoo = new JLabel(
							"Copyright PRIMER SOFT DOO");
					lblCopyrightTetrabyteDoo
							.setHorizontalAlignment(SwingConstants.CENTER);
					lblCopyrightTetrabyteDoo.setBounds(156, 108, 211, 14);
					pnlSve.add(lblCopyrightTetrabyteDoo);
				}
				{
					lblWwwtetrabyters = new JLabel("www.primersoft.example");
					lblWwwtetrabyters
							.setHorizontalAlignment(SwingConstants.CENTER);
					lblWwwtetrabyters.setBounds(156, 121, 211, 14);
					pnlSve.add(lblWwwtetrabyters);
				}
				{
					// This local shadows the field of the same name; the field is read through
					// isDriverInstalled.
					String instaliran = "";
					String ico = "";
					try {
						if (isDriverInstalled()) {
							// If the link is installed but the OS is neither Windows nor Unix,
							// both strings stay empty, so the label has no text and no icon.
							if (OSTool.isWindows()) {
								instaliran = "Sprega je instalirana. Windows verzija.";
								ico = "/rs/evvinor/kasa/resource/osLogo/logoWin3.png";
							} else if (OSTool.isUnix()) {
								instaliran = "Sprega je instalirana. Linux verzija.";
								ico = "/rs/evvinor/kasa/resource/osLogo/logoLin4.png";

							}
						} else {
							instaliran = "Sprega nije instalirana.";
						}
					} catch (Exception e) {
					}
					lblInstaliran = new JLabel(instaliran);
					lblInstaliran.setHorizontalTextPosition(SwingConstants.LEADING);
					lblInstaliran.setHorizontalAlignment(SwingConstants.CENTER);
					lblInstaliran.setBounds(10, 205, 367, 20);
					pnlSve.add(lblInstaliran);
					{
						lblInstaliranOsIcon = new JLabel("");
						lblInstaliranOsIcon.setHorizontalAlignment(SwingConstants.CENTER);
						lblInstaliranOsIcon.setBounds(10, 143, 367, 65);
						// The OS icon is set only when a path was chosen above.
						if (!ico.isEmpty())
							lblInstaliranOsIcon.setIcon(new ImageIcon(
									PzSetupPanelFP600.class
											.getResource(ico)));
						pnlSve.add(lblInstaliranOsIcon);
					}
				}
			}
			btnGotovo.addActionListener(this);
			this.setSize(393, 400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(btnGotovo))
			onGotovoPressed();
		else if (e.getSource().equals(btnDetektuj))
			onDetektujPressed();
	}

	/**
	 * probeDevice returns null when no printer answers; otherwise the first port it reports is
	 * shown and selected in the combo box.
	 */
	private void onDetektujPressed() {
		Vector<String> ports = Fp550Port.probeDevice();
		if (ports != null) {
			JOptionPane.showMessageDialog(this,
					"Printer detektovan na portu: " + ports.get(0),
					"Detektovan!", JOptionPane.INFORMATION_MESSAGE);
			cmbPort.setSelectedItem(ports.get(0));
		} else {
			JOptionPane.showMessageDialog(this, "Printer nije detektovan",
					"Nije detektovan!", JOptionPane.ERROR_MESSAGE);
		}
	}

	@SuppressWarnings("unused")
	private void onOdustaniPressed() {
		odustani = true;
		dispose();
	}

	/**
	 * PORT and BAUD are taken as strings from the current combo selections. In the driverInit
	 * case, a failed connection or a 0x0001 status code returns before dispose, so the dialog
	 * stays open and driver is left null.
	 */
	private void onGotovoPressed() {
		map = new HashMap<>();
		map.put("BAUD", cmbBrzina.getModel().getSelectedItem().toString());
		map.put("PORT", cmbPort.getModel().getSelectedItem().toString());
		if (driverInit) {
			try {
				onPoveziPressed();

			} catch (Exception e) {
				// Stops and drops a driver that was built before runDriver failed, so no half-open
				// driver is returned.
				if (this.driver != null) {
					this.driver.stopDriver();
					this.driver = null;
				}
				JOptionPane.showMessageDialog(this, e.getMessage(), "Greska",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Each info string is searched for the status code text; the first one holding
			// code=0x0001 shows the warning and releases the driver.
			Vector<String> infos = this.driver.getInfos();
			for (int i = 0; i < infos.size(); i++) {
				if (infos.get(i).contains("code=0x0001")) {
					Upozorenje.showUpozorenje(this);
					this.driver.stopDriver();
					this.driver = null;
					return;
				}
				if (infos.get(i).contains("code=0x0002")) {
				}
			}
		}
		dispose();
	}

	public FsmListener getFsmListener() {
		return fsmListener;
	}

	/**
	 * Any exception from the constructor or runDriver goes to onGotovoPressed, which shows its
	 * message.
	 */
	private void onPoveziPressed() throws NumberFormatException, Exception {
		// Built from the map just filled, with the listener getFp600Driver was given.
		this.driver = new FP600Driver(map, this.fsmListener);
		this.driver.setDatabasePath(databasePath);
		this.driver.runDriver();
	}

	/**
	 * Opens the dialog with no parent and runs the install check; after the modal dialog closes it
	 * returns the shared map.
	 */
	public static HashMap<String, String> getParams() {
		panel = new PzSetupPanelFP600();
		panel.setModal(true);
		panel.setVisible(true);
		return map;
	}

	/**
	 * Returns the driver that Podesi opened, or null if the dialog was closed another way or the
	 * connection was refused.
	 */
	public static FP600Driver getFp600Driver(JDialog parent,
			String databasePath, FsmListener fsmListener) {
		panel = new PzSetupPanelFP600(parent, true);
		panel.databasePath = databasePath;
		panel.fsmListener = fsmListener;
		panel.setModal(true);
		panel.setVisible(true);
		return panel.driver;
	}

	/**
	 * Same as getParams(), but with a parent dialog and no install check.
	 */
	public static HashMap<String, String> getParams(JDialog parent) {
		panel = new PzSetupPanelFP600(parent);
		panel.setModal(true);
		panel.setVisible(true);
		return map;
	}

	public boolean isDriverInstalled() throws Exception {
		return instaliran;
	}

	/**
	 * Reports whether the RXTX jar and native library are present under java.home; the backslash
	 * separators match Windows paths only.
	 */
	public static void main(String[] args) {
		File jarFile = new File(System.getProperties().getProperty("java.home")
				+ "\\lib\\ext\\RXTXcomm.jar");
		File dllFile = new File(System.getProperties().getProperty("java.home")
				+ "\\bin\\rxtxSerial.dll");
		if (jarFile.exists() && dllFile.exists()) {
			System.out.println("Sprega instalirana");
		} else {
			System.out.println("Sprega nije instalirana");
		}
	}
}
