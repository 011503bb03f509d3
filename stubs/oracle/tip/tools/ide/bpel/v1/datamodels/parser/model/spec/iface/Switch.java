// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface;

import java.util.Iterator;

public interface Switch extends ContainerActivity
{
  Iterator<SwitchCase> getSwitchCases();
  SwitchDefault getSwitchOtherwise();
}
