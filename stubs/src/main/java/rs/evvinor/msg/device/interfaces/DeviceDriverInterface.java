/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.interfaces;

import java.util.HashMap;

import javax.swing.JPanel;

public interface DeviceDriverInterface extends Runnable {
	boolean initDriver(HashMap<String, String> params);
	void runDriver() throws Exception;
	void stopDriver();
	String testDriver() throws Exception;
	String getDeviceName();
	String getDeviceType();
	String getDeviceId();
	String getFabricatingNr();
	String getDeviceInfo();
	String getDriverVersion();
	HashMap<String, String> runDeviceWithData(DeviceDataInterface data);
	byte getLastErrorCode();
	String getLastErrorText();
	HashMap<String, String> getParams();
	void setWorkingDirectoryPath(String path);
	JPanel getConfPanel();
	Object getResource(Byte resourceId);
}
