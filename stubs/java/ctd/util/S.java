/* Stand-in for the ctd core library's string helpers (ctd.util.S): commons-lang3 StringUtils does the work. */
package ctd.util;

import org.apache.commons.lang3.StringUtils;

public class S extends StringUtils {
}
