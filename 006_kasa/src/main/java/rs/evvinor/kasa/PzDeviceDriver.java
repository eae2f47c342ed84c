/*
 * Exposes the CT service to the host application through DeviceDriverInterface. initDriver takes
 * the parameters as passed, or from SetupDialog, resolves the host name, then builds a
 * CTResidentialService and calls its run. After that, runDriver sends the output type and the port
 * and baud settings, and runDeviceWithData passes bills and controls to the service. Several other
 * interface methods return constants or do nothing. The constructor stores each new driver in a
 * static instance, and getResource maps the RESOURCE_ICON ids to bundled PNG icons.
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
	 * Built from the service's REQUIRED_VERSION constant, so the reported version follows it.
	 */
	private static final String DRIVER_VERSION = "1.0." + CTResidentialService.REQUIRED_VERSION;

	private static final String DEVICE_NAME = "CT Posrednik";

	private static final String DEVICE_DESC = "Modul za rukovanje CT stampacima";

	private static final String TYPE_CASHREGISTER = "TYPE_CASHREGISTER";
	/**
	 * ikonka nestiskana m
	 */
	public static final Byte RESOURCE_ICON_0 = 0;
	/**
	 * ikonka nestiskana, m
	 */
	public static final Byte RESOURCE_ICON_1 = 1;
	/**
	 * ikonka nestiskana, m
	 */
	public static final Byte RESOURCE_ICON_2 = 2;
	/**
	 * ikonka nestiskana, s
	 */
	public static final Byte RESOURCE_ICON_3 = 3;
	/**
	 * ikonka nestiskana, s
	 */
	public static final Byte RESOURCE_ICON_4 = 4;
	/**
	 * ikonka nestiskana, s
	 */
	public static final Byte RESOURCE_ICON_5 = 5;
	/**
	 * ikonka nestiskana, s
	 */
	public static final Byte RESOURCE_ICON_6 = 6;
	/**
	 * ikonka nestiskana, s
	 */
	public static final Byte RESOURCE_ICON_7 = 7;
	/**
	 * ikonka stiskana, m
	 */
	public static final Byte RESOURCE_ICON_0S = 10;
	/**
	 * ikonka stiskana, m
	 */
	public static final Byte RESOURCE_ICON_1S = 11;
	/**
	 * ikonka stiskana, s
	 */
	public static final Byte RESOURCE_ICON_2S = 12;
	/**
	 * ikonka stiskana, s
	 */
	public static final Byte RESOURCE_ICON_3S = 13;
	/**
	 * ikonka stiskana, s
	 */
	public static final Byte RESOURCE_ICON_4S = 14;
	/**
	 * ikonka stiskana, s
	 */
	public static final Byte RESOURCE_ICON_5S = 15;
	/**
	 * ikonka stiskana, s
	 */
	public static final Byte RESOURCE_ICON_6S = 16;

	/**
	 * When built from the setup dialog this holds PARAM1 (the output folder), PARAM2 (the input
	 * folder), BAUD and PORT; otherwise it is the caller's map. It is null until initDriver sets
	 * it.
	 */
	HashMap<String, String> parameters;

	/**
	 * Created by initDriver; runDriver and runDeviceWithData need it to be set first.
	 */
	private CTResidentialService ctResidentialService;

	/**
	 * Puno ime hosta na kojem je driver pokrenut
	 */
	private String hostName;

	/**
	 * Instance.
	 */
	static PzDeviceDriver instance;

	/**
	 * konstruktor.
	 */
	public PzDeviceDriver() {
		// Each constructor call replaces the static instance, so getInstance returns the driver
		// built most recently.
		instance = this;
	}

	public static PzDeviceDriver getInstance() {
		return instance;
	}

	/**
	 * Inicijalizuje driver sa prosledjenim parametrima.
	 * 
	 * @param params
	 * @return
	 */
	public boolean initDriver(HashMap<String, String> params) {

		if (params == null) {

			// With no parameters passed in, SetupDialog.getParams supplies them; if it returns
			// null, initialization fails.
			HashMap<String, String> setupParams = SetupDialog.getParams();

			if (setupParams == null) {
				return false;
			}

			// The setup keys are renamed here: FOLDER_OUT becomes PARAM1 and FOLDER_IN becomes
			// PARAM2. These are the keys getDeviceId reads, and the map is handed on to the
			// service.
			parameters = new HashMap<String, String>();
			parameters.put("PARAM1", setupParams.get("FOLDER_OUT"));
			parameters.put("PARAM2", setupParams.get("FOLDER_IN"));
			parameters.put("BAUD", setupParams.get("BAUD"));
			parameters.put("PORT", setupParams.get("PORT"));

			// Empty folders only show an error dialog; initialization carries on with the empty
			// values.
			if (setupParams.get("FOLDER_OUT").length() == 0
					|| setupParams.get("FOLDER_IN").length() == 0) {
				JOptionPane.showMessageDialog(null,
						"Morate uneti foldere", "Greska",
						JOptionPane.ERROR_MESSAGE);
			}

		} else {
			// The caller's map is assigned directly, so getParams returns that same map.
			parameters = params;
		}

		try {
			// If the host name can't be resolved, the exception is only printed and hostName keeps
			// its previous value, null on a first call. getDeviceId then puts the text null into
			// its key.
			hostName = Ipgetter.getHostName();

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		if (parameters == null) {
			return false;
		}

		// If run fails, the new service stays assigned but initDriver returns false.
		ctResidentialService = new CTResidentialService(parameters);

		boolean ok = true;
		try {
			ctResidentialService.run();
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * priprema drivera za rad: salje kucnom drajveru izlazni tip i
	 * parametre porta i brzine za komunikaciju
	 * 
	 * @throws Exception
	 */
	public void runDriver() throws Exception {
		// Sends -11011 under OUT_TYPE, then a control string that joins 0, PORT and BAUD with
		// underscores. For example, PORT COM3 and BAUD 9600 give 0_COM3_9600. The putGet reply is
		// not used, and engine exceptions pass to the caller. initDriver must have succeeded
		// first.
		ctResidentialService.getPutGetEngine().put("-11011", CTResidentialService.OUT_TYPE);

		ctResidentialService
				.getPutGetEngine()
				.putGet("0_" + parameters.get("PORT") + "_" + parameters.get("BAUD"),
						CTResidentialService.CONTROL_TYPE);
	}

	/**
	 * stop driver
	 */
	public void stopDriver() {

	}

	/**
	 * run the test nothing to do
	 * 
	 * @return
	 * @throws Exception
	 */
	public String testDriver() throws Exception {
		return null;
	}

	/**
	 * get the device name
	 * 
	 * @return
	 */
	public String getDeviceName() {
		return DEVICE_NAME;
	}

	/**
	 * get device type
	 * 
	 * @return
	 */
	public String getDeviceType() {
		return TYPE_CASHREGISTER;
	}

	/**
	 * get device id as unique key if the param PARAM1 does not exist return null
	 * 
	 * @return
	 */
	public String getDeviceId() {
		String param1;

		// The key is the decimal String.hashCode of the host name followed by PARAM1; for example,
		// host pc1 and folder out give the hash of pc1out. It can be negative and stays the same
		// for the same host and folder. parameters must already be set by initDriver.
		param1 = (String) parameters.get("PARAM1");
		if (param1 != null) {
			param1 = String.valueOf((hostName + parameters.get("PARAM1"))
					.hashCode());
		} else {
			param1 = null;
		}
		return param1;
	}

	/**
	 * get fabric nr(ne postoji info)
	 * 
	 * @return
	 */
	public String getFabricatingNr() {
		return ("fiscal28");
	}

	/**
	 * get device info
	 * 
	 * @return
	 */
	public String getDeviceInfo() {
		return DEVICE_DESC;
	}

	/**
	 * get driver version
	 * 
	 * @return
	 */
	public String getDriverVersion() {
		return DRIVER_VERSION;
	}

	public HashMap<String, String> runDeviceWithData(DeviceDataInterface data) {
		HashMap<String, String> result = null;
		// These are two separate checks, so data that is neither a bill nor a control returns
		// null.
		if (data.getData() instanceof CashRegisterBill) {
			result = ctResidentialService.runWithTheBill(data);
		}
		if (data.getData() instanceof CashRegisterControl) {
			result = ctResidentialService.runWithTheControl(data);
		}
		return result;
	}

	/**
	 * nothing to do
	 */
	public void run() {

	}

	/**
	 * get last error code
	 * 
	 * @return
	 */
	public byte getLastErrorCode() {
		return 0;
	}

	/**
	 * get last error text
	 * 
	 * @return
	 */
	public String getLastErrorText() {
		return null;
	}

	/**
	 * get config params
	 */
	public HashMap<String, String> getParams() {
		return parameters;

	}

	/**
	 * The path is ignored; the service's run takes its folder from the application data folder.
	 */
	public void setWorkingDirectoryPath(String path) {
	}

	@Override
	public PzPanel getConfPanel() {
		return null;
	}

	public Object getResource(Byte resourceId) {
		// == compares Byte references. It matches ids boxed from a byte, because autoboxing and
		// Byte.valueOf return cached objects for every byte value, but it does not match a Byte
		// made with new Byte. Ids 0 to 6 pick icons named 128 down to 16, and 10 to 16 pick their
		// S variants. Any other id, RESOURCE_ICON_7 included, gets null.
		if (resourceId == RESOURCE_ICON_0) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_128.png"));
		}
		if (resourceId == RESOURCE_ICON_1) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_96.png"));
		}
		if (resourceId == RESOURCE_ICON_2) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_64.png"));
		}
		if (resourceId == RESOURCE_ICON_3) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_48.png"));
		}
		if (resourceId == RESOURCE_ICON_4) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_32.png"));
		}
		if (resourceId == RESOURCE_ICON_5) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_24.png"));
		}
		if (resourceId == RESOURCE_ICON_6) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_16.png"));
		}
		if (resourceId == RESOURCE_ICON_0S) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_128S.png"));
		}
		if (resourceId == RESOURCE_ICON_1S) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_96S.png"));
		}
		if (resourceId == RESOURCE_ICON_2S) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_64S.png"));
		}
		if (resourceId == RESOURCE_ICON_3S) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_48S.png"));
		}
		if (resourceId == RESOURCE_ICON_4S) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_32S.png"));
		}
		if (resourceId == RESOURCE_ICON_5S) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa_24S.png"));
		}
		if (resourceId == RESOURCE_ICON_6S) {
			return new ImageIcon(
					PzDeviceDriver.class
							.getResource("/rs/evvinor/kasa/resource/ctIkone/ctkasa16S.png"));
		}
		return null;
	}

}
