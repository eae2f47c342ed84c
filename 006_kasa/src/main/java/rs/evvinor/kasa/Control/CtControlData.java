/*
 * Holds a control request: the code name and parameter map that CtControl.getctControl reads. Both
 * fields stay null until their setters are called.
 */
package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class CtControlData implements CashRegisterControlInterface {
	String controlCode;
	HashMap<String, String> params;
	@Override
	public String getControlCode() {
		return controlCode;
	}
	public void setControlCode(String code){
		this.controlCode = code;
	}
	@Override
	public HashMap<String, String> getParameters() {
		return this.params;
	}
	public void setParameters(HashMap<String, String> parameters){
		this.params = parameters;
	}

}
