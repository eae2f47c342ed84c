/* Stand-in for the host program's class rs.evvinor.db.entity.Taksafiskalniracun (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzTaksaDokument;

/** Tax total of a fiscal receipt. */
@Entity
public class Taksafiskalniracun extends PzTaksaDokument {
	private static final long serialVersionUID = 1L;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Fiskalniracun fiskalniracun;

	public void setFiskalniracun(Fiskalniracun f) {
		fiskalniracun = f;
		id.setIdDok(f.getIdDok());
	}
}
