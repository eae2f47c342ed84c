/*
 * A check box that carries one test's name, description and either a control object or a bill, and
 * serves as the device data handed to a cash register driver. executeTest passes this object
 * itself to the driver, which can read the payload through getData.
 */
package rs.evvinor.kasa.testing.testCase;

import java.util.HashMap;

import javax.swing.JCheckBox;

import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;

public class TestCase extends JCheckBox implements DeviceDataInterface {

	String opis;
	String ime;
	CashRegisterBill cashRegisterBill;
	CashRegisterControl cashRegisterControl;
	DeviceDriverInterface driver;
		
	public TestCase(DeviceDriverInterface driver) {
		super();
		this.driver = driver;
	}

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public CashRegisterBill getCashRegisterBill() {
		return cashRegisterBill;
	}

	public void setCashRegisterBill(CashRegisterBill cashRegisterBill) {
		this.cashRegisterBill = cashRegisterBill;
	}

	public CashRegisterControl getCashRegisteControl() {
		return cashRegisterControl;
	}

	public void setCashRegisteControl(CashRegisterControl cashRegisteControl) {
		this.cashRegisterControl = cashRegisteControl;
	}

	public String getIme() {
		return ime;
	}

	/**
	 * The name also becomes the check box label.
	 */
	public void setIme(String ime) {
		this.setText(ime);
		this.ime = ime;
	}
	
	public HashMap<String, String> executeTest(){
		HashMap<String, String> retults = null;
		// The driver is called only when a control or a bill is set; with neither, null is
		// returned.
		if(getData() instanceof CashRegisterControl ){ 
			retults = driver.runDeviceWithData(this);
			
		} else
		if(getData() instanceof CashRegisterBill){
			retults = driver.runDeviceWithData(this);
		}
		return retults;
	}

	/**
	 * Device type and id are fixed values; the setters below ignore their arguments.
	 */
	public String getDeviceType() {
		return "CASH_REGISTER";
	}

	public String getDeviceId() {
		return "123456";
	}

	public void setDeviceType(String type) {
		
	}

	public void setDeviceId(String id) {
		
	}

	public void setData(Object data) {
		
	}

	/**
	 * A control takes priority when both a control and a bill are set.
	 */
	@Override public Object getData() {
		if(cashRegisterControl !=null)return cashRegisterControl;
		if(cashRegisterBill!=null)return cashRegisterBill;
		else return null;
	}
}
