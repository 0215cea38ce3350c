/* Stand-in for the ctd core library's user role token (ctd.account.UserRoleToken): <urt id roleId/> of a user. */
package ctd.account;

import ctd.account.role.Role;
import ctd.account.role.RoleController;
import ctd.controller.exception.ControllerException;
import ctd.util.context.ContextUtils;

public class UserRoleToken {

	private final int id;

	private final String userId;

	private final String roleId;

	public UserRoleToken(int id, String userId, String roleId) {
		this.id = id;
		this.userId = userId;
		this.roleId = roleId;
	}

	public static UserRoleToken getCurrent() {
		return ContextUtils.get("$userRoleToken", UserRoleToken.class);
	}

	public int getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public Role getRole() {
		try {
			return RoleController.instance().get(roleId);
		} catch (ControllerException e) {
			return null;
		}
	}

	/** 只有一个域：本令牌即该域的令牌 */
	public UserRoleToken getMappingUrt(String domain) {
		return this;
	}
}
