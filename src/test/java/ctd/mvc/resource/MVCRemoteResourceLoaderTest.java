/*
 * Checks how resource paths become URLs built from the HTTP request held in ContextUtils, through
 * MVCRemoteResourceLoader and through ResourceLocateService.find. Each test starts with a mock RPC
 * request and a signed-on user role token in the context, and clears both afterwards. A located
 * static file is then requested through the inherited mvc to prove its URL serves the file's
 * bytes, and missing paths are checked to give FileNotFoundException, null or 404.
 */
package ctd.mvc.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.account.UserRoleToken;
import ctd.mvc.WebAppTest;
import ctd.mvc.resource.service.ResourceLocateService;
import ctd.resource.ResourceCenter;
import ctd.util.context.ContextUtils;

import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** MVCRemoteResourceLoader, through ResourceCenter, and ResourceLocateService */
public class MVCRemoteResourceLoaderTest extends WebAppTest {

	/**
	 * MockHttpServletRequest defaults to http on localhost port 80, which is where the expected
	 * URLs below get their host and port.
	 */
	@Before
	public void signedOnRpcRequest() {
		ContextUtils.put("$httpRequest", new MockHttpServletRequest("POST", "/rpc/demo.resourceLocator"));
		ContextUtils.put("$userRoleToken", new UserRoleToken(1, "admin", "role.admin"));
	}

	@After
	public void clear() {
		// Clearing keeps this request and token from reaching the next test.
		ContextUtils.clear();
	}

	@Test
	public void missingResourceIsAskedOfTheDomainsLocator() throws Exception {
		assertEquals("http://localhost:80/resources/demo.sql",
				new MVCRemoteResourceLoader().load("/demo.sql").getURL().toString());
		assertThrows(FileNotFoundException.class, () -> ResourceCenter.load("/demo/none.js"));
		assertThrows(FileNotFoundException.class, () -> ResourceCenter.load("/other/none.js"));
	}

	@Test
	public void locatorFindsScriptsStaticFilesAndPrintPages() throws Exception {
		ResourceLocateService locator = new ResourceLocateService();
		assertEquals("http://localhost:80/boot.js", locator.find("/boot.js").getUrl());
		assertEquals("http://localhost:80/resources/dic/gender.dic", locator.find("dic/gender.dic").getUrl());
		mvc.perform(get(new URL(locator.find("dic/gender.dic").getUrl()).getPath())).andExpect(status().isOk())
				.andExpect(content().bytes(Files.readAllBytes(Paths.get("src/main/resources/dic/gender.dic"))));
		mvc.perform(get("/resources/dic/none.dic")).andExpect(status().isNotFound());
		// The print page URL carries no port, and its uid and token come from the token put in
		// before the test: user admin, id 1.
		assertEquals("http://localhost/*.print?pages=rpt/list&x=1&uid=admin&token=1",
				locator.find("/rpt/list.print?x=1").getUrl());
		assertNull(locator.find("/none.js"));
		assertNull(locator.find("/none.txt"));
		// Replacing the request in the context changes the URL the same locator returns, so
		// scheme, host and port are read from the current request on every find.
		MockHttpServletRequest https = new MockHttpServletRequest();
		https.setScheme("https");
		https.setServerName("h");
		https.setServerPort(443);
		ContextUtils.put("$httpRequest", https);
		assertEquals("https://h:443/boot.js", locator.find("/boot.js").getUrl());
	}
}
