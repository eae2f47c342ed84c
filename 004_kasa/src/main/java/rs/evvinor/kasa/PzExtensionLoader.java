/*
 * Plugs the cash-register module into the host application. load() reads view.xml and menu.xml
 * through the module's class loader and builds a tree element and a menu from them. initExtension
 * then registers that element, a document finalizer, a service under the key KASA_SERVICE, a
 * settings panel and the menu. unload() takes the element out of the main view and the menu's
 * items out of the workbench menu. initExtension also stores the loader in a static field, so
 * other code can reach the application and the logged-in user without holding a reference.
 */
package rs.evvinor.kasa;

import org.w3c.dom.Document;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzExtension;
import rs.evvinor.core.gui.defaultWidgets.mainView.MainViewWidget;
import rs.evvinor.core.gui.defaultWidgets.mainView.TreeElement;
import rs.evvinor.db.entity.Pzuser;
import rs.evvinor.kasa.podesavanja.PnlKasa;
import rs.evvinor.kasa.utility.PzKasaFinalizer;
import rs.evvinor.kasa.utility.PzKasaService;
import rs.evvinor.swing.PzMenu;
import rs.evvinor.swing.PzMenuItem;
import rs.evvinor.util.PzFileUtility;

public class PzExtensionLoader implements PzExtension {

	private TreeElement element;
	private PzApplication application;
	/**
	 * Set only by initExtension; until then getInstance returns null and getLoggedUser throws
	 * NullPointerException.
	 */
	private static PzExtensionLoader instance;
	private PzMenu menu;

	@Override
	public void initExtension(PzApplication application) {
		try {
			this.instance = this;
			this.application = application;

			// element and menu are built in load(); if load() has not run or failed, these
			// registries receive null.
			application.getTreeElementRegistry().add(element);

			application.getDokumentFinalizerRegistry().add(new PzKasaFinalizer());
			
			application.getGenericServiceRegistry().putService("KASA_SERVICE", new PzKasaService());

			application.getSettingsManager().getPanelIntList().add(new PnlKasa());
			
			application.getMenuRegistry().add(menu);


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void load() {
		try {
			Document viewDoc = PzFileUtility.loadXML("rs/evvinor/kasa/resource/view.xml", getClass().getClassLoader());
			element = new TreeElement(viewDoc.getDocumentElement(), getClass().getClassLoader());
			Document menuDoc = PzFileUtility.loadXML("rs/evvinor/kasa/resource/menu.xml", getClass().getClassLoader());
			menu = new PzMenu(menuDoc.getDocumentElement(), getClass().getClassLoader());
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	@Override
	public void unload() {
		MainViewWidget workArea = (MainViewWidget) application.getWorkbench().getWorkArea().getWidgetById(MainViewWidget.ID);
		workArea.removeElement(element);
		element = null;

		// The workbench menu is found by the module menu's id, and only the items this module
		// declared are removed from it; the menu itself stays.
		PzMenu workbenchMenu = PzApplication.getApplication().getWorkbench().getWorkbenchMenuBar().getMenuById(menu.getId());

		for (PzMenuItem i : menu.getItems()) {
			workbenchMenu.remove(i);
		}


	}

	public PzApplication getApplication() {
		return application;
	}

	public static Pzuser getLoggedUser() {

		return instance.getApplication().getSession().getLoggedUser();
	}

	public static PzExtensionLoader getInstance() {
		return instance;
	}
}
