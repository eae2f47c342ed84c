/*
 * Resends the most recently written command after a 0.7 second pause and goes back to receive. It
 * stops retrying once a per-command counter passes RETRANSMISSION_COUNT_ERROR. The command is read
 * from the shared parameter map, where SendState stores it, so a retransmit repeats the command
 * sent last.
 */
package rs.evvinor.kasa.fsm;

import java.io.IOException;
import java.util.HashMap;

import rs.evvinor.kasa.commporthandler.DevicePort;
import rs.evvinor.kasa.messages.Messages;

public class RetransmitState extends State {
	public static final String STATE_NAME = "RETRANSMIT_STATE";
	
	private Messages returnedData;
	
	private DevicePort crport;
	
	private String lastMessage;
	
	private int retransmissionCount;

	private StateLogger loggedPort;
	
	private HashMap<String,Object> params;
	
	public RetransmitState(HashMap<String,Object> params)
	{
		this.params = params;
		this.stateName = STATE_NAME;
		
		this.returnedData = (Messages)params.get("DATA");
		this.lastMessage = (String)params.get("LAST_MESSAGE");
		this.loggedPort = (StateLogger)params.get("LOGGEDPORT");
		
		this.crport = (DevicePort)this.loggedPort.getDevicePort();
		
		this.retransmissionCount = 0;
	}
	
	@Override
	public void run() {
		// Sacekaj 0.7s za ponovljeni pokusaj komande
		try {
			Thread.currentThread().sleep(700);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// The counter rises before the write and the limit is checked after it. With a limit of
		// 15, the sixteenth run still resends and only then goes to error.
		this.retransmissionCount++;
		
		// Read again on every run, because the field set in the constructor holds only the value
		// the map had at construction.
		lastMessage = (String)params.get("LAST_MESSAGE");
		
		try {
			// The write length is the index of the last character with code 3, plus one. A message
			// with no such character gives a length of zero.
			loggedPort.loggedWrite(lastMessage, lastMessage.lastIndexOf(3)+1, stateName, null);
		} catch (IOException e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("ERROR|FSM: Greska prilikom upisa na COM port");
			e.printStackTrace();
			return;
		}
		
		if (this.retransmissionCount <= CashRegisterFSM.RETRANSMISSION_COUNT_ERROR)
		{
			nextState = CashRegisterFSM.STATE_RECEIVE; // idi na prijem poruke
		}
		else
		{
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("INFO|FSM: Greska prilikom retransmisije." + 
								String.valueOf(CashRegisterFSM.RETRANSMISSION_COUNT_ERROR) + 
								" neuspelih pokusaja. Proverite stabilnost veze printera i racunara.");
		}
	}
	
	/**
	 * Called by the FSM on every idle pass, so each command gets the full retry budget.
	 */
	public void resetCounter()
	{
		this.retransmissionCount = 0;
	}
}
