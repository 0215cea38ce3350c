/* Stand-in for the ctd core library's user (ctd.account.user.User): <user id name password forbidden><urt id roleId/>…</user>. */
package ctd.account.user;

import ctd.account.UserRoleToken;
import ctd.controller.AbstractConfigurable;
import ctd.controller.exception.ControllerException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.springframework.util.DigestUtils;

public class User extends AbstractConfigurable {

	private final String name;

	private final String password;

	private final boolean forbidden;

	private final List<UserRoleToken> tokens = new ArrayList<UserRoleToken>();

	public User(String id, Element define, long lastModify) {
		super(id, lastModify);
		this.name = define.attributeValue("name");
		this.password = define.attributeValue("password");
		this.forbidden = Boolean.parseBoolean(define.attributeValue("forbidden"));
		for (Element urt : define.elements("urt")) {
			tokens.add(new UserRoleToken(Integer.parseInt(urt.attributeValue("id")), id, urt.attributeValue("roleId")));
		}
	}

	public String getName() {
		return name;
	}

	/** 密码以MD5十六进制保存 */
	public boolean validatePassword(String pwd) {
		return pwd != null && DigestUtils.md5DigestAsHex(pwd.getBytes()).equalsIgnoreCase(password);
	}

	public boolean isForbidden() {
		return forbidden;
	}

	public UserRoleToken getUserRoleToken(int urtId) throws ControllerException {
		for (UserRoleToken t : tokens) {
			if (t.getId() == urtId) {
				return t;
			}
		}
		throw new ControllerException(ControllerException.INSTANCE_NOT_FOUND, "urt[" + urtId + "] of user[" + getId() + "] not found.");
	}
}
