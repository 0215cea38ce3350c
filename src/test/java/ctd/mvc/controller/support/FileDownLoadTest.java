/*
 * Drives the download handlers with GET requests that name demo.fileService and one of its
 * methods, plus extra parameters. /any.download is expected to let the method write the response
 * and to name the file from filename, way and suffix; without filename, the name is a run of
 * digits. /any.downloadCanRemoter sends what the method returns: bytes, a response built from
 * reqData, or a zip with one entry per file.
 */
package ctd.mvc.controller.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import ctd.mvc.WebAppTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

public class FileDownLoadTest extends WebAppTest {

	/** params: name, value pairs */
	private ResultActions download(MockHttpSession s, String url, String method, String... params) throws Exception {
		MockHttpServletRequestBuilder request = get(url).session(s).header("User-Agent", "curl")
				.param("serviceId", "demo.fileService").param("method", method);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request);
	}

	@Test
	public void serviceWritesTheFile() throws Exception {
		MockHttpSession s = logon();
		// body is handed to the write method as JSON, and filename appears unchanged in an
		// attachment disposition.
		download(s, "/any.download", "write", "body", "{\"text\":\"hello\"}", "filename", "a.txt")
				.andExpect(content().string("hello"))
				.andExpect(header().string("Content-disposition", "attachment; filename=a.txt"));
		// way=inline switches the disposition. With no filename, the name is digits followed by
		// .zip.
		String inline = download(s, "/any.download", "write", "body", "{}", "way", "inline").andReturn()
				.getResponse().getHeader("Content-disposition");
		assertTrue(inline, inline.matches("inline; filename=\\d+\\.zip"));
		// suffix replaces the default zip extension of the generated name.
		String txt = download(s, "/any.download", "write", "body", "{}", "suffix", "txt").andReturn().getResponse()
				.getHeader("Content-disposition");
		assertTrue(txt, txt.matches("attachment; filename=\\d+\\.txt"));
	}

	@Test
	public void serviceReturnsTheFile() throws Exception {
		MockHttpSession s = logon();
		download(s, "/any.downloadCanRemoter", "bytes", "body", "{\"text\":\"hi\"}").andExpect(content().string("hi"));
		// reqData travels in place of body, and the %20 written into it comes back as a space in
		// the content.
		download(s, "/any.downloadCanRemoter", "toRes", "reqData", "{\"text\":\"from%20req\"}")
				.andExpect(content().string("from req"));
		MockHttpServletResponse zip = download(s, "/any.downloadCanRemoter", "files", "body",
				"{\"a.txt\":\"A\",\"b.txt\":\"B\"}").andReturn().getResponse();
		// A TreeMap sorts the entry names, so the string comparison below does not depend on the
		// order in the zip.
		Map<String, String> entries = new TreeMap<String, String>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			// copyToString reads only up to the end of the current entry, so each value is that
			// file's own content.
			entries.put(e.getName(), StreamUtils.copyToString(in, StandardCharsets.UTF_8));
		}
		assertEquals("{a.txt=A, b.txt=B}", entries.toString());
	}
}
