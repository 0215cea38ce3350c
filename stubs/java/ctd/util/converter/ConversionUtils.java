/* Stand-in for the ctd core library's converter (ctd.util.converter.ConversionUtils): Spring's DefaultConversionService. */
package ctd.util.converter;

import org.springframework.core.convert.support.DefaultConversionService;

public class ConversionUtils {

	public static <T> T convert(Object source, Class<T> type) {
		return DefaultConversionService.getSharedInstance().convert(source, type);
	}
}
