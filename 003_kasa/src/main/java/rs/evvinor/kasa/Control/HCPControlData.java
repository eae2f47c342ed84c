/*
 * Holds a control code and its parameter map, both set by the caller and read back through
 * CashRegisterControlInterface, the form that HCPControl.gethcpControl reads.
 */
package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class HCPControlData implements CashRegisterControlInterface {
	
	String controlCode;
	/**
	 * Kept as given and not copied; stays null until setParameters is called.
	 */
	HashMap<String, String> params;
	
	@Override
	public String getControlCode() {
		return controlCode;
	}
	
	public void setControlCode(String code) {
		this.controlCode = code;
	}

	@Override
	public HashMap<String, String> getParameters() {
		return params;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.params = parameters;
	}

}
