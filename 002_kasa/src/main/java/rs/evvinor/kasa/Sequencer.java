package rs.evvinor.kasa;

import rs.evvinor.kasa.databaseEngine.DatabaseEngine;
import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;

/**
 * Klasa koja vodi racuna o sekvenci: daje sledeci id iz baze kao ime od pet
 * cifara dopunjeno nulama sleva.
 */
public class Sequencer {
    /**
     * Largest id that fits in five digits.
     */
    private static final Integer MAX_ID = 99999;

    public static String getName(DatabaseEngine de) throws Exception {
	// Left-pads with zeros and keeps the last five characters, so id 42 gives "00042".
	String id = "00000"
		+ DatabaseFunctions.getNextId(de.getConnection(), MAX_ID);
	String name = id.substring(id.length() - 5, id.length());
	return name;
    }
}
