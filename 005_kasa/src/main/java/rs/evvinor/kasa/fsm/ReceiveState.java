/*
 * Reads one reply from the port and chooses the next state from it. A failed read goes to error, a
 * reply whose first byte is 0x72 goes to retransmit, and one whose first byte is 0x77 goes to
 * wait. Any other reply is handed to the device protocol for data, checksum, error and info
 * checks. Checksum and printer errors lead to error; everything else leads to idle, which the FSM
 * loop turns into another send or into DataReady.
 */
package rs.evvinor.kasa.fsm;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

import rs.evvinor.kasa.cashregister.CashRegisterControl;
import rs.evvinor.kasa.commporthandler.DevicePort;
import rs.evvinor.kasa.exceptions.BadChecksumException;
import rs.evvinor.kasa.exceptions.ErrorPrinterFailed;
import rs.evvinor.kasa.exceptions.InfoPrinterMalfunctions;
import rs.evvinor.kasa.messages.Messages;

public class ReceiveState extends State {
	public static final String STATE_NAME = "RECEIVE_STATE";

	CashRegisterControl fp550Control;
	DevicePort crport;
	
	private Messages returnedData;
	private byte[] returnMessage;
	
	private StateLogger loggedPort;
	
	private Integer receiveDelay;
	
	private Integer read_wait = CashRegisterFSM.READ_DELAY;
	
	public ReceiveState(HashMap<String, Object> params)
	{
		this.stateName = STATE_NAME;
		
		this.returnedData = (Messages)params.get("DATA");
		this.fp550Control = (CashRegisterControl)params.get("CONTROL");
		
		// DELAY is used only when it is numeric; otherwise receiveDelay stays null and the read
		// starts with no pause.
		if(params.get("DELAY") != null && StringUtils.isNumeric((String)params.get("DELAY")))
			receiveDelay = Integer.parseInt((String)params.get("DELAY"));
		
		this.loggedPort = (StateLogger)params.get("LOGGEDPORT");
		this.crport = (DevicePort)this.loggedPort.getDevicePort();
	}
	
	@Override
	synchronized public void run() {
		boolean result = true;
		
		// Pauses in milliseconds before reading. For example, DELAY "200" sleeps 200 ms, while 0
		// or a missing value skips the pause.
		if(receiveDelay != null && receiveDelay > 0)
		try {
			Thread.sleep(receiveDelay);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		
		
		try {
			// Waits up to READ_DELAY seconds. Any exception, including a timeout, adds the
			// no-reply error and ends the step in error.
			returnMessage = loggedPort.loggedRead(CashRegisterFSM.READ_DELAY, stateName, "Poruka Primljena");
		} catch (Exception e1) {
			returnedData.addError("ERROR|FSM: STATE_RECEIVE (Printer ne vraca odgovor)");
			nextState=CashRegisterFSM.STATE_ERROR;
			
			return;
		}
		
		// These first-byte checks come before the protocol checks, so such replies add no data or
		// errors to the result.
		if (returnMessage[0] == 0x72) {
			nextState=CashRegisterFSM.STATE_RETRANSMIT;
			return;
		} else if (returnMessage[0] == 0x77) {
			nextState=CashRegisterFSM.STATE_WAIT;
			return;
		}
		
		// Data is extracted before the checksum check, so a reply that later fails integrity still
		// leaves its data in the result.
		fp550Control.GetProtocol().CheckReturnedData(returnMessage, returnedData);
		
		try {
			// ako se slaze ispitaj datu poruku dalje
			fp550Control.GetProtocol().CheckMessageIntegrity(returnMessage);
			fp550Control.GetProtocol().CheckReturnedErrors(returnMessage);
			fp550Control.GetProtocol().CheckReturnedInfos(returnMessage);
		} catch (BadChecksumException e) {
			returnedData.addError(e.getMessage());
			result = false;
			e.printStackTrace();
		} catch (ErrorPrinterFailed e) {
			returnedData.addErrors(e.getMessages());
			result = false;
			e.printStackTrace();
		} catch (InfoPrinterMalfunctions e) {
			returnedData.ReturnInfos().clear();
			returnedData.addInfos(e.getMessages());
		}
		
		if(result)
			nextState=CashRegisterFSM.STATE_IDLE;
		else
			nextState=CashRegisterFSM.STATE_ERROR;
	}
}
