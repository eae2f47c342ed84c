/*
 * Adapts a GP100Driver to DeviceDriverInterface, so the host program can use the printer through
 * the common device contract. Device calls are forwarded to the one wrapped driver, while the
 * name, type, version, error values and icons are answered here. Settings come either from the
 * caller's params or, when PORT or BAUD is missing, from the modal PzSetupPanelGP550 dialog. The
 * wrapped driver is the only shared state: getConfPanel builds a second wrapper around the same
 * driver object, so the panel reaches that same instance.
 */
package rs.evvinor.kasa.cashregister;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import rs.evvinor.cashregister.galeb.gp100.gui.GP100Driver;
import rs.evvinor.kasa.cashregister.galeb.gp550.gui.PzSetupPanelGP550;
import rs.evvinor.kasa.gui.frames.CommonsPanel;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

/**
 * 
 * Evvinor drajver za Galeb GP550 Fiskalni printer
 */
public class PzDeviceDriver implements DeviceDriverInterface{

	/**
	 * Icon ids 0 to 6 select the plain images, from 128 pixels down to 16, in the order
	 * getResource maps them.
	 */
	public static final  Byte RESOURCE_ICON_0 = 0;
	public static final  Byte RESOURCE_ICON_1 = 1;
	public static final  Byte RESOURCE_ICON_2 = 2;
	public static final  Byte RESOURCE_ICON_3 = 3;
	public static final  Byte RESOURCE_ICON_4 = 4;
	public static final  Byte RESOURCE_ICON_5 = 5;
	public static final  Byte RESOURCE_ICON_6 = 6;
	
	/**
	 * Ids 10 to 16 select the S variant of the same sizes; for example, 12 gives the 64-pixel S
	 * image.
	 */
	public static final  Byte RESOURCE_ICON_0S = 10;
	public static final  Byte RESOURCE_ICON_1S = 11;
	public static final  Byte RESOURCE_ICON_2S = 12;
	public static final  Byte RESOURCE_ICON_3S = 13;
	public static final  Byte RESOURCE_ICON_4S = 14;
	public static final  Byte RESOURCE_ICON_5S = 15;
	public static final  Byte RESOURCE_ICON_6S = 16;
	
	/**
	 * Every delegating method dereferences this. The no-argument constructor always sets it, and
	 * the other constructor stores whatever it is passed.
	 */
	GP100Driver driver;
	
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
		return "Gp550 Fiskalni printer";
	}

	public String getDeviceType() {
		return "TYPE_CASHREGISTER";
	}

	public String getDriverVersion() {
		return "2.2 - 2.76SR GP550";
	}

	/**
	 * Returns 0, and the method below returns a fixed text, whatever the wrapped driver has met.
	 */
	public byte getLastErrorCode() {
		return 0;
	}

	public String getLastErrorText() {
		return "Nije implementirano";
	}

	public void run() {

	}

	/**
	 * Chooses the driver call by the runtime type of the payload: a CashRegisterBill goes to
	 * runWithTheBill and a CashRegisterControl to runWithTheControl. Any other payload returns
	 * null without touching the driver.
	 */
	public HashMap<String, String> runDeviceWithData(DeviceDataInterface data) {
		HashMap<String, String> result = null;

		if (data.getData() instanceof CashRegisterBill) {
			result = driver.runWithTheBill(data);
		}
		
		if (data.getData() instanceof rs.evvinor.msg.device.cashregister.data.CashRegisterControl) {
			result = driver.runWithTheControl(data);
		}
		return result;
	}

	/**
	 * Without PORT and BAUD the GP550's own setup dialog gives them; when it gives none, the
	 * driver is not initialised.
	 */
	public boolean initDriver(HashMap<String, String> params) {
		if(params==null || params.get("PORT")==null || params.get("BAUD")==null){
			params = PzSetupPanelGP550.getParams();
		}
		// For example, params holding only PORT still opens the dialog, and the dialog's map then
		// replaces the caller's map completely.
		return params!=null && driver.initDriver(params);
	}

	/**
	 * The beep follows only when runDriver returns normally; if runDriver throws, the exception
	 * goes to the caller and no beep is sent.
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

/**
 * Ako je driver inicijalizovan, prosledjuje ga u nove objekte za redirekciju rezultata.
 * Ako nije, vraca null.
 */
	public JPanel getConfPanel() {
		if(driver!=null){
			return new CommonsPanel(new PzDeviceDriver(driver));
	}else{
		return null;
	}
	}

	/**
	 * Shares the given driver instead of creating one; getConfPanel uses this to hand the same
	 * driver to a new wrapper.
	 */
	public PzDeviceDriver(GP100Driver driver) {
		super();
		this.driver = driver;
	}
	
	/**
	 * Creates its own driver without settings; the port and baud rate arrive later through
	 * initDriver.
	 */
	public PzDeviceDriver(){
		driver = new GP100Driver();
	}

	/**
	 * The working directory is passed to the driver as its database path.
	 */
	public void setWorkingDirectoryPath(String s) {
		driver.setDatabasePath(s);

	}

	/**
	 * Ids are compared by reference. Autoboxing and Byte.valueOf return cached instances for every
	 * byte value, so a constant or an autoboxed literal matches; for example, 3 yields
	 * gp550_48.png. Any id outside 0–6 and 10–16 returns null.
	 */
	public Object getResource(Byte resourceId) {
		
		if(resourceId == RESOURCE_ICON_0){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_128.png"));
		}
		
		if(resourceId == RESOURCE_ICON_1){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_96.png"));
		}
		
		if(resourceId == RESOURCE_ICON_2){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_64.png"));
		}
		
		if(resourceId == RESOURCE_ICON_3){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_48.png"));
		}
		
		if(resourceId == RESOURCE_ICON_4){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_32.png"));
		}
		
		if(resourceId == RESOURCE_ICON_5){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_24.png"));
		}
		
		if(resourceId == RESOURCE_ICON_6){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_16.png"));
		}
		
		
		if(resourceId == RESOURCE_ICON_0S){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_128S.png"));
		}
		
		if(resourceId == RESOURCE_ICON_1S){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_96S.png"));
		}
		
		if(resourceId == RESOURCE_ICON_2S){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_64S.png"));
		}
		
		if(resourceId == RESOURCE_ICON_3S){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_48S.png"));
		}
		
		if(resourceId == RESOURCE_ICON_4S){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_32S.png"));
		}
		
		if(resourceId == RESOURCE_ICON_5S){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_24S.png"));
		}
		
		if(resourceId == RESOURCE_ICON_6S){
			return new ImageIcon(this.getClass().getResource("/rs/evvinor/kasa/cashregister/galeb/gp550/resource/gp550_16S.png"));
		}
		
		
		
		return null;
	}

	
	
}
