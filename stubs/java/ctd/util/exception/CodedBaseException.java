/* Stand-in for the ctd core library's coded exception (ctd.util.exception.CodedBaseException). */
package ctd.util.exception;

public class CodedBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public CodedBaseException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
