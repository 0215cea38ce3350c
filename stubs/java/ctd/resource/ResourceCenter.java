/* Stand-in for the ctd core library's resource center (ctd.resource.ResourceCenter): classpath first, then the remote loader. */
package ctd.resource;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.util.ClassUtils;

public class ResourceCenter {

	private static RemoteResourceLoader remoteLoader;

	public void setRemoteLoader(RemoteResourceLoader loader) {
		remoteLoader = loader;
	}

	public static Resource load(String path) throws IOException {
		Resource r = load("classpath:", path);
		if (!r.exists() && remoteLoader != null) {
			return remoteLoader.load(path, false);
		}
		return r;
	}

	public static Resource load(String prefix, String path) {
		return new DefaultResourceLoader().getResource(prefix + path);
	}

	/**
	 * classpath根目录下该相对路径的文件系统路径
	 */
	public static String getAbstractClassPath(String relPath) throws URISyntaxException {
		File root = new File(ClassUtils.getDefaultClassLoader().getResource("").toURI());
		return new File(root, relPath).getAbsolutePath();
	}
}
