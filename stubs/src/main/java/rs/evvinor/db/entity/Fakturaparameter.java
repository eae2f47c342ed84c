/* Stand-in for the host program's class rs.evvinor.db.entity.Fakturaparameter (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A named value of an invoice ("LPFR_BROJ"). */
@Entity
public class Fakturaparameter extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	@Column(name = "iddok")
	private int idDok;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Faktura faktura;
	private String name;
	private String value;
	private String opis;

	public Fakturaparameter() {
	}

	public Fakturaparameter(int idDok, String name, String value, String opis) {
		this.idDok = idDok;
		this.name = name;
		this.value = value;
		this.opis = opis;
	}

	void setFaktura(Faktura f) {
		faktura = f;
		idDok = f.getIdDok();
	}

	public int getIdDok() { return idDok; }
	public String getName() { return name; }
	public String getValue() { return value; }
}
