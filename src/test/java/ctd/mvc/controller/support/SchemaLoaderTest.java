/*
 * Loads schema definitions through GET /any/<id>.sc and checks the JSON answer: the schema id, its
 * key field and the dictionary bound to one of its items. It also checks a 304 for a fresh
 * If-Modified-Since, a JSON 404 for an unknown schema, and a JSON 403 without a session.
 */
package ctd.mvc.controller.support;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.mvc.WebAppTest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class SchemaLoaderTest extends WebAppTest {

	@Test
	public void loadsASchema() throws Exception {
		// The third item of schema.patient is expected to carry its dictionary as dic.gender.
		mvc.perform(get("/any/schema.patient.sc").session(logon())).andExpect(jsonPath("$.id").value("schema.patient"))
				.andExpect(jsonPath("$.key").value("id")).andExpect(jsonPath("$.items[2].dic.id").value("dic.gender"));
	}

	@Test
	public void cacheAndRefusals() throws Exception {
		MockHttpSession s = logon();
		// An If-Modified-Since of now is answered with 304.
		mvc.perform(get("/any/schema.patient.sc").session(s).header("If-Modified-Since", System.currentTimeMillis()))
				.andExpect(status().isNotModified());
		mvc.perform(get("/any/schema.nope.sc").session(s)).andExpect(jsonPath("$.code").value(404))
				.andExpect(header().string("Pragma", "no-cache"));
		// Without a session, the refusal comes as a JSON code, not as an HTTP status.
		mvc.perform(get("/any/schema.patient.sc")).andExpect(jsonPath("$.code").value(403));
	}
}
