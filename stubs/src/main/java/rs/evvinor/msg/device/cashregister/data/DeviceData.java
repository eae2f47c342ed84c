/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.cashregister.data;

import rs.evvinor.msg.device.interfaces.DeviceDataInterface;

public class DeviceData implements DeviceDataInterface {
	private Object data;
	private String deviceType;
	private String deviceId;

	public Object getData() { return data; }
	public void setData(Object data) { this.data = data; }
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
	public String getDeviceId() { return deviceId; }
	public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
