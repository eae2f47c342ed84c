package rs.evvinor.kasa.cashregister;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import rs.evvinor.kasa.cashregister.intraster.fp600.FP600Driver;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

/**
 * Adapter that exposes FP600Driver through DeviceDriverInterface. Every call except the fixed
 * name, type, version and icon lookups goes to the single driver instance created with this
 * object.
 */
public class PzDeviceDriver implements DeviceDriverInterface {
	// PROMENLJIVA
	FP600Driver driver = new FP600Driver();
	// PROMENLJIVA

	// RESURSI
	public static final Byte RESOURCE_ICON_0  = 0x0;
	public static final Byte RESOURCE_ICON_1  = 0x1;
	public static final Byte RESOURCE_ICON_2  = 0x2;
	public static final Byte RESOURCE_ICON_3  = 0x3;
	public static final Byte RESOURCE_ICON_4  = 0x4;
	public static final Byte RESOURCE_ICON_5  = 0x5;
	public static final Byte RESOURCE_ICON_6  = 0x6;
	
	public static final Byte RESOURCE_ICON_0S = 0xA;
	public static final Byte RESOURCE_ICON_1S = 0xB;
	public static final Byte RESOURCE_ICON_2S = 0xC;
	public static final Byte RESOURCE_ICON_3S = 0xD;
	public static final Byte RESOURCE_ICON_4S = 0xE;
	public static final Byte RESOURCE_ICON_5S = 0xF;
	public static final Byte RESOURCE_ICON_6S = 0x10;
	// RESURSI
	
	// Vraca serijski broj uredjaja.	
	public String getDeviceId() {return driver.getDeviceId();}
	
	// Vraca fabrički broj uređaja.
	public String getFabricatingNr() {return this.driver.getFabricatingNr();}
	
	// Vraca informacije o uredjaju.
	public String getDeviceInfo() {return driver.getDeviceInfo();}

	// Vraca ime uredjaja.
	public String getDeviceName() {return "Fp600 Fiskalni printer";}

	// Vraca tip uredjaja.
	public String getDeviceType() {return "TYPE_CASHREGISTER";}

	// Vraca verziju drivera.
	public String getDriverVersion() {return "2.2 - 1.0SR FP600";}

	// Vraca broj poslednje greske ako je bilo uopste bilo.
	public byte getLastErrorCode() {return 0;}
	
	// Vraca tekst poslednje greske ako je bilo uopste bilo i ako se zna.
	public String getLastErrorText() {return "Nije implementirano";}

	/**
	 * Left empty. Work is done through runDeviceWithData, runDriver and stopDriver.
	 */
	public void run() {
		
	}

	// Metod koji kao parametar prihvata DeviceDataInterface tako da prosiruje funkcionalnost run() metoda tako da moze u njemu da se prenese
	// bilo koji objekat kao parametar.
	public HashMap<String, String> runDeviceWithData(DeviceDataInterface data) {
		// Stays null when the payload is neither a CashRegisterBill nor a CashRegisterControl, so
		// callers must handle a null map.
		HashMap<String, String> result = null;
		if(data.getData() instanceof CashRegisterBill) result = driver.runWithTheBill(data);
		// This is a separate if, not an else-if. A payload matching both types would take the
		// control result.
		if(data.getData() instanceof CashRegisterControl ) result = driver.runWithTheControl(data);
		return result;
	}

	// Metod koji služi išključivo za podešavanje parametara drivera.
	public boolean initDriver(HashMap<String, String> params) {
		// Parameters go to the driver unchanged. The return value reports whether the driver
		// accepted them.
		return driver.initDriver(params);
	}

	/**
	 * Exceptions from the driver propagate to the caller unchanged.
	 */
	public void runDriver() throws Exception {
		driver.runDriver();
	}

	public void stopDriver() {
		driver.stopDriver();
	}

	// Metod koji služi za testiranje uredjaja i tako testira njegovo stanje i prenosi u obliku stringa.
	public String testDriver() throws Exception {
		return driver.testDriver();
	}
	
	// Metod koji vraca current setovane parametre drivera.
	public HashMap<String, String> getParams() {
		return driver.getParams();
	}

	// Panel za podesavanje nije podrzan, uvek vraca null.
	public JPanel getConfPanel() {
		// Both branches return null, so no configuration panel is ever supplied.
		if(driver != null) return null;		
		return null;
	}

	/**
	 * The working directory becomes the driver's database path.
	 */
	public void setWorkingDirectoryPath(String path) {
		this.driver.setDatabasePath(path);
	}

	// Metod koji pruža mogućnost učitavanja resursa tipa ikona
	public Object getResource(Byte resourceId) {
		// Ids are compared with ==, i.e. by reference. Match only works for boxed Bytes obtained
		// by autoboxing or Byte.valueOf, which share cached instances for these small values.
		if (resourceId == RESOURCE_ICON_0) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_128.png"));
		}
		if (resourceId == RESOURCE_ICON_1) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_96.png"));
		}
		if (resourceId == RESOURCE_ICON_2) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_64.png"));
		}
		if (resourceId == RESOURCE_ICON_3) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_48.png"));
		}
		if (resourceId == RESOURCE_ICON_4) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_32.png"));
		}
		if (resourceId == RESOURCE_ICON_5) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_24.png"));
		}
		if (resourceId == RESOURCE_ICON_6) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_16.png"));
		}
		if (resourceId == RESOURCE_ICON_0S) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_128S.png"));
		}
		if (resourceId == RESOURCE_ICON_1S) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_96S.png"));
		}
		if (resourceId == RESOURCE_ICON_2S) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_64S.png"));
		}
		if (resourceId == RESOURCE_ICON_3S) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_48S.png"));
		}
		if (resourceId == RESOURCE_ICON_4S) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_32S.png"));
		}
		if (resourceId == RESOURCE_ICON_5S) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_24S.png"));
		}
		if (resourceId == RESOURCE_ICON_6S) {
			return new ImageIcon(
					this.getClass()
							.getResource(
									"/rs/evvinor/kasa/cashregister/intraster/fp600/resource/galebfp600_16S.png"));
		}
		// Unknown ids, including null, give null rather than an exception.
		return null;
	}
	
}//KRAJ KLASE.
