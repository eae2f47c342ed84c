/*
 * Writes a string into a file under workingFolder\subfolder, creating that last folder level if
 * needed, then passes the file's path and inFolder to FileTool.copy; the latest filename stays
 * readable through getCurrentFileName.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class DataPutter {
	private String currentFileName;

	public void put(
			String	 workingFolder,
			String	 subfolder,
			String   inFolder,
			String   filename,
			String   data,
			String   type) throws IOException{

		Writer output = null;
		currentFileName = filename;

		String fullPath = workingFolder + "\\" +subfolder +"\\" ;

		// mkdir makes only one level, so workingFolder must already exist.
		new File(fullPath).mkdir();

		File file = new File(fullPath + currentFileName);
		output = new BufferedWriter(new FileWriter(file));
		output.write(data);
		output.close();

		FileTool.copy(fullPath+currentFileName, inFolder);

	}

	public String getCurrentFileName() {
		return currentFileName;
	}
 }
