/*
 * Holds classpath locations of the cash register's compiled JasperReports templates, each built by
 * joining one shared folder with a template file name.
 */
package rs.evvinor.kasa.resource.reports;

public class PzKasaReports
{
    /**
     * Ends with a slash so that each constant below can append a bare file name.
     */
    public static final String PATH                           = "rs/evvinor/kasa/resource/reports/compiled/";
    public static final String GOTOVINSKI_RACUN               = PATH + "gotovinski.racun.jasper";
    public static final String FISKALNIRACUN                  = PATH + "fiskalniracun.jasper";
    public static final String FISKALNIRACUN_STAMPA           = PATH + "fiskalniracun.stampa.jasper";
    public static final String TOTALI_PRODAJE                 = PATH + "totali.prodaje.jasper";
    public static final String UPOREDNI_PREGLED               = PATH + "uporedni.pregled.fis.racun.izvestaj.jasper";
}
