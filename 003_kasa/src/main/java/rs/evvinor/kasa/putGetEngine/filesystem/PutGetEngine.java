/*
 * Filesystem round trip to the intermediary program. putGet empties both exchange folders and
 * writes the message through DataPutter into the input folder. It then polls the output folder
 * with DataGetter until a result appears or a Timer-driven counter marks the wait as over. The
 * timer thread and the polling loop share timeCounter and timeOver. Wait settings changed by the
 * Integer extendWaitTime apply to the next putGet and are restored afterwards.
 */
package rs.evvinor.kasa.putGetEngine.filesystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rs.evvinor.core.PzApplication;
import rs.evvinor.kasa.putGetEngine.PutGetInterface;

public class PutGetEngine implements PutGetInterface
{
	private static final String SUBFOLDER = "HCP";
	private static final Integer WAIT_FOR_RESPONSE = 10000; // Ceka posrednika da obradi
	private static final Integer RETRY_TIME = WAIT_FOR_RESPONSE / 10;

	private String workingFolder;
	private String inFolder; // Puni se podacima koje korisnik salje
	private String outFolder; // Iz njegovog outa program posrednika sto procita
								// iz inputa pise novo
	private DataPutter dataPutter;

	private Integer sequence;

	private Timer timer;
	private TimerTask t;
	private boolean timeOver = false;
	private Integer timeCounter = 0;
	private Integer waitForResponse = WAIT_FOR_RESPONSE;
	private Integer retryTime = RETRY_TIME;

	public PutGetEngine(HashMap<String, String> params)
	{
		workingFolder = PzApplication.getApplication().getDataFolder().getPath();
		// PARAM1 names the folder results are read from, PARAM2 the folder messages are dropped
		// into.
		outFolder = params.get("PARAM1");
		inFolder = params.get("PARAM2");
		
		dataPutter = new DataPutter();
		sequence = 1;
		
	}

	@Override
	public void put(String data, String type) throws IOException
	{
		dataPutter.put(workingFolder, SUBFOLDER, inFolder, sequence, data, type);
	}

	@Override
	public HashMap<String, String> get()
	{
		DataGetter.dataGet(outFolder, sequence);
		
		return null;
	}

	

	/**
	 * Vraca task koji vremenski peska....
	 */
	private TimerTask getTimerTask()
	{
		TimerTask t = new TimerTask()
		{
			@Override
			public void run()
			{
				// Each tick adds one retry interval. With the defaults the task runs at 0, 1000,
				// ... ms, so the counter reaches 10000 on the tenth run, at about 9000 ms.
				timeCounter = timeCounter + retryTime;
				if (timeCounter >= waitForResponse)
				{
					timeOver = true;
				}
			}
		};
		return t;
	}

	@Override
	public synchronized HashMap<String, String> putGet(String data, String type) throws Exception
	{
		timeOver = false;
		timeCounter = 0;

		System.out.println(waitForResponse);
		System.out.println(retryTime);
		
		if(!FileTool.deleteAllFilesFromDirectory(outFolder, DataGetter.getFileextensions()))
			throw new Exception("Fajlovi iz izlaznog foldera programa posrednika ne mogu biti obrisani.");
		
		if(!FileTool.deleteAllFilesFromDirectory(inFolder, DataGetter.getFileextensions()))
			throw new Exception("Fajlovi iz ulaznog foldera programa posrednika ne mogu biti obrisani.");
		

		try
		{
			put(data, type);
		}
		catch (IOException e)
		{
			throw new Exception("H|Nije moguce snimiti fajl u ulazni direktorijum programa posrednika, da li ste dobro podesili?");
		}

		timer = new Timer();
		t = getTimerTask();

		timer.schedule(t, 0, retryTime);

		HashMap<String, String> result;

		while (true)
		{
			result = DataGetter.dataGet(outFolder, sequence);
			// sequence grows by one per poll and is never reset, so result tags and the next file
			// name differ between polls and between calls.
			sequence++;
			
			// On timeout the loop returns the last, empty map rather than throwing.
			if (result.size() > 0 || timeOver)
				break;

			Thread.sleep(retryTime);

		}

		timer.cancel();
		
		// Sve obrisi u direktorijumima u kojima se obavlja komunikacija
		FileTool.deleteAllFilesFromDirectory(inFolder, DataGetter.getFileextensions());
		FileTool.deleteAllFilesFromDirectory(outFolder, DataGetter.getFileextensions());

		resetTimeSettings();

		return result;
	}
	
	
	public void extendWaitTime(Integer toMilliseconds)
	{
		waitForResponse = toMilliseconds;
		retryTime = waitForResponse / 10;
	}
	
	private void resetTimeSettings()
	{
		waitForResponse = WAIT_FOR_RESPONSE;
		retryTime = RETRY_TIME;
	}


	@Override
	public void extendWaitTime(int milliseconds)
	{
	}

}
