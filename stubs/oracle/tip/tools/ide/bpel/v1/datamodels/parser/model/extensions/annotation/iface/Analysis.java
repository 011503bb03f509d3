// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface;

import java.util.List;

import org.w3c.dom.Document;

public interface Analysis
{
  void createDOMElement(Document doc, boolean flag);
  List<Property> getProperties();
  void addProperty(Property property);
}
