// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface;

import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.BPELParser;

public interface Process extends ContainerActivity
{
  BPELParser getBPELParser();
}
