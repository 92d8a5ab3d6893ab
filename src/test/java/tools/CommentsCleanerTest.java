/*
 * Checks a comment-stripping step by running the repository's build.xml in-process with a
 * temporary path as the dir property, then comparing the rewritten files and the captured Ant log
 * against exact expected text. The helper ant builds a fresh Project for each call and collects
 * all logger output in memory, and write/read move text as UTF-8. A final test calls
 * CommentsCleaner.main directly and reads what it prints.
 */
package tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentsCleanerTest {
    /**
     * Gives each test its own empty directory, deleted after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the repo's build.xml as `ant -Ddir=dir` does and returns what it logged. */
    private String ant(File dir) {
        Project project = new Project();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(new PrintStream(log));
        // Output and error share one buffer so assertions see every message in order.
        logger.setErrorPrintStream(new PrintStream(log));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        // User properties take precedence over property definitions in build.xml, so dir set here
        // wins.
        project.init();
        project.setUserProperty("dir", dir.getPath());
        // build.xml is resolved against the working directory, so tests must run from the
        // repository root.
        ProjectHelper.configureProject(project, new File("build.xml"));
        project.executeTarget(project.getDefaultTarget());
        return log.toString();
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing parents so nested paths like sub/B.java can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void taskCleansEveryJavaFileUnderTheFolder() throws Exception {
        File root = tmp.newFolder("src");
        File a = write(new File(root, "A.java"),
                "/** Javadoc\n * of A\n */\npublic class A { // line\n"
                + "  String s = \"http://x /* y */\"; /* block */\n}\n");
        File b = write(new File(root, "sub/B.java"), "/* multi\n line http://x */\nclass B {}\n// end\n");
        File txt = write(new File(root, "notes.txt"), "keep // this\n");

        String log = ant(root);

        // Comment markers inside the string literal stay, while the trailing space before each
        // removed comment remains.
        assertEquals("\npublic class A { \n  String s = \"http://x /* y */\"; \n}\n", read(a));
        // The closing // end line leaves no newline behind, unlike the one in A.
        assertEquals("\nclass B {}\n", read(b));
        // Only .java files are touched, so the .txt line comment stays.
        assertEquals("keep // this\n", read(txt));
        assertTrue(log, log.contains("begin clearing"));
        assertTrue(log, log.contains("cleaning annotations in file:" + b.getPath()));
        assertTrue(log, log.contains("Total processed files:2 items"));
    }

    @Test
    public void literalsAndLongJavadocSurvive() throws Exception {
        StringBuilder javadoc = new StringBuilder("/**\n");
        // Builds a 300-line Javadoc.
        for (int i = 0; i < 300; i++) javadoc.append(" * line ").append(i).append(" of a long Javadoc\n");
        File foo = write(new File(tmp.getRoot(), "Foo.java"), javadoc + " */\n"
                + "int a = 1; /* x */ int b = 2; /* y */\n"
                + "String e = \"a\\\"b // c\";\n"
                + "char q = '\"'; String t = \"x // y\";\n");

        // Passes a single file rather than a folder as dir.
        ant(foo);

        // The escaped quote and the '"' char literal must not end or start a string, or the //
        // inside the literals would be cut.
        assertEquals("\nint a = 1;  int b = 2; \n"
                + "String e = \"a\\\"b // c\";\n"
                + "char q = '\"'; String t = \"x // y\";\n", read(foo));
    }

    @Test
    public void missingFolderProcessesNothing() {
        // A path that does not exist should finish without error and count zero files.
        String log = ant(new File(tmp.getRoot(), "absent"));
        assertTrue(log, log.contains("Total processed files:0 items"));
    }

    @Test
    public void mainCutsTheTrailingComment() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            CommentsCleaner.main(new String[0]);
        } finally {
            // Restoring in finally keeps later tests printing to the real stream even if main
            // throws.
            System.setOut(out);
        }
        // Splitting on \r?\n handles both Windows and Unix line endings.
        String[] lines = captured.toString("UTF-8").split("\\r?\\n");
        assertEquals("if (entityIds == null || entityIds.isEmpty()) {", lines[1]);
    }
}
