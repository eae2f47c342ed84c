/*
 * Holds the bill XML template and the column names shared with MetalinkArticle. The template
 * declares five fields with their types and widths and leaves one %s slot inside ROWDATA for the
 * rows.
 */
package rs.evvinor.kasa.bill;

public class MetalinkBillHeader
{
/**
 * These names must match the FIELD declarations below, because MetalinkArticle writes row
 * attributes from the same constants.
 */
public static String ART_ID = "ART_ID";
public static String TAX_ID = "TAX_ID";
public static String PLU_NAZIV = "PLU_NAZIV";
public static String CENA = "CENA";
public static String KOLICINA = "KOLICINA";

/**
 * Static initializers run in textual order. The column constants and this first line are therefore
 * set before the block below appends to header.
 */
static String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
static
{
	MetalinkBillHeader.header += "<DATAPACKET Version=\"2.0\">";
	MetalinkBillHeader.header += "<METADATA><FIELDS>";
	MetalinkBillHeader.header += "<FIELD attrname=\"" +
	    MetalinkBillHeader.ART_ID + "\" fieldtype=\"string\" WIDTH=\"20\"/>";
	MetalinkBillHeader.header += "<FIELD attrname=\"" +
	    MetalinkBillHeader.TAX_ID + "\" fieldtype=\"string\" WIDTH=\"1\"/>";
	MetalinkBillHeader.header += "<FIELD attrname=\"" +
	    MetalinkBillHeader.PLU_NAZIV +
	    "\" fieldtype=\"string\" WIDTH=\"40\"/>";
	MetalinkBillHeader.header += "<FIELD attrname=\"" +
	    MetalinkBillHeader.CENA +
	    "\" fieldtype=\"fixedFMT\" DECIMALS=\"2\" WIDTH=\"15\"/>";
	MetalinkBillHeader.header += "<FIELD attrname=\"" +
	    MetalinkBillHeader.KOLICINA +
	    "\" fieldtype=\"fixedFMT\" DECIMALS=\"3\" WIDTH=\"15\"/>";
	MetalinkBillHeader.header += "</FIELDS>";
	MetalinkBillHeader.header += "<PARAMS LCID=\"0\"/>";
	MetalinkBillHeader.header += "</METADATA>";
	MetalinkBillHeader.header += "<ROWDATA>";
	// The single %s is the only format slot. Rows are inserted here by String.format in
	// MetalinkTransformer.
	MetalinkBillHeader.header += " %s ";
	MetalinkBillHeader.header += "</ROWDATA>";
	MetalinkBillHeader.header += "</DATAPACKET>";
}

public static String getHeader()
{
	return MetalinkBillHeader.header;
}

}
