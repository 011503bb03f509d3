// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface;

import java.util.List;

public interface Pick extends ContainerActivity
{
  List<OnMessage> getOnMessages();
  List<OnAlarm> getOnAlarms();
}
