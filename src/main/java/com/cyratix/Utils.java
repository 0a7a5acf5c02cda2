package com.cyratix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Helpers shared by the providers, the parsers and the policy export.
 */
public class Utils {
    private static final String WORKING_DIR = ".app-policy-editor";

    /**
     * A folder below the program's working folder in the user's home, created when missing.
     */
    public static File getWorkingDir(String name) {
        File dir = getWorkingFile(name);
        dir.mkdirs();
        return dir;
    }

    /**
     * A file in the program's working folder in the user's home; the folder is created when
     * missing.
     */
    public static File getWorkingFile(String name) {
        File dir = new File(System.getProperty("user.home"), WORKING_DIR);
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * True when the file runs as aapt, that is "aapt version" exits with 0.
     */
    public static boolean runAaptTool(File aaptTool) {
        try {
            return 0 == ProcessUtils.runCmd(new String[]{aaptTool.getAbsolutePath(), "version"}, new StringBuilder());
        } catch (Exception e) {
            System.out.println("aapt " + aaptTool + " did not run: " + e.getMessage());
            return false;
        }
    }

    /**
     * Two hex digits a byte, with the separator between bytes; none when it is null.
     */
    public static String bytesToHexString(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && null != separator) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * The codesign program found on PATH, or the plain macOS path when none is.
     */
    public static File getCodesignTool() {
        String path = System.getenv("PATH");
        if (null != path) {
            for (String dir : path.split(File.pathSeparator)) {
                File f = new File(dir, "codesign");
                if (f.canExecute()) {
                    return f;
                }
            }
        }
        return new File("/usr/bin/codesign");
    }

    public static String fromStream(InputStream is) throws IOException {
        return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The policy JSON compressed with zlib and Base64-encoded.
     */
    public static String encodePolicy(String json) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStream os = new DeflaterOutputStream(bytes);
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.close();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The reverse of encodePolicy. Text that is not Base64 or not compressed throws unchecked.
     */
    public static String decodePolicy(String encoded) {
        try {
            byte[] bytes = Base64.getDecoder().decode(encoded.trim());
            return fromStream(new InflaterInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
