/* Stand-in for the host's NZK_SERVICE (its own feature, not in this repository): records the document it is handed. */
package rs.evvinor.core.services;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzGenericService;
import rs.evvinor.db.PzDokument;

/** Keeps the document NZK_DOKUMENT and writes a line about it to data/nzk.log. */
public class NzkService implements PzGenericService {
	private final List<Object> documents = new CopyOnWriteArrayList<Object>();

	/** The documents handed so far, the newest last. */
	public List<Object> getDocuments() {
		return documents;
	}

	@Override
	public Object run(Map<Object, Object> parameters) throws IOException {
		Object doc = parameters.get("NZK_DOKUMENT");
		documents.add(doc);
		String line = doc instanceof PzDokument ? ((PzDokument) doc).getTip() + " " + ((PzDokument) doc).getIdDok() + " "
				+ ((PzDokument) doc).getOznDokumenta() + " " + ((PzDokument) doc).getIznos() : String.valueOf(doc);
		try (Writer w = new FileWriter(new File(PzApplication.getApplication().getDataFolder(), "nzk.log"), true)) {
			w.write(LocalDateTime.now() + " " + line + System.lineSeparator());
		}
		return null;
	}
}
