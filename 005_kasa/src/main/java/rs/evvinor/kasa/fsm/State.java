package rs.evvinor.kasa.fsm;

import java.util.concurrent.Semaphore;

/**
 * Apstrakcija stanja
 *
 */
public abstract class State
{
	/***
	 * Ime stanja
	 */
    String                             stateName;
    /**
     * Interna brava
     */
	Semaphore                          stateSemaphore 	= new Semaphore( 0, true);
	/**
	 * The subclass sets this in run(); it stays null until the first run.
	 */
	Integer nextState;
	/**
	 * A fair semaphore with 0 permits, so hold() blocks until release() is called.
	 */
	Boolean passed = false;
	/**
	 *  Pokretanje stanja
	 */
	public void runState()
	{
		System.out.println( "INFO|FSM: " + stateName );
		run();
	}
	/**
	 * Apstrake stanja
	 */
	protected abstract void run();
	/**
	 * Getter za sledece stanje 
	 * @return Sledece stanje
	 */
	public Integer getNextState()
	{
		return nextState;
	}
	public void release(Integer permits)
	{
		stateSemaphore.release(permits);	
	}
	public void hold() throws InterruptedException
	{
		stateSemaphore.acquire();
		
	}
}
