/*
 * Holds the serial port, baud rate and size of the external display, stored as display.properties
 * in the application's config folder. load() reads the file, and create() turns the text values
 * into an instance, falling back to 9600 baud and 2 rows of 20 columns. save() writes the four
 * values back under the same keys that create() reads.
 */
package rs.evvinor.kasa.display;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.log.PzLogger;

public class DisplayProperties {

	public static final int DEF_BAUD = 9600;
	public static final int DEF_ROWS = 2;
	public static final int DEF_COLS = 20;

	/**
	 * Has no default: a missing file or key leaves it null, and Display then counts as not
	 * configured.
	 */
	private String port;
	private int baud = DEF_BAUD;
	private int rows = DEF_ROWS;
	private int columns = DEF_COLS;

	public DisplayProperties(String port, int baud, int rows, int columns) {
		this.port = port;
		this.baud = baud;
		this.rows = rows;
		this.columns = columns;
	}

	public String getPort() {
		return port;
	}

	public int getBaud() {
		return baud;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	private static DisplayProperties create(Properties props) {
		String port = props.getProperty("port");
		try {
			// A missing key takes its default, but one unparsable value sends all three numbers
			// back to their defaults; the port read above is kept.
			int baud = Integer.parseInt(props.getProperty("baud", String.valueOf(DEF_BAUD)));
			int rows = Integer.parseInt(props.getProperty("rows", String.valueOf(DEF_ROWS)));
			int columns = Integer.parseInt(props.getProperty("columns", String.valueOf(DEF_COLS)));

			return new DisplayProperties(port, baud, rows, columns);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			PzLogger.getInstance().logException(e);
			return new DisplayProperties(port, DEF_BAUD, DEF_ROWS, DEF_COLS);

		}
	}

	public static DisplayProperties load() {
		Properties props = new Properties();
		File propsFile = getPropsFile();
		// Without a file, the empty Properties yields the defaults and a null port.
		if (!propsFile.exists()) {
			return create(props);
		}

		InputStream is = null;
		try {
			is = new FileInputStream(propsFile);
			props.load(is);
			return create(props);
		} catch (Exception e) {
			PzLogger.getInstance().logException(e);
			e.printStackTrace();
			// A read that fails partway still builds from whatever the Properties object holds at
			// that point.
			return create(props);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					PzLogger.getInstance().logException(e1);
					e1.printStackTrace();
				}
			}

		}

	}

	public static void save(DisplayProperties dp) {
		Properties props = new Properties();
		props.put("port", dp.getPort());
		props.put("baud", String.valueOf(dp.getBaud()));
		props.put("rows", String.valueOf(dp.getRows()));
		props.put("columns", String.valueOf(dp.getColumns()));

		OutputStream os = null;
		try {
			os = new FileOutputStream(getPropsFile());
			// store escapes the values in properties-file syntax and writes the header as a
			// comment line, so load() reads back the same keys.
			props.store(os, "External display proerties");
		} catch (Exception e) {
			PzLogger.getInstance().logException(e);
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					PzLogger.getInstance().logException(e1);
				}
			}

		}
	}

	private static File getPropsFile() {
		String propertiesLocation = PzApplication.getApplication().getConfigFolder().getAbsolutePath() + File.separator + "display.properties";
		return new File(propertiesLocation);
	}
}
