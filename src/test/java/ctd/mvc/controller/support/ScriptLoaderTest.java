/*
 * Serves script classes through /any/<ids>.jsc and plain script files by path, without a session.
 * Several class ids joined by commas are answered in one body, which is gzipped when the client
 * accepts it. A missing class, even one in a list, is answered with 404 and no-cache; a fresh
 * If-Modified-Since gets a 304; and GET and HEAD on missing .js files answer 404.
 */
package ctd.mvc.controller.support;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.head;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.mvc.WebAppTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.springframework.util.StreamUtils;

public class ScriptLoaderTest extends WebAppTest {

	@Test
	public void loadsScriptClasses() throws Exception {
		// Served as text/javascript, and the body defines the class as a function.
		mvc.perform(get("/any/app.demo.Patient.jsc")).andExpect(content().contentType("text/javascript"))
				.andExpect(content().string(containsString("app.demo.Patient = function")));
		// boot and app.demo.Patient are joined by a comma, and Accept-Encoding gzip makes the
		// answer gzipped.
		byte[] gz = mvc.perform(get("/any/boot,app.demo.Patient.jsc").header("Accept-Encoding", "gzip"))
				.andExpect(header().string("Content-Encoding", "gzip")).andReturn().getResponse()
				.getContentAsByteArray();
		String both = StreamUtils.copyToString(new GZIPInputStream(new ByteArrayInputStream(gz)), StandardCharsets.UTF_8);
		// (?s) lets the dot span newlines. boot must come first, then a blank line, and then the
		// class's package call.
		assertTrue(both, both.matches("(?s)var \\$package.*\n\n\\$package\\(\"app.demo\"\\).*"));
	}

	@Test
	public void scriptClassMissingOrNotModified() throws Exception {
		mvc.perform(get("/any/app.demo.Nope.jsc")).andExpect(status().isNotFound())
				.andExpect(header().string("Cache-Control", containsString("no-cache")));
		// One missing id in a list fails the whole request with 404.
		mvc.perform(get("/any/boot,app.Nope.jsc")).andExpect(status().isNotFound());
		mvc.perform(get("/any/boot.jsc").header("If-Modified-Since", System.currentTimeMillis()))
				.andExpect(status().isNotModified());
	}

	@Test
	public void loadsScriptFiles() throws Exception {
		mvc.perform(get("/boot.js")).andExpect(content().string(containsString("var $package")));
		// HEAD on an existing file answers 200 with a Content-Length.
		mvc.perform(head("/boot.js")).andExpect(status().isOk()).andExpect(header().exists("Content-Length"));
		mvc.perform(get("/app/Nope.js")).andExpect(status().isNotFound());
		mvc.perform(head("/app/Nope.js")).andExpect(status().isNotFound());
	}
}
