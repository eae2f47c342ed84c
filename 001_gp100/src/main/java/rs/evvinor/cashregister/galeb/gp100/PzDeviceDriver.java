/*
 * Adapts a GP100Driver to DeviceDriverInterface. Most calls are forwarded to the wrapped driver,
 * while the name, type, version and error values are fixed. runDeviceWithData picks the driver
 * entry point from the runtime class of the carried data. getConfPanel wraps the same driver
 * object in a configuration panel, and getResource maps numeric codes to bundled icon images.
 */
package rs.evvinor.cashregister.galeb.gp100;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import rs.evvinor.cashregister.galeb.gp100.gui.GP100Driver;
import rs.evvinor.kasa.gui.frames.CommonsPanel;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

public class PzDeviceDriver implements DeviceDriverInterface {
	
	/**
	 * Wrapped driver that every forwarding method dereferences. Only getConfPanel checks it for
	 * null, so a null passed to the second constructor fails only when another method is called.
	 */
	GP100Driver driver;
	
	public PzDeviceDriver() {
		this.driver = new GP100Driver();
	}
	
	/**
	 * Wraps an existing driver, so calls through this wrapper and any other wrapper of the same
	 * object reach one GP100Driver; getConfPanel relies on this.
	 */
	public PzDeviceDriver(GP100Driver driver) {
		this.driver = driver;
	}

	public String getDeviceId() {
		return driver.getDeviceId();
	}

	public String getFabricatingNr() {
		return driver.getFabricatingNr();
	}

	public String getDeviceInfo() {
		return driver.getDeviceInfo();
	}

	public String getDeviceName() {
		return "Gp100 Fiskalni printer";
	}

	public String getDeviceType() {
		return "TYPE_CASHREGISTER";
	}

	public String getDriverVersion() {
		return "1.0 GP100";
	}

	/**
	 * Returns 0 regardless of what the driver did, and is paired with the fixed text below.
	 */
	public byte getLastErrorCode() {
		return 0;
	}

	public String getLastErrorText() {
		return "Nije implementirano";
	}

	/**
	 * Does nothing; the device is started through runDriver instead.
	 */
	public void run() {
		
	}

	/**
	 * Yields the bill result for CashRegisterBill data, the control result for CashRegisterControl
	 * data, and null for any other payload. A null payload also gives null, since instanceof is
	 * false for null.
	 */
	public HashMap<String, String> runDeviceWithData(DeviceDataInterface data) {
		HashMap<String, String> result = null;
		if (data.getData() instanceof CashRegisterBill)
			result = driver.runWithTheBill(data);
		if (data.getData() instanceof CashRegisterControl)
			result = driver.runWithTheControl(data);
		return result;
	}

	public boolean initDriver(HashMap<String, String> params) {
		return driver.initDriver(params);
	}

	/**
	 * Starts the driver first and beeps only afterwards, so a failed start throws before any beep.
	 */
	public void runDriver() throws Exception {
		driver.runDriver();
		driver.Beep();
	}

	public void stopDriver() {
		driver.stopDriver();
	}

	public String testDriver() throws Exception {
		return driver.testDriver();
	}

	public HashMap<String, String> getParams() {
		return driver.getParams();
	}

	public JPanel getConfPanel() {
		JPanel result = null;
		if (driver != null) {
			// The panel gets a fresh wrapper around the same GP100Driver, so calls made through
			// the panel act on this driver object.
			result = new CommonsPanel(new PzDeviceDriver(driver));
		}
		return result;
	}

	public void setWorkingDirectoryPath(String path) {
		// The working directory is handed to the driver as its database path.
		driver.setDatabasePath(path);
	}
	
	/**
	 * Codes 0 to 6 select the plain images, and codes 10 to 16 select the images whose file names
	 * end in s.
	 */
	public static final Byte RESOURCE_ICON_0 = 0;
	public static final Byte RESOURCE_ICON_1 = 1;
	public static final Byte RESOURCE_ICON_2 = 2;
	public static final Byte RESOURCE_ICON_3 = 3;
	public static final Byte RESOURCE_ICON_4 = 4;
	public static final Byte RESOURCE_ICON_5 = 5;
	public static final Byte RESOURCE_ICON_6 = 6;
	public static final Byte RESOURCE_ICON_0S = 10;
	public static final Byte RESOURCE_ICON_1S = 11;
	public static final Byte RESOURCE_ICON_2S = 12;
	public static final Byte RESOURCE_ICON_3S = 13;
	public static final Byte RESOURCE_ICON_4S = 14;
	public static final Byte RESOURCE_ICON_5S = 15;
	public static final Byte RESOURCE_ICON_6S = 16;

	
	/**
	 * Each code loads one classpath image, from gp100_128 for 0 or 10 down to gp100_16 for 6 or
	 * 16; for example, 12 (RESOURCE_ICON_2S) loads gp100_64s.png. The test uses ==, so the
	 * argument must be the same Byte object as the constant, which autoboxing and Byte.valueOf
	 * give for these small values through the Byte cache. Any other code returns null.
	 */
	public Object getResource(Byte resourceType) {
		if (resourceType == RESOURCE_ICON_0) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_128.png"));
		if (resourceType == RESOURCE_ICON_1) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_96.png"));
		if (resourceType == RESOURCE_ICON_2) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_64.png"));
		if (resourceType == RESOURCE_ICON_3) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_48.png"));
		if (resourceType == RESOURCE_ICON_4) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_32.png"));
		if (resourceType == RESOURCE_ICON_5) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_24.png"));
		if (resourceType == RESOURCE_ICON_6) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_16.png"));
		if (resourceType == RESOURCE_ICON_0S) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_128s.png"));
		if (resourceType == RESOURCE_ICON_1S) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_96s.png"));
		if (resourceType == RESOURCE_ICON_2S) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_64s.png"));
		if (resourceType == RESOURCE_ICON_3S) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_48s.png"));
		if (resourceType == RESOURCE_ICON_4S) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_32s.png"));
		if (resourceType == RESOURCE_ICON_5S) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_24s.png"));
		if (resourceType == RESOURCE_ICON_6S) return new ImageIcon(getClass().getResource("/rs/evvinor/cashregister/galeb/gp100/resource/gp100_16s.png"));
		return null;
	}


}
