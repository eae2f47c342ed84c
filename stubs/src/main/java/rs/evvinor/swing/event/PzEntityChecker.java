/* Stand-in for the host program's rs.evvinor.swing.event.PzEntityChecker (the host ERP is not part of this repository). */
package rs.evvinor.swing.event;

import rs.evvinor.db.PzEntity;

/** Resolves the text of a foreign-key field to its entity; null when there is none. */
public interface PzEntityChecker {
	PzEntity getEntity();
}
