/* Stand-in for the ctd core library's DAO service (the bean that /data/{daoService}/… calls). */
package ctd.dao;

import ctd.controller.exception.ControllerException;
import ctd.util.annotation.RpcService;

public class DAOService {

	@RpcService
	public Object get(String daoId, Object key) throws ControllerException {
		return DAOFactory.getDao(daoId).get(key);
	}
}
