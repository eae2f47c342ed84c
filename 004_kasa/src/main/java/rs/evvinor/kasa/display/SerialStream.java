/*
 * Opens the named port in the constructor and sets its speed, then passes every write and flush to
 * the port's own stream. A failed open releases whatever was already taken and ends as an
 * IOException.
 */
package rs.evvinor.kasa.display;

import java.io.IOException;
import java.io.OutputStream;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

/**
 * Output stream to a serial port (8 data bits, 1 stop bit, no parity); close() releases the port.
 */
public class SerialStream extends OutputStream {

	private SerialPort port;
	private OutputStream out;

	public SerialStream(String portName, int baud) throws IOException {
		try {
			// Opening waits up to 2000 ms for the port and registers this class's name as the
			// owner.
			CommPort commPort = CommPortIdentifier.getPortIdentifier(portName).open(getClass().getName(), 2000);
			if (!(commPort instanceof SerialPort)) {
				commPort.close();
				throw new IOException(portName + " nije serijski port");
			}
			port = (SerialPort) commPort;
			port.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			out = port.getOutputStream();
		} catch (IOException e) {
			// close() here must cope with out and port still being null, because the failure can
			// come before they are set.
			close();
			throw e;
		} catch (Exception e) {
			close();
			throw new IOException("Port " + portName + " nije moguce otvoriti", e);
		}
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		// The port is closed in finally even if flushing or closing the stream throws; the fields
		// are set to null, so a second close does nothing.
		try {
			if (out != null) {
				out.flush();
				out.close();
			}
		} finally {
			out = null;
			if (port != null) {
				port.close();
				port = null;
			}
		}
	}
}
