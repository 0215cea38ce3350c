/*
 * Covers single sign-on. A .htm post with uid, pwd and urt stores them in a new session and
 * answers the boot page; /sso/autoLogon then checks them and signs the session on. The tests cover
 * success, wrong password, refused status, unknown urt and a missing session. The last test calls
 * the session listener directly and checks its map of signed-on users, keyed by uid, as attributes
 * are added, removed or replaced and as sessions end.
 */
package ctd.mvc.controller.support;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ctd.mvc.WebAppTest;
import ctd.mvc.controller.util.MVCSessionListener;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.util.NestedServletException;

public class SSOHtmlLoaderTest extends WebAppTest {

	@Test
	public void ssoPageKeepsTheSignOnInTheSession() throws Exception {
		// A session given to the request, to check below that the SSO page invalidates it.
		MockHttpSession planted = new MockHttpSession();
		MockHttpSession session = (MockHttpSession) mvc
				.perform(post("/a/b.htm").session(planted).param("uid", "admin").param("pwd", "123").param("urt", "1"))
				.andExpect(content().string(containsString("src=\"boot.jsc\"")))
				.andExpect(content().string(containsString("$sso=true"))).andReturn().getRequest().getSession();
		// The given session is invalidated, and the credentials land in the new session returned
		// by the request.
		assertTrue(planted.isInvalid());
		assertEquals("admin", session.getAttribute(SSOHtmlLoader.UID_KEY));
		assertEquals("123", session.getAttribute(SSOHtmlLoader.PWD_KEY));
		// urt is kept as the string that was posted; autoLogon later stores it as an Integer.
		assertEquals("1", session.getAttribute(SSOHtmlLoader.URT_KEY));
		// A GET carrying no credentials redirects to /index.html.
		mvc.perform(get("/a/b.htm")).andExpect(redirectedUrl("/index.html"));
		// The handler's exception reaches the caller wrapped in NestedServletException instead of
		// being turned into an answer.
		assertThrows(NestedServletException.class,
				() -> mvc.perform(post("/b.htm").param("uid", "admin").param("pwd", "123")));
	}

	@Test
	public void autoLogonAnswersTheRoleTokenAndSignsTheSessionOn() throws Exception {
		MockHttpSession session = sso("admin", "123", "1");
		mvc.perform(post("/sso/autoLogon").session(session).header("X-Forwarded-For", "10.1.2.3, 10.0.0.1"))
				.andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.body.id").value(1))
				.andExpect(jsonPath("$.body.roleId").value("role.admin"))
				.andExpect(jsonPath("$.serverDate").isNumber());
		assertEquals("admin", session.getAttribute("uid"));
		// After autoLogon, urt holds the Integer 1, not the posted string "1".
		assertEquals(1, session.getAttribute("urt"));
		assertEquals("10.1.2.3", session.getAttribute("$ClientIpAddress"));
	}

	@Test
	public void autoLogonRefusals() throws Exception {
		mvc.perform(post("/sso/autoLogon").session(sso("admin", "bad", "1")))
				.andExpect(jsonPath("$.code").value(501)).andExpect(jsonPath("$.msg").value("PasswordNotRight"));
		mvc.perform(post("/sso/autoLogon").session(sso("forbidden", "123", "1")))
				.andExpect(jsonPath("$.code").value(404)).andExpect(jsonPath("$.msg").value("StatusNotRight"));
		MockHttpSession unknownUrt = sso("admin", "123", "9");
		mvc.perform(post("/sso/autoLogon").session(unknownUrt)).andExpect(jsonPath("$.code").value(404));
		// An unknown urt answers 404 and also removes every attribute from the session.
		assertFalse(unknownUrt.getAttributeNames().hasMoreElements());
		// Without a session, the answer is a plain 403 status.
		mvc.perform(post("/sso/autoLogon")).andExpect(status().isForbidden());
	}

	@Test
	public void sessionListenerTracksSignedOnUsers() throws Exception {
		MockHttpSession session = logon();
		// The listener is called by hand with events built here, so nothing depends on the
		// container firing them.
		MVCSessionListener listener = new MVCSessionListener();
		listener.attributeAdded(new HttpSessionBindingEvent(session, "uid", "admin"));
		assertEquals("127.0.0.1", MVCSessionListener.getUsers().get("admin"));
		listener.attributeRemoved(new HttpSessionBindingEvent(session, "uid", "admin"));
		// Removing uid, or ending the session, drops the user from the map.
		assertFalse(MVCSessionListener.getUsers().containsKey("admin"));
		listener.attributeAdded(new HttpSessionBindingEvent(session, "uid", "admin"));
		listener.sessionDestroyed(new HttpSessionEvent(session));
		assertFalse(MVCSessionListener.getUsers().containsKey("admin"));
		listener.attributeAdded(new HttpSessionBindingEvent(session, "uid", "admin"));
		session.setAttribute("uid", "bob");
		// The replace event carries the old value, admin, while the session already holds bob, so
		// the old entry is dropped and the new one gets the same address.
		listener.attributeReplaced(new HttpSessionBindingEvent(session, "uid", "admin"));
		assertFalse(MVCSessionListener.getUsers().containsKey("admin"));
		assertEquals("127.0.0.1", MVCSessionListener.getUsers().get("bob"));
	}
}
