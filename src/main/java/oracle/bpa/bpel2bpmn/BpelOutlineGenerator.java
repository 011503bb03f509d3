/*
 * Regroups the activities of a BPEL process into named scopes so the process reads as an outline,
 * and marks the process as annotated. A constructor parses the process from a file, bytes or a
 * stream, or takes an already parsed process. createOutline then writes an "annotated" property on
 * the process and walks the activity tree from its first activity. At each container level the
 * children become a one-letter mask string, a regular expression finds runs of assign-like steps
 * around an invoke, receive or reply, and each run is moved into a new scope. Switch, flow, pick,
 * branch, while and scope containers also get an annotation with an analysis, and one of the
 * saveProcess overloads writes or returns the changed process afterwards.
 */
package oracle.bpa.bpel2bpmn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.BPELParser;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface.Analysis;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface.Annotation;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.extensions.annotation.iface.Property;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Activity;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Assign;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.ContainerActivity;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Copy;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Empty;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Flow;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Invoke;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.OnAlarm;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.OnMessage;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Pick;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Receive;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Reply;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Scope;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Sequence;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Switch;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.SwitchCase;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.SwitchDefault;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.While;
import oracle.tip.tools.ide.utils.xml.XMLHelper;

import org.w3c.dom.Document;

public class BpelOutlineGenerator
{
  /**
   * The parsed process that every method reads and edits in place; the save methods serialize its
   * owner document.
   */
  private oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process mBPELProcess;
  //Masks
  static String ASSIGN_ACTIVITY_MASK = "A";
  /**
   * Each activity becomes one of these letters in the mask string that the patterns are matched
   * against; O marks a container and no pattern ever matches it.
   */
  static String RECIEVE_ACTIVITY_MASK = "R";
  static String INVOKE_ACTIVITY_MASK = "I";
  static String REPLY_ACTIVITY_MASK = "Y";
  static String OTHER_ACTIVITY_MASK = "O";
  //Pattern string
  private static Pattern pattern = Pattern.compile("A*IA*|A*RA*|A*YA*|A*I|A*R|A*Y|IA*|RA*|YA*|A+");
  
  /**
   * The stream is closed whether or not parsing succeeds; a missing file is printed and then
   * rethrown to the caller.
   */
  public BpelOutlineGenerator(File bpelProcessFile) throws Exception {
    FileInputStream fis = null;
    try {
        fis = new FileInputStream(bpelProcessFile);
        this.mBPELProcess = (oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process)
        new BPELParser(null).load(fis);
    }
    catch (FileNotFoundException e) {
        e.printStackTrace();
        throw e;
    }
    finally {
        if (fis != null) {
            fis.close();
        }
    }

  }

  /**
   * Parses the process from the given document bytes.
   */
  public BpelOutlineGenerator(byte[] bpelProcessFile) throws Exception {
     this.mBPELProcess = (oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process)
     new BPELParser(null).
      load(new ByteArrayInputStream(bpelProcessFile));
  }

  /**
   * Keeps the given process object itself, so createOutline changes that same object.
   */
  public BpelOutlineGenerator(oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process bpelProcessFile) throws Exception {
    this.mBPELProcess = bpelProcessFile;
  }

  /**
   * The stream is parsed but not closed here, so the caller still owns it.
   */
  public BpelOutlineGenerator(InputStream bpelProcessFile) throws Exception {
    this.mBPELProcess = (oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process)
    new BPELParser(null).
    load(bpelProcessFile);
  }

  /**
   * Flags the process first, then starts the walk at the first top-level activity; that activity
   * must be a container or the cast fails, and an empty list makes get(0) throw.
   */
  public void createOutline() throws Exception {
    addAnnotatedFlag();
    java.util.List<Activity> activities = mBPELProcess.getActivityList();
    createOutline((ContainerActivity)activities.get(0));
  }

  /**
   * True only when the process analysis has a property named "annotated" with value "true", both
   * compared ignoring case; a missing process, annotation or analysis gives false.
   */
  public boolean isAnnotated() throws Exception {
    boolean annotatedFlag = false;
    if(null == mBPELProcess)
      return annotatedFlag;
    Annotation annotation = mBPELProcess.getAnnotation();
    if (null == annotation)
      return annotatedFlag;
    Analysis analysisAnnotation = annotation.getAnalysis();
    if (null == analysisAnnotation)
      return annotatedFlag;
    List annotationProperties = analysisAnnotation.getProperties();
    for (int i = 0; i < annotationProperties.size(); i++)
    {
      Property annotationProperty = (Property)annotationProperties.get(i);
      if((annotationProperty.getName().equalsIgnoreCase("annotated")) &&
         (annotationProperty.getValue().equalsIgnoreCase("true")))
      {
        annotatedFlag = true;
        return annotatedFlag;
      }
    }
    return annotatedFlag;
  }

  /**
   * Creates the annotation and analysis when they are missing. An existing "annotated" property is
   * set to "true" and no duplicate is added; the name must match exactly. A new annotation, analysis
   * or property gets its DOM element in the process document.
   */
  private void addAnnotatedFlag()
  {
    Annotation ann = mBPELProcess.getAnnotation();

    BPELParser parser = mBPELProcess.getBPELParser();
    // Missing pieces are built with the process's own parser, whereas the outline steps use a
    // fresh parser through createImplementation.
    if(ann == null) {
      ann =(Annotation)parser.createImplementation(Annotation.class);
      ann.createDOMElement(mBPELProcess.getDOMElement().getOwnerDocument(), true);
      mBPELProcess.setAnnotation(ann);
    }
    Analysis analysis = ann.getAnalysis();
    if(analysis ==null) {
      analysis =
        (Analysis)parser.createImplementation(Analysis.class);
      analysis.createDOMElement(mBPELProcess.getDOMElement().getOwnerDocument(), true);
      ann.setAnalysis(analysis);
    }
    List<Property> props = analysis.getProperties();
    if (props != null)
    {
      for (Property p : props)
      {
        if (p.getName().equals("annotated"))
        {
          p.setValue("true");
          return;
        }
      }
    }
    // Reached when no property name equals "annotated" exactly, with case counting, or when the
    // analysis has no property list.
    Property p =
      (Property)parser.createImplementation(Property.class);
    
    p.createDOMElement(mBPELProcess.getDOMElement().getOwnerDocument(), true);
    p.setName("annotated");
    p.setValue("true");
    analysis.addProperty(p);
}

  //After every invoke or receive or reply put a container activity
 private void createOutline(ContainerActivity parent) throws Exception {
    // Regrouping runs before the type-specific branches below, so those branches already see the
    // new scopes as children.
    Document doc = parent.getDOMElement().getOwnerDocument();
    //Activities directly inside a scope are not regrouped
    if (!(parent instanceof Scope)){
      List<Activity> activities = parent.getActivityList();
      // Mask character i always describes activity i, which lets the matcher offsets index
      // straight into the activity list.
      String activityMask = getActivitiesMask(activities); //returns something like 'AAIAAIARA'
      Matcher matcher;
      //The activities of a flow run in parallel, so each gets its own scope and none are joined
      Pattern runPattern = parent instanceof Flow ? Pattern.compile("[AIRY]") : pattern;
      //Put scopes around the patterns.
      for (matcher = runPattern.matcher(activityMask); matcher.find(); matcher =
           runPattern.matcher(activityMask)){
        //Check for scope and sequence on the same activity if length > 1
        Scope newScope = (Scope)createImplementation(Scope.class);
        newScope.createDOMElement(doc, true);
        ContainerActivity container = newScope;
        //Will be true only if there is more than one activity which has to be put inside
        //the container
        if (matcher.start() != matcher.end() - 1){
          // BPEL scopes hold a single activity, so a run of two or more is placed in a sequence
          // inside the scope, keeping its order; a single activity goes directly into the scope.
          Sequence newSequence = (Sequence)createImplementation(Sequence.class);
          newSequence.createDOMElement(doc, true);
          newScope.addActivity(newSequence);
          container = newSequence;
        }
        // The scope is named after the first activity of the run, replaced by the first invoke,
        // receive, reply or other leaf in it; a blank name falls back to the element tag name. For
        // AAIAA the invoke's name wins.
        String name = null;
        boolean gotName = false;
        for (int i = matcher.start(); i < matcher.end(); i++){
          Activity temp = activities.get(i);
          //If not invoke or receive or reply, you use the first one from sequence
          if (i == matcher.start())
            name = isNotNull(temp.getName()) ? temp.getName() : temp.getDOMElement().getTagName();
          //If invoke or receive or reply, give the name of that activity.
          if (!gotName && (getMaskBit(temp).equals(INVOKE_ACTIVITY_MASK) ||
                           getMaskBit(temp).equals(RECIEVE_ACTIVITY_MASK) ||
                           getMaskBit(temp).equals(REPLY_ACTIVITY_MASK))){
            name = isNotNull(temp.getName()) ? temp.getName() : temp.getDOMElement().getTagName();
            gotName = true;
          }
          parent.deleteActivity(temp);
          container.addActivity(temp);
        }
        newScope.setName(name);
        // The new scope takes the place where the run started, so document order is kept.
        parent.insertActivity(matcher.start(), newScope);

        //Refresh activities
        activities = parent.getActivityList();
        // The list shrank, so the mask is rebuilt and the matcher restarts from position 0. Each
        // pass turns a run of matchable letters into one O, so the loop ends: AAIAAIARA becomes
        // OIARA, then OORA, then OOO.
        activityMask = getActivitiesMask(activities);
      }
    }
    //Create annotations for switch, flow, pick, onMessage, onAlarm, while and scope, and recurse into children.
    if(parent instanceof Switch){
      // Each case and the otherwise branch are outlined as their own containers, which regroups
      // their children.
      createAnnotations(doc, parent, "");
      Switch s = (Switch)parent;
      Iterator cases = s.getSwitchCases();
      while (cases.hasNext()){
        createOutline((ContainerActivity)cases.next());
      }
      SwitchDefault otherwise = s.getSwitchOtherwise();
      if (otherwise != null){
        createOutline(otherwise);
      }
    }
    // A leaf child still left in a case is wrapped alone in a scope named after it and inserted at
    // position 0; container children are outlined recursively.
    if (parent instanceof SwitchCase){
      SwitchCase s = (SwitchCase)parent;
      Iterator cases = s.getActivities();
      while (cases.hasNext()){
        Activity child = (Activity)cases.next();
        if (child instanceof ContainerActivity)
          createOutline((ContainerActivity)child);
        else {
          Scope newScope = (Scope)createImplementation(Scope.class);
          newScope.createDOMElement(doc, true);
          s.deleteActivity(child);
          newScope.addActivity(child);
          s.insertActivity(0, newScope);
          newScope.setName(isNotNull(child.getName()) ? child.getName() : child.getDOMElement().getTagName());
        }
      }
    }
    if (parent instanceof SwitchDefault){
      SwitchDefault s = (SwitchDefault)parent;
      Iterator cases = s.getActivities();
      while (cases.hasNext()){
        Activity child = (Activity)cases.next();
        if (child instanceof ContainerActivity)
          createOutline((ContainerActivity)child);
        else {
          Scope newScope = (Scope)createImplementation(Scope.class);
          newScope.createDOMElement(doc, true);
          s.deleteActivity(child);
          newScope.addActivity(child);
          s.insertActivity(0, newScope);
          newScope.setName(isNotNull(child.getName()) ? child.getName() : child.getDOMElement().getTagName());
        }
      }
    }
    // In a flow the regrouping step has already wrapped each matchable child in its own scope,
    // because the single-letter pattern never joins two parallel activities.
    if (parent instanceof Flow){
      createAnnotations(doc, parent, "");
      Flow s = (Flow)parent;
      Iterator cases = s.getActivities();
      while (cases.hasNext()){
        Activity child = (Activity)cases.next();
        if (child instanceof ContainerActivity)
          createOutline((ContainerActivity)child);
        else {
          Scope newScope = (Scope)createImplementation(Scope.class);
          newScope.createDOMElement(doc, true);
          s.deleteActivity(child);
          newScope.addActivity(child);
          s.insertActivity(0, newScope);
          newScope.setName(isNotNull(child.getName()) ? child.getName() : child.getDOMElement().getTagName());
        }
      }
    }
    // Both message and alarm branches are outlined, and each gets its annotation in the branch
    // handled just below.
    if (parent instanceof Pick){
      createAnnotations(doc, parent, "");
      Pick s = (Pick)parent;
      ListIterator<OnMessage> onMessageCases = s.getOnMessages().listIterator();
      while (onMessageCases.hasNext()){
        createOutline((ContainerActivity)onMessageCases.next());
      }
      ListIterator<OnAlarm> onAlarmCases = s.getOnAlarms().listIterator();
      while (onAlarmCases.hasNext()){
        createOutline((ContainerActivity)onAlarmCases.next());
      }
    }
    if (parent instanceof OnMessage || parent instanceof OnAlarm){
      createAnnotations(doc, parent, "");
      ContainerActivity s = parent;
      Iterator cases = s.getActivities();
      while (cases.hasNext()){
        Activity child = (Activity)cases.next();
        if (child instanceof ContainerActivity)
          createOutline((ContainerActivity)child);
        else {
          Scope newScope = (Scope)createImplementation(Scope.class);
          newScope.createDOMElement(doc, true);
          s.deleteActivity(child);
          newScope.addActivity(child);
          s.insertActivity(0, newScope);
          newScope.setName(isNotNull(child.getName()) ? child.getName() : child.getDOMElement().getTagName());
        }
      }
    }
    // Each child is cast to a container, relying on the regrouping step having wrapped every leaf,
    // since every letter other than O belongs to some match.
    if (parent instanceof While){
      createAnnotations(doc, parent, "");
      While s = (While)parent;
      Iterator cases = s.getActivities();
      while (cases.hasNext()){
        Activity child = (Activity)cases.next();
        createOutline((ContainerActivity)child);
      }
    }
    if (parent instanceof Sequence ){
      Sequence s = (Sequence)parent;
      Iterator cases = s.getActivities();
      while (cases.hasNext()){
        Activity child = (Activity)cases.next();
        createOutline((ContainerActivity)child);
      }
    }
    // A scope ends the descent: it is annotated, but its children are neither regrouped nor
    // visited.
    if(parent instanceof Scope)
      createAnnotations(doc, parent, "");
  }

  /**
   * Gives the activity an annotation with an analysis, reusing any that already exist, so running
   * the outline twice adds no second annotation or analysis.
   */
  private void createAnnotations(Document doc, Activity activity, String pat){
    Annotation ret; 
    if (activity.getAnnotation() == null){
      ret = (Annotation)createImplementation(Annotation.class);
      ret.createDOMElement(doc, true);
      activity.setAnnotation(ret);
    }
    else{
      ret  = activity.getAnnotation();
    }
    if (ret.getAnalysis() == null){
      Analysis analysis = (Analysis)createImplementation(Analysis.class);
      analysis.createDOMElement(doc, true);
      ret.setAnalysis(analysis);
    }
  }

  /**
   * Writes the whole owner document of the process to the file's absolute path.
   */
  public void saveProcess(File file)
    throws Exception
  {
    XMLHelper.saveDocument(file.getAbsolutePath(), 
                           mBPELProcess.getDOMElement().getOwnerDocument());
  }

  /**
   * Serializes with indenting through the default JAXP transformer; the output stream is left open
   * for the caller.
   */
  public void saveProcess(OutputStream os) throws Exception{
    TransformerFactory tfactory = TransformerFactory.newInstance();
    Transformer serializer = tfactory.newTransformer();
    //Setup indenting to "pretty print"
    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
    serializer.transform(new DOMSource(this.mBPELProcess.getDOMElement().getOwnerDocument()), new StreamResult(os));
  }

  /**
   * Returns the edited in-memory process without writing anything.
   */
  public oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process saveProcess() throws Exception{
    return mBPELProcess;
  }

  /**
   * Builds a model object for the given interface with a new parser on each call.
   */
  private Object createImplementation(Class interfaceClass)
  {
    return new BPELParser(null).createImplementation(interfaceClass);
  }

  //Maps an activity to a one-character mask: assign/empty/copy, invoke, receive, reply or other container
  private String getMaskBit(Activity node){
    // Order matters: assign, empty and copy are tested before the container check, and any leaf
    // not listed falls through to I, so it is grouped and named like an invoke.
    if (node instanceof Assign || node instanceof Empty || node instanceof Copy)
      return ASSIGN_ACTIVITY_MASK;
    if (node instanceof Invoke)
      return INVOKE_ACTIVITY_MASK;
    if (node instanceof Receive)
      return RECIEVE_ACTIVITY_MASK;
    if (node instanceof Reply)
         return REPLY_ACTIVITY_MASK;
    if (node instanceof ContainerActivity){
      return OTHER_ACTIVITY_MASK;
    }
      //Any other leaf activity is treated like an invoke
      return INVOKE_ACTIVITY_MASK;
  }

  /**
   * Appends one letter per activity, so the mask length and indices match the list; an empty list
   * gives an empty mask and no matches.
   */
  private String getActivitiesMask(List<Activity> activities)  {
    String ret = "";
    for (Activity activity: activities){
      String maskbit = getMaskBit(activity);
      ret += maskbit;
    }
    return ret;
  }

  /**
   * False for null and for the empty string, which sends callers to the tag-name fallback.
   */
  private boolean isNotNull(String name){
    boolean retVal;
    if (name == null || name.equals(""))
      retVal = false;
    else
      retVal = true;
    return retVal;
  }
  
  /**
   * Outlines the BPEL file named by the first argument and overwrites that same file with the
   * result.
   */
  public static void main(String[] args) throws Exception {
       if (args.length < 1) {
           System.out.println("Usage: ");
           System.out.println(BpelOutlineGenerator.class.getName() +
                              " <bpelfile>");
           return;
       }
       File file = new File(args[0]);
       BpelOutlineGenerator gen = new BpelOutlineGenerator(file);
       gen.createOutline();
       gen.saveProcess(file);
    }
}
