/* Stand-in for the ctd core library's bean helper (ctd.util.BeanUtils): commons-beanutils PropertyUtils does the work. */
package ctd.util;

import org.apache.commons.beanutils.PropertyUtils;

public class BeanUtils {

	public static Object getProperty(Object bean, String path) throws Exception {
		return PropertyUtils.getProperty(bean, path);
	}
}
