/* Stand-in for the ctd core library's security exception (ctd.security.exception.SecurityException). */
package ctd.security.exception;

import ctd.controller.exception.ControllerException;

public class SecurityException extends ControllerException {

	private static final long serialVersionUID = 1L;

	public static final int NOT_LOGON = 403;

	public SecurityException(String msg) {
		super(NOT_LOGON, msg);
	}
}
