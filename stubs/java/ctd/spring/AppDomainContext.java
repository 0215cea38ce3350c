/* Stand-in for the ctd core library's domain context (ctd.spring.AppDomainContext): answers as AppContextHolder. */
package ctd.spring;

import ctd.util.AppContextHolder;

public class AppDomainContext {

	public static boolean isRegistryActive() {
		return AppContextHolder.isZkOpen();
	}

	public static String getConfigServiceId(String id) {
		return AppContextHolder.getConfigServiceId(id);
	}
}
