/*
 * Takes the next command from the shared outbox and records it as LAST_MESSAGE in the shared
 * parameter map. It then writes the command through the logging port wrapper and moves to receive.
 */
package rs.evvinor.kasa.fsm;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import rs.evvinor.kasa.cashregister.FP550Control;
import rs.evvinor.kasa.commporthandler.DevicePort;
import rs.evvinor.kasa.messages.Messages;

public class SendState extends State {
	public static final String STATE_NAME = "SEND_STATE";

	FP550Control fp550Control;
	DevicePort crport;
	
	private Messages returnedData;
	
	private LinkedList<String> outMessage;
	private String lastMessage;
	
	private StateLogger loggedPort;
	
	HashMap<String, Object> params;
	
	public SendState(HashMap<String, Object> params) {
		this.params = params;
		this.stateName = STATE_NAME;
		
		this.returnedData = (Messages)params.get("DATA");
		this.outMessage = (LinkedList<String>)params.get("OUT_MESSAGE");
		this.lastMessage = (String)params.get("LAST_MESSAGE");
		this.loggedPort = (StateLogger)params.get("LOGGEDPORT");
		
		this.crport = (DevicePort)this.loggedPort.getDevicePort();
	}
	
	@Override
	synchronized public void run() {
		// uzmi naredni String za slanje i posalji ga
		String temp = outMessage.poll();
		lastMessage = temp;
		
		// Stored in the shared map rather than only in the field, because RetransmitState reads
		// the command from the map.
		params.put("LAST_MESSAGE", lastMessage);
		
		try {
			// Writes up to and including the last character with code 3. For example, a
			// 10-character command whose last such character sits at index 8 writes 9 characters.
			loggedPort.loggedWrite(temp, temp.lastIndexOf(3)+1, stateName, null);
		} catch (IOException e) {
			this.returnedData.addError("ERROR|FSM: Greska prilikom pisanja na COM port");
			nextState = CashRegisterFSM.STATE_ERROR;
			e.printStackTrace();
		}
		
		nextState = CashRegisterFSM.STATE_RECEIVE;
	}
}
