/*
 * Holds a buyer's pib, mbr, naziv, adresa and grad strings together with a Komitent, all set once
 * by the constructor; there are no setters, so the getters only read what was passed in.
 */
package rs.evvinor.kasa.lpfr.model;

import rs.evvinor.db.entity.Komitent;

public class Buyer
{
	private String pib;
	private String mbr;
	private String naziv;
	private String adresa;
	private String grad;

	private Komitent komitent;
	
	public Buyer(String pib, String mbr, String naziv, String adresa, String grad, Komitent k)
	{
		this.pib = pib;
		this.mbr = mbr;
		this.naziv = naziv;
		this.adresa = adresa;
		this.grad = grad;
		
		this.komitent = k;
	}

	public String getPib()
	{
		return pib;
	}
	
	public String getMbr()
	{
		return mbr;
	}
	
	public String getNaziv()
	{
		return naziv;
	}
	
	public String getAdresa()
	{
		return adresa;
	}
	
	public String getGrad()
	{
		return grad;
	}

	public Komitent getKomitent()
	{
		return komitent;
	}
}
