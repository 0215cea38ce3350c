package ctd.mvc.controller.support;

import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import ctd.mvc.WebAppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** ReloadAllController and HTMLTemplateLoader */
public class ReloadAllControllerTest extends WebAppTest {

	@Test
	public void reloadReadsChangedDefinitions() throws Exception {
		// Written under target/test-classes so that it is on the test classpath and can be
		// resolved as the dictionary reload.t.
		File dic = new File("target/test-classes/reload/t.dic");
		dic.getParentFile().mkdirs();
		// Starts with a single item, so that the count can show whether the later change was read.
		Files.write(dic.toPath(), "<dic><item key=\"1\" text=\"a\"/></dic>".getBytes());
		MockHttpSession s = logon();
		mvc.perform(get("/reload.t.dic").session(s)).andExpect(jsonPath("$.total").value(1));
		Files.write(dic.toPath(), "<dic><item key=\"1\" text=\"a\"/><item key=\"2\" text=\"b\"/></dic>".getBytes());
		// Still 1 after the file changed, so the first load is held and the file is not read
		// again.
		mvc.perform(get("/reload.t.dic").session(s)).andExpect(jsonPath("$.total").value(1));
		// /any.reset needs no session and answers a page containing "reload success". Only after
		// it does the dictionary show both items.
		mvc.perform(get("/any.reset")).andExpect(content().string(containsString("reload success")));
		mvc.perform(get("/reload.t.dic").session(s)).andExpect(jsonPath("$.total").value(2));
		// The root path redirects to index.html.
		mvc.perform(get("/")).andExpect(redirectedUrl("index.html"));
	}

	@Test
	public void loadsTheTemplate() throws Exception {
		// A .jshtml path is answered from the template, which is expected to reference boot.jsc.
		mvc.perform(get("/a/b.jshtml")).andExpect(content().string(containsString("src=\"boot.jsc\"")));
	}
}
