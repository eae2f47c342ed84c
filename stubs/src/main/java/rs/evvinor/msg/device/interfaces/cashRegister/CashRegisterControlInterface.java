/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.interfaces.cashRegister;

import java.util.HashMap;

public interface CashRegisterControlInterface {
	String getControlCode();
	HashMap<String, String> getParameters();
}
