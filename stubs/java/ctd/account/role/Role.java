/* Stand-in for the ctd core library's role (ctd.account.role.Role): <role id name><permission category id accessible/>…</role>. */
package ctd.account.role;

import ctd.account.accredit.Permission;
import ctd.controller.Configurable;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class Role implements Configurable {

	private final String id;

	private final String name;

	private final long lastModify;

	private final Map<String, Permission> permissions = new HashMap<String, Permission>();

	public Role(String id, Element define, long lastModify) {
		this.id = id;
		this.name = define.attributeValue("name");
		this.lastModify = lastModify;
		for (Element p : define.elements("permission")) {
			permissions.put(p.attributeValue("category") + "/" + p.attributeValue("id"),
					new Permission(Boolean.parseBoolean(p.attributeValue("accessible"))));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public long getlastModify() {
		return lastModify;
	}

	/** 没有定义的权限为不可访问 */
	public Permission lookupPermission(String category, String id) {
		Permission p = permissions.get(category + "/" + id);
		return p == null ? new Permission(false) : p;
	}
}
