/* Stand-in for the host program's rs.evvinor.core.log.PzLogger (the host ERP is not part of this repository). */
package rs.evvinor.core.log;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** The host's error log (log4j; to the console when log4j has no configuration). */
public final class PzLogger {
	private static final PzLogger INSTANCE = new PzLogger();
	private final Logger logger = Logger.getLogger("rs.evvinor");

	private PzLogger() {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}

	public static PzLogger getInstance() {
		return INSTANCE;
	}

	public void logException(Throwable t) {
		logger.error(t.getMessage(), t);
	}
}
