/*
 * Stores single sign-on credentials posted to any .htm path in the HTTP session and later turns
 * them into a logged-on session. loadHtml checks the uid, pwd and urt request parameters, saves
 * them under the sso_ keys and answers with a small HTML page that loads boot.jsc and sets $sso.
 * GET requests to the same paths are only redirected to the index page. loadUser must run
 * afterwards in the same session: it consumes the saved keys and checks the password and forbidden
 * status of the user from AccountCenter. On success it writes uid, urt and client IP into the
 * session and sends the role token as JSON.
 */
package ctd.mvc.controller.support;

import ctd.account.AccountCenter;
import ctd.account.user.User;
import ctd.controller.exception.ControllerException;
import ctd.mvc.controller.JSONOutputMVCConroller;
import ctd.mvc.controller.support.logon.AspectLogon;
import ctd.util.ServletUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller("mvcSSOHtmlloader")
public class SSOHtmlLoader extends JSONOutputMVCConroller {
	private static final Logger logger = LoggerFactory
			.getLogger(SSOHtmlLoader.class);

	/**
	 * Session attribute names that carry the posted credentials from loadHtml to loadUser, which
	 * removes them as it reads them.
	 */
	public static final String UID_KEY = "sso_uid";
	public static final String PWD_KEY = "sso_pwd";
	public static final String URT_KEY = "sso_urt";

	/**
	 * Static, so setIndexPage on any instance changes the redirect target for every instance.
	 */
	private static String indexPage = "index.html";

	/**
	 * Optional hook; when it is null the after-logon step is skipped.
	 */
	private AspectLogon aspectLogon;

	@RequestMapping(value = "/**/*.htm", method = RequestMethod.GET)
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Example: with context path "/app" and the default page, the client is sent to
		// "/app/index.html".
		response.sendRedirect(request.getContextPath() + "/" + indexPage);
		return;
	}

	@RequestMapping(value = "/**/*.htm", method = RequestMethod.POST)
	public void loadHtml(HttpServletRequest request, HttpServletResponse response) {
		try {
			String uid = request.getParameter("uid");
			String psw = request.getParameter("pwd");
			String urt = request.getParameter("urt");

			// Missing and empty values are both rejected here, before any session is touched.
			if (StringUtils.isEmpty(uid))
				throw new IllegalStateException("uid not exist in HttpRequest");
			if (StringUtils.isEmpty(psw))
				throw new IllegalStateException(
						"password not exist in HttpRequest");
			if (StringUtils.isEmpty(urt))
				throw new IllegalStateException("role not exist in HttpRequest");

			// A session is reused only if an earlier loadUser logged the same uid into it;
			// otherwise it is invalidated and replaced. For example, a session holding uid "a" is
			// discarded when uid "b" is posted.
			HttpSession httpSession = request.getSession(false);
			if (httpSession == null
					|| !uid.equals(httpSession.getAttribute("uid"))) {
				if (httpSession != null)
					httpSession.invalidate();
				httpSession = request.getSession();
			}
			httpSession.setAttribute(UID_KEY, uid);
			httpSession.setAttribute(PWD_KEY, psw);
			httpSession.setAttribute(URT_KEY, urt);

			response.setContentType("text/html");
			response.setCharacterEncoding("UTF-8");
			String html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
					+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></meta>"
					+ "<script type=\"text/javascript\" language=\"javascript\" src=\"boot.jsc\"></script>"
					+ "<script> $sso=true</script>"
					+ "</head><body scroll=\"no\"></body></html>";

			response.getWriter().println(html);

			return;
		} catch (Exception e) {
			// Every failure, including the checks above, surfaces as an IllegalStateException that
			// carries only the original message.
			throw new IllegalStateException(e.getMessage());
		}
	}

	@RequestMapping(value = "/sso/autoLogon", method = RequestMethod.POST)
	public void loadUser(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> resData = new HashMap<String, Object>();

		HttpSession httpSession = request.getSession(false);
		// Without a session there are no saved credentials, so the call ends with 403 and no JSON
		// body.
		if (httpSession == null) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		try {
			// Each key is removed as it is read, so the saved credentials serve a single call
			// whether logon succeeds or fails. A missing urt makes parseInt throw, which yields
			// code 500.
			String uid = getAndRemove(httpSession, UID_KEY);
			String pwd = getAndRemove(httpSession, PWD_KEY);
			int urt = Integer.parseInt(getAndRemove(httpSession, URT_KEY));

			User user = AccountCenter.getUser(uid);
			// The password is checked before the forbidden flag. Codes 501 and 404 go only into
			// the JSON; the HTTP status is left unchanged.
			if (!user.validatePassword(pwd)) {
				resData.put("code", 501);
				resData.put("msg", "PasswordNotRight");

			} else if (user.isForbidden()) {
				resData.put("code", 404);
				resData.put("msg", "StatusNotRight");

			} else {
				resData.put("code", HttpServletResponse.SC_OK);
				resData.put("body", user.getUserRoleToken(urt));
				// The "uid" stored here is what loadHtml compares on the next sign-on to decide
				// whether to keep this session.
				httpSession.setAttribute("$ClientIpAddress",
						ServletUtils.getIpAddress(request));
				httpSession.setAttribute("urt", urt);
				httpSession.setAttribute("uid", uid);
				// The hook receives the response map after the success code and token are in place
				// and before the map is written.
				if (aspectLogon != null)
					aspectLogon.afterLogon(resData);
			}
		} catch (ControllerException e) {
			resData.put("code", e.getCode());
			resData.put("msg", e.getMessage());
			logger.error(e.getMessage());
		} catch (Exception e) {
			resData.put("code", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resData.put("msg", e.getMessage());
			logger.error(e.getMessage());
		}

		boolean gzip = ServletUtils.isAcceptGzip(request);
		try {
			jsonOutput(response, resData, gzip);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(e.getMessage());
		}
	}

	/**
	 * Returns null when the attribute is absent; a value that is present must be a String or the
	 * cast fails.
	 */
	private String getAndRemove(HttpSession httpSession, String id) {
		String value = (String) httpSession.getAttribute(id);
		if (value != null) {
			httpSession.removeAttribute(id);
		}
		return value;
	}

	public void setIndexPage(String page) {
		indexPage = page;
	}

	public void setAspectLogon(AspectLogon aspectLogon) {
		this.aspectLogon = aspectLogon;
	}
}
