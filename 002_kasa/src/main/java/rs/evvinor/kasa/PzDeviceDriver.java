/*
 * Implements the device driver interface by delegating to PosLink. initDriver collects folder
 * parameters, either from the caller or from a setup dialog, resolves the host name, and creates
 * and starts a PosLink. runDeviceWithData then passes each bill or control payload to it and
 * returns its result map. The other interface methods return fixed names, versions and icons, or
 * an ID derived from the host and the output folder, and several lifecycle methods do nothing.
 */
package rs.evvinor.kasa;

import java.net.UnknownHostException;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import rs.evvinor.kasa.setup.SetupDialog;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;
import rs.evvinor.msg.msg.ip.Ipgetter;
import rs.evvinor.swing.PzPanel;

public class PzDeviceDriver implements DeviceDriverInterface {

	/**
	 * Concatenates "1.0." with the required PosLink version, giving "1.0.3.5.3".
	 */
	private static final String DRIVER_VERSION = "1.0." + PosLink.REQUIRED_VERSION;
	private static final String DEVICE_NAME = "Ei PosLink "
			+ PosLink.REQUIRED_VERSION + " Posrednik";
	private static final String DEVICE_DESC = "Modul za rukovanje Ei stampacima i kasama";
	private static final String TYPE_CASHREGISTER = "TYPE_CASHREGISTER";

	/**
	 * Resource IDs for getResource: 0 to 6 pick plain icons from 128 down to 16 pixels, and 10 to
	 * 16 pick the matching S variants; 7 has no branch there, so it yields null.
	 */
	public static final Byte RESOURCE_ICON_0 = 0;
	public static final Byte RESOURCE_ICON_1 = 1;
	public static final Byte RESOURCE_ICON_2 = 2;
	public static final Byte RESOURCE_ICON_3 = 3;
	public static final Byte RESOURCE_ICON_4 = 4;
	public static final Byte RESOURCE_ICON_5 = 5;
	public static final Byte RESOURCE_ICON_6 = 6;
	public static final Byte RESOURCE_ICON_7 = 7;

	public static final Byte RESOURCE_ICON_0S = 10;
	public static final Byte RESOURCE_ICON_1S = 11;
	public static final Byte RESOURCE_ICON_2S = 12;
	public static final Byte RESOURCE_ICON_3S = 13;
	public static final Byte RESOURCE_ICON_4S = 14;
	public static final Byte RESOURCE_ICON_5S = 15;
	public static final Byte RESOURCE_ICON_6S = 16;

	/**
	 * Set by initDriver from the caller's map or from the setup dialog; getDeviceId and getParams
	 * read it, so they depend on initDriver having run.
	 */
	HashMap<String, String> parameters;
	private PosLink posLink;
	private String hostName;

	static PzDeviceDriver instance;

	@Override
	public boolean initDriver(HashMap<String, String> params) {

		// The static instance is set before any check, so it points at this driver even when
		// initialization returns false.
		instance = this;

		// Without caller parameters, the setup dialog supplies the folders and the name length,
		// which are renamed PARAM1 to PARAM5 for PosLink.
		if (params == null) {
			HashMap<String, String> hm = SetupDialog.getParams();
			if (hm == null) {
				return false; // Notify the POS system of failure initializing the
				// device driver (do not return void)
			}

			parameters = new HashMap<String, String>();
			parameters.put("PARAM1", hm.get("FOLDER_OUT")); // PARAM1 should be
															// the output
															// working
															// directory
			parameters.put("PARAM2", hm.get("FOLDER_IN")); // PARAM2 should be
															// the input
															// working directory
			parameters.put("PARAM3", hm.get("FOLDER_COMMAND")); // PARAM3 should
																// be the command
																// working
																// directory
			parameters.put("PARAM4", hm.get("NAME_LENGTH")); // PARAM4 should be
																// the
																// file name
																// length
			parameters.put("PARAM5", hm.get("FOLDER_ARCHIVE")); // PARAM5 should
																// be the archive
																// working
																// directory

			if (hm == null) {
				return false;
			} else {

				// An empty output, input or command folder only shows an error dialog;
				// initialization continues with those values.
				if (hm.get("FOLDER_OUT").length() == 0
						|| hm.get("FOLDER_IN").length() == 0
						|| hm.get("FOLDER_COMMAND").length() == 0) {
					JOptionPane.showMessageDialog(null, "Morate uneti foldere",
							"Greska", JOptionPane.ERROR_MESSAGE);
				}
			}

		} else {
			parameters = params;
		}

		try {
			// If the host name can't be resolved, hostName stays null and getDeviceId hashes the
			// text "null" followed by PARAM1.
			hostName = Ipgetter.getHostName();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		if (parameters == null)
			return false;

		// The PosLink is kept even if run fails next, so runDeviceWithData can still reach it
		// after a false return.
		posLink = new PosLink(parameters);

		// Returns false only when PosLink.run throws while setting up its database engine.
		boolean ok = true;
        try {
                posLink.run();
        } catch (Exception e) {
                ok = false;
                e.printStackTrace();
        }

		return ok;
	}

	/**
	 * Getter za instancu
	 * 
	 * @return
	 */
	public static PzDeviceDriver getInstance() {
		return instance;
	}

	@Override
	public void runDriver() throws Exception {

	}

	@Override
	public void stopDriver() {

	}

	@Override
	public String testDriver() throws Exception {

		return null;
	}

	@Override
	public String getDeviceName() {
		return DEVICE_NAME;
	}

	@Override
	public String getDeviceType() {
		return TYPE_CASHREGISTER;
	}

	@Override
	public String getDeviceId() {

		// The ID is the String hashCode of the host name plus PARAM1, written in decimal, so it
		// can be negative. The same host and output folder always give the same ID; without PARAM1
		// the ID is null.
		String param1 = parameters.get("PARAM1");
		if (param1 != null) {
			param1 = String.valueOf((hostName + parameters.get("PARAM1"))
					.hashCode());
		} else {
			param1 = null;
		}
		return param1;
	}

	@Override
	public String getFabricatingNr() {
		return PosLink.REQUIRED_VERSION;
	}

	@Override
	public String getDeviceInfo() {
		return DEVICE_DESC;
	}

	@Override
	public String getDriverVersion() {
		return DRIVER_VERSION;
	}

	@Override
	public HashMap<String, String> runDeviceWithData(DeviceDataInterface data) {

		HashMap<String, String> result = null;

		// Dispatch goes by the payload's runtime type; a payload that is neither a bill nor a
		// control leaves the result null.
		if (data.getData() instanceof CashRegisterBill) {
			result = posLink.runWithTheBill(data);
		}

		if (data.getData() instanceof CashRegisterControl) {
			result = posLink.runWithTheControl(data);
		}

		return result;
	}

	@Override
	public void run() {
	}

	@Override
	public byte getLastErrorCode() {

		// No error state is kept here; failures reach the caller through the CODE and MESSAGE
		// entries of the result map.
		return 0;
	}

	@Override
	public String getLastErrorText() {

		return null;
	}

	@Override
	public HashMap<String, String> getParams() {
		return parameters;
	}

	@Override
	public void setWorkingDirectoryPath(String path) {

	}

	@Override
	public PzPanel getConfPanel() {
		return null;
	}

	@Override
	public Object getResource(Byte resourceId) {

		// == compares Byte references. It matches because autoboxed byte values and these
		// constants come from the Byte cache, so callers must pass autoboxed values, Byte.valueOf
		// results or these constants.
		if (resourceId == RESOURCE_ICON_0) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_128.png"));

		} else if (resourceId == RESOURCE_ICON_1) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_96.png"));

		} else if (resourceId == RESOURCE_ICON_2) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_64.png"));

		} else if (resourceId == RESOURCE_ICON_3) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_48.png"));

		} else if (resourceId == RESOURCE_ICON_4) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_32.png"));

		} else if (resourceId == RESOURCE_ICON_5) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_24.png"));

		} else if (resourceId == RESOURCE_ICON_6) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_16.png"));

		} else if (resourceId == RESOURCE_ICON_0S) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_128S.png"));

		} else if (resourceId == RESOURCE_ICON_1S) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_96S.png"));

		} else if (resourceId == RESOURCE_ICON_2S) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_64S.png"));

		} else if (resourceId == RESOURCE_ICON_3S) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_48S.png"));

		} else if (resourceId == RESOURCE_ICON_4S) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_32S.png"));

		} else if (resourceId == RESOURCE_ICON_5S) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_24S.png"));

		} else if (resourceId == RESOURCE_ICON_6S) {
			return new ImageIcon(
					PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/eiikone/TI_16S.png"));

		}

		return null;
	}

}
