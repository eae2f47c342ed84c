/* Stand-in for the host program's rs.evvinor.core.PzExtension (the host ERP is not part of this repository). */
package rs.evvinor.core;

/** A plug-in of the host: load() prepares it, initExtension registers it, unload() takes it off. */
public interface PzExtension {
	void load();

	void initExtension(PzApplication application);

	void unload();
}
