/*
 * Stand-in for the ctd core library's application context holder (ctd.util.AppContextHolder).
 * No registry runs here: this one process stands in for the registry and for the config server.
 */
package ctd.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppContextHolder implements ApplicationContextAware {

	private static ApplicationContext context;

	private static String name;

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		context = ctx;
	}

	public void setName(String domain) {
		name = domain;
	}

	public static String getName() {
		return name;
	}

	public static Object getBean(String beanName) {
		return context.getBean(beanName);
	}

	public static boolean isZkOpen() {
		return true;
	}

	/** 注册中心：即本进程的Spring上下文 */
	public static ApplicationContext getActiveStore() {
		return context;
	}

	public static boolean isConfigServer() {
		return true;
	}

	public static String getConfigServiceId(String id) {
		return name + "." + id;
	}
}
