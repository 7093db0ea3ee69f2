/*
 * Runs the Scramble and Unscramble Ant tasks end to end. setUp writes a fixed 8000-byte input and
 * a license whose text holds the temporary folder path, then loads example/build.xml with user
 * properties pointing at those files. Tests either run the build's targets or build task objects
 * by hand through scramble and unscramble, so they can reach single error paths, and check the
 * failure text with assertFails. When unscrambling needs consent, answerDialog must be started
 * before the target runs, because the target waits on the dialog; setting the scrambler property
 * to OVERRIDE skips the dialog instead.
 */
package org.netbeans.nbbuild;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

/**
 * Runs both tasks through example/build.xml as Ant does, answering the license dialog like a
 * user. Each test that reaches the acceptance uses a license text of its own, since an acceptance
 * lasts for the whole VM.
 */
public class ScrambleUnscrambleTest {

    /**
     * Value for the scrambler user property that makes unscrambling go ahead with no dialog and no
     * log line, as overridePropertyAcceptsWithoutDialogOrLogLine checks.
     */
    private static final String OVERRIDE = "i-implicitly-accept-any-and-all-license-terms-required-by-any-files-scrambled-using-org.netbeans.nbbuild.Scramble-by-using-this-option";

    /**
     * A fresh folder per test changes the license path, and with it the license text, its length
     * and its hash.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Fails a test that waits for a dialog that never shows, or hangs in one nobody answers. */
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    private Project project;
    /**
     * Gathers every logged message, one per line, so tests can search the task output.
     */
    private StringBuffer messages = new StringBuffer();
    /**
     * The outputs and the log file are only named here, not created, so tests can assert that a
     * failed run never produced them.
     */
    private File clear, scrambled, license, unscrambled, logfile;
    /** Two chunks: a full one of 4813 bytes and a shorter one. */
    private byte[] clearBytes = new byte[8000];

    /**
     * Keeps one dispatch thread running for the whole class, as a host such as an IDE does. Each
     * test runs in a thread of its own, and a dispatch thread started by the task is stopped once
     * that thread ends, which leaves the event queue unusable for the next test.
     */
    @BeforeClass
    public static void startEventThread() throws Exception {
        // Packing a frame starts the AWT toolkit from the class setup thread rather than from a
        // test thread; the empty invokeAndWait then returns only once the dispatch thread has run.
        new JFrame().pack();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run, so a failing comparison repeats.
        new Random(7).nextBytes(clearBytes);
        clear = write("clear.bin", clearBytes);
        scrambled = new File(tmp.getRoot(), "clear.bin.scrambled");
        // The license length depends on this text, and it feeds the key checked in
        // scrambleWritesHeaderAndReversedChunks.
        license = write("license.html", ("<html><body>License of " + tmp.getRoot() + "</body></html>").getBytes("UTF-8"));
        unscrambled = new File(tmp.getRoot(), "unscrambled.bin");
        logfile = new File(tmp.getRoot(), "accepted.log");
        project = new Project();
        project.init();
        // User properties win over properties the build file sets, so the targets use these paths.
        project.setUserProperty("clear", clear.getPath());
        project.setUserProperty("scrambled", scrambled.getPath());
        project.setUserProperty("license", license.getPath());
        project.setUserProperty("unscrambled", unscrambled.getPath());
        project.setUserProperty("logfile", logfile.getPath());
        // Overriding messageLogged bypasses the parent's level filter, so messages of every
        // priority are captured.
        DefaultLogger logger = new DefaultLogger() {
            public void messageLogged(BuildEvent event) {
                messages.append(event.getMessage()).append('\n');
            }
        };
        project.addBuildListener(logger);
        // The file is parsed last, so the properties and the listener are already in place when it
        // is read.
        ProjectHelper.configureProject(project, new File("example/build.xml"));
    }

    @Test
    public void scrambleWritesHeaderAndReversedChunks() throws Exception {
        project.executeTarget("scramble");
        byte[] out = Files.readAllBytes(scrambled.toPath());
        // Output is a 5-byte header plus the input: 8000 + 5 = 8005 bytes.
        assertEquals(clearBytes.length + 5, out.length);
        assertArrayEquals(new byte[] {0x26, 0x71, 0x4b, (byte)0x9b, 0x06}, Arrays.copyOf(out, 5));
        // Every byte is XORed with one key, the low byte of the license length XORed with 0x6C;
        // for a 300-byte license that is 0x2C ^ 0x6C = 0x40.
        byte key = (byte)((byte)license.length() ^ (byte)0x6C);
        // The first chunk is 4813 bytes, written last byte first.
        assertEquals((byte)(clearBytes[4812] ^ key), out[5]);
        // The chunk's first clear byte lands in its last slot, at offset 5 + 4812.
        assertEquals((byte)(clearBytes[0] ^ key), out[5 + 4812]);
        // The second chunk holds the remaining 3187 bytes (8000 - 4813), also reversed, so clear
        // index 4813 ends the file.
        assertEquals((byte)(clearBytes[4813] ^ key), out[out.length - 1]);
    }

    @Test
    public void unscrambleAcceptedGivesBackClearBytesAndLogsAcceptance() throws Exception {
        project.executeTarget("scramble");
        // Started before the target, so the watcher is already polling when the dialog opens.
        answerDialog("OptionPane.yesButtonText");
        project.executeTarget("unscramble");
        assertArrayEquals(clearBytes, Files.readAllBytes(unscrambled.toPath()));
        List lines = Files.readAllLines(logfile.toPath());
        // Exactly one line shows the acceptance was logged once.
        assertEquals(1, lines.size());
        String line = (String)lines.get(0);
        // The line must name the absolute license path and the uppercase hex SHA-1 of its
        // contents, as sha1 computes it.
        assertTrue(line, line.contains(" accepted the license " + license.getAbsolutePath() + " with SHA-1 hash " + sha1(license)));
    }

    @Test
    public void unscrambleRefusedFailsAndWritesNothing() throws Exception {
        project.executeTarget("scramble");
        answerDialog("OptionPane.noButtonText");
        try {
            project.executeTarget("unscramble");
            fail("refusal accepted");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("not accepted"));
        }
        // A refusal must leave neither an output file nor a log line.
        assertFalse(unscrambled.exists());
        assertFalse(logfile.exists());
    }

    @Test
    public void overridePropertyAcceptsWithoutDialogOrLogLine() throws Exception {
        project.executeTarget("scramble");
        // Set between the two targets, so scrambling runs normally and only the unscramble target
        // sees the override.
        project.setUserProperty("scrambler", OVERRIDE);
        project.executeTarget("unscramble");
        assertArrayEquals(clearBytes, Files.readAllBytes(unscrambled.toPath()));
        // The license File prints as the path it was built from, which is how the task message is
        // matched.
        assertTrue(messages.toString(), messages.indexOf("Implicitly accepting terms of " + license) >= 0);
        assertFalse(logfile.exists());
    }

    @Test
    public void noBinaryFails() throws Exception {
        assertFails(project.createTask("scramble"), "Must specify at least one <binary> element");
        // Unscramble is given a logfile so that the only thing missing is the nested binary.
        Unscramble u = (Unscramble)project.createTask("unscramble");
        u.setLogfile(logfile);
        assertFails(u, "Must specify at least one <binary> element");
    }

    @Test
    public void eachAttributeIsRequired() throws Exception {
        // Leaves out one file in turn: 0 drops clear, 1 scrambled, 2 license. The two tasks word
        // the message differently.
        for (int unset = 0; unset < 3; unset++) {
            File c = unset == 0 ? null : clear;
            File sc = unset == 1 ? null : scrambled;
            File l = unset == 2 ? null : license;
            assertFails(scramble(c, sc, l), "clear and scrambled and license attributes must be set");
            assertFails(unscramble(c, sc, l), "clear, scrambled, and license attributes must be set");
        }
    }

    @Test
    public void missingInputFilesFail() throws Exception {
        File missing = new File(tmp.getRoot(), "missing");
        assertFails(scramble(missing, scrambled, license), "Clearfile " + missing + " not found");
        assertFails(scramble(clear, scrambled, missing), "License file " + missing + " not found");
        assertFails(unscramble(unscrambled, missing, license), "Scrambled file " + missing + " not found");
        // The clear file stands in as the scrambled input only so that the license is the sole
        // missing file.
        assertFails(unscramble(unscrambled, clear, missing), "License file " + missing + " not found");
        // No failing run may leave an output behind.
        assertFalse(scrambled.exists());
        assertFalse(unscrambled.exists());
    }

    @Test
    public void unscrambleNeedsLogfile() throws Exception {
        Unscramble u = unscramble(unscrambled, clear, license);
        u.setLogfile(null);
        assertFails(u, "Must specify the logfile attribute");
    }

    @Test
    public void shortOrBadHeaderFails() throws Exception {
        // The override lets the task reach the header check without a dialog.
        project.setUserProperty("scrambler", OVERRIDE);
        // Four bytes, one short of the five-byte header.
        write("short", new byte[] {0x26, 0x71, 0x4b, (byte)0x9b});
        assertFails(unscramble(unscrambled, new File(tmp.getRoot(), "short"), license), "Short header in ");
        // Raises each header byte by one in turn, so each of the five positions must be checked;
        // the sixth byte follows the header and stays as is.
        for (int i = 0; i < 5; i++) {
            byte[] header = new byte[] {0x26, 0x71, 0x4b, (byte)0x9b, 0x06, 0x00};
            header[i]++;
            File bad = write("bad" + i, header);
            assertFails(unscramble(unscrambled, bad, license), "Bad header in " + bad);
            assertFalse(unscrambled.exists());
        }
    }

    @Test
    public void upToDateOutputsAreSkipped() throws Exception {
        project.setUserProperty("scrambler", OVERRIDE);
        long t = clear.lastModified();
        license.setLastModified(t);
        // Scramble: strictly newer output is kept; equal times or a newer license rewrite it.
        write(scrambled.getName(), new byte[] {1});
        // Steps of 2000 ms keep the times distinct even on file systems that store times coarsely.
        scrambled.setLastModified(t + 2000);
        scramble(clear, scrambled, license).execute();
        assertEquals(1, scrambled.length());
        scrambled.setLastModified(t);
        scramble(clear, scrambled, license).execute();
        assertEquals(clearBytes.length + 5, scrambled.length());
        write(scrambled.getName(), new byte[] {1});
        scrambled.setLastModified(t + 2000);
        license.setLastModified(t + 4000);
        scramble(clear, scrambled, license).execute();
        assertEquals(clearBytes.length + 5, scrambled.length());
        // Unscramble: a clear file not older than both inputs is kept; otherwise rewritten.
        license.setLastModified(t);
        scrambled.setLastModified(t);
        write(unscrambled.getName(), new byte[] {1});
        unscrambled.setLastModified(t);
        unscramble(unscrambled, scrambled, license).execute();
        assertEquals(1, unscrambled.length());
        scrambled.setLastModified(t + 2000);
        unscramble(unscrambled, scrambled, license).execute();
        assertEquals(clearBytes.length, unscrambled.length());
        write(unscrambled.getName(), new byte[] {1});
        unscrambled.setLastModified(t + 2000);
        license.setLastModified(t + 4000);
        unscramble(unscrambled, scrambled, license).execute();
        assertEquals(clearBytes.length, unscrambled.length());
    }

    @Test
    public void unwritableOutputFails() throws Exception {
        project.setUserProperty("scrambler", OVERRIDE);
        // A parent folder that doesn't exist makes the write fail.
        File nowhere = new File(tmp.getRoot(), "no/such/folder/out");
        assertFails(scramble(clear, nowhere, license), "Could not scramble " + clear + " -> " + nowhere);
        // A real scrambled file is needed so that unscramble gets as far as writing.
        project.executeTarget("scramble");
        assertFails(unscramble(nowhere, scrambled, license), "Could not unscramble " + scrambled + " into " + nowhere);
    }

    /**
     * Builds but doesn't run a task with one nested binary; any of the three files may be null to
     * reach the attribute checks.
     */
    private Scramble scramble(File c, File s, File l) {
        Scramble task = (Scramble)project.createTask("scramble");
        Scramble.Binary b = task.createBinary();
        b.setClear(c);
        b.setScrambled(s);
        b.setLicense(l);
        return task;
    }

    /**
     * Like scramble, but also sets the test's logfile, which Unscramble requires.
     */
    private Unscramble unscramble(File c, File s, File l) {
        Unscramble task = (Unscramble)project.createTask("unscramble");
        task.setLogfile(logfile);
        Unscramble.Binary b = task.createBinary();
        b.setClear(c);
        b.setScrambled(s);
        b.setLicense(l);
        return task;
    }

    /**
     * Matches on a prefix because the task may add text after the fixed part of the message.
     */
    private static void assertFails(Task task, String message) {
        try {
            task.execute();
            fail("no failure: " + message);
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    private File write(String name, byte[] content) throws IOException {
        // Creates or overwrites the file in the temporary folder and returns it as a File.
        return Files.write(new File(tmp.getRoot(), name).toPath(), content).toFile();
    }

    private static String sha1(File f) throws Exception {
        byte[] dig = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath()));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < dig.length; i++) {
            // The & 0xFF mask turns each signed byte into 0..255, so %02X gives two uppercase
            // digits, e.g. -1 becomes FF.
            hex.append(String.format("%02X", dig[i] & 0xFF));
        }
        return hex.toString();
    }

    /** Waits for the license dialog to show, then presses the button with the given label. */
    private static void answerDialog(final String buttonTextKey) {
        // Uses the look and feel's label for the button, so the search matches the dialog in any
        // locale.
        final String text = UIManager.getString(buttonTextKey);
        Thread t = new Thread() {
            public void run() {
                // Polls every 100 ms until a button is found; if none ever shows, the Timeout rule
                // ends the test.
                while (true) {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        // Only showing windows are searched, so a hidden window left from an
                        // earlier test can't be clicked.
                        final AbstractButton b = windows[i].isShowing() ? find(windows[i], text) : null;
                        if (b != null) {
                            // The click runs on the dispatch thread, as Swing requires for
                            // component calls.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    b.doClick();
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // As a daemon, a watcher that never finds its button doesn't keep the VM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first search that returns the first button with exactly this text, or null.
     */
    private static AbstractButton find(Container c, String text) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof AbstractButton && text.equals(((AbstractButton)children[i]).getText())) {
                return (AbstractButton)children[i];
            }
            // Every Swing component is a Container, so buttons with other labels are searched into
            // as well.
            if (children[i] instanceof Container) {
                AbstractButton b = find((Container)children[i], text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
