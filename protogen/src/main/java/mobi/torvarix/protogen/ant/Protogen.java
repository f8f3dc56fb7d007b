/*
 * Generates source files by running an external generator program, driven from an Ant build.
 * execute creates the output and temp directories, then createCGPFile writes a props.cgp settings
 * file into the temp directory. exportProtogenBinary then picks a generator executable from the
 * classpath by OS name and architecture, copies it next to props.cgp and marks it executable.
 * runCommand runs it with the settings file path. Nested cgp, data and option elements are
 * appended to props.cgp after the language-specific lines. The temp directory is removed before
 * the exit code is checked, unless debug is set.
 */
package mobi.torvarix.protogen.ant;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Chmod;

public class Protogen extends Task {

  /**
   * Written unchanged into props.cgp as the source line.
   */
  private String defFile;
  private File outDir;
  private File outMessageDir;
  private File outEnumDir;
  private File outProtocolDir;
  private File tempDir;
  private String language;
  private String msgPackage;
  private String protoPackage;
  /**
   * Any non-null value keeps the temp directory after the run.
   */
  private String debug;

  /**
   * Filled by the createCgp, createData and createOption factories, in the order the nested
   * elements appear.
   */
  private List<Arg> args = new ArrayList<Arg>(10);


  /**
   * Overwrites dst with the whole of src through a single channel transfer of src.length() bytes;
   * open or copy errors become BuildException.
   */
  private static void copyFile(File src, File dst) {
    FileInputStream is = null;
    FileOutputStream os = null;
    try {
      is = new FileInputStream(src);
      os = new FileOutputStream(dst, false);

      is.getChannel().transferTo(0, src.length(), os.getChannel());
    } catch (FileNotFoundException e) {
      throw new BuildException(e);
    } catch (IOException e) {
      throw new BuildException(e);
    } finally {
      if (is != null) try {is.close();} catch (IOException ignored){}
      if (os != null) try {os.close();} catch (IOException ignored){}
    }
  }

  /**
   * Deletes only plain files directly inside dir, logging each one, and leaves subdirectories
   * alone; the first failed delete aborts with BuildException.
   */
  private static void clearDir(File dir) {
    for (File file : dir.listFiles()) {
      if (file.isFile()) {
        System.out.println("Delete " + file.getName());
        if (!file.delete()) {
          throw new BuildException("Unable to delete file: " + file.getAbsolutePath());
        }
      }
    }
  }

  /**
   * Null entries are skipped, so optional directories can be passed straight through. An existing
   * directory is not recreated, but its top-level files are deleted, so each run starts from an
   * emptied output directory.
   */
  private static void createDir(File... dirs) {
    for (File dir : dirs) {
      if (dir == null) continue;
      if (dir.exists()) {
        clearDir(dir);
      }
      if (!dir.exists() && !dir.mkdirs()) {
        throw new BuildException("Unable to create directory: " + dir.getAbsolutePath());
      }
    }
  }

  /**
   * Returns false when no resource with that name is found, and true after copying it byte by byte
   * to destination; write failures become BuildException.
   */
  private static boolean exportInnerFile(String name, File destination) {
    OutputStream out = null;
    InputStream is = null;
    try {
      // Look next to this class first, then fall back to the system class loader
      is = Protogen.class.getResourceAsStream(name);
      if (is == null) {
        is = ClassLoader.getSystemResourceAsStream(name);
      }
      if (is == null) return false;

      out = new BufferedOutputStream(new FileOutputStream(destination));
      int b;
      while ((b = is.read()) >= 0)
        out.write(b);
      return true;
    } catch (IOException e) {
      throw new BuildException("Unable to create file: " + destination.getAbsolutePath(), e);
    } finally {
      if (is != null) try {is.close();} catch (IOException ignored){}
      if (out != null) try {out.close();} catch (IOException ignored){}
    }
  }

  /**
   * Writes tempDir/props.cgp as key=value lines. language must be set, because equalsIgnoreCase is
   * called on it, and the Java branch also needs msgPackage. Any language other than java or c++
   * (case-insensitive) aborts the build.
   */
  private void createCGPFile() {
    PrintWriter cgpFileWriter = null;
    try {
      cgpFileWriter = new PrintWriter(new FileWriter(new File(tempDir, "props.cgp")));
      cgpFileWriter.println("source=" + defFile);

      if (language.equalsIgnoreCase("java")) {

        cgpFileWriter.println("message.template=java-message.tmpl");
        cgpFileWriter.println("protocol.template=java-proto.tmpl");
        cgpFileWriter.println("protocol.template=java-proto-tag.tmpl");
        cgpFileWriter.println("enum.template=java-enum.tmpl");

        cgpFileWriter.println("out.extension=java");
        cgpFileWriter.println("out.extension=java");

        cgpFileWriter.println("out.protocol.suffix=");
        cgpFileWriter.println("out.protocol.suffix=Tag");

        // The package maps to nested directories under outDir; for example "a.b.c" becomes
        // outDir/a/b/c.
        File pkgDir = new File(outDir, msgPackage.replace('.', File.separatorChar));
        createDir(pkgDir);
        cgpFileWriter.println("out.message.dir=" + pkgDir.getAbsolutePath());
        cgpFileWriter.println("out.enum.dir=" + pkgDir.getAbsolutePath());

        // Without a protocol package, protocol output goes into the message package directory,
        // because pkgDir is left unchanged. The field itself is overwritten, so later runs of the
        // same task see it as set.
        if (protoPackage == null) {
          protoPackage = msgPackage;
        } else {
          pkgDir = new File(outDir, protoPackage.replace('.', File.separatorChar));
          createDir(pkgDir);
        }

        cgpFileWriter.println("out.protocol.dir=" + pkgDir.getAbsolutePath());

        cgpFileWriter.println("data:msg.package=" + msgPackage);
        cgpFileWriter.println("data:proto.package=" + protoPackage);

      } else if (language.equalsIgnoreCase("c++")) {

        cgpFileWriter.println("message.template=cpp-message-hpp.tmpl");
        cgpFileWriter.println("protocol.template=cpp-proto-hpp.tmpl");
        cgpFileWriter.println("protocol.template=cpp-proto-cpp.tmpl");
        cgpFileWriter.println("enum.template=cpp-enum-hpp.tmpl");
        cgpFileWriter.println("enum.template=cpp-enum-cpp.tmpl");

        cgpFileWriter.println("out.extension=hpp");
        cgpFileWriter.println("out.extension=cpp");

        // Each C++ output directory is optional; a directory line is written and the directory
        // emptied only when that directory was given.
        if (outDir != null) {
          createDir(outDir);
          cgpFileWriter.println("out.dir=" + outDir.getAbsolutePath());
        }
        if (outMessageDir != null) {
          createDir(outMessageDir);
          cgpFileWriter.println("out.message.dir=" + outMessageDir.getAbsolutePath());
        }
        if (outEnumDir != null) {
          createDir(outEnumDir);
          cgpFileWriter.println("out.enum.dir=" + outEnumDir.getAbsolutePath());
        }
        if (outProtocolDir != null) {
          createDir(outProtocolDir);
          cgpFileWriter.println("out.protocol.dir=" + outProtocolDir.getAbsolutePath());
        }
        if (protoPackage == null) {
          protoPackage = msgPackage;
        }

        printNamespace(cgpFileWriter, "data:namespacemsg:", msgPackage);
        printNamespace(cgpFileWriter, "data:namespaceenum:", msgPackage);
        printNamespace(cgpFileWriter, "data:namespaceprt:", protoPackage);
      } else {
        throw new BuildException("Unsupported language requested: " + language);
      }

      // User-supplied entries come last, each written as prefix + name=value.
      for (Arg arg : args) {
        cgpFileWriter.print(arg.prefix);
        cgpFileWriter.print(arg.name);
        cgpFileWriter.print('=');
        cgpFileWriter.println(arg.value);
      }

    } catch (IOException e) {
      throw new BuildException(e.getMessage(), e);
    } finally {
      if (cgpFileWriter != null) cgpFileWriter.close();
    }
  }

  /**
   * Splits pkg on dots and writes one numbered line per part starting at 1; for example prefix
   * "data:namespacemsg:" and "a.b" give data:namespacemsg:1=a and data:namespacemsg:2=b. An empty
   * pkg writes nothing.
   */
  static void printNamespace(PrintWriter pw, String prefix, String pkg) {
    int i = 1;
    StringTokenizer stk = new StringTokenizer(pkg, ".");
    while (stk.hasMoreTokens())
      pw.println(prefix + (i++) + '=' + stk.nextToken());
  }

  /**
   * Returns null when the system properties are missing, when no OS/arch rule matches, or when
   * neither the specific resource nor the generic one exists. null makes execute fail with "not
   * supported".
   */
  private File exportProtogenBinary() {
    String os = System.getProperty("os.name");
    System.out.println("OS Name = " + os);

    String arch = System.getProperty("os.arch");
    System.out.println("OS Arch = " + arch);
    if (os == null || arch == null) return null;

    os = os.trim().toLowerCase();
    arch = arch.trim().toLowerCase();

    String binFileName = null;
    // Rules are checked in order and the first match wins; for example os.name "Linux" with
    // os.arch "amd64" misses the i386 rule and matches "64", which selects linux64.
    if (os.contains("windows") && arch.equals("x86")) {
      binFileName = "windows32.exe";
    } else if (os.contains("sunos") && arch.equals("sparc")) {
      binFileName = "sunossparc";
    } else if (os.contains("sunos") && arch.equals("x86")) {
      binFileName = "sunos64";
    } else if (os.contains("linux") && arch.contains("i386")) {
      binFileName = "linux32";
    } else if (os.contains("linux") && arch.contains("64")) {
      binFileName = "linux64";
    } else if (os.contains("mac os") && arch.contains("i386")) {
      binFileName = "macos32";
    } else if (os.contains("mac os") && arch.contains("x86_64")) {
      binFileName = "macos64";
    }

    if (binFileName != null) {
      File execFile = new File(tempDir, binFileName);
      // A generic resource named protogen is used when the platform-specific one is absent.
      if (!exportInnerFile(binFileName, execFile) &&
          !exportInnerFile("protogen", execFile))
        return null;

      Chmod chmod = new Chmod();
      // Chmod is a standalone task instance here and needs some Project before execute.
      chmod.setProject(new Project());
      chmod.setFile(execFile);
      chmod.setPerm("ugo+rx");
      chmod.execute();

      return execFile;
    } else {
      return null;
    }
  }

  /**
   * Echoes the process output line by line and returns its exit code once the output is exhausted.
   */
  private static int runCommand(String... command) {

    try {
      // stderr joins stdout, so that neither pipe fills up while the other is read
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();

      BufferedReader in = null, err = null;
      try {
        err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String linein, lineerr = null;
        // Because of the short-circuit ||, err is only read after stdout returns null.
        while ((linein = in.readLine()) != null || (lineerr = err.readLine()) != null) {
          if (linein != null) {
            System.out.println(linein);
          }
          if (lineerr != null) {
            System.err.println(lineerr);
          }
        }
      } finally {
        if (err != null) try {
          err.close();
        } catch (IOException ignored) {
        }
        if (in != null) try {
          in.close();
        } catch (IOException ignored) {
        }
      }

      // Reached only after the output has been read to the end, so this waits for the process to
      // finish.
      return p.waitFor();
    } catch (IOException e) {
      throw new BuildException(e.getMessage(), e);
    } catch (InterruptedException e) {
      throw new BuildException(e.getMessage(), e);
    }
  }

  @Override
  public void execute() throws BuildException {
    if (tempDir == null) tempDir = new File("temp");

    createDir(outDir, tempDir);

    createCGPFile();
    File execFile = exportProtogenBinary();
    if (execFile == null) {
      throw new BuildException("Your system architecture is not supported");
    }

    // Builds the same path that exportProtogenBinary wrote to, plus the props.cgp written by
    // createCGPFile.
    int exitCode = runCommand(tempDir.getAbsolutePath() + File.separatorChar + execFile.getName(),
        tempDir.getAbsolutePath() + File.separatorChar + "props.cgp");

    // Cleanup runs before the exit code is checked, so temp files are removed even when generation
    // fails. tempDir.delete() returns false without an error if subdirectories remain.
    if (debug == null) {
      clearDir(tempDir);
      tempDir.delete();
    } else {
      System.out.println("DEBUG: Temp files leaved in " + tempDir);
    }
    if (exitCode != 0) {
      throw new BuildException("Protocol generator failed with exit code " + exitCode);
    }

    System.out.println("Protocol generation finished");
  }

  public void setDefFile(String defFile) {
    this.defFile = defFile;
  }

  public void setOutDir(File outDir) {
    this.outDir = outDir;
  }

  public void setOutMessageDir(File outMessageDir) {
    this.outMessageDir = outMessageDir;
  }

  public void setOutEnumDir(File outEnumDir) {
    this.outEnumDir = outEnumDir;
  }

  public void setOutProtocolDir(File outProtocolDir) {
    this.outProtocolDir = outProtocolDir;
  }

  public void setTempDir(File tempDir) {
    this.tempDir = tempDir;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setMsgPackage(String msgPackage) {
    this.msgPackage = msgPackage;
  }

  public void setProtoPackage(String protoPackage) {
    this.protoPackage = protoPackage;
  }

  public void setDebug(String debug) {
    this.debug = debug;
  }

  /**
   * Ant calls create methods for nested elements; this one adds entries with no prefix, which are
   * written as plain props.cgp keys.
   */
  public Arg createCgp() {
    Arg arg = new Arg("");
    args.add(arg);
    return arg;
  }

  public Arg createData() {
    Arg arg = new Arg("data:");
    args.add(arg);
    return arg;
  }

  public Arg createOption() {
    Arg opt = new Arg("option:");
    args.add(opt);
    return opt;
  }

  /**
   * One nested name/value element; the prefix is fixed by the factory that created it ("", "data:"
   * or "option:").
   */
  public static class Arg {
    private String name;
    private String value;
    private String prefix;

    public Arg(String prefix) {
      this.prefix = prefix;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setValue(String value) {
      this.value = value;
    }

  }
}
