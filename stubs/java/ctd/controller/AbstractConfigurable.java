/* Stand-in for the ctd core library's definition base (ctd.controller): the id and file time every definition carries. */
package ctd.controller;

public abstract class AbstractConfigurable implements Configurable {

	private final String id;

	private final long lastModify;

	protected AbstractConfigurable(String id, long lastModify) {
		this.id = id;
		this.lastModify = lastModify;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public long getlastModify() {
		return lastModify;
	}
}
