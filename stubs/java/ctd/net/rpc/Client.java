/*
 * Stand-in for the ctd core library's RPC transport to other domains (ctd.net.rpc.Client).
 * No registry or remote domain runs here: the service is called in this process through ServiceAdapter,
 * and the headers reach it through the context, as the invoker on the remote side would pass them.
 */
package ctd.net.rpc;

import ctd.net.rpc.util.ServiceAdapter;
import ctd.util.context.ContextUtils;

import java.util.Map;

public class Client {

	public static Object rpcInvoke(String serviceId, String method, Object[] params) throws Exception {
		return ServiceAdapter.invoke(serviceId, method, params);
	}

	public static Object rpcInvoke(String serviceId, String method, Object[] params, Map<String, Object> headers)
			throws Exception {
		ContextUtils.putAll(headers);
		return rpcInvoke(serviceId, method, params);
	}
}
