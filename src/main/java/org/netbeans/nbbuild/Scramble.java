/*
 * Ant task that writes each configured clear file into a scrambled copy that Unscramble turns
 * back, given a license file of the same length. Ant calls createBinary once per nested binary
 * element and fills the returned Binary through its setters before execute runs. execute walks the
 * entries in order and skips any whose output is newer than both inputs. The output is a fixed
 * five-byte header, then the input in buffer-sized chunks, each reversed and XORed with a key
 * taken from the license file's length.
 */
package org.netbeans.nbbuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Encode a binary file so that it is not trivially recoverable.
 */
public class Scramble extends Task {
    /**
     * Binary entries in the order Ant created them; entries are added only through createBinary.
     */
    private List binaries = new LinkedList();
    
    public static final String README_OR_YOU_MAY_BE_VIOLATING_LICENSE_AGREEMENTS =
        "WARNING: You may not disassemble or otherwise reverse-engineer this class. Doing" +
        " so constitutes a violation of its permitted usage. By examining or" +
        " modifying the code of this class you are implicitly accepting all" +
        " the license terms of any files which may be scrambled using the" +
        " technique embodied in it. This class may be distributed ONLY in" +
        " unmodified binary (compiled) form.";
    
    /**
     * Ant calls this for each nested binary element and then sets clear, scrambled and license on
     * the returned object, so the entry is in the list before its attributes are known.
     */
    public Binary createBinary() {
        Binary b = new Binary();
        binaries.add(b);
        return b;
    }
    
    public void execute() throws BuildException {
        if (binaries.size() == 0) {
            throw new BuildException("Must specify at least one <binary> element", location);
        }
        Iterator it = binaries.iterator();
        while (it.hasNext()) {
            Binary b = (Binary)it.next();
            File clear = b.getClear();
            File scrambled = b.getScrambled();
            File license = b.getLicense();
            if (clear == null || scrambled == null || license == null) {
                throw new BuildException("clear and scrambled and license attributes must be set", location);
            }
            if (!clear.exists()) {
                throw new BuildException("Clearfile " + clear + " not found", location);
            }
            if (!license.exists()) {
                throw new BuildException("License file " + license + " not found", location);
            }
            // The comparisons are strict, so an output with the same timestamp as either input is
            // rebuilt; touching the license also forces rescrambling, because the key depends on
            // it.
            if (scrambled.exists() && scrambled.lastModified() > clear.lastModified() && scrambled.lastModified() > license.lastModified()) {
                // Up to date.
                continue;
            }
            log("Scrambling " + clear + " into " + scrambled);
            try {
                InputStream is = new FileInputStream(clear);
                try {
                    OutputStream os = new FileOutputStream(scrambled);
                    try {
                        // Poor man's encryption:
                        // - write a fixed five-byte header
                        // - reverse byte order within each buffer read
                        // - xor each byte with 0x6C xored with the lower byte of
                        //   # of bytes of license file
                        // (Unscrambling is performed by Unscramble.)
                        byte[] header = new byte[] {0x26, 0x71, 0x4b, (byte)0x9b, 0x06};
                        // Unscramble checks these exact five bytes before decoding and rejects any
                        // file that lacks them.
                        os.write(header);
                        // Unscramble uses the same buffer size after reading the header, so both
                        // sides reverse the same chunks as long as each read fills the buffer.
                        final int BUFSIZ = 4813;
                        byte[] buf = new byte[BUFSIZ];
                        byte[] obuf = new byte[buf.length];
                        // Only the low byte of the license length counts; e.g. a 300-byte license
                        // (0x12C) gives 0x2C ^ 0x6C = 0x40, and a 44-byte license gives the same
                        // key.
                        byte key = (byte)((byte)license.length() ^ (byte)0x6C);
                        int reads;
                        while ((reads = is.read(buf)) != -1) {
                            for (int i = 0; i < reads; i++) {
                                // Byte i goes to position reads-1-i, so a read of a, b, c is
                                // written as c^key, b^key, a^key; only the first reads bytes of
                                // obuf are valid.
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
            } catch (IOException ioe) {
                // Removes a partial output so that a later run does not treat it as up to date.
                if (scrambled.exists()) {
                    scrambled.delete();
                }
                throw new BuildException("Could not scramble " + clear + " -> " + scrambled, ioe, location);
            }
        }
    }
    
    public class Binary {
        
        private File clear, scrambled, license;
        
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
