/*
 * Drives the FP550 driver's Swing windows and command-line tools through the Screen helpers, with
 * a PrinterRig whose printer keeps a list of every frame it received. Each test gets a fresh rig
 * in startRig, and closeAll disposes all windows before closing the rig. Windows that block while
 * open are started through background or on their own thread, so the test thread can find them,
 * act on them and then collect the result. Checks compare what the windows show with the frames
 * found in rig.printer.received(), written as text such as "5A 1".
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.PrinterRig.DRIVER_END;
import static rs.evvinor.kasa.PrinterRig.article;
import static rs.evvinor.kasa.PrinterRig.assertSuccess;
import static rs.evvinor.kasa.PrinterRig.bill;
import static rs.evvinor.kasa.Screen.background;
import static rs.evvinor.kasa.Screen.click;
import static rs.evvinor.kasa.Screen.disposeAll;
import static rs.evvinor.kasa.Screen.edt;
import static rs.evvinor.kasa.Screen.find;
import static rs.evvinor.kasa.Screen.message;
import static rs.evvinor.kasa.Screen.window;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.kasa.commporthandler.DriverInstaller;
import rs.evvinor.kasa.commporthandler.Fp550Port;
import rs.evvinor.kasa.gui.frames.CommonsPanel;
import rs.evvinor.kasa.gui.frames.PzSetupPanel;
import rs.evvinor.kasa.gui.frames.commonsPanel.JDateField;
import rs.evvinor.kasa.roundLogger.logViewer.gui.Viewer;
import rs.evvinor.kasa.roundLogger.logViewer.gui.packet.PacketDown;
import rs.evvinor.kasa.roundLogger.logViewer.gui.packet.PacketUp;
import rs.evvinor.kasa.testing.TestPanel;
import rs.evvinor.standin.printer.FiscalPrinterStandIn;

/**
 * The FP550 driver's windows and tools, driven as a person would (finding components and clicking
 * them) against the printer stand-in, in real windows (Xvfb on CI).
 */
class Fp550WindowsTest {

	/**
	 * Per-test folder that JUnit empties afterwards; the driver's working folder and the chosen
	 * JRE folder are made under it.
	 */
	@TempDir
	Path work;
	PrinterRig rig;

	@BeforeEach
	void startRig() throws Exception {
		rig = new PrinterRig();
	}

	@AfterEach
	void closeAll() throws Exception {
		// Windows are disposed before the rig closes, so no window is still talking to the printer
		// while the rig shuts down.
		disposeAll();
		rig.close();
	}

	@Test
	void configurationPanelButtonsReachThePrinter() throws Exception {
		// Starts the driver on the rig's port with its working folder in work.
		PzDeviceDriver driver = rig.start(work);
		// The bill is sent first so the printer and the database hold articles when "Info o
		// artiklima" is asked later.
		assertSuccess(rig.send(bill("0", "300", "0", article("001", "Hleb", "50.00", "2", 'A'), article("002", "Mleko", "100.00", "1", 'A'))));
		// Only frames from this index on are checked below, so the bill's own frames cannot
		// satisfy the checks.
		int before = rig.printer.received().size();
		// The frame is built and shown on the event thread, as Swing requires; edt returns the
		// frame to the test thread.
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
		// The periodic report opens its own window; its first date field is given an impossible
		// date, which must be refused, and then gets its first text back before Ok.
		Window periodic = window("Periodi\u010dni izve\u0161taj");
		JDateField from = edt(() -> find(periodic, JDateField.class, f -> true));
		String valid = edt(from::getText);
		edt(() -> { from.setText("32.13.2026"); return null; });
		assertEquals("Datum nije ispravan", clickForMessage(periodic, "Ok"));
		edt(() -> { from.setText(valid); return null; });
		click(periodic, "Ok");
		assertEquals("OK", message());
		assertEquals("Broj artikala u bazi : 2\nBroj artikala u \u0161tampa\u010du : 3", clickForMessage(frame, "Info o artiklima"));
		assertEquals("OK", clickForMessage(frame, "Bri\u0161i sve artikle"));
		assertEquals("OK", clickForMessage(frame, "\u0160tampaj dijagnostiku"));
		assertTrue(clickForMessage(frame, "Info o \u0161tampa\u010du").contains("FP550123"));

		// The periodic frame "4F" carries both dates in ddMMyy form, and since both fields kept
		// their first text, both are today.
		String today = new SimpleDateFormat("ddMMyy").format(new Date());
		List<String> sent = rig.printer.received().subList(before, rig.printer.received().size());
		// Each expected frame must appear among the frames sent after the bill; the order is not
		// checked.
		for (String frameSent : List.of("45 1A", "45 0A", "4F " + today + "," + today, "6B I", "47 ", "5A 1"))
			assertTrue(sent.contains(frameSent), frameSent + " not in " + sent);
		// After "Brisi sve artikle" the printer holds no article, and exactly one Z report was
		// counted during the test.
		assertEquals(0, rig.printer.articleCount());
		assertEquals(1, rig.printer.zReportCount());
	}

	@Test
	void setupDialogDetectsThePortAndRefusesAPrinterWithoutDisplay() throws Exception {
		// getParams blocks until the setup dialog closes, so it runs in the background and its map
		// is read from the FutureTask.
		FutureTask<HashMap<String, String>> params = background(PzSetupPanel::getParams);
		choose(null); // the installer asks for a JRE first: cancelled, it installs nothing
		Window setup = window("Evvinor FP550 sprega");
		click(setup, "Detektuj!");
		// Detection reports DRIVER_END and also selects it in the port combo box, checked on the
		// next line.
		assertEquals("Printer detektovan na portu: " + DRIVER_END, message());
		assertEquals(DRIVER_END, edt(() -> find(setup, JComboBox.class, c -> true).getSelectedItem()));
		click(setup, "Podesi");
		// Besides the detected port the dialog returns BAUD 19200 and LOG ERRORS.
		assertEquals(Map.of("PORT", DRIVER_END, "BAUD", "19200", "LOG", "ERRORS"), params.get(30, TimeUnit.SECONDS));

		// Closing the resource stops the relayed printer, its streams and both socat processes
		// even if an assertion fails.
		try (Closeable printer = printerWithoutDisplay()) {
			FutureTask<FP550Driver> driver = background(() -> PzSetupPanel.getFp550Driver(null, work.resolve("wd").toString(), null));
			message(); // no lib/ext to install the serial library into on Java 9+
			Window second = window("Evvinor FP550 sprega");
			// Confirming against a printer that reports no display brings up the "Upozorenje!"
			// window and leaves the setup dialog open.
			click(second, "Podesi");
			window("Upozorenje!");
			assertTrue(second.isShowing(), "the dialog stays open for another port");
			// Disposing the dialog on the event thread ends the setup, so the background call
			// returns.
			EventQueue.invokeLater(second::dispose);
			FP550Driver started = driver.get(30, TimeUnit.SECONDS);
			// A driver that did start is stopped before the assertion, so it does not hold the
			// port after the test.
			if (started != null)
				started.stopDriver();
			assertNull(started);
		}
	}

	/**
	 * The stand-in behind a relay that marks each of its replies "display not connected" (status
	 * bit 0.3), on new pseudo-terminal pairs with the same driver end.
	 */
	private Closeable printerWithoutDisplay() throws Exception {
		// Closes the rig before DRIVER_END is used again by a new pair below.
		rig.close();
		String relay = PrinterRig.PTY_DIR + "/ttyRLY", relay2 = relay + "2", printerEnd = PrinterRig.PTY_DIR + "/ttyPRN2";
		// Two pairs join the driver to relay and relay2 to the printer's end; the threads below
		// copy bytes between relay and relay2.
		List<Process> socats = List.of(PrinterRig.ptyPair(relay, DRIVER_END), PrinterRig.ptyPair(printerEnd, relay2));
		FiscalPrinterStandIn printer = new FiscalPrinterStandIn(printerEnd).start();
		InputStream fromDriver = new FileInputStream(relay), fromPrinter = new FileInputStream(relay2);
		OutputStream toPrinter = new FileOutputStream(relay2), toDriver = new FileOutputStream(relay);
		// Copies the driver's bytes to the printer one at a time, unchanged, flushing after each;
		// a read of -1 or an IOException after the streams close ends the thread.
		Thread down = new Thread(() -> {
			try {
				for (int b; (b = fromDriver.read()) >= 0; toPrinter.flush())
					toPrinter.write(b);
			} catch (IOException closed) {
			}
		});
		// Collects the printer's bytes into frames and passes each frame to the driver, marked as
		// having no display; IOException on close ends the thread.
		Thread up = new Thread(() -> {
			try {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				for (int b; (b = fromPrinter.read()) >= 0;) {
					frame.write(b);
					// A lone byte other than 0x01 is passed on by itself; from 0x01 on, bytes
					// gather until 0x03 ends the frame.
					if (b != 0x03 && (frame.size() > 1 || b == 0x01))
						continue;
					byte[] f = frame.toByteArray(); // ... 04 status(6) 05 bcc(4) 03
					// Frames of 12 bytes or fewer, such as lone bytes, go on unchanged; longer
					// ones end with 04, 6 status bytes, 05, 4 checksum bytes and 03, so f.length -
					// 12 is status byte 0.
					if (f.length > 12) {
						// Sets bit 3 (0x08) of status byte 0.
						f[f.length - 12] |= 0x08;
						// The checksum is recomputed because the status changed: it adds the bytes
						// from index 1, after the leading 0x01, up to and including the 05 before
						// the checksum.
						int sum = 0;
						for (int i = 1; i < f.length - 5; i++)
							sum += f[i] & 0xFF;
						// Writes the sum as four hex nibbles, most significant first, each plus
						// 0x30; a sum of 0x1A2B gives the bytes 31 3A 32 3B.
						for (int i = 0; i < 4; i++)
							f[f.length - 5 + i] = (byte) (((sum >> (12 - 4 * i)) & 0xF) + 0x30);
					}
					toDriver.write(f);
					toDriver.flush();
					// Empties the buffer so the next frame starts fresh.
					frame.reset();
				}
			} catch (IOException closed) {
			}
		});
		// Daemon threads do not keep the JVM alive if the streams never close.
		down.setDaemon(true);
		up.setDaemon(true);
		down.start();
		up.start();
		// The closer stops the printer, then closes the four streams, which ends both copy loops,
		// then destroys the socat processes.
		return () -> {
			printer.close();
			for (Closeable c : List.of(fromDriver, fromPrinter, toPrinter, toDriver))
				c.close();
			for (Process p : socats)
				p.destroy();
		};
	}

	@Test
	void testConsoleStartsTheDriverRunsItsButtonsAndTheXmlTestCases() throws Exception {
		// The test cases go into testovi under the current working directory, where the
		// automated-test window lists them as "Racun" and "Presek".
		Path cases = Files.createDirectories(Path.of("testovi"));
		try {
			Files.writeString(cases.resolve("racun.xml"), "<test><racun><opis ime=\"Racun\" opis=\"Dva hleba|gotovina\"/>"
					+ "<artikal ime=\"Hleb\" cena=\"50.05\" kolicina=\"2\" sifra=\"001\" taksa=\"A\" jm=\"kom\"/>"
					+ "<kesh>100.1</kesh></racun></test>"); // paid exactly: 100.1 is read as written, not as a double below it
			Files.writeString(cases.resolve("presek.xml"),
					"<test><opis ime=\"Presek\" opis=\"Presek stanja\"/><kontrola kod=\"CODE_DAILY_INFO\"/></test>");
			// Opens the test console; Init then asks for the setup dialog.
			TestPanel.main(new String[0]);
			Window console = window("Fp550 test");
			click(console, "Init");
			message(); // no lib/ext to install the serial library into on Java 9+
			Window setup = window("Evvinor FP550 sprega");
			// The port is chosen directly in the combo box instead of by detection.
			edt(() -> {
				find(setup, JComboBox.class, c -> true).setSelectedItem(DRIVER_END);
				return null;
			});
			click(setup, "Podesi");
			// Polls every 100 ms, up to 300 times (30 seconds), until the setup dialog is
			// disposed, which happens once the driver has started.
			for (int i = 0; i < 300 && setup.isDisplayable(); i++)
				Thread.sleep(100);
			assertFalse(setup.isDisplayable(), "the driver did not start");

			click(console, "Commons");
			// The Commons window is found by its content, the window that holds a CommonsPanel.
			Window commons = window(w -> find(w, CommonsPanel.class, p -> true) != null);
			// The window must open at its preferred size.
			assertEquals(commons.getPreferredSize(), commons.getSize());

			click(console, "Datum I Vreme");
			String today = new SimpleDateFormat("dd-MM-yy").format(new Date());
			// "Datum I Vreme" must put a text starting with today's date, in dd-MM-yy form,
			// somewhere in the console.
			assertTrue(edt(() -> texts(console)).stream().anyMatch(t -> t.startsWith(today)), "no date in the data area");
			// The Infos area is told apart from other text areas by the title of its TitledBorder.
			JTextArea infos = edt(() -> find(console, JTextArea.class,
					a -> a.getBorder() instanceof TitledBorder b && "Infos".equals(b.getTitle())));
			assertFalse(edt(infos::getText).isEmpty(), "the printer's status is not in Infos");

			click(console, "Automatizovani testovi");
			Window suite = window("Automatizovano testiranje");
			edt(() -> {
				// Ticks the boxes of both written cases, found by their text.
				button(suite, "Racun").setSelected(true);
				button(suite, "Presek").setSelected(true);
				return null;
			});
			click(suite, "Pokreni test");
			String results = edt(() -> String.join("\n", texts(suite)));
			// Each selected case reports its name, an empty CODE line and SUCCESS.
			assertTrue(results.contains("TEST: Presek\nCODE: \n\tSUCCESS"), results);
			assertTrue(results.contains("TEST: Racun\nCODE: \n\tSUCCESS"), results);
			// The Racun case's frames reach the printer, with the cash sent as 100.10.
			assertTrue(rig.printer.received().containsAll(List.of("45 1A", "3A S+1*2.000", "35 P+100.10", "38 ")));
			click(console, "Close port");
			edt(() -> null); // waits until the click has stopped the driver
		} finally {
			Files.delete(cases.resolve("racun.xml"));
			Files.delete(cases.resolve("presek.xml"));
			try (Stream<Path> s = Files.list(cases)) {
				if (s.findAny().isEmpty())
					Files.delete(cases);
			}
			PrinterRig.deleteConsoleFolder();
		}
	}

	@Test
	void logViewerShowsPacketsSentAndReceived() throws Exception {
		// The driver is started and stopped so its log file is written before the viewer reads it.
		rig.start(work);
		rig.stopDriver();
		File log = work.resolve("wd\\device\\fp550\\log\\log.txt").toFile();
		assertTrue(log.isFile(), "the driver wrote no log");

		// Viewer.main runs on its own thread because it first opens a file chooser, which choose
		// then answers.
		new Thread(() -> Viewer.main(new String[0])).start();
		choose(log);
		Window viewer = window("Device log viewer");
		JTable table = edt(() -> find(viewer, JTable.class, t -> true));
		// With the first sent row selected, the visible PacketDown shows the frame's bytes, its
		// status and the command's name.
		select(table, "D");
		List<String> down = edt(() -> texts(find(viewer, PacketDown.class, p -> p.isVisible())));
		assertTrue(down.containsAll(List.of("01", "5A", "31", "05", "03", "Ok", "[0x5A]CMD_REPORT_DIAGNOSE_DATA")), down.toString());
		// The first received row shows the printer's answer text, its status bytes and Ok.
		select(table, "U");
		List<String> up = edt(() -> texts(find(viewer, PacketUp.class, p -> p.isVisible())));
		assertTrue(up.contains("1.50SR 21MAY08 1200,7C3A,00000000,0,IB550123,FP550123"), up.toString());
		assertTrue(up.containsAll(List.of("04", "808080808088", "Ok")), up.toString());
		edt(() -> { table.setRowSelectionInterval(0, 0); return null; }); // the first row, an idle state: no packet
		assertNull(edt(() -> find(viewer, PacketUp.class, p -> p.isVisible())));

		// An article programming frame (6B): P, tax group A (C0), "12,50.00,Hleb"
		List<String> article = edt(() -> {
			// A PacketDown built outside the viewer decodes the given hex frame the same way.
			PacketDown programming = new PacketDown();
			programming.setData("012A206B" + "50C031322C35302E30302C486C6562" + "05" + "30303030" + "03");
			return texts(programming);
		});
		assertTrue(article.stream().anyMatch(t -> t.contains(":PLU - 12:Cena - 50.00:Naziv artikla - Hleb")), article.toString());
	}

	@Test
	void portProbeFindsThePrinterAndTheInstallerFillsTheChosenJre() throws Exception {
		// Fp550Port.main prints what it finds to standard output, so System.out is swapped for a
		// buffer and put back in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Fp550Port.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// DRIVER_END must be printed on a line of its own, and the probe must have sent "5A 1" to
		// the printer.
		assertTrue(printed.toString().lines().anyMatch(DRIVER_END::equals), printed.toString());
		assertTrue(rig.printer.received().contains("5A 1"));

		Path jre = Files.createDirectories(work.resolve("jre"));
		// The installer waits on a file chooser for the JRE folder, so it runs on its own thread
		// while choose picks the folder; join waits up to 30 seconds.
		Thread installer = new Thread(() -> DriverInstaller.main(new String[0]));
		installer.start();
		choose(jre.toFile());
		installer.join(30000);
		// The serial library jar must land in lib/ext of the chosen JRE and contain
		// CommPortIdentifier.
		try (JarFile jar = new JarFile(jre.resolve("lib/ext/RXTXcomm.jar").toFile())) {
			assertNotNull(jar.getEntry("gnu/io/CommPortIdentifier.class"));
		}
		// The native library must be copied byte for byte from the classpath resource to
		// lib/<os.arch> of the JRE.
		try (InputStream so = DriverInstaller.class.getClassLoader().getResourceAsStream("rs/evvinor/kasa/resource/drivers/lin/librxtxSerial.so")) {
			assertArrayEquals(so.readAllBytes(), Files.readAllBytes(jre.resolve("lib/" + System.getProperty("os.arch") + "/librxtxSerial.so")));
		}
	}

	/**
	 * Finds a button or check box by its exact text and fails the test if there is none.
	 */
	private static AbstractButton button(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
		assertNotNull(b, "no button " + text);
		return b;
	}

	/**
	 * Clicks the button with the given text and returns the text of the message that follows.
	 */
	private static String clickForMessage(Container root, String text) throws Exception {
		click(root, text);
		return message();
	}

	/**
	 * Waits for a window that holds a JFileChooser, then answers it on the event thread: null
	 * cancels, a file is selected and approved; it returns without waiting for the chooser to
	 * close.
	 */
	private static void choose(File file) throws Exception {
		JFileChooser chooser = find(window(x -> find(x, JFileChooser.class, o -> true) != null), JFileChooser.class, o -> true);
		EventQueue.invokeLater(() -> {
			if (file == null) {
				chooser.cancelSelection();
				return;
			}
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Selects the first row of the given origin (D sent, U received). */
	private static void select(JTable table, String origin) throws Exception {
		// Column 3 of the log table holds the origin; with no matching row the AssertionError
		// fails the calling test.
		edt(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if (origin.equals(table.getValueAt(row, 3))) {
					table.setRowSelectionInterval(row, row);
					return null;
				}
			throw new AssertionError("no row of origin " + origin);
		});
	}

	/**
	 * Walks the component tree depth first and collects the text of every text component and
	 * label, each before the texts of its children; callers run it on the event thread through
	 * edt.
	 */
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
}
