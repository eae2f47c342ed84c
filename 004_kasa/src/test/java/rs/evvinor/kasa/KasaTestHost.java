package rs.evvinor.kasa;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import rs.evvinor.core.PzApplication;
import rs.evvinor.standin.lpfr.LpfrStandIn;

/** The host of the tests: its home in a new folder under target/, on the database its settings name. */
public final class KasaTestHost {
	private KasaTestHost() {
	}

	/**
	 * Synchronized, so pz.home is set once before any caller reaches getApplication.
	 */
	public static synchronized PzApplication get() throws Exception {
		// An existing pz.home is kept, so every test in the JVM shares one home.
		if (System.getProperty("pz.home") == null) {
			File home = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "kasa-test").toFile();
			System.setProperty("pz.home", home.getPath());
		}
		return PzApplication.getApplication();
	}

	/** The L-PFR stand-in on a free port, named by the host's setting LPFR_URL. */
	public static LpfrStandIn lpfr(String pin) throws Exception {
		LpfrStandIn lpfr = new LpfrStandIn("http://localhost:0", pin);
		get().getLocalMachineUserSettings().setProperty("LPFR_URL", "http://localhost:" + lpfr.getPort());
		return lpfr;
	}
}
