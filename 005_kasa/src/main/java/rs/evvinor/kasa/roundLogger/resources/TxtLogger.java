/*
 * Appends one colon-separated line per transaction entity to a text log, making the directory and
 * an empty file when the logger is built. Each toTxt call opens the file in append mode, writes
 * one record and closes it, so no writer is held between calls; errors are printed and not passed
 * to the caller.
 */
package rs.evvinor.kasa.roundLogger.resources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

import rs.evvinor.kasa.roundLogger.buffer.TransactBufferEntity;

public class TxtLogger {
	
	private String logPath;
	private String logName;
	private FileWriter fstream;
	private BufferedWriter out;
	private SimpleDateFormat ft;
	
	public TxtLogger(String logPath, String logName) {
		this.logPath = logPath;
		this.logName = logName;
		 // hh is the 12-hour clock and a adds the AM/PM marker, e.g. [05.03.12@02:07:09PM]; the
		 // marker text follows the default locale.
		 ft = new SimpleDateFormat("[dd.MM.yy@hh:mm:ssa]");
		createLog();
	}

	private void createLog() {
		try {
			File f = new File(logPath);
			if (!f.exists()) {
				f.mkdirs();
			}
			f = new File(logPath+"\\"+logName);
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void toTxt(Integer transactionId, TransactBufferEntity entity) {
		try {
			// The path is joined with a backslash exactly as in createLog, so records land in the
			// file created there.
			fstream = new FileWriter(logPath+"\\"+logName,  true);
			out = new BufferedWriter(fstream);
			out.write(
					  "trId: "+transactionId+":"+
					  ft.format(entity.getDateTime())+":"+
					  entity.getEntityId()+":"+
					  entity.getData()+":"+
					  entity.getDataText()+":"+
					  entity.getDataType()+":"+
					  entity.getText()+
					  "\n");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
