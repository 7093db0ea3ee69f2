/*
 * Ant task that restores each scrambled file to its clear form, but only after the user accepts
 * the license tied to it. For each entry, execute checks freshness and hashes the license with
 * SHA-1. That hash names a system property marking acceptance for the rest of the VM. If the
 * property is unset and the scrambler project property lacks the override value, a Swing dialog
 * shows the license, and a yes answer is appended to the logfile before the property is set.
 * Decoding checks Scramble's header and undoes its per-chunk reversal and XOR, and a finally block
 * stops a dispatch thread the dialog started.
 */
package org.netbeans.nbbuild;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Decode a scrambled file and also ask the user to confirm consent to unscrambling.
 */
public class Unscramble extends Task {
    /**
     * Binary entries in creation order; entries are added only by createBinary.
     */
    private List binaries = new LinkedList();
    /**
     * Required: execute fails at once when no logfile is set, even if every entry is already up to
     * date.
     */
    private File logfile = null;

    public static final String README_OR_YOU_MAY_BE_VIOLATING_LICENSE_AGREEMENTS =
        "WARNING: You may not disassemble or otherwise reverse-engineer this class. Doing" +
        " so constitutes a violation of its permitted usage. By examining or" +
        " modifying the code of this class you are implicitly accepting all" +
        " the license terms of any files which may be scrambled using the" +
        " technique embodied in it. This class may be distributed ONLY in" +
        " unmodified binary (compiled) form.";

    public Binary createBinary() {
        Binary b = new Binary();
        binaries.add(b);
        return b;
    }

    public void setLogfile(File logfile) {
        this.logfile = logfile;
    }

    public void execute() throws BuildException {
        if (binaries.size() == 0) {
            throw new BuildException("Must specify at least one <binary> element", location);
        }
        if (logfile == null) {
            throw new BuildException("Must specify the logfile attribute");
        }
        // Remember all threads running before any dialog is shown, so that an
        // event dispatch thread started by this task can be recognized later.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        // Climbs to the top thread group so that the snapshot covers the whole VM, not just this
        // task's group.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // One slot more than the active count, since enumerate fills at most the array's length.
        final Thread[] threads = new Thread[root.activeCount() + 1];
        root.enumerate(threads);
        // One-element array so that the anonymous Runnable can record the dispatch thread and the
        // finally block can read it.
        final Thread[] eventThread = new Thread[] { null };
        try {
            Iterator it = binaries.iterator();
            while (it.hasNext()) {
                final Binary b = (Binary)it.next();
                File clear = b.getClear();
                File scrambled = b.getScrambled();
                final File license = b.getLicense();
                if (clear == null || scrambled == null || license == null) {
                    throw new BuildException("clear, scrambled, and license attributes must be set", location);
                }
                if (!scrambled.exists()) {
                    throw new BuildException("Scrambled file " + scrambled + " not found", location);
                }
                if (!license.exists()) {
                    throw new BuildException("License file " + license + " not found", location);
                }
                // Skips only when clear exists and is at least as new as both the license and the
                // scrambled file; equal timestamps count as up to date here, unlike Scramble's
                // strict check.
                if (clear.exists() && license.lastModified() <= clear.lastModified() && scrambled.lastModified() <= clear.lastModified()) {
                    // Up to date.
                    continue;
                }
                final String hash;
                try {
                    hash = hash(license);
                } catch (IOException ioe) {
                    throw new BuildException("Could not compute hash of license file " + license, ioe, location);
                }
                // The name carries the license hash, so one acceptance covers every entry whose
                // license has identical content in this VM, while any change to the license text
                // asks again.
                String prop = "org.netbeans.nbbuild.Unscramble.accepted." + hash;
                if (System.getProperty(prop) == null) {
                    // License not yet accepted in this VM.
                    if ("i-implicitly-accept-any-and-all-license-terms-required-by-any-files-scrambled-using-org.netbeans.nbbuild.Scramble-by-using-this-option".equals(project.getProperty("scrambler"))) {
                        // Special override, assume it accepted.
                        log("Implicitly accepting terms of " + license);
                    } else {
                        // Ask...
                        final JPanel p = new JPanel();
                        // The panel is built on the calling thread and shown only inside
                        // invokeAndWait, which blocks this thread until the user answers.
                        p.setLayout(new BorderLayout());
                        p.add(new JLabel("Have you read and do you accept and agree to the following license terms?"), BorderLayout.NORTH);
                        JTextPane pane = new JTextPane();
                        pane.setEditorKitForContentType("text/html", new HTMLEditorKit());
                        try {
                            // Loads the license as a page, so HTML markup is rendered through the
                            // editor kit registered above.
                            pane.setPage(license.toURL());
                        } catch (IOException e) {
                            throw new BuildException("Could not load license " + license, e, location);
                        }
                        pane.setEditable(false);
                        JScrollPane scrolly = new JScrollPane(pane);
                        scrolly.setPreferredSize(new Dimension(700, 450));
                        p.add(scrolly, BorderLayout.CENTER);
                        p.add(new JLabel('[' + license.getAbsolutePath() + ']'), BorderLayout.SOUTH);
                        // Array holder that lets the Runnable hand the dialog's answer back to
                        // this thread.
                        final int[] result = new int[1];
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    eventThread[0] = Thread.currentThread();
                                    // Runs on the dispatch thread; recording that thread here lets
                                    // the finally block decide whether this task started it.
                                    result[0] = JOptionPane.showConfirmDialog(null,
                                        p,
                                        "Confirm Acceptance of License",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE);
                                }
                            });
                        } catch (InterruptedException ex) {
                            throw new BuildException(ex, location);
                        } catch (InvocationTargetException ex) {
                            throw new BuildException(ex.getTargetException(), location);
                        }
                        // Closing the dialog counts as refusal just like No, so either one stops
                        // the build.
                        if (result[0] != JOptionPane.YES_OPTION) {
                            throw new BuildException("License " + license + " not accepted", location);
                        }
                        try {
                            // Logged before the property is set, so a failed write leaves the
                            // license unaccepted and the next run asks again.
                            logAcceptance(logfile, license, hash);
                        } catch (IOException ioe) {
                            throw new BuildException("Could not write logfile", ioe, location);
                        }
                        // Marks this license hash accepted for the rest of the VM, including later
                        // entries in this run.
                        System.setProperty(prop, "true");
                        log("Accepted license: " + license);
                    }
                }
                log("Unscrambling " + scrambled + " into " + clear);
                try {
                    InputStream is = new FileInputStream(scrambled);
                    try {
                        OutputStream os = new FileOutputStream(clear);
                        try {
                            // Poor man's encryption:
                            // - reverse byte order within each buffer read
                            // - xor each byte with 0x6C xored with the lower byte of
                            //   # of bytes of license file
                            final int BUFSIZ = 4813;
                            byte[] buf = new byte[BUFSIZ];
                            // First check the scrambled data's header:
                            if (is.read(buf, 0, 5) != 5) {throw new BuildException("Short header in " + scrambled, location);}
                            if (buf[0] != (byte)0x26 || buf[1] != (byte)0x71 || buf[2] != (byte)0x4b || buf[3] != (byte)0x9b || buf[4] != (byte)0x06) {
                                throw new BuildException("Bad header in " + scrambled, location);
                            }
                            // Header was OK. Now read the rest.
                            byte[] obuf = new byte[buf.length];
                            // Same key as Scramble, so decoding gives back the original only when
                            // the license length is unchanged modulo 256.
                            byte key = (byte)((byte)license.length() ^ (byte)0x6C);
                            int reads;
                            while ((reads = is.read(buf)) != -1) {
                                for (int i = 0; i < reads; i++) {
                                    // XOR and reversal each undo themselves, so repeating
                                    // Scramble's step on the same chunk restores it; e.g. stored
                                    // c^k, b^k, a^k comes back as a, b, c.
                                    obuf[reads - i - 1] = (byte)(buf[i] ^ key);
                                }
                                os.write(obuf, 0, reads);
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                } catch (BuildException be) {
                    // A short or bad header leaves an empty output, which would be taken as up to date.
                    clear.delete();
                    throw be;
                } catch (IOException ioe) {
                    // Removes a partial clear file so that it is not later taken as up to date.
                    if (clear.exists()) {
                        clear.delete();
                    }
                    throw new BuildException("Could not unscramble " + scrambled + " into " + clear, ioe, location);
                }
            }
        } finally {
            // An event thread that is missing from the snapshot taken before the loop was started
            // by this task's dialog; a thread that was already running is left alone.
            if (eventThread[0] != null && !Arrays.asList(threads).contains(eventThread[0])) {
                // This task started the event dispatch thread; stop it once the
                // calling thread has finished.
                final Thread thr = Thread.currentThread();
                new Thread() {
                    public void run() {
                        try {
                            // Waits until the thread that ran execute has ended before stopping
                            // the dispatch thread.
                            thr.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        eventThread[0].stop(); // harsh, but nothing else is expected to run on a dispatch thread started here
                    }
                }.start();
            }
        }
    }

    /**
     * Returns the SHA-1 of the file's bytes as 40 uppercase hex digits; a missing algorithm is
     * rethrown as an IOException, so callers handle a single failure type.
     */
    private String hash(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
        InputStream is = new FileInputStream(file);
        try {
            byte[] buf = new byte[4096];
            int reads;
            while ((reads = is.read(buf)) != -1) {
                md.update(buf, 0, reads);
            }
        } finally {
            is.close();
        }
        byte[] dig = md.digest();
        // Convert the digest to an uppercase hex string:
        StringBuffer hash = new StringBuffer(dig.length * 2);
        char[] digits = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        for (int i = 0; i < dig.length; i++) {
            // Maps the signed byte to 0..255; e.g. -1 becomes 255 and prints as FF, and 10 prints
            // as 0A.
            int x = (dig[i]+256)%256;
            hash.append(digits[x / 16]);
            hash.append(digits[x % 16]);
        }
        return hash.toString();
    }

    /**
     * Appends one UTF-8 line with the time in US long-date, full-time format, the user.name
     * property, the license's absolute path and its hash.
     */
    private void logAcceptance(File logFile, File licenseFile, String hash) throws IOException {
        StringBuffer line = new StringBuffer();
        line.append("On ");
        line.append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL, Locale.US).format(new Date()));
        line.append(" the user ");
        line.append(System.getProperty("user.name"));
        line.append(" accepted the license ");
        line.append(licenseFile.getAbsolutePath());
        line.append(" with SHA-1 hash ");
        line.append(hash);
        line.append('\n');
        // The true flag opens the file for appending, so earlier acceptances stay in the log.
        OutputStream os = new FileOutputStream(logFile.getAbsolutePath(), true);
        try {
            os.write(line.toString().getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    /**
     * Holds one entry's three files; execute requires all three to be set and requires scrambled
     * and license to exist.
     */
    public class Binary {
        private File clear = null, scrambled = null, license = null;

        public Binary() {}

        public File getClear() {
            return clear;
        }

        public void setClear(File clear) {
            this.clear = clear;
        }

        public File getScrambled() {
            return scrambled;
        }

        public void setScrambled(File scrambled) {
            this.scrambled = scrambled;
        }

        public File getLicense() {
            return license;
        }

        public void setLicense(File license) {
            this.license = license;
        }

    }

}
