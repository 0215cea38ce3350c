/*
 * Offers two GET endpoints. Any path ending in .reset reloads the application, user, role, organ,
 * dictionary, schema, report schema, print and category-node registries in a fixed order, then
 * writes a small HTML page with a reload button and an index link. The root path redirects to
 * index.html.
 */
package ctd.mvc.controller.support;

import ctd.account.organ.OrganController;
import ctd.account.role.RoleController;
import ctd.account.user.UserController;
import ctd.app.ApplicationController;
import ctd.chart.ReportSchemaController;
import ctd.dictionary.DictionaryController;
import ctd.mvc.controller.JSONOutputMVCConroller;
import ctd.print.PrintController;
import ctd.schema.SchemaController;
import ctd.security.CategoryNodeController;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller("mvcReloadAllController")
public class ReloadAllController extends JSONOutputMVCConroller{

	private static final Logger LOGGER = LoggerFactory.getLogger(ReloadAllController.class);
	
	private static final String RELOAD_MSG="reload all finished.";
	
	@RequestMapping(value={"/**/*.reset"},method=RequestMethod.GET)
	public void  reload(HttpServletResponse response){
		// Nothing here catches a reload failure, so an exception stops the remaining reloads and
		// leaves this method.
		ApplicationController.instance().reloadAll();
		UserController.instance().reloadAll();
		RoleController.instance().reloadAll();
		OrganController.instance().reloadAll();
		DictionaryController.instance().reloadAll();
		SchemaController.instance().reloadAll();
		ReportSchemaController.instance().reloadAll();
		PrintController.instance().reloadAll();
		CategoryNodeController.instance().reloadAll();
		LOGGER.info(RELOAD_MSG);
		try {
			String msg="<p>reload success!</p> reload again:"+
					"<button onclick='window.location.reload();'}>reload</button><br>"
					+"or goto index <a href='index.html'>index</a>";
			// Written through the writer without setting a content type.
			response.getWriter().print(msg);
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
	}
	
	@RequestMapping(value="/",method=RequestMethod.GET)
	public void turnToIndex(HttpServletResponse response){
		try {
			// Relative redirect, resolved against the request's root path.
			response.sendRedirect("index.html");
		} catch (IOException e) {
			LOGGER.error("turn to index failed.",e);
		}
	}
}
