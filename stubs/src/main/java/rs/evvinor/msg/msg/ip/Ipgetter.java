/* Stand-in for the host program's rs.evvinor.msg.msg.ip.Ipgetter (the host ERP is not part of this repository). */
package rs.evvinor.msg.msg.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Network identity of this machine. */
public final class Ipgetter {
	private Ipgetter() {
	}

	public static String getHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
}
