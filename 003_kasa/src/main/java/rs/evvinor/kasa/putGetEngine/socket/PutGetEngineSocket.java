/*
 * Socket variant of the intermediary exchange. putGet sends the message over a fresh TCP
 * connection to localhost port 3535 and reads the whole reply until the peer closes the stream. It
 * then classifies the reply into a one-entry map keyed like DataGetter's results. The folder and
 * timer fields mirror the filesystem engine; only get still reads the output folder.
 */
package rs.evvinor.kasa.putGetEngine.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rs.evvinor.core.PzApplication;
import rs.evvinor.kasa.putGetEngine.PutGetInterface;
import rs.evvinor.kasa.putGetEngine.filesystem.DataGetter;
import rs.evvinor.kasa.putGetEngine.filesystem.DataPutter;

public class PutGetEngineSocket implements PutGetInterface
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

	private Socket socket;
	private OutputStream soutput;
	/**
	 * Static, so every instance reads replies into the same 1 MiB array.
	 */
	private static byte[] buffer = new byte[1024 * 1024];

	public PutGetEngineSocket(HashMap<String, String> params) throws UnknownHostException, IOException
	{
		workingFolder = PzApplication.getApplication().getDataFolder().getPath();
		outFolder = params.get("PARAM1");
		inFolder = params.get("PARAM2");

		dataPutter = new DataPutter();
		sequence = 1;
	}

	@Override
	public void put(String data, String type) throws IOException
	{
		// The type argument plays no part; data is sent as given.
		sendCommand(data);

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
		HashMap<String, String> result = new HashMap<String, String>();
		timeOver = false;
		timeCounter = 0;

		// TODO kod socketa nemamo inicijalno ciscenje direktorijuma

		try
		{
			put(data, type);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new Exception("H|Nije moguce snimiti fajl u ulazni direktorijum programa posrednika, da li ste dobro podesili?");
		}
		String response = readCommand();
		// Any reply without DESCRIPTION="OK" counts as an error, including an empty one. Example:
		// a reply <R DESCRIPTION="OK"/> ends up under .OK.
		if (!response.contains("DESCRIPTION=\"OK\""))
		{
			result.put(DataGetter.INFO_ERROR, response);
		}
		else
		{
			result.put(DataGetter.INFO_OK, response);
		}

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

	private String readCommand() throws Exception
	{
		// Reads until the server closes its side; the whole exchange is bounded by 60 seconds
		// measured from this start time.
		long time = System.currentTimeMillis();
		InputStream sinput = socket.getInputStream();
		int pos = 0;
		int t = 0;
		do
		{
			// Each read may block only for what remains of the 60 s, and at least 1 ms. Example:
			// after 59500 ms have elapsed, the timeout is 500 ms.
			socket.setSoTimeout((int) Math.max(1, 60 * 1000 - (System.currentTimeMillis() - time)));
			try
			{
				t = sinput.read(buffer, pos, buffer.length - pos);
			}
			catch (SocketTimeoutException e)
			{
				throw new Exception("TIMEOUT!");
			}
			if (t < 0)
			{
				// End of stream means the reply is complete; the bytes are decoded with the
				// platform default charset.
				return new String(buffer, 0, pos);
			}
			pos += t;
		}
		while (System.currentTimeMillis() - time <= 60 * 1000);
		throw new Exception("TIMEOUT!");
	}
	private void sendCommand(String txt) throws UnknownHostException, IOException
	{
		// Any previous connection is closed first, so each message uses its own connection.
		if (socket != null)
		{
			socket.close();
		}
		socket = new Socket("localhost", 3535);
		soutput = socket.getOutputStream();
		soutput.write(txt.getBytes("UTF-8"));
		soutput.flush();
		// Half-closing the output marks the end of the request, letting the server reply and then
		// close, which readCommand waits for.
		socket.shutdownOutput();
	}

	@Override
	public void extendWaitTime(int milliseconds)
	{
	}

}
