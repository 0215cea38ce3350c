/* Stand-in for the ctd core library's table dictionary remoter type (ctd.dictionary.support.TableDicRemoter). */
package ctd.dictionary.support;

import java.io.Serializable;

public interface TableDicRemoter extends Serializable {

	Object excByRemoter(String methodName, Object[] parms);
}
