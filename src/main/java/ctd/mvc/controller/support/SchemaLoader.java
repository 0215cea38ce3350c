/*
 * Returns a schema definition, looked up by the id in a .sc URL, as JSON with cache headers.
 * Before SchemaController is asked for the schema, the caller's user role token is put into
 * ContextUtils under "$userRoleToken" and "user". The context is cleared on every way out: when
 * the headers answer the request, when output succeeds and when it fails. Errors are collected
 * into a code and msg map that is written in place of the schema.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.controller.Configurable;
import ctd.controller.exception.ControllerException;
import ctd.mvc.controller.JSONOutputMVCConroller;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.schema.SchemaController;
import ctd.security.exception.SecurityException;
import ctd.util.ServletUtils;
import ctd.util.context.ContextUtils;
import ctd.util.exception.CodedBaseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller("mvcSchemaLoader")
public class SchemaLoader extends JSONOutputMVCConroller {
	private static final Logger logger = LoggerFactory
			.getLogger(SchemaLoader.class);

	@RequestMapping(value = "/**/{id}.sc", method = RequestMethod.GET)
	public void doLoad(@PathVariable String id, HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> resData = new HashMap<String, Object>();
		Configurable sc = null;
		try {
			// A SecurityException raised here is reported as code NOT_LOGON with msg "NotLogon".
			UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
			ContextUtils.put("$userRoleToken", token);
			ContextUtils.put("user", token);

			sc = SchemaController.instance().get(id);
			long lastModi = sc.getlastModify();

			long expiresSeconds = getFileExpires(id);
			// On false the headers alone answer the request, so the context is cleared and nothing
			// is written.
			if (!ServletUtils.checkAndSetExpiresHeaders(request, response,
					lastModi, expiresSeconds)) {
				ContextUtils.clear();
				return;
			}
		} catch (SecurityException e) {
			resData.put("code", SecurityException.NOT_LOGON);
			resData.put("msg", "NotLogon");
			logger.error(e.getMessage());
		} catch (ControllerException e) {
			// Only an instance-not-found error also sets no-cache headers; other controller errors
			// leave caching as already set.
			if (e.isInstanceNotFound()) {
				ServletUtils.setNoCacheHeader(response);
			}
			resData.put("code", e.getCode());
			resData.put("msg", e.getMessage());
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			Throwable t = e.getCause();
			// A wrapped coded error reports its cause's code and message. Anything else sets
			// status 500 and leaves the map empty.
			if (t instanceof CodedBaseException) {
				resData.put("code", ((CodedBaseException) t).getCode());
				resData.put("msg", t.getMessage());
				logger.error(t.getMessage(), t);
			} else {
				logger.error(e.getMessage(), e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		try {
			boolean gzip = ServletUtils.isAcceptGzip(request);
			// Once the lookup has returned, the schema is written even if a later step threw. The
			// error map is written only when sc is still null.
			if (sc != null)
				jsonOutput(response, sc, gzip);
			else
				jsonOutput(response, resData, gzip);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(e.getMessage());
			return;
		} finally {
			ContextUtils.clear();
		}
	}

}
