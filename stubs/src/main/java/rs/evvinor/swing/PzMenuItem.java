/* Stand-in for the host program's rs.evvinor.swing.PzMenuItem (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import org.w3c.dom.Element;

import rs.evvinor.core.PzApplication;

/** Menu item read from an extension's menu.xml <item>; it opens the dialog class it names. */
public class PzMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	public PzMenuItem(Element item, final ClassLoader loader) {
		super(item.getAttribute("text"));
		final String className = item.getAttribute("class");
		final String parameter = item.hasAttribute("parameter") ? item.getAttribute("parameter") : null;
		if (item.hasAttribute("icon") && loader.getResource(item.getAttribute("icon")) != null) {
			setIcon(new ImageIcon(loader.getResource(item.getAttribute("icon"))));
		}
		if (item.hasAttribute("shortcut")) {
			setAccelerator(PzButton.toKeyStroke(item.getAttribute("shortcut")));
		}
		addActionListener(e -> PzApplication.getApplication().openDialog(className, parameter, loader));
	}
}
