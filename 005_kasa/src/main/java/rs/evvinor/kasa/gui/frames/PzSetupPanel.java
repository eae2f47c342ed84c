/*
 * A modal setup dialog for the fiscal printer connection. It optionally installs serial-port
 * support, lets the user pick a port and the baud rate, and can find the printer's port itself.
 * The static entry points (getParams and getFp550Driver) build a dialog, make it modal and call
 * setVisible, which blocks until dispose; then they return what onGotovoPressed left behind. That
 * is the static map of connection parameters or, when driverInit is true, a started FP550Driver.
 * The map and the last dialog are held in static fields, so a result stays there until the next
 * "Podesi" press replaces it.
 */
package rs.evvinor.kasa.gui.frames;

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

import rs.evvinor.kasa.FP550Driver;
import rs.evvinor.kasa.commporthandler.Fp550Port;
import rs.evvinor.kasa.util.OSTool;
import rs.evvinor.msg.device.interfaces.FsmListener;

public class PzSetupPanel extends JDialog implements ActionListener {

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
	 * Shared by all instances. It is replaced on each "Podesi" press and is null until the first
	 * press, so getParams returns the old or null map if the dialog is closed another way.
	 */
	private static HashMap<String, String> map;
	private static boolean odustani = false;
	private static PzSetupPanel panel;
	private JLabel lblNewLabel;
	private JLabel lblEvvinor;
	private JLabel lblSpregaZaRad;
	private JLabel lblFpFiskalniPrinter;
	private JLabel lblFwsr;
	private JLabel lblCopyrightTetrabyteDoo;
	private JLabel lblWwwtetrabyters;
	private JLabel lblInstaliran;
	private FP550Driver driver;
	private FsmListener fsmListener;
	/**
	 * Only the two-argument constructor sets this. When it is true, "Podesi" also connects to the
	 * printer before the dialog closes.
	 */
	private Boolean driverInit = false;
	private JLabel lblInstaliranOsIcon;
	private JButton btnDetektuj;
	private String databasePath;
	/**
	 * Drives the installation text and icon in initGUI. It is true only when the constructor found
	 * the port support already installed.
	 */
	private Boolean instaliran = false;

	/**
	 * Create the dialog.
	 */
	public PzSetupPanel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				PzSetupPanel.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_24.png")));
		// The port support is checked and installed before the GUI is built, because initGUI reads
		// instaliran to choose the status label. After a fresh install the flag stays false.
		try {
			if (!Fp550Port.isInstalled()) {
				Fp550Port.install(this);
			} else {
				instaliran = true;
			}
		} catch (Exception e) {
			instaliran = false;
			JOptionPane.showMessageDialog(this, "Instalacija drivera neuspesna. " + e.getMessage(), "Greska",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		// The available ports are read after the install step, and before initGUI, which loads
		// them into the port combo box.
		portList = Fp550Port.getAvailablePortNames();
		initGUI();
	}

	public PzSetupPanel(JDialog parent, Boolean driverInit) {
		super(parent);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.driverInit = driverInit;
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				PzSetupPanel.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_24.png")));
		try {
			if (!Fp550Port.isInstalled()) {
				Fp550Port.install();
			} else {
				instaliran = true;
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Instalacija drivera neuspesna. " + e.getMessage(), "Greska",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		portList = Fp550Port.getAvailablePortNames();
		initGUI();
	}

	/**
	 * This constructor skips the install check entirely, so instaliran stays false and the label
	 * reads "Sprega nije instalirana."
	 */
	public PzSetupPanel(JDialog parent) {
		super(parent);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		portList = Fp550Port.getAvailablePortNames();
		initGUI();
	}

	private void initGUI() {
		try {
			this.setResizable(false);
			this.setTitle("Evvinor FP550 sprega");
			this.setPreferredSize(new java.awt.Dimension(440, 473));
			{
				pnlSve = new JPanel();
				getContentPane().add(pnlSve, BorderLayout.CENTER);
				// A null layout means every component below is placed by its setBounds values.
				pnlSve.setLayout(null);
				pnlSve.setPreferredSize(new java.awt.Dimension(238, 227));
				{
					pnlStampac = new JPanel();
					pnlStampac.setLayout(null);
					pnlSve.add(pnlStampac);
					pnlStampac.setBounds(10, 226, 367, 92);
					pnlStampac.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
							"Parametri konekcije", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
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
						ComboBoxModel cmbPortModel = new DefaultComboBoxModel(portList);
						cmbPort = new JComboBox();
						pnlStampac.add(cmbPort);
						cmbPort.setModel(cmbPortModel);
						cmbPort.setBounds(103, 21, 145, 21);
					}
					{
						// Only one baud rate is offered, so the BAUD entry is always "19200".
						ComboBoxModel cmbBrzinaModel = new DefaultComboBoxModel(new String[] { "19200" });
						cmbBrzina = new JComboBox();
						pnlStampac.add(cmbBrzina);
						cmbBrzina.setModel(cmbBrzinaModel);
						cmbBrzina.setBounds(103, 49, 145, 21);
					}
					{
						btnDetektuj = new JButton("Detektuj!");
						btnDetektuj.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent arg0) {
							}
						});
						btnDetektuj.setBounds(258, 24, 89, 48);
						// Presses reach onDetektujPressed through this dialog's actionPerformed.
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
					lblNewLabel.setIcon(
							new ImageIcon(PzSetupPanel.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_128.png")));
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
					lblFpFiskalniPrinter = new JLabel("FP550 fiskalni printer");
					lblFpFiskalniPrinter.setFont(new Font("Tahoma", Font.BOLD, 18));
					lblFpFiskalniPrinter.setHorizontalAlignment(SwingConstants.CENTER);
					lblFpFiskalniPrinter.setBounds(156, 57, 211, 20);
					pnlSve.add(lblFpFiskalniPrinter);
				}
				{
					lblFwsr = new JLabel("SW: 2.2 - 1.5SR FW: 1.5-SR");
					lblFwsr.setFont(new Font("Tahoma", Font.BOLD, 11));
					lblFwsr.setHorizontalAlignment(SwingConstants.CENTER);
					lblFwsr.setBounds(156, 83, 211, 14);
					pnlSve.add(lblFwsr);
				}
				{
					lblCopyrightTetrabyteDoo = new JLabel("Copyright EXAMPLE SOFT DOO");
					lblCopyrightTetrabyteDoo.setHorizontalAlignment(SwingConstants.CENTER);
					lblCopyrightTetrabyteDoo.setBounds(156, 108, 211, 14);
					pnlSve.add(lblCopyrightTetrabyteDoo);
				}
				{
					lblWwwtetrabyters = new JLabel("www.vendor.example");
					lblWwwtetrabyters.setHorizontalAlignment(SwingConstants.CENTER);
					lblWwwtetrabyters.setBounds(156, 121, 211, 14);
					pnlSve.add(lblWwwtetrabyters);
				}
				// This local variable hides the field of the same name and holds the status text.
				// If the support is installed but OSTool reports neither Windows nor Unix, the
				// text and iconPath stay empty, which gives an empty label and no icon. Any
				// exception from the check is swallowed, which has the same result.
				String instaliran = "";
				String iconPath = "";
				try {
					if (isDriverInstalled()) {
						if (OSTool.isWindows()) {
							instaliran = "Sprega je instalirana. Windows verzija.";
							iconPath = "/rs/evvinor/kasa/resource/osLogo/logoWin3.png";
						} else if (OSTool.isUnix()) {
							instaliran = "Sprega je instalirana. Linux verzija.";
							iconPath = "/rs/evvinor/kasa/resource/osLogo/logoLin4.png";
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

				lblInstaliranOsIcon = new JLabel("");
				lblInstaliranOsIcon.setHorizontalAlignment(SwingConstants.CENTER);
				lblInstaliranOsIcon.setBounds(10, 143, 367, 65);
				// With an empty iconPath no icon is set.
				if (!iconPath.isEmpty()) {
					lblInstaliranOsIcon.setIcon(new ImageIcon(PzSetupPanel.class.getResource(iconPath)));
				}
				pnlSve.add(lblInstaliranOsIcon);

				btnGotovo.addActionListener(this);
			}
			// This fixed size is the one actually applied to the window, whatever the preferred
			// size set above.
			this.setSize(393, 400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource().equals(btnGotovo))
			onGotovoPressed();
		else if (event.getSource().equals(btnDetektuj))
			onDetektujPressed();

	}

	private void onDetektujPressed() {
		// A null result means no printer was found. Otherwise the first port in the vector is
		// reported and selected in the combo box.
		Vector<String> ports = Fp550Port.probeDevice();
		if (ports != null) {
			JOptionPane.showMessageDialog(this, "Printer detektovan na portu: " + ports.get(0), "Detektovan!",
					JOptionPane.INFORMATION_MESSAGE);
			cmbPort.setSelectedItem(ports.get(0));
		} else {
			JOptionPane.showMessageDialog(this, "Printer nije detektovan",
					"Nije detektovan!", JOptionPane.ERROR_MESSAGE);
		}

	}

	private void onOdustaniPressed() {
		odustani = true;
		this.dispose();
	}

	private void onGotovoPressed() {
		// The static map is rebuilt from the current combo selections on each press. LOG is always
		// "ERRORS".
		map = new HashMap<String, String>();
		map.put("BAUD", cmbBrzina.getModel().getSelectedItem().toString());
		map.put("PORT", cmbPort.getModel().getSelectedItem().toString());
		map.put("LOG", "ERRORS");
		if (this.driverInit) {
			try {
				// If connecting fails, any driver that was created is stopped and cleared, the
				// error is shown, and the dialog stays open so the user can try another port.
				onPoveziPressed();
			} catch (Exception e) {
				if (driver != null)
					driver.stopDriver();
				driver = null;
				JOptionPane.showMessageDialog(this, e.getMessage(), "Greska", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The driver is non-null here, since the failure path above has already returned.
			Vector<String> infos = driver.getInfos();
			for (int i = 0; i < infos.size(); i++) {
				// An info line containing "code=0x0001" shows the Upozorenje warning, stops and
				// clears the driver, and keeps the dialog open. A line with "code=0x0002" has no
				// effect, and the loop goes on.
				if (infos.get(i).contains("code=0x0001")) {
					Upozorenje.showUpozorenje(this);
					driver.stopDriver();
					driver = null;
					return;
				} else if (infos.get(i).contains("code=0x0002")) {
				}
			}
		}
		this.dispose();
	}

	public FsmListener getFsmListener() {
		return fsmListener;
	}

	private void onPoveziPressed() throws NumberFormatException, Exception {
		// The listener is the one getFp550Driver was given.
		driver = new FP550Driver(map, fsmListener);
		// The database path is set before runDriver, so the driver has it from the start. Both it
		// and fsmListener were set by getFp550Driver before the dialog was shown.
		driver.setDatabasePath(databasePath);
		driver.runDriver();
	}

	/**
	 * Blocks until the dialog is disposed and then returns the static map. It does not start a
	 * driver, because driverInit stays false.
	 */
	public static HashMap<String, String> getParams() {
		panel = new PzSetupPanel();
		panel.setModal(true);
		panel.setVisible(true);
		return map;
	}

	/**
	 * Returns null when the dialog closes without a successful connection, for example after the
	 * 0x0001 warning or when the window is closed directly.
	 */
	public static FP550Driver getFp550Driver(JDialog parent, String databasePath, FsmListener fsmListener) {
		panel = new PzSetupPanel(parent, true);
		panel.databasePath = databasePath;
		panel.fsmListener = fsmListener;
		panel.setModal(true);
		panel.setVisible(true);
		return panel.driver;
	}

	public static HashMap<String, String> getParams(JDialog parent) {
		panel = new PzSetupPanel(parent);
		panel.setModal(true);
		panel.setVisible(true);
		return map;
	}

	/**
	 * Reports only the flag set by the constructor; it does no new check.
	 */
	public boolean isDriverInstalled() throws Exception {
		return instaliran;
	}

	public static void main(String[] args) {
		// Checks for the serial-port jar and native library under the running JRE's java.home,
		// built with backslash separators, and prints the Serbian status line.
		File rxtxJar = new File(System.getProperties().getProperty("java.home") + "\\lib\\ext\\RXTXcomm.jar");
		File rxtxDll = new File(System.getProperties().getProperty("java.home") + "\\bin\\rxtxSerial.dll");
		if (rxtxJar.exists() == true && rxtxDll.exists() == true)
			System.out.println("Sprega instalirana");
		else
			System.out.println("Sprega nije instalirana");
	}

}
