package rs.evvinor.kasa.fsm;

import java.util.HashMap;

/**
 * Stanje cekanja na poruku od strane printera
 *
 */
public class WaitState extends State
{
	/**
	 * Konstanta opisa ovog stanja
	 */
	public static final String STATE_NAME = "WAIT_STATE";
	private StateLogger loggedPort;
	/**
	 * Konstruktor 
	 * 
	 * @param parameters parametri stanja
	 */
	public WaitState(HashMap<String, Object> parameters)
	{
		super();
		stateName=STATE_NAME;
	    loggedPort = (StateLogger)parameters.get("LOGGEDPORT");
	}
	/**
	 * Cekanje na poruku od strane printera
	 */
	@Override
	protected void run()
	{
		// Logs only the state name, then always moves to state 4, the read.
		loggedPort.getDeviceLogger().logData( STATE_NAME , null, null, null );
		nextState=4;
	}
	
}
