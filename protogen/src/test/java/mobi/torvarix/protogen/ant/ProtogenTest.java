/*
 * Loads example/build.xml into an Ant Project and runs its targets in-process, sending output into
 * a temporary folder through the out property, then checks the generated files. The Java and C++
 * targets are checked for file layout and content, the debug attribute for a kept temp directory,
 * a generator error for a failed build with its message printed, and an unknown language for a
 * BuildException. Tests that change a task attribute do so after the build file is parsed and
 * before the target runs.
 */
package mobi.torvarix.protogen.ant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs example/build.xml as Ant runs it, with the generator stand-in from stubs/ on the classpath. */
public class ProtogenTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File out;
  private Project project;

  @Before
  public void configure() throws IOException {
    // a space in the path, as in "My Documents"
    out = tmp.newFolder("out dir");
    project = new Project();
    project.init();
    // Resolved against the working directory, so the test must run from a folder next to example.
    File buildFile = new File("../example/build.xml").getAbsoluteFile();
    // surefire's basedir system property would stand in for the build file's own
    project.setBasedir(buildFile.getParent());
    // A user property takes precedence over any value the build file sets for out.
    project.setUserProperty("out", out.getAbsolutePath());
    ProjectHelper.configureProject(project, buildFile);
  }

  private void setAttribute(String target, String name, String value) {
    // Sets an attribute on the first task of the target through its RuntimeConfigurable, which Ant
    // applies when it configures the task during execution, so this must come before
    // executeTarget.
    project.getTargets().get(target).getTasks()[0].getRuntimeConfigurableWrapper().setAttribute(name, value);
  }

  private String read(String path) throws IOException {
    return new String(Files.readAllBytes(new File(out, path).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void javaTargetWritesPackageDirsAndRemovesTempDir() throws IOException {
    project.executeTarget("java");
    // Each message file sits in the directory of its package and starts with a matching package
    // line.
    for (String name : new String[] {"Login", "LoginResult", "Status"}) {
      assertTrue(name, read("java/com/example/auth/msg/" + name + ".java").startsWith("package com.example.auth.msg;"));
    }
    assertTrue(read("java/com/example/auth/proto/Auth.java").contains("com.example.auth.msg.LoginResult.class"));
    assertTrue(read("java/com/example/auth/proto/AuthTag.java").startsWith("package com.example.auth.proto;"));
    // Without debug, the temporary directory is removed.
    assertFalse(new File(out, "temp-java").exists());
  }

  @Test
  public void cppTargetWritesThreeDirsWithoutOutDir() throws IOException {
    project.executeTarget("cpp");
    // Output is split into msg, enum and proto under cpp, and each file opens one namespace per
    // part of its package.
    assertTrue(read("cpp/msg/Login.hpp").contains("namespace example {\nnamespace auth {\nnamespace msg {"));
    assertTrue(read("cpp/enum/Status.hpp").contains("namespace msg {"));
    assertTrue(read("cpp/enum/Status.cpp").contains("StatusName("));
    assertTrue(read("cpp/proto/Auth.hpp").contains("namespace proto {"));
    assertTrue(read("cpp/proto/Auth.cpp").contains("Auth::messageName("));
  }

  @Test
  public void debugKeepsTempDirWithNestedLines() throws IOException {
    setAttribute("java", "debug", "true");
    project.executeTarget("java");
    // With debug, the temp directory stays, and its props.cgp holds the data and option lines.
    List<String> cgp = Files.readAllLines(new File(out, "temp-java/props.cgp").toPath(), StandardCharsets.UTF_8);
    assertTrue(cgp.toString(), cgp.contains("data:author=example"));
    assertTrue(cgp.toString(), cgp.contains("option:verbose=true"));
  }

  /**
   * The timeout makes a stalled build fail the test instead of hanging it.
   */
  @Test(timeout = 60000)
  public void generatorErrorLongerThanPipeFailsBuild() throws IOException {
    StringBuilder line = new StringBuilder("table");
    // Builds one definition line of at least 1 << 21, that is 2097152, characters, which the
    // generator rejects as an unknown line.
    while (line.length() < 1 << 21) {
      line.append(" column");
    }
    File def = new File(out, "long.def");
    Files.write(def.toPath(), line.toString().getBytes(StandardCharsets.UTF_8));
    setAttribute("java", "defFile", def.getPath());
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures standard output so the generator's message can be checked after the build fails.
    System.setOut(new PrintStream(printed, true));
    try {
      project.executeTarget("java");
      fail("generator error ignored");
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("exit code 1"));
    } finally {
      // Restored in finally so that a failure here does not leave later tests printing into the
      // capture.
      System.setOut(stdout);
    }
    assertTrue(printed.toString("UTF-8").contains("long.def:1: unknown line: table column"));
  }

  @Test
  public void unsupportedLanguageFails() {
    setAttribute("java", "language", "cobol");
    try {
      project.executeTarget("java");
      fail("cobol accepted");
    } catch (BuildException e) {
      // The build failure names the rejected language.
      assertTrue(e.getMessage(), e.getMessage().contains("cobol"));
    }
  }
}
