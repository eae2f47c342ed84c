/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.interfaces;

public interface DeviceDataInterface {
	Object getData();
	void setData(Object data);
	String getDeviceType();
	void setDeviceType(String deviceType);
	String getDeviceId();
	void setDeviceId(String deviceId);
}
