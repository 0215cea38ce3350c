/*
 * Serves Flash content. A module id ending in .mswf is answered with the bytes of the matching
 * .swf on the classpath, under the Flash content type, and plain .swf paths are served as files; a
 * HEAD request answers only the length. Missing modules and files give 404 for GET and HEAD alike.
 * No session is needed for any of these requests.
 */
package ctd.mvc.controller.support;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.head;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.mvc.WebAppTest;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

public class SWFLoaderTest extends WebAppTest {

	@Test
	public void loadsSWFModulesAndFiles() throws Exception {
		// The expected bytes are read straight from the test classpath, so the answers must match
		// the file exactly.
		byte[] swf = StreamUtils.copyToByteArray(new ClassPathResource("t/M.swf").getInputStream());
		// Module id t.M maps to the file t/M.swf.
		mvc.perform(get("/any/t.M.mswf")).andExpect(content().contentType("application/x-shockwave-flash"))
				.andExpect(content().bytes(swf));
		mvc.perform(get("/t/M.swf")).andExpect(content().bytes(swf));
		// Content-Length must equal the file's byte count, even though HEAD sends no body.
		mvc.perform(head("/t/M.swf")).andExpect(header().longValue("Content-Length", swf.length));
	}

	@Test
	public void missingSWF() throws Exception {
		mvc.perform(get("/any/t.Nope.mswf")).andExpect(status().isNotFound());
		// A .swz path that does not exist also answers 404.
		mvc.perform(get("/t/Nope.swz")).andExpect(status().isNotFound());
		mvc.perform(head("/t/Nope.swf")).andExpect(status().isNotFound());
	}
}
