package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.msg.device.interfaces.DeviceDriverInterface;
import rs.evvinor.standin.printer.FiscalPrinterStandIn;

/**
 * A pseudo-terminal pair made by socat, the fiscal printer stand-in on one end and the FP550 driver,
 * driven as the host drives it, on the other. nrjavaserial reads its port list once per JVM, so both
 * ends keep the same link names for every test. The FP600, GP100 and GP550 tests use it too (005's test jar).
 */
public final class PrinterRig implements AutoCloseable {

	public static final Path PTY_DIR;
	public static final String DRIVER_END, PRINTER_END;

	static {
		try {
			// A folder per process id, so test JVMs running at once do not share links.
			PTY_DIR = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "kasa-pty-" + ProcessHandle.current().pid()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The serial library locks a port by its file name and crashes on a long path, so each test
		// JVM uses short names of its own.
		DRIVER_END = PTY_DIR.resolve("drv" + ProcessHandle.current().pid()).toString();
		PRINTER_END = PTY_DIR.resolve("prn" + ProcessHandle.current().pid()).toString();
		// Tells the serial library to list the driver end as a port. It must be set before the
		// library reads its port list, which it does once.
		System.setProperty("gnu.io.rxtx.SerialPorts", DRIVER_END);
		PTY_DIR.toFile().deleteOnExit(); // after the log below (reverse order)
		PTY_DIR.resolve("socat.log").toFile().deleteOnExit();
	}

	public final FiscalPrinterStandIn printer;
	private final Process socat;
	private DeviceDriverInterface driver;

	public PrinterRig() throws Exception {
		socat = ptyPair(PRINTER_END, DRIVER_END);
		printer = new FiscalPrinterStandIn(PRINTER_END).start();
	}

	/** A socat pseudo-terminal pair linked at the given paths, once both links are there. */
	static Process ptyPair(String end, String otherEnd) throws Exception {
		// Stale links from an earlier pair are removed, so the wait below sees only the new ones.
		Files.deleteIfExists(Path.of(end));
		Files.deleteIfExists(Path.of(otherEnd));
		// raw with echo=0, so bytes pass unchanged and nothing echoes back. socat's diagnostics
		// are appended to socat.log.
		Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + end, "pty,raw,echo=0,link=" + otherEnd)
			.redirectErrorStream(true).redirectOutput(Redirect.appendTo(PTY_DIR.resolve("socat.log").toFile())).start();
		// Up to 100 x 50 ms = 5 s for both links.
		for (int i = 0; i < 100 && !(Files.exists(Path.of(end)) && Files.exists(Path.of(otherEnd))); i++)
			Thread.sleep(50);
		assertTrue(Files.exists(Path.of(end)) && Files.exists(Path.of(otherEnd)), "socat made no pseudo-terminal pair");
		return socat;
	}

	PzDeviceDriver start(Path workFolder) throws Exception {
		return start(new PzDeviceDriver(), workFolder, "19200");
	}

	/** What the host does: working folder, PORT and BAUD, then runDriver. */
	public <D extends DeviceDriverInterface> D start(D newDriver, Path workFolder, String baud) throws Exception {
		// Any previous driver stops first, since every driver uses the same DRIVER_END.
		stopDriver();
		driver = newDriver;
		driver.setWorkingDirectoryPath(workFolder.resolve("wd").toString());
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PORT", DRIVER_END);
		params.put("BAUD", baud);
		assertTrue(driver.initDriver(params));
		driver.runDriver();
		return newDriver;
	}

	public HashMap<String, String> send(Object billOrControl) {
		DeviceData data = new DeviceData();
		data.setData(billOrControl);
		return driver.runDeviceWithData(data);
	}

	public HashMap<String, String> control(String code, String... keysAndValues) {
		CashRegisterControl control = new CashRegisterControl();
		control.setControlCode(code);
		// Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2)
			control.getParameters().put(keysAndValues[i], keysAndValues[i + 1]);
		return send(control);
	}

	public static Article article(String sifra, String name, String price, String quantity, char taxRate) {
		Article a = new Article();
		a.setSifra(sifra);
		a.setName(name);
		a.setPrice(new BigDecimal(price));
		a.setQuantity(new BigDecimal(quantity));
		a.setTaxRate(taxRate);
		a.setUnit("kom");
		return a;
	}

	/** A bill of operator 1 (password 0000) at till 1, paid by card, cash and cheque. */
	public static CashRegisterBill bill(String card, String cash, String cheque, Article... articles) {
		CashRegisterBill bill = new CashRegisterBill();
		for (Article a : articles)
			bill.addArticle(a);
		bill.setOperaterCode("1");
		bill.setOperaterPassword("0000");
		bill.setCashRegisterCode("1");
		bill.setPaidAmountCard(new BigDecimal(card));
		bill.setPaidAmountCash(new BigDecimal(cash));
		bill.setPaidAmountCheck(new BigDecimal(cheque));
		return bill;
	}

	/** Two loaves and a milk, 300 paid in cash. */
	public static CashRegisterBill twoArticles() {
		return bill("0", "300", "0", article("001", "Hleb", "50.00", "2", 'A'), article("002", "Mleko", "120.50", "1", 'G'));
	}

	/** Two weighed lines of 0.5 x 0.33, 0.33 paid: the printer rounds each line, so 0.34 is due. */
	public static CashRegisterBill weighedUnderpaid() {
		return bill("0", "0.33", "0", article("004", "Jabuke", "0.33", "0.5", 'A'), article("005", "Kruske", "0.33", "0.5", 'A'));
	}

	public static void assertSuccess(Map<String, String> result) {
		assertEquals("SUCCESS", result.get("CODE"), () -> String.valueOf(result));
	}

	/** Deletes what the test consoles leave in the working folder under their fixed folder "c:\temp1". */
	public static void deleteConsoleFolder() throws IOException {
		// Path.of("") is the process working folder. On Unix "c:\temp1" is just the start of a
		// file name there.
		try (Stream<Path> s = Files.list(Path.of(""))) {
			for (Path p : s.filter(p -> p.getFileName().toString().startsWith("c:\\temp1")).toList())
				try (Stream<Path> tree = Files.walk(p)) {
					// Reverse order deletes children before their folders.
					for (Path f : tree.sorted(Comparator.reverseOrder()).toList())
						Files.delete(f);
				}
		}
	}

	public void stopDriver() {
		if (driver != null)
			driver.stopDriver();
		// Cleared so a second stop does nothing.
		driver = null;
	}

	@Override
	public void close() throws Exception {
		stopDriver();
		printer.close();
		socat.destroy();
		// Waits for socat to end before the next test's pair reuses the same link names.
		socat.waitFor();
	}
}
