/* Stand-in for the host program's class rs.evvinor.db.entity.Dokumentlog, the log of documents (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A log entry of a document: code, text, user and time. */
@Entity
public class Dokumentlog extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	private int idDok;
	private int kod;
	private String tekst;
	@ManyToOne
	@JoinColumn(name = "pzusername")
	private Pzuser pzuser;
	private Timestamp vreme;

	public Dokumentlog() {
	}

	public Dokumentlog(int idDok, int kod, String tekst, Pzuser pzuser, Timestamp vreme) {
		this.idDok = idDok;
		this.kod = kod;
		this.tekst = tekst;
		this.pzuser = pzuser;
		this.vreme = vreme;
	}
}
