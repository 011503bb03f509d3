// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface;

import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface.Annotation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Activity
{
  Element getDOMElement();
  void createDOMElement(Document doc, boolean flag);
  String getName();
  void setName(String name);
  Annotation getAnnotation();
  void setAnnotation(Annotation annotation);
}
