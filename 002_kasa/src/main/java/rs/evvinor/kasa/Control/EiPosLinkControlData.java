/*
 * Mutable holder that carries a control code and its parameter map into the control lookup.
 */
package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class EiPosLinkControlData implements CashRegisterControlInterface {

	/**
	 * Both fields start null until their setters run; the getters return them as stored.
	 */
	String controlCode;
	HashMap<String,String> params;
	
	@Override
	public String getControlCode() {
		return controlCode;
	}

	public void setControlCode(String code) {
		controlCode=code;
	}
	
	@Override
	public HashMap<String, String> getParameters() {
		return params;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.params = parameters;
	}

}
