/* Stand-in for the ctd core library's definition controller exception (ctd.controller.exception.ControllerException). */
package ctd.controller.exception;

import ctd.util.exception.CodedBaseException;

public class ControllerException extends CodedBaseException {

	private static final long serialVersionUID = 1L;

	public static final int INSTANCE_NOT_FOUND = 404;

	public ControllerException(int code, String msg) {
		super(code, msg);
	}

	public boolean isInstanceNotFound() {
		return getCode() == INSTANCE_NOT_FOUND;
	}
}
