package rs.evvinor.cashregister.galeb.gp100.port;

import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import rs.evvinor.kasa.cashregister.FP550Control;
import rs.evvinor.kasa.cashregister.FP550Protocol;
import rs.evvinor.kasa.commporthandler.DevicePort;
import rs.evvinor.kasa.util.HexDump;

/**
 * A concrete implementation for a GP100 cash register. It is responsible
 * for:<br>
 * <br>
 * -> Setting up a serial connection. <br>
 * -> Response data integrity. <br>
 * -> Probe() method for searching for a GP100 cash register<br>
 * 
 */
public class Gp100Port extends DevicePort
{

	public static final byte MSG_PREAMBLE = 0x01, MSG_DELIMITER = 0x04, MSG_POSTAMBLE = 0x05, MSG_TERMINATOR = 0x03, SYN_SYNC = 0x16,  SYN_NAK = 0x15, MSG_ERROR = -1;
	private static final int PROBE_DELAY = 3;
	private static final String DEVICE_IDENTIFIER = "2.76SR 21MAY08";	
    /**
	 * Vector which holds all baud rates tried while probing.
	 */
	public final static Vector<String> bauds;
	static
	{
		bauds = new Vector<String>();
		bauds.add("1200");
		bauds.add("2400");
		bauds.add("4800");
		bauds.add("9600");
		bauds.add("19200");
		bauds.add("38400");
		bauds.add("57600");
		bauds.add("115200");
	}

	public Gp100Port(HashMap<String, Object> portParams)
	{
		super(portParams);
	}	
	public Gp100Port()
	{
		
	}

	protected boolean handleData(InputStream in, SerialPortEvent sEvt)
	{
		byte[] buffer = new byte[1024]; /* A buffer for incoming data. */
		try
		{
			int data, len = 0, set = 0;
			do
			{
				// Blocks until a byte arrives; -1 means no data yet and is skipped only before the
				// first byte, after that it would be stored as 0xFF.
				data = in.read();
				if (data != -1 || set != 0) // Skip empty reads until the message starts.
				{
					set = 1;
					// Nothing checks len against the 1024-byte buffer, so a message longer than
					// 1024 bytes without a terminator throws ArrayIndexOutOfBoundsException.
					buffer[len++] = (byte) data;
				}
			} while (data != MSG_TERMINATOR && data != SYN_NAK && data != SYN_SYNC); // Read the entire message.

			if (data == MSG_TERMINATOR) /* Message termination reached. This is a standard message. */
			{
				message = Arrays.copyOf(buffer, len);
				return true;
			} 
			else if (data == SYN_SYNC) /* Sync control character reached. Cash register needs more time to execute the command. */
			{
				System.out.println("More time needed ( Sync reached )!");
				// The single letters "w" and "r" are markers for the caller in place of real frame
				// data.
				message = "w".getBytes();
				return true;
			} 
			else if (data == SYN_NAK) /* Nak response reached. */
			{
				System.out.println("Nak poruka primljena. Moguca greska u poslatim podacima, ukoliko se ponavlja moguce los kabl.");
				message = "r".getBytes(); /* Send the last message again. */
				String temp = HexDump.toString(buffer, 0, len);
				System.out.println(temp);
				return true;
			} else if (data == MSG_ERROR) /* An undetermined error has occured. */
			{
				System.out.println("Error detected 0xff!");
			}

			return false;
		} catch (IOException e)
		{
			System.out.println("Unexpected serial port error!");
			e.printStackTrace();
		}
		return false;
	}

	public static HashMap<String, String> probeDevice()
	{	
		Gp100Port port = new Gp100Port();
		return port.probe();
	}

	public HashMap<String, String> probe()
	{	
		Vector<String> names = getAvailablePortNames();
		
		/* Initialise all needed parts and classes */
		FP550Control cashRegister = new FP550Control();				
		FP550Protocol fp550Protocol = new FP550Protocol();
		HashMap<String, String> results = null;
		byte[] initialMessage = null;

		// Baud rate is the outer loop, so every port is tried at 1200 before any port at 2400, and
		// so on.
		for (int j = 0; j < bauds.size(); j++) /* Search applies to all baud rates. */
		{
			for (int i = 0; i < names.size(); i++) /* Loop though all port names. */
			{
				HashMap<String, Object> portParams = new HashMap<String, Object>();

				portParams.put("BAUD", Integer.parseInt(bauds.get(j)));
				portParams.put("PARITY", 0);
				portParams.put("DATA_BITS", 8);
				portParams.put("STOP_BITS", 1);
				portParams.put("PORT_NAME", names.get(i));
				Gp100Port gp550port = new Gp100Port(portParams);
				try
				{
					gp550port.OpenPort();
				} catch (Exception e)
				{
					System.out.println("Port " + names.get(i) + " je nemoguce otvoriti.");
					continue;
				}
				
				try
				{
					// If this throws, initialMessage keeps its value from the previous attempt, or
					// stays null on the first, and new String(null) then throws inside the next
					// try.
					initialMessage = cashRegister.ControlGetDiagnose();					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{						
					String temp = new String(initialMessage);									
					// Sends the frame up to and including its last MSG_TERMINATOR byte.
					gp550port.writeToPort(temp, (temp.lastIndexOf(MSG_TERMINATOR) + 1));
					byte[] returnData = gp550port.readFromPort(3); // read up to the message terminator
										
					if (fp550Protocol.CheckMessageIntegrity(returnData) == 0)
					{
						if(new String(returnData).contains(DEVICE_IDENTIFIER))
						{
							// Results are created only for a reply with the identifier.
							if (results == null)
								results = new HashMap<String, String>();
							results.put("PORT", names.get(i));							
							// BAUD is overwritten by each later such reply, so it reflects the
							// last baud that answered.
							results.put("BAUD", bauds.get(j));						
						}
					}
					gp550port.closePort();
				} catch (Exception e)
				{
					gp550port.closePort();
					e.printStackTrace();
				}
			}
		}
		// Null when no port gave an intact reply.
		return results;
	}
	public static void main(String[] args)
	{
		new FP550Control();
		Gp100Port fp550port = new Gp100Port();
		
		HashMap<String, String> printers = null;
		printers = fp550port.probe();
		if(printers != null)
			System.out.println(printers.get("PORT"));
		else
			System.out.println("Nije detektovan printer");
		
		
	}
}
