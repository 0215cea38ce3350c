/*
 * Serves two POST endpoints that read a JSON body with an "id", resolve the caller's user-role
 * token from the request, and answer with a JSON map holding "code" and either "body" or "msg".
 * Before any lookup, the token is placed in the shared context under "$userRoleToken" and "user".
 * Each handler clears that context in its last finally block, after the reply is written.
 * Application loads are checked against the role's permission for the "apps" resource, while
 * module loads are returned without a permission check. Failures become codes inside the map
 * rather than HTTP statuses, except a missing token (404) and a failed write (500).
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.account.accredit.Permission;
import ctd.account.role.Role;
import ctd.app.Application;
import ctd.app.ApplicationController;
import ctd.app.ApplicationNode;
import ctd.mvc.controller.JSONOutputMVCConroller;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.security.exception.SecurityException;
import ctd.util.JSONUtils;
import ctd.util.ServletUtils;
import ctd.util.context.ContextUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 应用及模块定义读取控制器
 */
@Controller("mvcAppModuleDefineLoader")
public class AppModuleDefineLoader extends JSONOutputMVCConroller {
	
	private static final Logger logger = LoggerFactory.getLogger(AppModuleDefineLoader.class);
	
	
	/**
	 * 载入应用定义
	 * @param request
	 * @param response
	 */
	@RequestMapping(value="/app/loadApp",method=RequestMethod.POST)
	public void LoadAppDefine(HttpServletRequest request, HttpServletResponse response)
	{
		// Holds the reply. The second try block writes it whatever happened in the first, so every
		// caught failure still produces a JSON reply.
		HashMap<String, Object> resData = new HashMap<String, Object>();
		try{
			// Any exception while reading or parsing the body falls through to the generic catch,
			// giving code 500 with the exception message.
			HashMap<String,Object> reqData = JSONUtils.parse(request.getInputStream(),HashMap.class) ;
			String id = (String)reqData.get("id");
			// A null or empty id answers code 400 with "appIdNotFound" without reading the token
			// or touching the context.
			if(StringUtils.isEmpty(id)){
				resData.put("code", 400);
				resData.put("msg","appIdNotFound");
			}else{
				UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
				if(token==null){
					// With no token, only the status is set to 404; the map stays empty and is
					// still written below.
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}else{
					
					// The token is published under both keys before the application lookup and
					// permission check run; the finally block below removes them.
					ContextUtils.put("$userRoleToken", token);
					ContextUtils.put("user", token);
					Application app = ApplicationController.instance().get(id) ;
					Role role = token.getRole();
					if(role==null)
						throw new SecurityException("role ["+token.getRoleId()+"] is not found.");
					// Permission is looked up for resource type "apps" and this id. A mode that is
					// not accessible throws SecurityException, which the catch below reports as
					// NOT_LOGON rather than as a separate code.
					Permission permission = role.lookupPermission("apps", id);
					if(!permission.getMode().isAccessible())
						throw new SecurityException("app["+id+"] for urt["+token.getId()+"] is not accessible.");

					resData.put("code", 200);
					resData.put("body", app);
				}
			}
		}catch(SecurityException e){
			// Security failures, including a missing role, log only the message and answer with
			// SecurityException.NOT_LOGON and msg "NotLogon".
			logger.error(e.getMessage());
			resData.put("code", SecurityException.NOT_LOGON);
			resData.put("msg","NotLogon");
		}catch(Exception e){
			// Any other failure logs the stack trace and returns code 500 with the exception
			// message, which may be null.
			logger.error(e.getMessage(),e);
			resData.put("code", 500);
			resData.put("msg",e.getMessage());
		}
		try {
			// The reply is gzip-compressed only when the request says it accepts gzip.
			boolean gzip = ServletUtils.isAcceptGzip(request);
			jsonOutput(response, resData, gzip);
		} catch (IOException e) {
			// If writing the JSON fails, only the status is set to 500 and the message is logged.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(e.getMessage());
		} finally{
			// Removes the token and anything else put in the context during this request, whether
			// or not the write succeeded.
			ContextUtils.clear();
		}
	}
	
	
	/**
	 * 载入模块定义
	 * @param request
	 * @param response
	 */
	@RequestMapping(value="/app/loadModule",method=RequestMethod.POST)
	public void LoadModuleDefine(HttpServletRequest request, HttpServletResponse response)
	{
		HashMap<String, Object> resData = new HashMap<String, Object>();
		try{
			HashMap<String,Object> reqData =JSONUtils.parse(request.getInputStream(),HashMap.class) ;
			// Unlike the application endpoint, the id is not checked for emptiness here; a null id
			// goes straight to the module lookup.
			String id = (String)reqData.get("id");
			UserRoleToken token = UserRoleTokenUtils.getUserRoleToken(request);
			if(token==null){
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}else{
				ContextUtils.put("$userRoleToken", token);
				ContextUtils.put("user", token);
				// Module nodes are resolved through a static lookup and returned without any
				// permission check. A null result answers code 501 with "moduleNotFound".
				ApplicationNode moduleNode = ApplicationController.lookupModuleNode(id);
				if(moduleNode!=null){
					resData.put("code", 200);
					resData.put("body", moduleNode);
				}else{
					resData.put("code", 501);
					resData.put("msg","moduleNotFound");
				}
				
			}
		}catch(SecurityException e){
			// Reached only if the token or module lookup throws SecurityException, since nothing
			// in this method throws it directly.
			logger.error(e.getMessage());
			resData.put("code", SecurityException.NOT_LOGON);
			resData.put("msg","NotLogon");
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			resData.put("code", 500);
			resData.put("msg", e.getMessage());
		}
		try {
			boolean gzip = ServletUtils.isAcceptGzip(request);
			jsonOutput(response, resData, gzip);
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error(e.getMessage());
		} finally{
			ContextUtils.clear();
		}
	}
}
