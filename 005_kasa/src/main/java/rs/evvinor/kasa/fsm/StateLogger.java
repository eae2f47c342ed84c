/*
 * Wraps the device port so that every write and read is also passed to the device logger. Each
 * entry is tagged with the caller's state name and a direction: "D" for outgoing and "U" for
 * incoming.
 */
package rs.evvinor.kasa.fsm;

import java.io.IOException;

import rs.evvinor.kasa.commporthandler.DevicePort;
import rs.evvinor.kasa.exceptions.GeneralException;
import rs.evvinor.kasa.roundLogger.DeviceLogger;

public class StateLogger {

	DeviceLogger deviceLogger;
	DevicePort devicePort;
	
	public StateLogger(DeviceLogger deviceLogger, DevicePort devicePort) {
		this.deviceLogger = deviceLogger;
		this.devicePort = devicePort;
	}

	public void loggedWrite(String message, int length, String logId, String text) throws IOException {
		// Logs only the part up to and including the last character with code 3, as
		// default-charset bytes. The log entry is written before the port write, so a failed write
		// still leaves an entry.
		deviceLogger.logData(logId, "D", message.substring(0, message.lastIndexOf(3) + 1).getBytes(), text);
		devicePort.writeToPort(message, length);
	}
	
	public void writeToPort(byte received[], int length, String logId, String text) throws IOException {
		deviceLogger.logData(logId, "D", received, text);
		devicePort.writeToPort(received, length);
	}
	
	public byte[] loggedRead(int secondsToWait, String logId, String text) throws GeneralException, InterruptedException {
		// If readFromPort throws, the exception propagates before any logging, so a failed or
		// timed-out read leaves no log entry.
		byte result[] = devicePort.readFromPort(secondsToWait);
		deviceLogger.logData(logId, "U", result, text);
		return result;
	}

	public DeviceLogger getDeviceLogger() {
		return deviceLogger;
	}

	public void setDeviceLogger(DeviceLogger deviceLogger) {
		this.deviceLogger = deviceLogger;
	}

	public DevicePort getDevicePort() {
		return devicePort;
	}

	public void setDevicePort(DevicePort devicePort) {
		this.devicePort = devicePort;
	}

	
}
