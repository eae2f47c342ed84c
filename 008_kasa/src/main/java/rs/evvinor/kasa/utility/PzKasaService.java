/*
 * Prints a cash receipt for the document passed under the key "DOKUMENT". The document is first
 * passed through prevediDok and then printed with stampajRacun, and run always returns null.
 */
package rs.evvinor.kasa.utility;

import java.math.BigDecimal;
import java.util.Map;

import rs.evvinor.core.PzGenericService;
import rs.evvinor.core.format.BDConverter;
import rs.evvinor.db.PzDokument;
import rs.evvinor.kasa.gui.util.PzKasaUtil;

public class PzKasaService implements PzGenericService
{

    @Override
    public Object run(Map<Object, Object> parameters)
                throws Exception
    {
        PzDokument dok = (PzDokument) parameters.get("DOKUMENT");
        PzKasaUtil.prevediDok(dok);
    
        // Passes three amounts, with zero in the first and last positions and the document total
        // in the middle.
        PzKasaUtil.stampajRacun(dok, Boolean.FALSE, new BigDecimal[] { BDConverter.getIznos(0.0), BDConverter.getIznos(dok.getIznos()), BDConverter.getIznos(0.0)});
   
        
        return null;
    }

}
