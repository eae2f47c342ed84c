/*
 * Exchanges files with an outside program through shared folders: putGet writes the request via
 * put and DataPutter, then polls the output and error folders through DataGetter until one holds a
 * reply or the Timer sets timeOver. The timer task and the polling loop share the counters and
 * limits, and a value set by extendWaitTime lasts until a putGet returns and restores the
 * defaults.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rs.evvinor.core.PzApplication;

public class PutGetEngine {

	static final String SUBFOLDER = "EI";
	private static final Integer WAIT_FOR_RESPONSE = 25000;
	/**
	 * The poll and tick step is a tenth of the wait: 25000 ms gives 2500 ms.
	 */
	private static final Integer RETRY_TIME        = WAIT_FOR_RESPONSE /10 ;

	private String workingFolder;
	private String inFolder;
	private String outFolder;

	private DataPutter dataPutter;

	private Timer timer;
	private TimerTask timerTask;
	private boolean timeOver = false;

	private Integer timeCounter = 0;
	private Integer waitForResponse = WAIT_FOR_RESPONSE;
	private Integer retryTime = RETRY_TIME;

	private String commandFolder;
	private String errorFolder;

	public PutGetEngine(HashMap<String, String> params){

		workingFolder = PzApplication.getApplication().getDataFolder().getPath();
		outFolder = params.get("PARAM5");
		inFolder = params.get("PARAM2");
		commandFolder = params.get("PARAM1");
		errorFolder = params.get("PARAM3");


		dataPutter = new DataPutter();

	}

	public void put(String data, String type, String filename) throws IOException{

		String tempName;
		String folderName;

		// Only type BILL_TYPE gets the .bon suffix and goes to inFolder; any other type goes to
		// commandFolder under its name unchanged.
		if (type.equals("BILL_TYPE")){
			tempName = filename+".bon";
			folderName = inFolder;
		}else{
			tempName = filename;
			folderName = commandFolder;
		}

		dataPutter.put(workingFolder,SUBFOLDER, folderName, tempName, data, type);

	}

	public HashMap<String, String> get(String filename) {

		DataGetter.dataGet(outFolder, filename);
		return null;
	}


	private TimerTask getTimerTask(){
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// The first tick fires at once, so with the defaults the tenth tick, about 22.5 s
				// in, reaches 25000.
				timeCounter += retryTime;
				if ( timeCounter >= waitForResponse )
					timeOver = true;
			}
		};

		return timerTask;
	}

	public synchronized HashMap<String, String> putGet(String data, String type, String filename) throws Exception{

		// Cleared on each call so an earlier timeout cannot end this wait at once.
		timeOver = false;
		timeCounter = 0;

		System.out.println(waitForResponse);
		System.out.println(retryTime);

		try {
			put(data, type, filename);
		} catch (IOException e) {
			throw new Exception("H|Nije moguce snimiti fajl u ulazni direktorijum programa posrednika, da li ste dobro podesili?");
		}

		timer = new Timer();
		timerTask = getTimerTask();
		timer.schedule(timerTask, 0, retryTime);

		// poll the output and error folders until a response arrives or the wait time runs out
		while (true) {

			HashMap <String, String> resData  = DataGetter.dataGet(outFolder, filename);
			HashMap <String, String> resError = DataGetter.errorGet(errorFolder, filename);
			// On timeout this returns resData even when it is empty, so an empty map tells the
			// caller no reply came in time.
			if (resData.size() > 0 || timeOver){
				timer.cancel();
				resetTimeSettings();
				return resData;
			}
			if (resError.size() > 0 || timeOver){
				timer.cancel();
				resetTimeSettings();
				return resError;
			}
			Thread.sleep(retryTime);
		}

	}

	/**
	 * For example, 60000 gives 6000 ms steps; values under 10 give a zero step, which
	 * Timer.schedule rejects.
	 */
	public void extendWaitTime(Integer toMilliseconds){
		waitForResponse = toMilliseconds;
		retryTime = waitForResponse/10;
	}

	private void resetTimeSettings(){
		waitForResponse = WAIT_FOR_RESPONSE;
		retryTime = RETRY_TIME;
	}

}
