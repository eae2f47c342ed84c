package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.PrinterRig.DRIVER_END;
import static rs.evvinor.kasa.PrinterRig.article;
import static rs.evvinor.kasa.PrinterRig.bill;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.kasa.commporthandler.DriverInstaller;
import rs.evvinor.kasa.commporthandler.Fp550Port;
import rs.evvinor.kasa.gui.frames.PzSetupPanel;
import rs.evvinor.kasa.roundLogger.logViewer.gui.Viewer;
import rs.evvinor.kasa.roundLogger.logViewer.gui.packet.PacketDown;
import rs.evvinor.kasa.roundLogger.logViewer.gui.packet.PacketUp;
import rs.evvinor.kasa.testing.TestPanel;

/**
 * The FP550 driver's windows and tools, driven as a person would (finding components and clicking
 * them) against the printer stand-in, in real windows (Xvfb on CI).
 */
class Fp550WindowsTest {

	@TempDir
	Path work;
	PrinterRig rig;

	@BeforeEach
	void startRig() throws Exception {
		rig = new PrinterRig();
	}

	@AfterEach
	void closeAll() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
		rig.close();
	}

	@Test
	void configurationPanelButtonsReachThePrinter() throws Exception {
		PzDeviceDriver driver = rig.start(work);
		assertEquals("SUCCESS", rig.send(bill("0", "300", "0", article("001", "Hleb", "50.00", "2", 'A'),
				article("002", "Mleko", "100.00", "1", 'A'))).get("CODE"));
		int before = rig.printer.received().size();
		JFrame frame = edt(() -> {
			JFrame f = new JFrame("Podesavanja");
			f.add(driver.getConfPanel());
			f.pack();
			f.setVisible(true);
			return f;
		});

		assertEquals("OK", clickForMessage(frame, "Presek stanja"));
		assertEquals("OK", clickForMessage(frame, "Dnevni izve\u0161taj"));
		click(frame, "Periodi\u010dni izve\u0161taj");
		click(window("Periodi\u010dni izve\u0161taj"), "Ok");
		assertEquals("OK", message());
		assertEquals("Broj artikala u bazi : 2\nBroj artikala u \u0161tampa\u010du : 2", clickForMessage(frame, "Info o artiklima"));
		assertEquals("OK", clickForMessage(frame, "Bri\u0161i sve artikle"));
		assertEquals("OK", clickForMessage(frame, "\u0160tampaj dijagnostiku"));
		assertTrue(clickForMessage(frame, "Info o \u0161tampa\u010du").contains("FP550123"));

		String today = new SimpleDateFormat("ddMMyy").format(new Date());
		List<String> sent = rig.printer.received().subList(before, rig.printer.received().size());
		for (String frameSent : List.of("45 1A", "45 0A", "4F " + today + "," + today, "6B I", "47 ", "5A 1"))
			assertTrue(sent.contains(frameSent), frameSent + " not in " + sent);
		assertEquals(0, rig.printer.articleCount());
		assertEquals(1, rig.printer.zReportCount());
	}

	@Test
	void setupDialogDetectsThePortAndRefusesAPrinterWithoutDisplay() throws Exception {
		FutureTask<HashMap<String, String>> params = background(PzSetupPanel::getParams);
		choose(Files.createDirectories(work.resolve("jre")).toFile()); // the installer asks for a JRE first
		Window setup = window("Evvinor FP550 sprega");
		click(setup, "Detektuj!");
		assertEquals("Printer detektovan na portu: " + DRIVER_END, message());
		assertEquals(DRIVER_END, edt(() -> find(setup, JComboBox.class, c -> true).getSelectedItem()));
		click(setup, "Podesi");
		assertEquals(Map.of("PORT", DRIVER_END, "BAUD", "19200", "LOG", "ERRORS"), params.get(30, TimeUnit.SECONDS));

		rig.printer.setDisplayConnected(false);
		FutureTask<FP550Driver> driver = background(() -> PzSetupPanel.getFp550Driver(null, work.resolve("wd").toString()));
		message(); // no lib/ext to install the serial library into on Java 9+
		Window second = window("Evvinor FP550 sprega");
		click(second, "Podesi");
		window("Upozorenje!");
		assertTrue(second.isShowing(), "the dialog stays open for another port");
		EventQueue.invokeLater(second::dispose);
		assertNull(driver.get(30, TimeUnit.SECONDS));
	}

	@Test
	void testConsoleStartsTheDriverRunsItsButtonsAndTheXmlTestCases() throws Exception {
		Path cases = Files.createDirectories(Path.of("testovi"));
		try {
			Files.writeString(cases.resolve("racun.xml"), "<test><racun><opis ime=\"Racun\" opis=\"Dva hleba|gotovina\"/>"
					+ "<artikal ime=\"Hleb\" cena=\"50.00\" kolicina=\"2\" sifra=\"001\" taksa=\"A\" jm=\"kom\"/>"
					+ "<kesh>100</kesh></racun></test>");
			Files.writeString(cases.resolve("presek.xml"),
					"<test><opis ime=\"Presek\" opis=\"Presek stanja\"/><kontrola kod=\"CODE_DAILY_INFO\"/></test>");
			TestPanel.main(new String[0]);
			Window console = window("Fp550 test");
			click(console, "Init");
			message(); // no lib/ext to install the serial library into on Java 9+
			Window setup = window("Evvinor FP550 sprega");
			edt(() -> {
				find(setup, JComboBox.class, c -> true).setSelectedItem(DRIVER_END);
				return null;
			});
			click(setup, "Podesi");
			for (int i = 0; i < 300 && setup.isDisplayable(); i++)
				Thread.sleep(100);
			assertFalse(setup.isDisplayable(), "the driver did not start");

			click(console, "Datum I Vreme");
			String today = new SimpleDateFormat("dd-MM-yy").format(new Date());
			assertTrue(edt(() -> texts(console)).stream().anyMatch(t -> t.startsWith(today)), "no date in the data area");

			click(console, "Automatizovani testovi");
			Window suite = window("Automatizovano testiranje");
			edt(() -> {
				button(suite, "Racun").setSelected(true);
				button(suite, "Presek").setSelected(true);
				return null;
			});
			click(suite, "Pokreni test");
			String results = edt(() -> String.join("\n", texts(suite)));
			assertTrue(results.contains("TEST: Presek\nCODE: \n\tSUCCESS"), results);
			assertTrue(results.contains("TEST: Racun\nCODE: \n\tSUCCESS"), results);
			assertTrue(rig.printer.received().containsAll(List.of("45 1A", "3A S+1*2.000", "35 P+100.00", "38 ")));
			click(console, "Close port");
			edt(() -> null);
		} finally {
			deleteTree(cases);
			try (Stream<Path> s = Files.list(Path.of(""))) { // the console's fixed folder "c:\temp1"
				for (Path p : s.filter(p -> p.getFileName().toString().startsWith("c:\\temp1")).toList())
					deleteTree(p);
			}
		}
	}

	@Test
	void logViewerShowsPacketsSentAndReceived() throws Exception {
		rig.start(work);
		rig.stopDriver();
		File log = work.resolve("wd\\device\\fp550\\log\\log.txt").toFile();
		assertTrue(log.isFile(), "the driver wrote no log");

		new Thread(() -> Viewer.main(new String[0])).start();
		choose(log);
		Window viewer = window("Device log viewer");
		JTable table = edt(() -> find(viewer, JTable.class, t -> true));
		select(table, "D");
		List<String> down = edt(() -> texts(find(viewer, PacketDown.class, p -> p.isVisible())));
		assertTrue(down.containsAll(List.of("01", "5A", "31", "05", "03", "Ok", "[0x5A]CMD_REPORT_DIAGNOSE_DATA")), down.toString());
		select(table, "U");
		List<String> up = edt(() -> texts(find(viewer, PacketUp.class, p -> p.isVisible())));
		assertTrue(up.contains("1.50SR 21MAY08 1200,7C3A,00000000,0,IB550123,FP550123"), up.toString());
		assertTrue(up.containsAll(List.of("04", "808080808088", "Ok")), up.toString());
	}

	@Test
	void portProbeFindsThePrinterAndTheInstallerFillsTheChosenJre() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Fp550Port.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().lines().anyMatch(DRIVER_END::equals), printed.toString());
		assertTrue(rig.printer.received().contains("5A 1"));

		Path jre = Files.createDirectories(work.resolve("jre"));
		Thread installer = new Thread(() -> DriverInstaller.main(new String[0]));
		installer.start();
		choose(jre.toFile());
		installer.join(30000);
		try (JarFile jar = new JarFile(jre.resolve("lib/ext/RXTXcomm.jar").toFile())) {
			assertNotNull(jar.getEntry("gnu/io/CommPortIdentifier.class"));
		}
		try (InputStream so = DriverInstaller.class.getClassLoader().getResourceAsStream("rs/evvinor/kasa/resource/drivers/lin/librxtxSerial.so")) {
			assertArrayEquals(so.readAllBytes(), Files.readAllBytes(jre.resolve("lib/" + System.getProperty("os.arch") + "/librxtxSerial.so")));
		}
	}

	// ---- Swing from the test thread: modal dialogs block the thread that opens them, so clicks go
	// through the event queue and the test waits for the windows they open.

	private static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<T>(c);
		EventQueue.invokeAndWait(f);
		return f.get();
	}

	private static <T> FutureTask<T> background(Callable<T> c) {
		FutureTask<T> f = new FutureTask<T>(c);
		new Thread(f).start();
		return f;
	}

	private static <T> T find(Container root, Class<T> type, Predicate<T> p) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c)))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, p) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static AbstractButton button(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		assertNotNull(b, "no button " + text);
		return b;
	}

	/** Clicks on the event thread and returns once the click (and any modal dialog) has started. */
	private static void click(Container root, String text) throws Exception {
		AbstractButton b = edt(() -> button(root, text));
		EventQueue.invokeLater(b::doClick);
	}

	private static Window window(Predicate<Window> p) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window w : edt(Window::getWindows))
				if (w.isShowing() && p.test(w))
					return w;
		throw new AssertionError("no such window");
	}

	private static Window window(String title) throws Exception {
		return window(w -> title.equals(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null));
	}

	/** The text of the next message box, which is then closed. */
	private static String message() throws Exception {
		Window w = window(x -> find(x, JOptionPane.class, o -> true) != null);
		String text = String.valueOf(find(w, JOptionPane.class, o -> true).getMessage());
		EventQueue.invokeLater(w::dispose);
		return text;
	}

	private static String clickForMessage(Container root, String text) throws Exception {
		click(root, text);
		return message();
	}

	private static void choose(File file) throws Exception {
		JFileChooser chooser = find(window(x -> find(x, JFileChooser.class, o -> true) != null), JFileChooser.class, o -> true);
		EventQueue.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Selects the first row of the given origin (D sent, U received); returns its index. */
	private static int select(JTable table, String origin) throws Exception {
		return edt(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if (origin.equals(table.getValueAt(row, 3))) {
					table.setRowSelectionInterval(row, row);
					return row;
				}
			throw new AssertionError("no row of origin " + origin);
		});
	}

	private static List<String> texts(Container root) {
		List<String> texts = new ArrayList<String>();
		for (Component c : root.getComponents()) {
			if (c instanceof JTextComponent)
				texts.add(((JTextComponent) c).getText());
			else if (c instanceof JLabel)
				texts.add(((JLabel) c).getText());
			if (c instanceof Container)
				texts.addAll(texts((Container) c));
		}
		return texts;
	}

	private static void deleteTree(Path root) throws Exception {
		try (Stream<Path> s = Files.walk(root)) {
			for (Path p : s.sorted(Comparator.reverseOrder()).toList())
				Files.delete(p);
		}
	}
}
