/* Stand-in for the ctd core library's role (ctd.account.role.Role): <role id name><permission category id accessible/>…</role>. */
package ctd.account.role;

import ctd.account.accredit.Permission;
import ctd.controller.AbstractConfigurable;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class Role extends AbstractConfigurable {

	private final String name;

	private final Map<String, Permission> permissions = new HashMap<String, Permission>();

	public Role(String id, Element define, long lastModify) {
		super(id, lastModify);
		this.name = define.attributeValue("name");
		for (Element p : define.elements("permission")) {
			permissions.put(p.attributeValue("category") + "/" + p.attributeValue("id"),
					new Permission(Boolean.parseBoolean(p.attributeValue("accessible"))));
		}
	}

	public String getName() {
		return name;
	}

	/** 没有定义的权限为不可访问 */
	public Permission lookupPermission(String category, String id) {
		Permission p = permissions.get(category + "/" + id);
		return p == null ? new Permission(false) : p;
	}
}
