// Stand-in for the BPEL process model library: each model object is a proxy over one element of
// the process's DOM, so that what the generator changes is what is saved.
package oracle.tip.tools.ide.bpel.v1.datamodels.parser.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface.Analysis;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface.Annotation;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface.Property;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.*;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ModelObject implements InvocationHandler
{
  private static final String BPELX = "http://schemas.oracle.com/bpel/extension";
  //The model type of each element by local name; any other element is no model object
  private static final Map<String, Class<?>> TYPES = new HashMap<>();
  static {
    TYPES.put("process", Process.class);
    TYPES.put("sequence", Sequence.class);
    TYPES.put("flow", Flow.class);
    TYPES.put("while", While.class);
    TYPES.put("scope", Scope.class);
    TYPES.put("switch", Switch.class);
    TYPES.put("case", SwitchCase.class);
    TYPES.put("otherwise", SwitchDefault.class);
    TYPES.put("pick", Pick.class);
    TYPES.put("onMessage", OnMessage.class);
    TYPES.put("onAlarm", OnAlarm.class);
    TYPES.put("assign", Assign.class);
    TYPES.put("empty", Empty.class);
    TYPES.put("invoke", Invoke.class);
    TYPES.put("receive", Receive.class);
    TYPES.put("reply", Reply.class);
    TYPES.put("throw", Activity.class);
    TYPES.put("wait", Activity.class);
    TYPES.put("terminate", Activity.class);
    TYPES.put("compensate", Activity.class);
    TYPES.put("annotation", Annotation.class);
    TYPES.put("analysis", Analysis.class);
    TYPES.put("property", Property.class);
  }

  private final BPELParser parser;
  private final Class<?> type;
  private Element element;

  private ModelObject(BPELParser parser, Class<?> type, Element element) {
    this.parser = parser;
    this.type = type;
    this.element = element;
  }

  static Object create(BPELParser parser, Class<?> type, Element element) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                                  new ModelObject(parser, type, element));
  }

  static Object wrap(BPELParser parser, Element element) {
    Class<?> type = TYPES.get(element.getLocalName());
    return type == null ? null : create(parser, type, element);
  }

  //The element of a model object, made in this object's document when it has none yet
  private Element elementOf(Object model) {
    ModelObject child = (ModelObject)Proxy.getInvocationHandler(model);
    if (child.element == null)
      child.createElement(element.getOwnerDocument());
    return child.element;
  }

  //A new list at each call, so that callers may change the children while they walk it
  private List<Object> children(Class<?> kind) {
    List<Object> list = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      Object child = node instanceof Element ? wrap(parser, (Element)node) : null;
      if (kind.isInstance(child))
        list.add(child);
    }
    return list;
  }

  private Object first(Class<?> kind) {
    List<Object> list = children(kind);
    return list.isEmpty() ? null : list.get(0);
  }

  //Activities take the namespace and prefix of the root element, annotations are bpelx elements
  private void createElement(Document doc) {
    String name = null;
    for (Map.Entry<String, Class<?>> entry : TYPES.entrySet())
      if (entry.getValue() == type)
        name = entry.getKey();
    if (Activity.class.isAssignableFrom(type)) {
      Element root = doc.getDocumentElement();
      String prefix = root.getPrefix();
      element = doc.createElementNS(root.getNamespaceURI(), prefix == null ? name : prefix + ":" + name);
    }
    else
      element = doc.createElementNS(BPELX, "bpelx:" + name);
  }

  public Object invoke(Object proxy, Method method, Object[] args) {
    switch (method.getName()) {
      case "getDOMElement":
        return element;
      case "createDOMElement":
        createElement((Document)args[0]);
        return null;
      case "getBPELParser":
        return parser;
      case "getName":
        return element.getAttribute("name");
      case "setName":
        element.setAttribute("name", (String)args[0]);
        return null;
      case "getValue":
        return element.getTextContent();
      case "setValue":
        element.setTextContent((String)args[0]);
        return null;
      case "getActivityList":
        return children(Activity.class);
      case "getActivities":
        return children(Activity.class).iterator();
      case "getSwitchCases":
        return children(SwitchCase.class).iterator();
      case "getSwitchOtherwise":
        return first(SwitchDefault.class);
      case "getOnMessages":
        return children(OnMessage.class);
      case "getOnAlarms":
        return children(OnAlarm.class);
      case "getProperties":
        return children(Property.class);
      case "getAnnotation":
        return first(Annotation.class);
      case "getAnalysis":
        return first(Analysis.class);
      case "setAnnotation":
      case "setAnalysis":
        Object old = first(method.getParameterTypes()[0]);
        if (old != null)
          element.removeChild(elementOf(old));
        element.insertBefore(elementOf(args[0]), element.getFirstChild());
        return null;
      case "addActivity":
      case "addProperty":
        element.appendChild(elementOf(args[0]));
        return null;
      case "deleteActivity":
        element.removeChild(elementOf(args[0]));
        return null;
      case "insertActivity":
        List<Object> activities = children(Activity.class);
        int index = (Integer)args[0];
        element.insertBefore(elementOf(args[1]), index < activities.size() ? elementOf(activities.get(index)) : null);
        return null;
      case "equals":
        return proxy == args[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      case "toString":
        return String.valueOf(element);
    }
    throw new UnsupportedOperationException(method.getName());
  }
}
