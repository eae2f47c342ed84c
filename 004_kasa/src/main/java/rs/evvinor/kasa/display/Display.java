/*
 * Drives an external customer display over a serial port, using settings from DisplayProperties.
 * Text is laid out by padding and truncating it to the display width, then displayText sends it as
 * IBM852 bytes through a SerialStream that is opened and closed on every call. A lazily created
 * singleton holds the settings, and initialize() replaces it so that newly saved settings take
 * effect. The display methods send nothing while no port is configured.
 */
package rs.evvinor.kasa.display;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

import rs.evvinor.core.log.PzLogger;
import rs.evvinor.db.PzArtikalDokument;

public class Display {

	private static final DecimalFormat AMOUNT_FORMAT;
	private static final DecimalFormat QTY_FORMAT;
	static {
		AMOUNT_FORMAT = getDecimalFormat("###,###.00");
		QTY_FORMAT = getDecimalFormat(null);
	}

	/**
	 * Single control bytes; CLR and HOM are sent before every message, so each message starts from
	 * an empty screen.
	 */
	private static final int CLR = 12;
	private static final int HOM = 11;
	private static final int CR = 13;
	private static final int LF = 10;

	private static Display _instance = null;
	private DisplayProperties props;

	private Display(DisplayProperties props) {
		this.props = props;
	}

	public static Display instance() {
		if (_instance == null) {
			initialize();
		}
		return _instance;
	}

	public static void initialize() {
		_instance = new Display(DisplayProperties.load());
	}

	public boolean isConfigured() {
		if (props == null || props.getPort() == null || props.getPort().length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * synchronized, so calls through this instance open the port one at a time and their bytes
	 * cannot interleave.
	 */
	public synchronized void displayText(String... text) {
		if (text == null || !isConfigured()) {
			return;
		}

		SerialStream stream = null;
		try {
			stream = new SerialStream(props.getPort(), props.getBaud());

			// Clear and home
			stream.write(CLR);
			stream.write(HOM);

			// print text
			for (int i = 0; i < text.length; i++) {
				String line = text[i];
				// Empty line
				if (line == null) {
					stream.write(CR);
					stream.write(LF);
					continue;
				}
				// A line exactly as wide as the display gets no CR/LF after it, and layout returns
				// exactly that width whenever the right-hand part fits.
				stream.write(line.getBytes("IBM852"));

				// Move to the next line in case this line is shorter than
				// display width
				if (line.length() < props.getColumns()) {
					stream.write(CR);
					stream.write(LF);
				}
			}
		} catch (IOException xIo) {
			xIo.printStackTrace();
			PzLogger.getInstance().logException(xIo);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException xIo) {
					xIo.printStackTrace();
					PzLogger.getInstance().logException(xIo);
				}
			}
		}
	}

	/**
	 * Pads on the left with chr up to length and never truncates: left("7", 3, '0') gives "007",
	 * while "1234" comes back unchanged.
	 */
	public String left(String inputString, int length, char chr) {

		if (inputString.length() >= length) {
			return inputString;
		}
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length - inputString.length()) {
			sb.append(chr);
		}
		sb.append(inputString);

		return sb.toString();
	}

	/**
	 * Joins first with second right-aligned in a field of length characters, cutting first so that
	 * at least one space is left before second. Example: first of 18 chars, second "12345678",
	 * length 20: 26 >= 20, so first is cut to 20-8-1 = 11 chars and second is padded to 9, giving
	 * 20 in all.
	 */
	private String layout(String first, String second, int length) {
		String left = null;
		if ((first.length() + second.length()) >= length) {
			left = first.substring(0, length - second.length() - 1);
		} else {
			left = first;
		}
		return left + left(second, length - left.length(), ' ');
	}

	private static DecimalFormat getDecimalFormat(String pattern) {
		// Takes its separators from the Serbian locale; QTY_FORMAT keeps that locale's default
		// pattern, while amounts use grouping and exactly two decimals.
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(new Locale("sr"));
		if (pattern != null) {
			df.applyPattern("###,###.00");
		}
		return df;
	}

	private String amount(BigDecimal value) {
		return AMOUNT_FORMAT.format(value.setScale(2, RoundingMode.HALF_UP));
	}

	public void displayLine(String name, BigDecimal qty, BigDecimal price, BigDecimal total) {
		if (!isConfigured()) {
			return;
		}
		String qtyStr = QTY_FORMAT.format(qty.setScale(3, RoundingMode.HALF_UP));
		String priceStr = amount(price);
		String totalStr = amount(total);

		String qtyXpriceStr = qtyStr + "x" + priceStr;

		// The name and qty x price field fills every row but the last (20 characters on the
		// default 2x20 display); the last row shows the total after "Suma: ".
		displayText(layout(name, qtyXpriceStr, (props.getRows() - 1) * props.getColumns()), layout("Suma: ", totalStr, props.getColumns()));
	}

	public void displayLine(PzArtikalDokument ad, BigDecimal total) {
		if (ad == null || total == null) {
			return;
		}
		// The quantity and price become BigDecimal here; the overload above then rounds the
		// quantity to three decimals and the amounts to two, HALF_UP.
		displayLine(ad.getNaziv(), new BigDecimal(ad.getKolicina()), new BigDecimal(ad.getCena()), total);
	}

	public void displayTotal(BigDecimal total) {
		// Two rows: the label left-aligned in the first, the amount with its din suffix
		// right-aligned in the second.
		displayText(layout("Ukupno za uplatu:", "", props.getColumns()), layout("", amount(total) + " din", props.getColumns()));
	}

	public static void main(String[] args) throws InterruptedException {
		Display d = Display.instance();

		d.layout("Suma: ", "2000000", 20);

	}

}
