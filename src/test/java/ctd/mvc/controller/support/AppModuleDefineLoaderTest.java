/*
 * Tests the app and module definition handlers. Each request posts a JSON body holding only an id
 * and checks the code, msg and body fields of the JSON answer. The cases are a signed-on success
 * and several refusals: an empty id, an app the role may not see, an unknown id, a session that
 * never signed on, and an unknown module.
 */
package ctd.mvc.controller.support;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import ctd.mvc.WebAppTest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

public class AppModuleDefineLoaderTest extends WebAppTest {

	/**
	 * The id is pasted into the JSON text as it is, so the ids used here contain no quotes or
	 * backslashes.
	 */
	private ResultActions load(String url, MockHttpSession session, String id) throws Exception {
		return mvc.perform(post(url).session(session).content("{\"id\":\"" + id + "\"}"));
	}

	@Test
	public void loadAppAnswersTheAppAndItsModules() throws Exception {
		load("/app/loadApp", logon(), "app.demo").andExpect(jsonPath("$.code").value(200))
				.andExpect(jsonPath("$.body.id").value("app.demo"))
				.andExpect(jsonPath("$.body.modules[0].id").value("patient"));
	}

	@Test
	public void loadAppRefusals() throws Exception {
		MockHttpSession session = logon();
		// An empty id is answered with code 400 before any lookup is made.
		load("/app/loadApp", session, "").andExpect(jsonPath("$.code").value(400))
				.andExpect(jsonPath("$.msg").value("appIdNotFound"));
		// An app the signed-on role may not see is refused with 403 and the same NotLogon message
		// that a missing sign-on gets.
		load("/app/loadApp", session, "app.hidden").andExpect(jsonPath("$.code").value(403))
				.andExpect(jsonPath("$.msg").value("NotLogon"));
		// An unknown app id gives code 500, with the id in the message.
		load("/app/loadApp", session, "app.nope").andExpect(jsonPath("$.code").value(500))
				.andExpect(jsonPath("$.msg").value(containsString("app.nope")));
		// A fresh session that never ran logon is refused even for an app that the signed-on user
		// can load.
		load("/app/loadApp", new MockHttpSession(), "app.demo").andExpect(jsonPath("$.code").value(403));
	}

	@Test
	public void loadModuleAnswersTheModule() throws Exception {
		MockHttpSession session = logon();
		load("/app/loadModule", session, "app.demo.patient").andExpect(jsonPath("$.code").value(200))
				.andExpect(jsonPath("$.body.script").value("app.demo.Patient"));
		// A module id under a known app that names no module gives 501 moduleNotFound.
		load("/app/loadModule", session, "app.demo.nope").andExpect(jsonPath("$.code").value(501))
				.andExpect(jsonPath("$.msg").value("moduleNotFound"));
	}
}
