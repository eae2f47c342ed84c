/*
 * Declares framing for a register link: building a message from a command byte and body, checking
 * returned bytes for checksum, error and info faults, and copying returned data into a Messages
 * holder.
 */
package rs.evvinor.kasa.cashregister;

import rs.evvinor.kasa.exceptions.BadChecksumException;
import rs.evvinor.kasa.exceptions.ErrorPrinterFailed;
import rs.evvinor.kasa.exceptions.InfoPrinterMalfunctions;
import rs.evvinor.kasa.messages.Messages;

public interface CashRegisterProtocol {

	void FormMessage(byte cmd, String body) throws Exception;

	void FormMessage(byte cmd, byte[] body, int i) throws Exception;

	/**
	 * Signals a failed checksum by throwing BadChecksumException; the int result is left to each
	 * implementation.
	 */
	int CheckMessageIntegrity(byte[] msgSum) throws BadChecksumException;

	void CheckReturnedErrors(byte[] returned) throws ErrorPrinterFailed;

	void CheckReturnedInfos(byte[] returned) throws InfoPrinterMalfunctions;

	void CheckReturnedData(byte[] returned, Messages strBuilder);

	void ClearData(Messages strBuilder);

	/**
	 * Framing bytes that callers can read.
	 */
	public byte[] GetMessageDown();
	public byte GetMessageTERMINATOR();
	public byte GetMessageSYNC();
	public byte GetMessageNAK();
	public byte GetMessageERROR();
}
