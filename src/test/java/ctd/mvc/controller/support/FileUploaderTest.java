package ctd.mvc.controller.support;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import ctd.mvc.WebAppTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;

public class FileUploaderTest extends WebAppTest {

	@Test
	public void storesTheFile() throws Exception {
		MockHttpSession s = logon();
		String res = mvc.perform(upload("/any.uploadForm", "a.txt", "hello".getBytes()).session(s))
				.andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.msg").value("Success"))
				.andReturn().getResponse().getContentAsString();
		String name = JsonPath.read(res, "$.body.file");
		File stored = new File(WEBAPP + "/temp/" + name).getAbsoluteFile();
		assertEquals(stored.getPath(), JsonPath.read(res, "$.body.path"));
		assertEquals("hello", new String(Files.readAllBytes(stored.toPath())));
		mvc.perform(upload("/any.uploadForm", "b.txt", "x".getBytes(), "dirType", "docs.a", "fileName", "n.txt").session(s))
				.andExpect(jsonPath("$.body.file").value("n.txt"))
				.andExpect(jsonPath("$.body.path").value(new File(WEBAPP + "/docs/a/n.txt").getAbsolutePath()));
	}

	@Test
	public void refusals() throws Exception {
		mvc.perform(upload("/any.uploadForm", "big.bin", new byte[5 * 1024 * 1024 + 1]).session(logon()))
				.andExpect(jsonPath("$.code").value(403));
		mvc.perform(upload("/any.uploadForm", "a.txt", "hello".getBytes())).andExpect(jsonPath("$.code").value(403))
				.andExpect(jsonPath("$.msg").value("NotLogon"));
	}
}
