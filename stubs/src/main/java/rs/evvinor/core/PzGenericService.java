/* Stand-in for the host program's rs.evvinor.core.PzGenericService (the host ERP is not part of this repository). */
package rs.evvinor.core;

import java.util.Map;

/** A named service one extension offers to the others through the host's service registry. */
public interface PzGenericService {
	Object run(Map<Object, Object> parameters) throws Exception;
}
