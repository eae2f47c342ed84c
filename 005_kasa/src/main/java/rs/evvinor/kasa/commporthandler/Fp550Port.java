package rs.evvinor.kasa.commporthandler;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import rs.evvinor.kasa.cashregister.FP550Control;
import rs.evvinor.kasa.cashregister.FP550Protocol;
import rs.evvinor.kasa.util.HexDump;

/**
 * Class represents serial port communication with Implementor FP550
 * 
 * 
 */
public class Fp550Port extends DevicePort {

	/** Frame delimiter characters. */
	public static final byte MSG_PREAMBLE = 0x01;
	/**
	 * A reply is read up to MSG_TERMINATOR; the other frame bytes are kept in the message as
	 * received.
	 */
	public static final byte MSG_DELIMITER = 0x04;
	public static final byte MSG_POSTAMBLE = 0x05;
	public static final byte MSG_TERMINATOR = 0x03;

	/** Character to signal more time needed. */
	public static final byte SYN_SYNC = 0x16;
	
	/** Character to signal that the device did not accept the sent data. */
	public static final byte SYN_NAK = 0x15;
	
	/** Error character signal. */
	public static final byte MSG_ERROR = (byte) 0xFF;

	/**
	 * Seconds passed to readFromPort for each probed port.
	 */
	private static final int PROBE_DELAY = 3;	// sec
	
	/**
	 * Constructor builds the port from port parameters map
	 * 
	 * @param portParams Map of parameters necessary to create port
	 */
	public Fp550Port(HashMap<String, Object> portParams) {
		super(portParams);

	}
	
	/** 
	 * Simple constructor of Fp550 Port. Port should be configured by methods that follow.
	 */
	public Fp550Port() {
		super();
	}
	
	protected boolean handleData(InputStream in, SerialPortEvent sEvt) {
		
		int len;
		int data;
		// A fresh buffer per event keeps a partly read frame from leaking into the next one.
		byte[] buffer = new byte[MAX_MESSAGE];
		
		try {
			len = 0;
			boolean notFirstTime = false;
			// Read until a terminating character arrives; leading -1 values are skipped
			do {
				data = in.read();
				// Once the first real byte is stored, later -1 values are stored too as 0xFF
				// bytes, and reading continues until an end byte.
				if ((data != -1) || notFirstTime) {
					if (len >= buffer.length) {
						System.out.println("Message exceeds maximum length, discarding!");
						// The rest of an over-long frame stays in the stream and is read by the
						// next event.
						return false;
					}
					notFirstTime = true;
					buffer[len++] = (byte) data;
				}
			} while ((data != MSG_TERMINATOR) && (data != SYN_NAK)
					&& (data != SYN_SYNC));
			if (data == MSG_TERMINATOR) {

				// Only the bytes actually read are kept, e.g. a 40-byte frame gives a 40-element
				// array.
				message = Arrays.copyOf(buffer, len);
				return true;
			} else if (data == SYN_SYNC) {
				
				System.out.println("More time needed ( Sync reached )!");
				
				// A one-byte "w" tells the reader the device asked for more time; it still
				// releases a permit.
				message = "w".getBytes();
				return true;
				
			} else if (data == SYN_NAK) {
				
				System.out.println("Nak poruka primljena. Moguca greska u poslatim podacima, ukoliko se ponavlja moguce los kabl.");
				
				// A one-byte "r" reports a NAK, so the caller can send the data again.
				message = "r".getBytes();

				String temp = HexDump.toString(buffer, 0, len);
				
				System.out.println(temp);
				
				return true;
				
			} else if (data == MSG_ERROR) {

				System.out.println("Error detected 0xff!");
				
				return false;
			} 
		} catch (IOException e) {
			System.out.println("Unexpected serial port error!");
			e.printStackTrace();
		}
		// IOException and other outcomes publish nothing, so the reader times out.
		return false;
	}
	
	public static Vector<String> probeDevice() {
		Fp550Port port = new Fp550Port();
		return port.probe();
	}

	/**
	 * Probe method that is used to find available COM ports that has Implementor FP550 as device connected
	 * 
	 * @return
	 */
	public Vector<String> probe() {
		
		Vector<String> names = getAvailablePortNames();
		
		FP550Control cashRegister = new FP550Control();
		FP550Protocol fp550Protocol = new FP550Protocol();
		
		Vector<String> results = null;
		byte[] initialMessage = null;
		
		for(int i = 0; i < names.size(); i++) {
			
			HashMap<String, Object> portParams = new HashMap<String, Object>();
			// Every candidate is tried with fixed settings: 19200 baud, 8N1.
			portParams.put(Fp550Port.BAUD,19200);
			portParams.put(Fp550Port.PARITY, SerialPort.PARITY_NONE);
			portParams.put(Fp550Port.DATA_BITS, 8);
			portParams.put(Fp550Port.STOP_BITS, SerialPort.STOPBITS_1);
			portParams.put(Fp550Port.PORT_NAME, names.get(i));
			
			Fp550Port fp550port = new Fp550Port(portParams);
			try {
				fp550port.OpenPort();
			} catch (Exception e) {
				System.out.println("Port " + names.get(i) + " je nemoguce otvoriti.");
				continue;
			}
			try {
				initialMessage = cashRegister.ControlGetDiagnose();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Enqueue first message
			try {
			String temp = new String(initialMessage);
			
			// Only bytes up to and including the first terminator search from the end are sent,
			// e.g. a terminator at index 9 sends 10 bytes.
			fp550port.writeToPort(temp, temp.lastIndexOf(MSG_TERMINATOR) + 1);
			// Wait message to arrive
			
			byte[] returnData = fp550port.readFromPort(PROBE_DELAY);
				
			// 0 means the reply passed the integrity check
			if(fp550Protocol.CheckMessageIntegrity(returnData) == 0) {
				if (results == null)
					results = new Vector<String>();
				results.add(names.get(i));
			}
			
			// The port is closed in both paths so the next candidate and later users can open it.
			fp550port.closePort();
			} catch(Exception e) {
				
				fp550port.closePort();
				e.printStackTrace();
			}
		}

		// Null, not an empty vector, when no device answered.
		return results;
	}
	
	public static void main(String[] args) {
		
		new FP550Control();
		Fp550Port fp550port = new Fp550Port();
		
		Vector<String> printers = null;
		
		printers = fp550port.probe();
		
		if(printers != null) {
			System.out.println(printers.get(0));
		} else {
			System.out.println("Nije detektovan printer");
		}
		String temp = "";
		
		
		
		
	}
	
}
