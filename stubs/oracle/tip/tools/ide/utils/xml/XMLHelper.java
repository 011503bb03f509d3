// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.utils.xml;

import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLHelper
{
  public static void saveDocument(String path, Document doc) throws Exception {
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(path)));
  }
}
