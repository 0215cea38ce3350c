/* Stand-in for the ctd core library's remote resource loader type (ctd.resource.RemoteResourceLoader). */
package ctd.resource;

import java.io.IOException;

import org.springframework.core.io.Resource;

public interface RemoteResourceLoader {

	Resource load(String path, boolean cache) throws IOException;
}
