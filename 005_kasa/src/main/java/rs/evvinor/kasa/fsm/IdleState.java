/*
 * Cash-register state that calls putTransaction and then newTransaction on the device logger, logs
 * its own name, and blocks in hold before choosing the next state. The end state takes priority.
 * If outgoing messages are queued, the machine goes to the send state, and otherwise it stays
 * idle.
 */
package rs.evvinor.kasa.fsm;

import java.util.HashMap;
import java.util.LinkedList;

import rs.evvinor.kasa.messages.Messages;

public class IdleState extends State
{
	public static final String STATE_NAME = "IDLE_STATE";
	private Messages returnedData; 
	private LinkedList<String> outMessage;
	private int currentState;
	private StateLogger loggedPort;
	
	public IdleState(HashMap<String, Object> params)
	{
		stateName = STATE_NAME;
		returnedData = (Messages)params.get("DATA");
		outMessage = (LinkedList<String>)params.get("OUT_MESSAGE");
		currentState = (Integer)params.get("CURRENT_STATE");
		loggedPort = (StateLogger)params.get("LOGGEDPORT");
	}
	
	public void run()
	{
		loggedPort.getDeviceLogger().putTransaction();		
		loggedPort.getDeviceLogger().newTransaction();
		loggedPort.getDeviceLogger().logData(stateName, null, null, null);

			 
		try {
			hold();	
		} catch (InterruptedException e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("ERROR|FSM:Idle stanje prekinuto, moguce nepravilno izvrsavanje.");
			e.printStackTrace();
		}		

		// currentState was read once in the constructor, so only its value at construction counts
		// here.
		if (currentState == CashRegisterFSM.STATE_END)
			nextState = CashRegisterFSM.STATE_END;
		else if (!outMessage.isEmpty())
			nextState = CashRegisterFSM.STATE_SEND;
		else 
			nextState = CashRegisterFSM.STATE_IDLE;
		
	}
}
