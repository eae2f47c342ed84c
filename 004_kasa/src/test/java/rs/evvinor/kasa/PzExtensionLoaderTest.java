/*
 * Loads the kasa extension into the shared test host on the Swing event thread. It checks that the
 * extension adds eight menu items, an eight-child tree element hung in the tree, the KASA_SERVICE
 * service, a finalizer and a "Kasa" settings tab. It then unloads the extension and checks that
 * the menu items are gone and the tree element is detached.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzExtension;
import rs.evvinor.core.gui.defaultWidgets.mainView.TreeElement;
import rs.evvinor.kasa.utility.PzKasaFinalizer;
import rs.evvinor.kasa.utility.PzKasaService;
import rs.evvinor.swing.PzMenuItem;

class PzExtensionLoaderTest {

	/**
	 * Counts only PzMenuItem children of the "kasa" menu, so separators and other components are
	 * left out; after unload the count must fall to 0.
	 */
	private static long kasaItems(PzApplication app) {
		return Arrays.stream(app.getWorkbench().getWorkbenchMenuBar().getMenuById("kasa").getMenuComponents())
				.filter(c -> c instanceof PzMenuItem).count();
	}

	@Test
	void loadShowsMenuTreeAndSettingsTabAndUnloadTakesMenuAndTreeOff() throws Exception {
		PzApplication app = KasaTestHost.get();
		// A one-element array lets the event-thread lambda hand the loaded extension back, since a
		// captured local must be effectively final.
		PzExtension[] kasa = new PzExtension[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				app.getWorkbench();
				kasa[0] = app.loadExtension(PzExtensionLoader.class.getName());
			} catch (Exception e) {
				// The checked exception cannot leave the Runnable; rethrown unchecked,
				// invokeAndWait reports it as an InvocationTargetException and the test fails.
				throw new RuntimeException(e);
			}
		});
		assertEquals(8, kasaItems(app));
		// Relies on the kasa element being the first one registered.
		TreeElement tree = app.getTreeElementRegistry().get(0);
		assertEquals(8, tree.getChildCount());
		assertNotNull(tree.getParent());
		assertTrue(app.getGenericServiceRegistry().getService("KASA_SERVICE") instanceof PzKasaService);
		assertTrue(app.getDokumentFinalizerRegistry().stream().anyMatch(f -> f instanceof PzKasaFinalizer));
		assertTrue(app.getSettingsManager().getPanelIntList().stream().anyMatch(p -> "Kasa".equals(p.getTabName())));

		SwingUtilities.invokeAndWait(kasa[0]::unload);
		assertEquals(0, kasaItems(app));
		// The test still holds the element, so a null parent shows unload detached it rather than
		// dropped the reference.
		assertNull(tree.getParent());
	}
}
