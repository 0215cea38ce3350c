/* Stand-in for the ctd core library's RPC header names (ctd.net.rpc.invoker.InvokerHeaders). */
package ctd.net.rpc.invoker;

public class InvokerHeaders {

	public static final String USER_ID = "$uid";

	public static final String USER_ROLE_TOKEN_ID = "$urt";
}
