/*
 * Returns one entity as JSON for GET /data/{daoService}/{daoId}/get/{id}. The DAO's schema
 * converts the path id into the key field's persisted form. The entity is then fetched by invoking
 * the service's get method through ServiceAdapter. Caching headers come from the entity's
 * lastModify value and the expiry set for daoId, and a body is written only when the client's copy
 * needs refreshing. Security failures give 403 and any other failure gives 500.
 */
package ctd.mvc.controller.support;

import ctd.account.UserRoleToken;
import ctd.dao.DAO;
import ctd.dao.DAOFactory;
import ctd.mvc.controller.JSONOutputMVCConroller;
import ctd.mvc.controller.util.UserRoleTokenUtils;
import ctd.net.rpc.util.ServiceAdapter;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.util.BeanUtils;
import ctd.util.ServletUtils;
import ctd.util.context.ContextUtils;
import ctd.util.converter.ConversionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * restful 数据服务加载方式
 * 
 */
@Controller("mvcRESTDataLoader")
public class RESTDataLoader extends JSONOutputMVCConroller {

	private static final Logger logger = LoggerFactory.getLogger(RESTDataLoader.class);

	private static final String DAO_GET_METHOD = "get";
	
	private static final String LAST_MODIFY_FIELD="lastModify";

	@RequestMapping(value = { "/data/{daoService}/{daoId}/get/{id}" }, method = RequestMethod.GET)
	public void getEntityData(@PathVariable("daoService") String daoService, @PathVariable("daoId") String daoId,
			@PathVariable("id") Object id, HttpServletRequest request, HttpServletResponse response) {

		try {
			UserRoleToken ur = UserRoleTokenUtils.getUserRoleToken(request);
			// Puts the token and request under the names downstream code reads; this handler does
			// not clear them.
			ContextUtils.put("$userRoleToken", ur);
			ContextUtils.put("$httpRequest", request);
			DAO<?> dao = DAOFactory.getDao(daoId);
			Schema sc = SchemaController.instance().get(dao.getSchemaId());
			SchemaItem it = sc.getItem(sc.getKey());
			// Converts the raw path value into the key field's persisted type before the lookup.
			Object key = it.toPersistValue(id);
			Object entityData = ServiceAdapter.invoke(daoService, DAO_GET_METHOD, new Object[]{daoId,key});
			// Falls back to the current time when the entity has no usable lastModify or reading
			// it fails in any way.
			long lastModi=System.currentTimeMillis();
			try {
				lastModi=ConversionUtils.convert(BeanUtils.getProperty(entityData, LAST_MODIFY_FIELD), Long.class);
			} catch (Exception e) {
				// 无 lastModify 字段时沿用当前时间
			}
			long expiresSeconds = getFileExpires(daoId);
			// When this returns false, the response is left as that call set it and no body is
			// written.
			if(!ServletUtils.checkAndSetExpiresHeaders(request, response, lastModi, expiresSeconds)){
				return;
			}
			// The JSON is gzipped only if the request accepts gzip.
			boolean gzip = ServletUtils.isAcceptGzip(request);
			jsonOutput(response, entityData, gzip);

		} catch (ctd.security.exception.SecurityException e) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("dao get entity data failed.", e);
		}
	}

}
