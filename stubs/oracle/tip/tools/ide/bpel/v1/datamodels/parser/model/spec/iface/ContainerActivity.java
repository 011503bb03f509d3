// Stand-in for the BPEL process model library.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface;

import java.util.Iterator;
import java.util.List;

public interface ContainerActivity extends Activity
{
  List<Activity> getActivityList();
  Iterator<Activity> getActivities();
  void addActivity(Activity activity);
  void deleteActivity(Activity activity);
  void insertActivity(int index, Activity activity);
}
