/* Stand-in for the ctd core library's definition type (ctd.controller.Configurable). */
package ctd.controller;

public interface Configurable {

	String getId();

	long getlastModify();
}
