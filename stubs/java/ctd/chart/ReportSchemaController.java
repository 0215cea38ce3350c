/* Stand-in for the ctd core library's ReportSchemaController (ctd.chart): none of its definitions is used here, so it holds nothing. */
package ctd.chart;

public class ReportSchemaController {

	private static final ReportSchemaController instance = new ReportSchemaController();

	public static ReportSchemaController instance() {
		return instance;
	}

	public void reloadAll() {
	}
}
