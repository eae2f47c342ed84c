/*
 * Cash-register state that joins all errors from the shared Messages object into one string, logs
 * it under the state name, marks the data ready, and hands control back to the idle state.
 */
package rs.evvinor.kasa.fsm;

import java.util.HashMap;

import rs.evvinor.kasa.messages.Messages;

public class ErrorState extends State
{
	public static final String STATE_NAME = "ERROR_STATE";
	private Messages returnedData; 
	private StateLogger loggedPort;	
	
	public ErrorState(HashMap<String, Object> params)
	{
		stateName = STATE_NAME;
		returnedData = (Messages)params.get("DATA");
		loggedPort = (StateLogger)params.get("LOGGEDPORT");
	}
	
	public void run()
	{
		String errors = "";		// sve greske ce biti azuzene u ovom stringu
		if (returnedData != null){
			for(int i=0; i< returnedData.ReturnErrors().size();i++){
				// Each error ends with a semicolon, so errors A and B give "A;B;".
				errors = errors + returnedData.ReturnErrors().get(i) + ";";
			}
		}
		loggedPort.getDeviceLogger().logData(stateName, null , null, errors);	
		returnedData.DataReady();
		nextState = CashRegisterFSM.STATE_IDLE;
	}
}
