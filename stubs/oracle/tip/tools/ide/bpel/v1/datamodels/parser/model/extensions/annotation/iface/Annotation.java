// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface;

import org.w3c.dom.Document;

public interface Annotation
{
  void createDOMElement(Document doc, boolean flag);
  Analysis getAnalysis();
  void setAnalysis(Analysis analysis);
}
