/*
 * Adapts an FP550Driver to the generic DeviceDriverInterface so the host can use the fiscal
 * printer as a cash-register device. Lifecycle, parameter, identity and test calls are forwarded
 * to the wrapped driver, which holds the device state, so any call order those need is the wrapped
 * driver's. This class adds fixed name, type and version strings, routes each incoming payload by
 * its runtime type, supplies a configuration panel and serves fourteen icons by numeric id.
 */
package rs.evvinor.kasa;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import rs.evvinor.kasa.gui.frames.CommonsPanel;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

public class PzDeviceDriver implements DeviceDriverInterface {

	/**
	 * Ids accepted by getResource: 0 to 6 select the plain icon files from the _128 file down to
	 * the _16 file.
	 */
	public static final Byte RESOURCE_ICON_0= 0;
	public static final Byte RESOURCE_ICON_1= 1;
	public static final Byte RESOURCE_ICON_2= 2;
	public static final Byte RESOURCE_ICON_3= 3;
	public static final Byte RESOURCE_ICON_4= 4;
	public static final Byte RESOURCE_ICON_5= 5;
	public static final Byte RESOURCE_ICON_6= 6;

	/**
	 * The S ids are the plain ids plus ten and pick the S file of the same size, e.g.
	 * RESOURCE_ICON_3 is 3 and RESOURCE_ICON_3S is 13, both the _48 size.
	 */
	public static final Byte RESOURCE_ICON_0S= 10;
	public static final Byte RESOURCE_ICON_1S= 11;
	public static final Byte RESOURCE_ICON_2S= 12;
	public static final Byte RESOURCE_ICON_3S= 13;
	public static final Byte RESOURCE_ICON_4S= 14;
	public static final Byte RESOURCE_ICON_5S= 15;
	public static final Byte RESOURCE_ICON_6S= 16;

	/**
	 * Every forwarding method dereferences this field, so a null driver from the second
	 * constructor makes those calls throw NullPointerException, while getConfPanel returns null
	 * instead.
	 */
	FP550Driver driver;

	/**
	 * Creates its own FP550Driver; its parameters arrive later through initDriver.
	 */
	public PzDeviceDriver()
	{
		this.driver=new FP550Driver();
	}

	/**
	 * Wraps a driver built elsewhere, so the caller can configure it first or share it.
	 */
	public PzDeviceDriver(FP550Driver driver)
	{
		this.driver=driver;
	}
	
	@Override
	public String getDeviceId()
	{
		return driver.getDeviceId();
	}
	
	public String getFabricatingNr()
	{
		return driver.getFabricatingNr();
	}
	
	public String getDeviceInfo()
	{
		return driver.getDeviceInfo();
	}
	
	@Override
	public String getDeviceName()
	{
		return "FP550 Fiskalni printer";
	}
	
	@Override
	public String getDeviceType()
	{
		return "TYPE_CASHREGISTER";
	}

	@Override
	public String getDriverVersion()
	{
		return "2.2 - 1.5SR";
	}
	
	public byte getLastErrorCode() 
	{
		return 0;
	}

	public String getLastErrorText()
	{
		return "Nije implementirano";
	}

	@Override
	public void run() {
		
	}

	/**
	 * Picks the operation by the runtime type of the payload: a CashRegisterBill goes to
	 * runWithTheBill and a CashRegisterControl to runWithTheControl. Any other payload, including
	 * a null one, skips both branches and the method returns null. The two checks are separate
	 * ifs, so a payload that were both types would end with the control result.
	 */
	@Override
	public HashMap<String, String> runDeviceWithData(DeviceDataInterface deviceData)
	{
		HashMap<String, String> ret=null;
		if (deviceData.getData() instanceof CashRegisterBill)
		{
			ret= driver.runWithTheBill(deviceData);
		}
		if (deviceData.getData() instanceof CashRegisterControl)
		{
			ret= driver.runWithTheControl(deviceData);
		}
		return ret;
	}

	@Override
	public boolean initDriver(HashMap<String, String> params)
	{
		return driver.initDriver(params);
	}

	@Override
	public void runDriver() throws Exception
	{
		driver.runDriver();
		// Beep is sent only after runDriver returns normally; if runDriver throws, the exception
		// propagates and no beep happens.
		driver.Beep();
	}

	@Override
	public void stopDriver()
	{
		driver.stopDriver();
	}

	@Override
	public String testDriver() throws Exception
	{
		return driver.testDriver();
	}

	@Override
	public HashMap<String, String> getParams()
	{
		return driver.getParams();
	}

	/**
	 * Builds a new CommonsPanel bound to this adapter on each call.
	 */
	public JPanel getConfPanel()
	{
		if (driver!=null)
		{
			return new CommonsPanel(this);
		}
		return null;
	}

	/**
	 * The host's working directory becomes the wrapped driver's database path.
	 */
	@Override
	public void setWorkingDirectoryPath(String path)
	{
		driver.setDatabasePath(path);
	}
	
	@Override
	public Object getResource(Byte resourceId) 
	{
		// Each id maps to one classpath image; an id other than the fourteen constants, or null,
		// matches no branch and null is returned. The ids are distinct, so at most one assignment
		// runs, and a new ImageIcon is built on every call.
		Object ret=null;
		if (resourceId==RESOURCE_ICON_0)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_128.png"));
		if (resourceId==RESOURCE_ICON_1)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_96.png"));
		if (resourceId==RESOURCE_ICON_2)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_64.png"));
		if (resourceId==RESOURCE_ICON_3)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_48.png"));
		if (resourceId==RESOURCE_ICON_4)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_32.png"));
		if (resourceId==RESOURCE_ICON_5)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_24.png"));
		if (resourceId==RESOURCE_ICON_6)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_16.png"));

		if (resourceId==RESOURCE_ICON_0S)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_128S.png"));
		if (resourceId==RESOURCE_ICON_1S)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_96S.png"));
		if (resourceId==RESOURCE_ICON_2S)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_64S.png"));
		if (resourceId==RESOURCE_ICON_3S)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_48S.png"));
		if (resourceId==RESOURCE_ICON_4S)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_32S.png"));
		if (resourceId==RESOURCE_ICON_5S)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_24S.png"));
		if (resourceId==RESOURCE_ICON_6S)
			ret=new ImageIcon(PzDeviceDriver.class.getResource("/rs/evvinor/kasa/resource/fp550icons/galebpf550_16S.png"));


		
		return ret;
	}

}
