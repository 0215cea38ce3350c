/* Stand-in for the ctd core library's account center (ctd.account.AccountCenter). */
package ctd.account;

import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.controller.exception.ControllerException;

public class AccountCenter {

	public static User getUser(String uid) throws ControllerException {
		return UserController.instance().get(uid);
	}
}
