/* Stand-in for the ctd core library's service adapter (ctd.net.rpc.util.ServiceAdapter): calls a bean's @RpcService method. */
package ctd.net.rpc.util;

import ctd.util.AppContextHolder;
import ctd.util.annotation.RpcService;
import ctd.util.context.ContextUtils;
import ctd.util.converter.ConversionUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class ServiceAdapter {

	public static Object invoke(String serviceId, String method, Object... params) throws Exception {
		Object service = AppContextHolder.getBean(serviceId);
		Method m = findMethod(service, method, params.length);
		Class<?>[] types = m.getParameterTypes();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			args[i] = ConversionUtils.convert(params[i], types[i]);
		}
		return m.invoke(service, args);
	}

	public static Object invokeWithUnconvertedParameters(String serviceId, String method, List<Object> params,
			Map<String, Object> req, Map<String, Object> res) throws Exception {
		ContextUtils.put("$req", req);
		ContextUtils.put("$res", res);
		Object service = AppContextHolder.getBean(serviceId);
		return findMethod(service, method, params.size()).invoke(service, params.toArray());
	}

	private static Method findMethod(Object service, String method, int count) throws NoSuchMethodException {
		for (Method m : service.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == count && m.isAnnotationPresent(RpcService.class)) {
				return m;
			}
		}
		throw new NoSuchMethodException("rpc method [" + method + "] with " + count + " parameters not found.");
	}
}
