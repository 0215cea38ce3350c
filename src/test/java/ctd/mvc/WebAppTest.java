/*
 * Base class for the MockMvc tests. It loads the servlet's own Spring configuration against a web
 * app folder copied under target, builds a fresh MockMvc before each test, and offers helpers for
 * signing on and for building multipart uploads. sso posts the credentials to a .htm page and
 * returns the session that request ended with. logon then posts /sso/autoLogon on that session, so
 * the two must run in that order. Files that tests write go into the copied folder and leave
 * src/main/webapp untouched.
 */
package ctd.mvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The servlet's own Spring config, with a web app folder of the tests' own (a copy of src/main/webapp).
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration(WebAppTest.WEBAPP)
@ContextConfiguration("file:src/main/webapp/WEB-INF/ctd-servlet.xml")
public abstract class WebAppTest {

	protected static final String WEBAPP = "target/test-webapp";

	/**
	 * Injected by the Spring runner. Spring caches the context across test classes with the same
	 * configuration, so state held in its beans carries over between tests.
	 */
	@Autowired
	protected WebApplicationContext wac;

	/**
	 * Rebuilt before every test by setUpMvc; it is null before that.
	 */
	protected MockMvc mvc;

	@BeforeClass
	public static void copyWebApp() throws IOException {
		// Runs once per test class, before its tests, so every subclass works on its own copy of
		// src/main/webapp.
		FileSystemUtils.copyRecursively(new File("src/main/webapp"), new File(WEBAPP));
	}

	@Before
	public void setUpMvc() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** A session after the SSO page, before /sso/autoLogon. */
	protected MockHttpSession sso(String uid, String pwd, String urt) throws Exception {
		// The session is bound to the context's servlet context, so attributes the handlers look
		// up through it resolve against the test web app.
		MockHttpSession session = new MockHttpSession(wac.getServletContext());
		// Returns the session of the finished request rather than the one passed in, because the
		// SSO page is expected to invalidate the given session and start a new one.
		return (MockHttpSession) mvc.perform(post("/any.htm").session(session).param("uid", uid).param("pwd", pwd)
				.param("urt", urt)).andReturn().getRequest().getSession();
	}

	/** A session signed on as the shipped user. */
	protected MockHttpSession logon() throws Exception {
		// These are the shipped user's credentials that the other tests rely on; urt is sent as
		// the string "1".
		MockHttpSession session = sso("admin", "123", "1");
		// Fails the calling test here if sign-on answers anything other than code 200.
		mvc.perform(post("/sso/autoLogon").session(session)).andExpect(jsonPath("$.code").value(200));
		return session;
	}

	/** A multipart POST: form fields as name, value pairs, then the file part "file". */
	protected static MockHttpServletRequestBuilder upload(String url, String fileName, byte[] file, String... fields)
			throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields must hold an even count; an odd count throws at fields[i + 1]. For example,
		// {"dirType", "docs.a"} writes one part named dirType with the value docs.a.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--XB\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		}
		// The file part always comes after the plain fields and is always named "file".
		body.write(("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		// The closing delimiter is the boundary followed by "--", which ends the body.
		body.write("\r\n--XB--\r\n".getBytes("UTF-8"));
		// The boundary XB is written literally into every part, so field values and file bytes
		// must not contain the line "--XB".
		return post(url).contentType("multipart/form-data; boundary=XB").content(body.toByteArray());
	}
}
