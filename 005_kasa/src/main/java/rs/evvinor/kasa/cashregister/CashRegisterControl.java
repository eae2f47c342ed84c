/*
 * Declares what a register must supply: its start-up byte sequences, its protocol, and
 * header/footer command bytes.
 */
package rs.evvinor.kasa.cashregister;

public interface CashRegisterControl {

	public byte[][] InitialSequence() throws Exception;
	public CashRegisterProtocol GetProtocol();
	public byte[] ControlSetHeaderFooter(char line, String text) throws Exception;
	public byte[] ControlGetHeaderFooter(char line) throws Exception;
	
}
