/*
 * Checks BpelOutlineGenerator by building it from a file, a stream, raw bytes or an already parsed
 * Process, running createOutline, and rendering the first activity of the saved process as a
 * "tag:name[children]" string to compare with an expected outline. Small processes are written
 * inline as snippets wrapped in a process element that binds the BPEL namespace as default and
 * declares the bpelx prefix. Other tests check the bpelx annotations added to containers, the
 * Annotated property read by isAnnotated, and output written to a stream, a file or through main.
 */
package oracle.bpa.bpel2bpmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Activity;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.ContainerActivity;
import oracle.tip.tools.ide.bpel.v1.datamodels.parser.model.spec.iface.Process;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class BpelOutlineGeneratorTest
{
  private static final String BPEL = "http://schemas.xmlsoap.org/ws/2003/03/business-process/";
  private static final String BPELX = "http://schemas.oracle.com/bpel/extension";
  /**
   * Resolved against the working directory, so the tests expect to run from the project root.
   */
  private static final File SAMPLE = new File("src/test/resources/order.bpel");
  /**
   * Expected outline of the sample after createOutline: a name follows the colon only when the
   * activity has one, and brackets list a container's activities, so "scope:empty[empty]" is a
   * scope named empty holding an unnamed empty activity.
   */
  private static final String SAMPLE_OUTLINE = "sequence:main["
    + "scope:receiveOrder[sequence[receive:receiveOrder, assign:prepare]], "
    + "scope:checkStock[invoke:checkStock], "
    + "switch:inStock[case[scope:reserve[invoke:reserve]], otherwise[scope:empty[empty]]], "
    + "while:retry[scope:notify[invoke:notify]], "
    + "pick:await[onMessage[scope:empty[empty]], onAlarm[scope:empty[empty]]], "
    + "flow:ship[scope:pack[invoke:pack], scope:bill[invoke:bill]], "
    + "scope:replyOrder[reply:replyOrder]]";

  /**
   * JUnit injects a fresh temporary directory for each test and removes it afterwards.
   */
  @TempDir
  File dir;

  /**
   * Content is pasted in unescaped, so it must be well-formed XML that uses only the default
   * namespace and the bpelx prefix declared here.
   */
  private static byte[] process(String content) {
    return ("<process name='p' xmlns='" + BPEL + "' xmlns:bpelx='" + BPELX + "'>" + content + "</process>")
      .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Puts a bpelx annotation with one analysis property ahead of a one-activity sequence, giving a
   * process that is already marked before createOutline runs.
   */
  private static byte[] annotatedProcess(String name, String value) {
    return process("<bpelx:annotation><bpelx:analysis><bpelx:property name='" + name + "'>" + value +
                   "</bpelx:property></bpelx:analysis></bpelx:annotation><sequence><empty/></sequence>");
  }

  //The first activity of the process as "tag:name[its activities]"
  private static String outline(BpelOutlineGenerator generator) throws Exception {
    return outline(generator.saveProcess().getActivityList().get(0));
  }

  private static String outline(Activity activity) {
    String text = activity.getDOMElement().getLocalName();
    if (!activity.getName().equals(""))
      text += ":" + activity.getName();
    if (activity instanceof ContainerActivity) {
      List<String> children = new ArrayList<>();
      for (Activity child : ((ContainerActivity)activity).getActivityList())
        children.add(outline(child));
      // List.toString joins the rendered children with ", " inside square brackets, giving for
      // example "[assign:a1, invoke:i1]", and "[]" for an empty container; leaves such as
      // "invoke:i1" get no brackets.
      text += children;
    }
    return text;
  }

  private static BpelOutlineGenerator outlinedSample() throws Exception {
    BpelOutlineGenerator generator = new BpelOutlineGenerator(SAMPLE);
    generator.createOutline();
    return generator;
  }

  @Test
  void createOutlineGroupsTheSampleAndAnnotatesItsContainers() throws Exception {
    BpelOutlineGenerator generator = outlinedSample();
    assertEquals(SAMPLE_OUTLINE, outline(generator));
    Document doc = generator.saveProcess().getDOMElement().getOwnerDocument();
    // Every element of these tags, at any depth, must have a bpelx:annotation as its first child
    // node with analysis as that annotation's first child; the tag is the assertion message so a
    // failure names it.
    for (String tag : List.of("switch", "flow", "pick", "onMessage", "onAlarm", "while", "scope")) {
      NodeList elements = doc.getElementsByTagNameNS(BPEL, tag);
      for (int i = 0; i < elements.getLength(); i++) {
        Element annotation = (Element)elements.item(i).getFirstChild();
        assertEquals(BPELX, annotation.getNamespaceURI(), tag);
        assertEquals("annotation", annotation.getLocalName(), tag);
        assertEquals("analysis", annotation.getFirstChild().getLocalName(), tag);
      }
    }
  }

  @Test
  void createOutlineWrapsEachRunInAScopeNamedAfterItsInvokeOrReceive() throws Exception {
    BpelOutlineGenerator generator = new BpelOutlineGenerator(process(
      "<sequence><assign name='a1'/><assign name='a2'/><invoke name='i1'/><assign name='a3'/><assign name='a4'/>" +
      "<invoke name='i2'/><assign name='a5'/><receive name='r1'/><assign name='a6'/></sequence>"));
    generator.createOutline();
    // Trace: a1 and a2 join i1's run, which then takes a3 and a4 until i2 starts the next run; r1
    // likewise starts a third with a6. Each run becomes a scope named after its invoke or receive,
    // holding a sequence.
    assertEquals("sequence[scope:i1[sequence[assign:a1, assign:a2, invoke:i1, assign:a3, assign:a4]], " +
                 "scope:i2[sequence[invoke:i2, assign:a5]], scope:r1[sequence[receive:r1, assign:a6]]]",
                 outline(generator));
    //The parallel activities of a flow each get their own scope, not one sequence
    generator = new BpelOutlineGenerator(process("<flow><assign name='a1'/><invoke name='i1'/></flow>"));
    generator.createOutline();
    assertEquals("flow[scope:a1[assign:a1], scope:i1[invoke:i1]]", outline(generator));
  }

  @Test
  void isAnnotatedReadsTheAnnotatedPropertyInAnyCase() throws Exception {
    BpelOutlineGenerator generator = new BpelOutlineGenerator(new FileInputStream(SAMPLE));
    assertFalse(generator.isAnnotated());
    generator.createOutline();
    assertTrue(generator.isAnnotated());
    // Name and value differ in case from the "annotated" and "false" used elsewhere, so both are
    // matched ignoring case.
    assertTrue(new BpelOutlineGenerator(annotatedProcess("Annotated", "TRUE")).isAnnotated());
  }

  @Test
  void createOutlineSetsAnExistingAnnotatedPropertyToTrue() throws Exception {
    BpelOutlineGenerator generator = new BpelOutlineGenerator(annotatedProcess("annotated", "false"));
    assertFalse(generator.isAnnotated());
    generator.createOutline();
    assertTrue(generator.isAnnotated());
    Element process = generator.saveProcess().getDOMElement();
    // Exactly one property afterwards shows that the existing one was changed rather than a second
    // one added.
    assertEquals(1, process.getElementsByTagNameNS(BPELX, "property").getLength());
  }

  @Test
  void saveProcessWritesTheOutlineToAStream() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    outlinedSample().saveProcess(out);
    // Round trip: the bytes written are parsed again by a new generator and must give the same
    // outline.
    assertEquals(SAMPLE_OUTLINE, outline(new BpelOutlineGenerator(new ByteArrayInputStream(out.toByteArray()))));
  }

  @Test
  void saveProcessHandsBackTheProcessItWasGiven() throws Exception {
    Process process = new BpelOutlineGenerator(SAMPLE).saveProcess();
    BpelOutlineGenerator generator = new BpelOutlineGenerator(process);
    generator.createOutline();
    // A generator built on a Process changes that object in place and hands the same instance
    // back, so the caller's reference shows the outline.
    assertSame(process, generator.saveProcess());
    assertEquals(SAMPLE_OUTLINE, outline(process.getActivityList().get(0)));
  }

  //Also the test of saveProcess(File), which main calls
  @Test
  void mainRewritesTheGivenFileWithItsOutline() throws Exception {
    File file = new File(dir, "order.bpel");
    // Works on a copy in the temporary directory so main does not rewrite the shared sample.
    Files.copy(SAMPLE.toPath(), file.toPath());
    BpelOutlineGenerator.main(new String[] { file.getPath() });
    BpelOutlineGenerator saved = new BpelOutlineGenerator(file);
    assertTrue(saved.isAnnotated());
    assertEquals(SAMPLE_OUTLINE, outline(saved));
  }

  @Test
  void aMissingFileThrows() {
    assertThrows(FileNotFoundException.class, () -> new BpelOutlineGenerator(new File(dir, "missing.bpel")));
  }
}
