/*
 * Loads table dictionary data by calling the tableDicLoader service of the configured domain over
 * RPC, passing the method name and arguments through. Any failure is logged with the dictionary id
 * and the method returns null.
 */
package ctd.mvc.dicSource;

import ctd.account.UserRoleToken;
import ctd.dictionary.support.TableDicRemoter;
import ctd.net.rpc.Client;
import ctd.net.rpc.invoker.InvokerHeaders;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableDicRemoterImp implements TableDicRemoter {
	
	private static final long serialVersionUID = -2161219830457613644L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TableDicRemoterImp.class);

	private String domain;
	
	private String dicId;
	
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setDicId(String dicId) {
		this.dicId = dicId;
	}
	
	@Override
	public Object excByRemoter(String methodName, Object[] parms) {

		try {
	    	HashMap<String,Object> headers = new HashMap<String, Object>();
	    	// Without a current token or a role token mapped to the domain, the call still goes
	    	// out, just without user headers.
	    	try{
		    	UserRoleToken token = UserRoleToken.getCurrent();
				headers.put(InvokerHeaders.USER_ID, token.getUserId());
				headers.put(InvokerHeaders.USER_ROLE_TOKEN_ID, token.getMappingUrt(domain).getId());
	    	}catch(Exception e){}
			return Client.rpcInvoke(this.domain + "." + "tableDicLoader"
						, methodName, parms, headers);
		} 
		catch (Exception e) {
			LOGGER.error("load tableDictionary[{}] error", this.dicId ,e);
		}
		return null;
	}
	
}
