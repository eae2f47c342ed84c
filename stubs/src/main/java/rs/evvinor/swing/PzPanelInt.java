/* Stand-in for the host program's rs.evvinor.swing.PzPanelInt (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.util.List;

import javax.persistence.EntityManager;

import rs.evvinor.db.entity.Parameter;

/** A tab of the host's settings window; the host stores the parameters it returns. */
public interface PzPanelInt {
	String getTabName();

	void loadParamaters(EntityManager em);

	List<Parameter> getParameters();
}
