/* Stand-in for the ctd core library's XML helper (ctd.util.xml.XMLHelper): dom4j SAXReader does the work. */
package ctd.util.xml;

import java.io.File;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class XMLHelper {

	public static Document getDocument(File file) throws DocumentException {
		return new SAXReader().read(file);
	}

	public static Document getDocument(InputStream in) throws DocumentException {
		return new SAXReader().read(in);
	}
}
