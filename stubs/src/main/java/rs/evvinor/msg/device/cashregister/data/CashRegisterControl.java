/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.cashregister.data;

import java.io.Serializable;
import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class CashRegisterControl implements CashRegisterControlInterface, Serializable {
	private static final long serialVersionUID = 1L;
	private String controlCode;
	private HashMap<String, String> parameters = new HashMap<String, String>();

	public String getControlCode() { return controlCode; }
	public void setControlCode(String controlCode) { this.controlCode = controlCode; }
	public HashMap<String, String> getParameters() { return parameters; }
	public void setParameters(HashMap<String, String> parameters) { this.parameters = parameters; }
}
