/*
 * Drives a serial cash-register link as a state machine on its own thread. Callers queue command
 * strings with AddToCommandList and then call ExecuteCommand, while the FSM thread steps through
 * send, receive, retransmit, wait and error until the outbox is empty, and then marks the shared
 * Messages object ready. All seven state objects are built from one parameter map, so they share
 * the logging port wrapper, the outbox and the result object. Callers, and the idle and send
 * steps, block in WaitOnInitialize until the init step first moves to idle or error. stop ends the
 * loop.
 */
package rs.evvinor.kasa.fsm;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import rs.evvinor.kasa.cashregister.CashRegisterControl;
import rs.evvinor.kasa.cashregister.Fp550CommandHelper;
import rs.evvinor.kasa.commporthandler.DevicePort;
import rs.evvinor.kasa.messages.Messages;
import rs.evvinor.kasa.roundLogger.DeviceLogger;

public class CashRegisterFSM {
	public static final int STATE_END = 0;
	public static final int STATE_INIT = 1;
	public static final int STATE_IDLE = 2;
	public static final int STATE_SEND = 3;
	public static final int STATE_RECEIVE = 4;
	public static final int STATE_ERROR = 5;
	public static final int STATE_RETRANSMIT = 6;
	public static final int STATE_WAIT = 7;
	
	public static final boolean TRANSACT_lOG = true;
	public byte logResource;
	
	private DeviceLogger deviceLogger;
	private StateLogger portLogger;
	// vreme cekanja na odgovor u sekundama
	public static final int READ_DELAY = 3;
	
	/**
	 * Sets the number of retransmit runs each command may use. With 15, runs one to fifteen go
	 * back to receive, and the sixteenth still writes but then leads to error. The counter is
	 * reset on every pass through the idle case.
	 */
	public static final int RETRANSMISSION_COUNT_ERROR = 15;
	
	public static boolean INITIAL_BEEP = true;
	/**
	 * Only the FSM thread and stop write this. It starts at init, so the first loop pass opens the
	 * port.
	 */
	public Integer currentState = STATE_INIT;
	
	/**
	 * Volatile so that a stop set from another thread is seen by the FSM thread. The loop checks
	 * it only after an idle step.
	 */
	private volatile boolean stopRequested = false;
	
	/**
	 * Filled in call order by AddToCommandList. SendState drains it one entry at a time through
	 * the shared parameter map.
	 */
	public LinkedList<String> outMessage;
	public static CashRegisterControl cashRegister;
	public static FSM automate;
	/**
	 * Static, so every instance shares it. Once it is set it stays true, and WaitOnInitialize no
	 * longer blocks for any instance.
	 */
	public static boolean initialized = false;
	
	/**
	 * One object is reused for every command. ExecuteCommand clears it, the states add errors and
	 * infos to it, and the receive case calls DataReady on it.
	 */
	Messages returnedData;
	private String lastMessage = null;
	
	private DevicePort crport;
	
	private InitState initState;
	private ReceiveState receiveState;
	private SendState sendState;
	private IdleState idleState;
	private ErrorState errorState;
	private RetransmitState retransmitState;
	private WaitState waitState;
	
	public class FSM extends Thread
	{
		@Override
		public void run() {
			// Each pass runs exactly one state step and takes that step's next state. The loop
			// exits only when STATE_END is seen at the top of a pass.
			while(true)
			{
				if (currentState == STATE_END) break;
				
				  switch(currentState) {
					  
					  case STATE_INIT:
						   initState.runState();
						   currentState = initState.getNextState();

						   // Only the first move out of init, to idle or to error, releases callers
						   // blocked in WaitOnInitialize.
						   if (currentState==STATE_IDLE || currentState==STATE_ERROR)
						   		ReleaseOnInitialized();
					   break;

					  case STATE_WAIT:
							waitState.runState();
							currentState = waitState.getNextState();
						break;
						
					   case STATE_IDLE:	
						   	// Waits for init only before the first command; after that it passes
						   	// straight through.
						   	WaitOnInitialize();
						   
						   	retransmitState.resetCounter();

						   	idleState.runState();
						   	// A stop during a command takes effect here, after its caller got the result.
						   	currentState = stopRequested ? STATE_END : idleState.getNextState();
						   
						break;

					  case STATE_SEND:
						  WaitOnInitialize();
						   sendState.runState();
						   currentState = sendState.getNextState();
					   break;

					  case STATE_RECEIVE:
						   receiveState.runState();
						   currentState = receiveState.getNextState();
						   // Routes the receive result by what is left in the outbox. For example,
						   // with two commands queued, the first receive returns idle with one
						   // command left, so the case goes to send; the second receive returns
						   // idle with the outbox empty, so DataReady is called. Retransmit and
						   // error results pass through unchanged.
						   if(currentState == STATE_WAIT)
						   {
							   // ostaje u stanju cekanja
						   }
						   else if (currentState==STATE_IDLE && !outMessage.isEmpty()) 	// ako je jos nesto u outbox-u onda posalji
						   {
							   currentState = STATE_SEND;
							   continue; // to avoid the second check
						   }
						   else if (currentState==STATE_IDLE && outMessage.isEmpty()) { 	// nista vise za slanje, podaci su spremni
							   currentState = STATE_IDLE;
							   returnedData.DataReady();
						   }
						   
					   break;
					   
					  case STATE_ERROR:
						   errorState.runState();
						   currentState = errorState.getNextState();
					   break;

					  case STATE_RETRANSMIT:

						   retransmitState.runState();
				   		   currentState = retransmitState.getNextState();
				   		break;			  
				  }
			}
		}
	}
	
	/**
	 * A LOG value of exactly "ERRORS" gives the logger a list holding only ERROR_STATE; any other
	 * value, or no value, passes null. DELAY is passed to the states as the raw string.
	 */
	public CashRegisterFSM(CashRegisterControl crControl, DevicePort port, HashMap<String, String> params)
	{
		cashRegister = crControl;
		returnedData = new Messages();
		automate = new FSM();
		outMessage = new LinkedList<String>();
		
		String log = params.get("LOG");
		
		Vector<String> statesToLog;
		if (log != null && log.equals("ERRORS")) {
			statesToLog = new Vector<String>();
			statesToLog.add("ERROR_STATE");
		} else {
			statesToLog = null;
		}
		
		
		crport = port;
		
		deviceLogger = new DeviceLogger(statesToLog);
		deviceLogger.setLogHelper(new Fp550CommandHelper());
		
		portLogger = new StateLogger(deviceLogger, crport);
		
		// The states read most entries once, when they are built. LAST_MESSAGE is the exception:
		// SendState rewrites it and RetransmitState reads it again on every run. CURRENT_STATE
		// holds only the starting value.
		HashMap<String, Object> stateParams = new HashMap<String, Object>();
		
		stateParams.put("CONTROL", cashRegister);
		stateParams.put("PORT", crport);
		stateParams.put("DATA", returnedData);
		stateParams.put("OUT_MESSAGE", outMessage);
		stateParams.put("LAST_MESSAGE", lastMessage);
		stateParams.put("CURRENT_STATE", currentState);
		
		stateParams.put("LOGGEDPORT", portLogger);
		
		stateParams.put("DELAY", params.get("DELAY"));
		
		initState = new InitState(stateParams);
		receiveState = new ReceiveState(stateParams);
		sendState = new SendState(stateParams);
		idleState = new IdleState(stateParams);
		errorState = new ErrorState(stateParams);
		retransmitState = new RetransmitState(stateParams);
		waitState  =  new WaitState(stateParams);
	}
	
	public void setLogResource(String resourcePath, Byte resourceType) {
		deviceLogger.setResource(resourcePath, resourceType);
		logResource = resourceType;
	}
	
	public void start()
	{
		automate.start();
	}
	
	/**
	 * Sets the flag before anything else so that an idle pass in progress maps to STATE_END.
	 * release(1) is the same call ExecuteCommand makes on the idle state.
	 */
	public void stop()
	{
		stopRequested = true;
		crport.closePort();
		currentState = STATE_END;
		idleState.release(1);
	}
	
	/**
	 * Waits once on this object's monitor, with no loop. If the wait is interrupted, the exception
	 * is swallowed and the caller carries on as if init had finished.
	 */
	public synchronized void WaitOnInitialize()
	{
		
		if(!initialized)
			try {
				wait();
			} catch (InterruptedException e) { }
	}
	
	/**
	 * Only the first call notifies and sets the flag. Because both happen inside the monitor,
	 * woken waiters run only after the flag is true.
	 */
	public synchronized void ReleaseOnInitialized()
	{
		if(!initialized)
		{			
			notifyAll();
			initialized = true;
		}
	}
	
	/**
	 * Synchronized on the same monitor as ExecuteCommand, and blocks until init has finished.
	 */
	public synchronized void AddToCommandList(String command)
	{
		WaitOnInitialize();
		
		outMessage.add(command);
	}
	
	/**
	 * Returns the shared result object before the FSM thread has run the commands. It is filled in
	 * later, and the receive case calls DataReady on it once the outbox is empty.
	 */
	public synchronized Messages ExecuteCommand()
	{
		WaitOnInitialize();
		try {
			Thread.sleep(30);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		returnedData.ClearData();
		idleState.release(1);				  //release na iddleState-u
		
		return returnedData;
	}
}
