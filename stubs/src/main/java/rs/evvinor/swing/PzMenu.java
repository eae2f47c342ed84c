/* Stand-in for the host program's rs.evvinor.swing.PzMenu (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Menu of an extension, built from its menu.xml. Format (the icon, parameter and shortcut
 * attributes are optional; icon is a resource path for the extension's class loader):
 * <pre>
 * &lt;menu id="kasa" text="Kasa"&gt;
 *   &lt;item text="Izrada ra&#x10d;una" class="rs.evvinor.kasa.gui.PzDialogIzradaMaloprodajnogRacunaNew"
 *         parameter="..." icon="rs/evvinor/kasa/resource/img/cashier.png" shortcut="ctrl+F1"/&gt;
 *   &lt;separator/&gt;
 * &lt;/menu&gt;
 * </pre>
 * An item opens its class through the (JFrame, String parameter) constructor when it has a
 * parameter, else through (JFrame); the dialog is shown when its shouldBeShown() says so.
 */
public class PzMenu extends JMenu {
	private static final long serialVersionUID = 1L;
	private final String id;
	private final List<PzMenuItem> items = new ArrayList<PzMenuItem>();

	public PzMenu(Element menu, ClassLoader loader) {
		super(menu.getAttribute("text"));
		id = menu.getAttribute("id");
		NodeList children = menu.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && "item".equals(n.getNodeName())) {
				PzMenuItem item = new PzMenuItem((Element) n, loader);
				items.add(item);
				add(item);
			} else if (n instanceof Element && "separator".equals(n.getNodeName())) {
				addSeparator();
			}
		}
	}

	public String getId() {
		return id;
	}

	/** The items read from the XML, also after the workbench moved them into a menu of the same id. */
	public List<PzMenuItem> getItems() {
		return items;
	}
}
