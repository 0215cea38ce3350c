/*
 * Reads the logged-in user's id from the session and returns that user's role token.
 */
package ctd.mvc.controller.util;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.controller.exception.ControllerException;
import ctd.security.exception.SecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 从HTTP会话取得已登录用户的角色令牌
 */
public class UserRoleTokenUtils {

	public static UserRoleToken getUserRoleToken(HttpServletRequest request) throws ControllerException {
		// false avoids creating a session; no session means not logged in.
		HttpSession session = request.getSession(false);
		String uid = session == null ? null : (String) session.getAttribute("uid");
		if (uid == null) {
			throw new SecurityException("user not logon.");
		}
		// The urt attribute must hold an Integer, else the cast throws ClassCastException.
		return AccountCenter.getUser(uid).getUserRoleToken((Integer) session.getAttribute("urt"));
	}
}
