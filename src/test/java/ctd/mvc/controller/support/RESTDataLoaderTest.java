/*
 * Reads rows through GET /data/<dao>/<schema>/get/<id> and checks the JSON row and its
 * Last-Modified header. Row 1 carries a fixed last-modified time, while row 2's is no earlier than
 * the request. The second test also covers a 304 for row 1, a 403 without a session, and a 500 for
 * an unknown schema or dao.
 */
package ctd.mvc.controller.support;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.mvc.WebAppTest;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class RESTDataLoaderTest extends WebAppTest {

	@Test
	public void answersTheRowWithItsLastModify() throws Exception {
		// The expected Last-Modified is the fixed time stored with row 1.
		mvc.perform(get("/data/demo.dao/schema.patient/get/1").session(logon()))
				.andExpect(jsonPath("$.NAME").value("Zhang San"))
				.andExpect(header().dateValue("Last-Modified", 1767225600000L));
	}

	@Test
	public void branchesAndRefusals() throws Exception {
		MockHttpSession s = logon();
		// Truncated to whole seconds because HTTP dates have second precision, so the comparison
		// below cannot fail on milliseconds.
		long now = System.currentTimeMillis() / 1000 * 1000;
		long lastModified = mvc.perform(get("/data/demo.dao/schema.patient/get/2").session(s))
				.andExpect(jsonPath("$.NAME").value("Li Si")).andReturn().getResponse().getDateHeader("Last-Modified");
		// Row 2 is expected to be stamped at or after the moment of the request.
		assertTrue(lastModified >= now);
		// Row 1's fixed time lies before now, so If-Modified-Since now yields 304.
		mvc.perform(get("/data/demo.dao/schema.patient/get/1").session(s).header("If-Modified-Since", now))
				.andExpect(status().isNotModified());
		// No session means a plain HTTP 403 status here, not a JSON code.
		mvc.perform(get("/data/demo.dao/schema.patient/get/1")).andExpect(status().isForbidden());
		mvc.perform(get("/data/demo.dao/schema.nope/get/1").session(s)).andExpect(status().isInternalServerError());
		mvc.perform(get("/data/demo.nope/schema.patient/get/1").session(s)).andExpect(status().isInternalServerError());
	}
}
