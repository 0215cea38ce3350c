/*
 * Answers every GET for a path ending in .jshtml with the same HTML template loaded from the
 * resource center, whatever the requested name.
 */
package ctd.mvc.controller.support;

import ctd.resource.ResourceCenter;
import ctd.util.io.IOUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller("mvcHTMLTemplateLoader")
public class HTMLTemplateLoader {

	/**
	 * Static cache: the resource is loaded on the first request and reused by all later ones,
	 * while exists() is still checked on each request.
	 */
	private static Resource r = null;

	@RequestMapping(value = "/**/*.jshtml", method = RequestMethod.GET)
	public void load(HttpServletRequest request, HttpServletResponse response) {

		try {
			if (r == null) {
				r = ResourceCenter.load("ctd/mvc/controller/support/template.html");
			}
			// If the template resource is absent, the reply is 404 with no body.
			if (!r.exists()) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			} else {
				response.addHeader("content-type", "text/html; charset=utf-8");
				IOUtils.write(r.getInputStream(), response.getOutputStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IO failure while streaming gives 500, possibly after part of the body was sent.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
