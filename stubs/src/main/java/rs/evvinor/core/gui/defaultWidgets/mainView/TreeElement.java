/* Stand-in for the host program's rs.evvinor.core.gui.defaultWidgets.mainView.TreeElement (the host ERP is not part of this repository). */
package rs.evvinor.core.gui.defaultWidgets.mainView;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rs.evvinor.core.PzApplication;

/**
 * Node of the navigation tree, built from an extension's view.xml. Format (class, parameter and
 * icon are optional; icon is a resource path for the extension's class loader):
 * <pre>
 * &lt;element text="Kasa" icon="rs/evvinor/kasa/resource/img/cashier.png"&gt;
 *   &lt;element text="Izrada ra&#x10d;una" class="rs.evvinor.kasa.gui.PzDialogIzradaMaloprodajnogRacunaNew" parameter="..."/&gt;
 * &lt;/element&gt;
 * </pre>
 * An element with a class opens it like a menu item (double click or Enter).
 */
public class TreeElement extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	private final String className;
	private final String parameter;
	private final Icon icon;
	private final ClassLoader loader;

	public TreeElement(Element element, ClassLoader loader) {
		super(element.getAttribute("text"));
		this.loader = loader;
		className = element.hasAttribute("class") ? element.getAttribute("class") : null;
		parameter = element.hasAttribute("parameter") ? element.getAttribute("parameter") : null;
		icon = element.hasAttribute("icon") && loader.getResource(element.getAttribute("icon")) != null
				? new ImageIcon(loader.getResource(element.getAttribute("icon"))) : null;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && "element".equals(n.getNodeName())) {
				add(new TreeElement((Element) n, loader));
			}
		}
	}

	public Icon getIcon() {
		return icon;
	}

	/** Opens the element's dialog; elements without a class do nothing. */
	public void open() {
		if (className != null) {
			PzApplication.getApplication().openDialog(className, parameter, loader);
		}
	}
}
