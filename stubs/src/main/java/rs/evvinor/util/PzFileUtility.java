/* Stand-in for the host program's rs.evvinor.util.PzFileUtility (the host ERP is not part of this repository). */
package rs.evvinor.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** Reads resources (XML, compiled reports) through a given class loader. */
public final class PzFileUtility {
	private PzFileUtility() {
	}

	public static Document loadXML(String resource, ClassLoader loader) throws Exception {
		InputStream in = getReportFileAsInputStream(resource, loader);
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	public static InputStream getReportFileAsInputStream(String resource, ClassLoader loader) throws IOException {
		InputStream in = loader.getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException(resource);
		}
		return in;
	}
}
