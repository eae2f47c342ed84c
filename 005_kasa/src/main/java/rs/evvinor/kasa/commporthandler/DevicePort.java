package rs.evvinor.kasa.commporthandler;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TooManyListenersException;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import rs.evvinor.kasa.exceptions.GeneralException;

/**
 * Class responsible for safe handling of receiving messages from device connected to serial port.
 * 
 *
 */
public abstract class DevicePort {
	
	/** Maximum allowed message length. */
	public static final int MAX_MESSAGE = 1024;

	/** Baud rate parameter for the port */
	public static final String BAUD = "BAUD";

	/** Data bits parameter for the port */
	public static final String DATA_BITS = "DATA_BITS";

	/** Stop bits parameter for the port */
	public static final String STOP_BITS = "STOP_BITS";

	/** Parity parameter for the port */	
	public static final String PARITY = "PARITY";

	/** Port name parameter for the port */
	public static final String PORT_NAME = "PORT_NAME";

	/** Waiting time when waiting for message to arrive */
	public static final int WAIT_FOREVER = -1;
	
	/** Default baud rate for serial port */
	private int portBaudRate = 19200;

	/** Default data bits for serial port */
	private int portDataBits = 8;

	/** Default stop bits for serial port */
	private int portStopBits = SerialPort.STOPBITS_1;

	/** Default parity for serial port */
	private int portParity = SerialPort.PARITY_NONE;

	/** Serial port stream for output data */
	private OutputStream outputStream;

	/** Semaphore signalling the receiver that a complete message has arrived */
	private Semaphore readyReceived;

	/** Serial port name*/
	private String portName;
	
	/** Received message */
	public byte[] message;
	
	private SerialPort serialPort;
	
	/**
	 * Constructor builds the port from port parameters map
	 * 
	 * @param portParams Map of parameters necessary to create port
	 */
	protected DevicePort(HashMap<String, Object> portParams) {
		// Each parameter is unboxed as Integer, so a missing key or a value of another type fails
		// here with a NullPointerException or ClassCastException before the port is built.
		portBaudRate = ((Integer)portParams.get(BAUD)).intValue();
		portDataBits = ((Integer)portParams.get(DATA_BITS)).intValue();
		portStopBits = ((Integer)portParams.get(STOP_BITS)).intValue();
		portParity = ((Integer)portParams.get(PARITY)).intValue();
		
		// Only stored here; it is used when OpenPort() is called without a name.
		portName = (String)portParams.get(PORT_NAME);
		// Starts with zero permits, so readFromPort blocks until the listener releases one for a
		// completed message; fairness serves waiting readers in arrival order.
		readyReceived = new Semaphore(0, true); // Fair
		message = new byte[MAX_MESSAGE];
	}
	
	/** 
	 * Simple constructor of Device Port. Port should be configured by methods that follow.
	 */
	protected DevicePort() {
		// Same zero-permit semaphore as the map constructor, but port name and line settings keep
		// their field defaults (19200 baud, 8 data bits, 1 stop bit, no parity).
		readyReceived = new Semaphore(0, true);
		message = new byte[MAX_MESSAGE];
	}

	/**
	 * Abstract method that represents handler to assemble data.
	 * This method receives the nature of protocol construction and implements the way new data packet will be constructed
	 * 
	 * @param inputStream
	 * @param sEvt
	 * @return true if received message is ready
	 */
	protected abstract boolean handleData(InputStream inputStream, SerialPortEvent sEvt);
	
	/**
	 * Gets all COM ports available. 
	 * 
	 * @return vector of all serial port identifiers available
	 */
	private Vector<CommPortIdentifier> getAvailableCOMPorts() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		// The enumeration holds every port type, so only serial ports are kept for the cast to
		// SerialPort in OpenPort.
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ports.addElement(portId);
			}
		}
		return ports;
	}

	/**
	 * Opens the serial port with the given name using the configured port parameters
	 * @param port name of the port to open
	 * @return id of port opened, or null if no serial port has the given name
	 * @throws GeneralException
	 * @throws PortInUseException
	 * @throws IOException
	 * @throws UnsupportedCommOperationException
	 * @throws TooManyListenersException
	 */
	public CommPortIdentifier OpenPort(String port) throws GeneralException, PortInUseException, IOException, UnsupportedCommOperationException, TooManyListenersException {
			
		// Get list of ports available
		Vector<CommPortIdentifier> ports = getAvailableCOMPorts();

		// An empty list means no serial port exists at all, which is reported differently from a
		// named port that is absent (null return).
		if (ports.isEmpty()) {
			throw new GeneralException("Ne postoje portovi na ovoj masini!");
		} else {
			// Look for the wanted port among the available serial ports
			for (int i = 0; i < ports.size(); i++) {
				
				CommPortIdentifier portId = ports.elementAt(i);
				
				// Connect only to the wanted port
				if(portId.getName().equals(port)) {
					
					// The owner name is recorded with the port; the open waits up to 2000 ms for
					// another owner to release it, then throws PortInUseException.
					serialPort = (SerialPort) portId.open("CashRegisterFSM", 2000);

					// Set output and input streams
					outputStream = serialPort.getOutputStream();
					InputStream inputStream = serialPort.getInputStream();

					// Set serial port parameters
					serialPort.setSerialPortParams(portBaudRate, portDataBits, portStopBits, portParity);

					// Add event listeners
					SerialReader listener = new SerialReader(inputStream);
					// Reading only starts after the line parameters are set, so no event is
					// delivered at the default settings; the port accepts only one listener and a
					// second add throws TooManyListenersException.
					serialPort.addEventListener(listener);
					serialPort.notifyOnDataAvailable(true);

					return portId;
				}
			}
		}
		// No serial port carried the requested name; nothing was opened.
		return null;
	}
	
	/**
	 * Open the port with already defined parameters
	 * 
	 * @return
	 * @throws GeneralException
	 * @throws PortInUseException
	 * @throws IOException
	 * @throws UnsupportedCommOperationException
	 * @throws TooManyListenersException
	 */
	public CommPortIdentifier OpenPort() throws GeneralException, PortInUseException, IOException, UnsupportedCommOperationException, TooManyListenersException {
		// A null portName (simple constructor) matches no port name, so this returns null.
		return OpenPort(portName);
	}
	
	/**
	 * Writes data to serial port output stream
	 * 
	 * @param message message to be written
	 * @param length length of message to write
	 * @throws IOException
	 */
	public void writeToPort(String message, int length) throws IOException {
		// Send input string to the device
		byte[] bytes = message.getBytes("Cp1252");
		
		if(outputStream != null) {
			// length is in encoded bytes; a length larger than the encoded message throws
			// IndexOutOfBoundsException.
			outputStream.write(bytes, 0, length);
		} else {
			// Output stream is only set by a successful OpenPort, so writing before opening fails
			// here.
			throw new IOException("Port nije otvoren");
		}
	}
	
	/**
	 * Writes data to serial port output stream
	 * 
	 * @param message message to be written
	 * @param length length of message to write
	 * @throws IOException
	 */
	public void writeToPort(byte[] message, int length) throws IOException {

		byte[] bytes = message;
		
		if(outputStream != null) {
			outputStream.write(bytes, 0, length);
		} else {
			throw new IOException("Port nije otvoren");
		}
	}
	
	/**
	 * This method waits for a message to arrive from device and return it
	 * 
	 * @param secondsToWait Time in seconds to wait for message
	 * @return waited message
	 * @throws GeneralException If a time is out this exception is thrown (if need to keep trying to get message, then call should be iteratively called from outside this class)
	 * @throws InterruptedException
	 */
	public byte[] readFromPort(int secondsToWait) throws GeneralException, InterruptedException {
		
		boolean permitted = false;
		
		if(secondsToWait >= 0) {
			// Zero seconds makes this a non-blocking check for an already completed message.
			permitted = readyReceived.tryAcquire(secondsToWait, TimeUnit.SECONDS);
		} else {
			// Wait forever
			readyReceived.acquire();
			// Any negative value, including WAIT_FOREVER, blocks until a message arrives or the
			// thread is interrupted.
			permitted = true;
		}

		
		if(permitted) {

			// The field is replaced by the listener thread, so a later message can overwrite it;
			// callers read the array returned at this moment. Each permit matches one completed
			// message, so an unread earlier message leaves a permit and the next call returns
			// immediately.
			return message;
		} else {
			// Timeout leaves no permit taken; callers wanting to keep waiting must call again.
			throw new GeneralException("Vreme isteklo");
		}
	}
	
	/**
	 * Closes port with all resources
	 */
	public void closePort() {
		if(serialPort != null) {
			// The listener is removed before closing so no event is handled on a closed port.
			serialPort.removeEventListener();
			serialPort.close();
			// Clearing the field makes repeated calls do nothing.
			serialPort = null;
		}
	}
	
	/**
	 * Gets available port names
	 * 
	 * @return vector of strings with port names
	 */
	public static Vector<String> getAvailablePortNames() {
		Vector<String> v_recognizedPorts = new Vector<String>();
		if (!v_recognizedPorts.isEmpty())
			v_recognizedPorts.clear();
		
		// Unlike getAvailableCOMPorts, this lists ports of every type, not only serial ones.
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
			String portName = portId.getName();
			v_recognizedPorts.addElement(portName);
		}

		// return the vector of all recognized ports
		return v_recognizedPorts;
	}		

	/**
	 * Classes that implement this class, should implement what should be done to identify all available devices.
	 * The result of identification is found in strings returned from all found devices.
	 * E.g. dentifier which receives SerialPortEvent when travelling throw all the ports, should implement protocols that
	 * recognizes flushing data of all the devices connected to it and add it's name strings vector. This vector needs to be
	 * returned from method (Null if none recognized).
	 * 
	 * @return what identifies the available devices (e.g. a vector of port names).
	 * @throws IOException 
	 */
	public abstract Object probe() throws IOException;
	
	/**
	 * Subclass of device port that is necessary to handle every event happened on device port, sort of virtual event handler
	 * 
	 *
	 */
	public class SerialReader implements SerialPortEventListener {

		private InputStream in;
		String temp;

		public SerialReader(InputStream in) {
			this.in = in;
		}

		public void serialEvent(SerialPortEvent arg0) {
			
			// handleData runs on the driver's event thread; a true result publishes one message by
			// releasing exactly one permit.
			if(DevicePort.this.handleData(in, arg0)) {
				// Signal the waiting receiver that a complete message is available
				readyReceived.release();
			}
		}
	}
	
	/**
	 * Checks if drivers for given OS are installed.
	 *
	 * @returns false if a driver file for Windows or Unix-like OS is missing, true otherwise.
	 */
	public static boolean isInstalled() throws Exception {
		return DriverInstaller.isInstalled();
	}

	/**
	 * Installs drivers for current OS.
	 */
	public static void install() throws IOException {
		DriverInstaller.install();
	}

	/**
	 * Installs drivers for current OS. Displays a dialog for user to choose path to
	 * JRE for which to install drivers.
	 */
	public static void install(JDialog parent) throws IOException {
		DriverInstaller.install(parent);
	}


}
