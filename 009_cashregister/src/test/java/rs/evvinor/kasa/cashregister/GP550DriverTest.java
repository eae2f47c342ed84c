/*
 * Each test gets a new PrinterRig whose printer answers as a GP550 and starts PzDeviceDriver at
 * 9600 baud. One test checks the startup command order. The other lets initDriver without PORT and
 * BAUD open its setup dialog, then drives it through Screen until the port and speed are set.
 */
package rs.evvinor.kasa.cashregister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.PrinterRig.DRIVER_END;
import static rs.evvinor.kasa.Screen.background;
import static rs.evvinor.kasa.Screen.click;
import static rs.evvinor.kasa.Screen.find;
import static rs.evvinor.kasa.Screen.message;
import static rs.evvinor.kasa.Screen.window;

import java.awt.EventQueue;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.kasa.PrinterRig;
import rs.evvinor.kasa.Screen;

/**
 * The GP550 adapter and its setup dialog against the printer stand-in answering as a GP550. Its driver is
 * GP100Driver (joined), whose bills, reports and controls GP100DriverTest covers.
 */
class GP550DriverTest {

	@TempDir
	Path work;
	PrinterRig rig;

	@BeforeEach
	void startRig() throws Exception {
		rig = new PrinterRig();
		// The model is set before any driver starts, so the startup checks see the GP550 identity.
		rig.printer.setModel("GP550");
	}

	@AfterEach
	void stopRig() throws Exception {
		// Windows left by the dialog test are disposed before the rig closes.
		Screen.disposeAll();
		rig.close();
	}

	private PzDeviceDriver start() throws Exception {
		return rig.start(new PzDeviceDriver(), work, "9600");
	}

	@Test
	void startChecksFirmwareAndPluTableThenBeeps() throws Exception {
		PzDeviceDriver driver = start();

		// The GP550 start sends the same seven commands in the same order as the FP550 start.
		assertEquals(List.of("5A 1", "4C T", "5A 1", "6B I", "4C T", "5A 1", "50 "), rig.printer.received());
		assertEquals("550123", driver.getDeviceId());
	}

	@Test
	void withoutPortAndBaudItsOwnSetupDialogGivesThem() throws Exception {
		PzDeviceDriver driver = new PzDeviceDriver();
		// initDriver blocks while its dialogs are open, so it runs in the background and the
		// result is awaited below.
		FutureTask<Boolean> init = background(() -> driver.initDriver(new HashMap<String, String>()));
		JFileChooser chooser = find(window(w -> find(w, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
		// Cancelling the chooser lets initialization go on to the setup dialog, which is found by
		// its title.
		EventQueue.invokeLater(chooser::cancelSelection); // the installer asks for a JRE first
		var setup = window("Evvinor GP550 sprega");
		click(setup, "Detektuj!");
		// DRIVER_END is the only port PrinterRig lists for the serial library, so detection finds
		// the printer there.
		assertEquals("Printer detektovan na portu: " + DRIVER_END, message());
		click(setup, "Podesi");
		assertTrue(init.get(60, TimeUnit.SECONDS));
		// The detected speed, 115200, is stored even though the other test starts the driver at
		// 9600.
		assertEquals(List.of(DRIVER_END, "115200"), List.of(driver.getParams().get("PORT"), driver.getParams().get("BAUD")));
	}
}
