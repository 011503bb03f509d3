// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface;

import org.w3c.dom.Document;

public interface Property
{
  void createDOMElement(Document doc, boolean flag);
  String getName();
  void setName(String name);
  String getValue();
  void setValue(String value);
}
