/* Stand-in for the host program's rs.evvinor.msg.device.cashregister.CashRegisterHandler (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.cashregister;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.configuration.PropertiesConfiguration;

import rs.evvinor.core.PzApplication;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.msg.device.cashregister.exceptions.CRException;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

/**
 * Sends bills and controls to the default cash register of this machine. The local settings name
 * its driver: CASH_REGISTER_DRIVER (the DeviceDriverInterface class) and CASH_REGISTER_JARS (its
 * jar files, separated by the path separator), loaded in a class loader of their own. The driver
 * gets the data folder as working folder and its saved parameters (settings
 * CASH_REGISTER_PARAM.<name>; with none it asks through its own setup dialog, and what it then
 * holds is saved), is started once and kept. A result with CODE=ERROR, or a driver that cannot
 * be set up, is thrown as a CRException.
 */
public final class CashRegisterHandler {
	public static final String DRIVER = "CASH_REGISTER_DRIVER";
	public static final String JARS = "CASH_REGISTER_JARS";
	public static final String PARAM = "CASH_REGISTER_PARAM.";

	private static DeviceDriverInterface driver;
	private static String driverKey;

	private CashRegisterHandler() {
	}

	public static HashMap<String, String> sendToDefaultCashRegister(CashRegisterBill bill) throws Exception {
		return send(bill);
	}

	public static HashMap<String, String> sendToDefaultCashRegister(CashRegisterControl control) throws Exception {
		return send(control);
	}

	private static synchronized HashMap<String, String> send(Object data) throws Exception {
		DeviceData deviceData = new DeviceData();
		deviceData.setData(data);
		HashMap<String, String> result = getDriver().runDeviceWithData(deviceData);
		// The drivers give the device's infos as INFO; the host hands them on as INFOS.
		if (result != null && result.get("INFOS") == null && result.get("INFO") != null) {
			result.put("INFOS", result.get("INFO"));
		}
		if (result != null && "ERROR".equals(result.get("CODE"))) {
			Vector<String> messages = new Vector<String>();
			messages.add(result.get("MESSAGE") != null ? result.get("MESSAGE") : "Gre\u0161ka fiskalnog ure\u0111aja");
			String infos = result.get("INFOS");
			if (infos != null && infos.length() > 0) {
				for (String line : infos.split(";")) {
					messages.add(line);
				}
			}
			throw new CRException(messages);
		}
		return result;
	}

	/** The started driver the settings name; loaded and started on first use or after the settings changed. */
	private static DeviceDriverInterface getDriver() throws CRException {
		PropertiesConfiguration settings = PzApplication.getApplication().getLocalMachineUserSettings();
		String className = settings.getString(DRIVER);
		String jars = settings.getString(JARS, "");
		if (className == null || className.trim().length() == 0) {
			throw new CRException("Nije pode\u0161en fiskalni ure\u0111aj (" + DRIVER + ")", null);
		}
		String key = className + "|" + jars;
		if (driver != null && key.equals(driverKey)) {
			return driver;
		}
		if (driver != null) {
			driver.stopDriver();
			driver = null;
		}
		DeviceDriverInterface d;
		try {
			Vector<URL> urls = new Vector<URL>();
			for (String jar : jars.split(File.pathSeparator)) {
				if (jar.trim().length() > 0) {
					urls.add(new File(jar.trim()).toURI().toURL());
				}
			}
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), PzApplication.class.getClassLoader());
			d = (DeviceDriverInterface) Class.forName(className.trim(), true, loader).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new CRException("Drajver " + className + " nije u\u010ditan: " + e, e);
		}
		d.setWorkingDirectoryPath(PzApplication.getApplication().getDataFolder().getPath());
		HashMap<String, String> params = new HashMap<String, String>();
		for (Iterator<String> it = settings.getKeys(PARAM.substring(0, PARAM.length() - 1)); it.hasNext();) {
			String k = it.next();
			if (k.startsWith(PARAM)) {
				params.put(k.substring(PARAM.length()), settings.getString(k));
			}
		}
		if (!d.initDriver(params.isEmpty() ? null : params)) {
			throw new CRException("Fiskalni ure\u0111aj nije pode\u0161en", null);
		}
		if (d.getParams() != null) {
			for (Map.Entry<String, String> p : d.getParams().entrySet()) {
				if (p.getValue() != null) {
					settings.setProperty(PARAM + p.getKey(), p.getValue());
				}
			}
		}
		try {
			d.runDriver();
		} catch (Exception e) {
			d.stopDriver();
			throw new CRException("Fiskalni ure\u0111aj nije pokrenut: " + e.getMessage(), e);
		}
		driver = d;
		driverKey = key;
		return driver;
	}
}
