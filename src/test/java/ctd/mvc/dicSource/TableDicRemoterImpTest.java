/*
 * Checks that TableDicRemoterImp calls the table dictionary loader of a named domain with the
 * caller's user and role token. A bean registered as other.tableDicLoader echoes back its argument
 * together with the user id and role token id it finds in the context. An unknown method, or an
 * unknown domain, is expected to yield null rather than throw.
 */
package ctd.mvc.dicSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ctd.account.UserRoleToken;
import ctd.mvc.WebAppTest;
import ctd.net.rpc.invoker.InvokerHeaders;
import ctd.util.annotation.RpcService;
import ctd.util.context.ContextUtils;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class TableDicRemoterImpTest extends WebAppTest {

	/** Stands in for the other domain's table dictionary loader: answers what reached it. */
	public static class TableDicLoader {
		@RpcService
		public String load(String dic) {
			// The return value shows what reached the loader. For the argument t, with user admin
			// and token 1, it gives "t:admin:1".
			return dic + ":" + ContextUtils.get(InvokerHeaders.USER_ID) + ":"
					+ ContextUtils.get(InvokerHeaders.USER_ROLE_TOKEN_ID);
		}
	}

	@After
	public void clear() {
		// ContextUtils holds values for the thread, so the role token is cleared here to keep it
		// out of other tests.
		ContextUtils.clear();
	}

	@Test
	public void callsTheDomainsTableDicLoaderWithTheCallersToken() {
		// The context is shared across tests, and registering the same singleton name twice fails,
		// so the bean is added only once.
		if (!wac.containsBean("other.tableDicLoader")) {
			((ConfigurableApplicationContext) wac).getBeanFactory().registerSingleton("other.tableDicLoader",
					new TableDicLoader());
		}
		// A role token with id 1 for user admin and role role.admin; the remoter is expected to
		// pass on its user id and its token id.
		ContextUtils.put("$userRoleToken", new UserRoleToken(1, "admin", "role.admin"));
		TableDicRemoterImp remoter = new TableDicRemoterImp();
		remoter.setDomain("other");
		// Domain other together with the loader name reaches the bean registered above.
		assertEquals("t:admin:1", remoter.excByRemoter("load", new Object[] { "t" }));
		// A method the loader lacks yields null.
		assertNull(remoter.excByRemoter("nope", new Object[] { "t" }));
		remoter.setDomain("nowhere");
		// A domain with no such loader also yields null.
		assertNull(remoter.excByRemoter("load", new Object[] { "t" }));
	}
}
