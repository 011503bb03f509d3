// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class BPELParser
{
  public BPELParser(Object context) {
  }

  /**
   * Returns the model object of the document's root element, a Process for a process file.
   */
  public Object load(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return ModelObject.wrap(this, factory.newDocumentBuilder().parse(in).getDocumentElement());
  }

  /**
   * Returns a new model object of the given interface. It has no DOM element until
   * createDOMElement is called or it is added to a parent.
   */
  public Object createImplementation(Class type) {
    return ModelObject.create(this, type, null);
  }
}
