/*
 * Opens the device port as the machine's first step. Success leads to idle and any exception leads
 * to error. Each specific port failure adds a text to the shared result object so the caller can
 * see why init failed; the final generic catch only sets the error state and records no text.
 */
package rs.evvinor.kasa.fsm;

import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.HashMap;
import java.util.TooManyListenersException;

import rs.evvinor.kasa.cashregister.CashRegisterControl;
import rs.evvinor.kasa.commporthandler.DevicePort;
import rs.evvinor.kasa.exceptions.GeneralException;
import rs.evvinor.kasa.messages.Messages;

public class InitState extends State {

	public static final String STATE_NAME = "INIT_STATE";
	
	CashRegisterControl control;
	
	DevicePort crport;
	
	Messages returnedData;
	
	StateLogger loggedPort;
	
	/**
	 * The raw port is taken from the logging wrapper, so opening it here opens the same port that
	 * every other state writes to and reads from.
	 */
	public InitState(HashMap<String,Object> params)
	{
		this.stateName = STATE_NAME;
		
		this.returnedData = (Messages)params.get("DATA");
		this.control = (CashRegisterControl)params.get("CONTROL");
		this.loggedPort = (StateLogger)params.get("LOGGEDPORT");
		this.crport = (DevicePort)this.loggedPort.getDevicePort();
	}
	
	@Override
	synchronized public void run() {
			initialSequence();
	}
	
	public void initialSequence()	{

		try {
			crport.OpenPort();
			nextState = CashRegisterFSM.STATE_IDLE;
		} catch (GeneralException e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("ERROR|FSM:Greska prilikom citanja sa COM porta");
			e.printStackTrace();
		} catch (PortInUseException e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("ERROR|FSM:COM Port je zauzet");
			e.printStackTrace();
		} catch (IOException e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("ERROR|FSM:Greska prilikom pisanja na COM port");
			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("ERROR|FSM:Greska prilikom pisanja na COM port");
			e.printStackTrace();
		} catch (TooManyListenersException e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			returnedData.addError("ERROR|FSM:Greska prilikom pisanja na COM port");
			e.printStackTrace();
		} catch (Exception e) {
			nextState = CashRegisterFSM.STATE_ERROR;
			e.printStackTrace();
		}
	}
	
}
