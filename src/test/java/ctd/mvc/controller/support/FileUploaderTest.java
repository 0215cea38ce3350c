/*
 * Uploads multipart bodies to /any.uploadForm and checks where the parts are stored under the
 * servlet context's temp dir. The answer names each stored file under the name of its part, along
 * with the path of the "file" part. dirType picks a subfolder, with dots becoming folders, and
 * fileName is reduced to its last path element. The second test covers refusals by size and by
 * missing sign-on.
 */
package ctd.mvc.controller.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import ctd.mvc.WebAppTest;
import ctd.util.context.ContextUtils;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;

public class FileUploaderTest extends WebAppTest {

	@Test
	public void storesTheFile() throws Exception {
		MockHttpSession s = logon();
		// Stored files are expected under this temp dir, so the paths below are built from it.
		File temp = (File) wac.getServletContext().getAttribute(ServletContext.TEMPDIR);
		String res = mvc.perform(upload("/any.uploadForm", "a.txt", "hello".getBytes()).session(s))
				.andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.msg").value("Success"))
				.andReturn().getResponse().getContentAsString();
		String name = JsonPath.read(res, "$.body.file");
		// With no dirType, files go to the temp subfolder under a generated name, which the answer
		// returns in body.file.
		File stored = new File(temp, "temp/" + name);
		assertEquals(stored.getPath(), JsonPath.read(res, "$.body.path"));
		assertEquals("hello", new String(Files.readAllBytes(stored.toPath())));
		assertNull(ContextUtils.get("user"));
		// dirType docs.a maps to docs/a. fileName ../n.txt is stored only as n.txt inside that
		// folder, not one level up.
		mvc.perform(upload("/any.uploadForm", "b.txt", "x".getBytes(), "dirType", "docs.a", "fileName", "../n.txt").session(s))
				.andExpect(jsonPath("$.body.file").value("n.txt"))
				.andExpect(jsonPath("$.body.path").value(new File(temp, "docs/a/n.txt").getPath()));
		// a second file part before "file"
		res = mvc.perform(upload("/any.uploadForm", "a.txt", "1".getBytes(), "f2\"; filename=\"b.txt", "2").session(s))
				.andReturn().getResponse().getContentAsString();
		// The crafted field name makes that part a file part named f2. Each file part is stored
		// separately and reported under its own part name.
		assertEquals("2", new String(Files.readAllBytes(new File(temp, "temp/" + JsonPath.read(res, "$.body.f2")).toPath())));
		assertEquals("1", new String(Files.readAllBytes(new File(temp, "temp/" + JsonPath.read(res, "$.body.file")).toPath())));
	}

	@Test
	public void refusals() throws Exception {
		// A file one byte over 5 MiB is refused with code 403, even on a signed-on session.
		mvc.perform(upload("/any.uploadForm", "big.bin", new byte[5 * 1024 * 1024 + 1]).session(logon()))
				.andExpect(jsonPath("$.code").value(403));
		// Without a session, the upload is refused before anything is stored.
		mvc.perform(upload("/any.uploadForm", "a.txt", "hello".getBytes())).andExpect(jsonPath("$.code").value(403))
				.andExpect(jsonPath("$.msg").value("NotLogon"));
	}
}
