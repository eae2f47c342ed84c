/* Stand-in for the host program's class rs.evvinor.db.entity.Artikalfakturaparameter (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A named value of an invoice line. */
@Entity
public class Artikalfakturaparameter extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "iddok", referencedColumnName = "iddok"),
			@JoinColumn(name = "sfrproizvod", referencedColumnName = "sfrproizvod"),
			@JoinColumn(name = "rbroj", referencedColumnName = "rbroj") })
	private Artikalfaktura artikalfaktura;
	private String name;
	private String value;
	private String opis;

	public Artikalfakturaparameter() {
	}

	public Artikalfakturaparameter(Artikalfaktura artikalfaktura, String name, String value, String opis) {
		this.artikalfaktura = artikalfaktura;
		this.name = name;
		this.value = value;
		this.opis = opis;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
}
