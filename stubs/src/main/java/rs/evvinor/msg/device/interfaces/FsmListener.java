/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.interfaces;

import java.util.Vector;

public interface FsmListener {
	void onInfo(Vector<String> message);
}
