/*
 * Builds app archives on disk for tests. apk writes a manifest and icon into a fresh folder and
 * packs them with aapt against a small framework package built once. Given an alias, it signs the
 * result with jarsigner using that alias's keystore, which certThumbprint also reads, so the two
 * agree. ipa writes its zip entries by hand, with a minimal Mach-O executable that may embed one
 * CodeDirectory. The work folder, framework package and keystores are made on first use and
 * reused, and every external tool goes through run, which throws on failure.
 */
package com.cyratix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Makes the tests' apps: APKs packed by aapt and signed by the JDK's keytool and jarsigner, and
 * .ipa files whose executable carries a code signature super-blob.
 */
public class SampleApps {
    public static final File AAPT = new File("/usr/bin/aapt");
    private static final String PASSWORD = "secret";
    private static File sWorkDir;

    /**
     * An APK of the package signed by the key of the alias, or unsigned when the alias is null.
     */
    public static File apk(File dir, String fileName, String packageName, String label, String alias) throws Exception {
        File work = Files.createTempDirectory(workDir().toPath(), "apk").toFile();
        write(new File(work, "app/AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionCode=\"7\"><application android:label=\"" + label + "\" android:icon=\"@drawable/icon\"/></manifest>");
        new File(work, "app/res/drawable").mkdirs();
        // aapt has to resolve the manifest's @drawable/icon, so an 8x8 PNG is written under
        // res/drawable before packaging.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(work, "app/res/drawable/icon.png"));
        File framework = framework();
        File apk = new File(dir, fileName);
        // When unsigned, aapt writes straight to the destination. When signed, aapt writes
        // unsigned.apk in the work folder and jarsigner's -signedjar puts the signed copy at the
        // destination.
        File unsigned = null == alias ? apk : new File(work, "unsigned.apk");
        run(AAPT.getPath(), "package", "-f", "-M", work + "/app/AndroidManifest.xml", "-S", work + "/app/res", "-I", framework.getPath(), "-F", unsigned.getPath());
        if (null != alias) {
            // The keystore is made on first use of the alias and then reused, so a later
            // certThumbprint of that alias describes this signer.
            run(jdkTool("jarsigner"), "-keystore", keystore(alias).getPath(), "-storepass", PASSWORD, "-signedjar", apk.getPath(), unsigned.getPath(), alias);
        }
        return apk;
    }

    /**
     * The SHA-1 of the alias's certificate, in the hex digits a certificate id is written in.
     */
    public static String certThumbprint(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream is = new FileInputStream(keystore(alias))) {
            keyStore.load(is, PASSWORD.toCharArray());
        }
        // SHA-1 over the DER-encoded certificate: 20 bytes, given as 40 upper-case hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(keyStore.getCertificate(alias).getEncoded());
        return HexFormat.of().withUpperCase().formatHex(digest);
    }

    /**
     * An .ipa of the app whose executable is signed, with a CodeDirectory that names the
     * identifier, or unsigned when the identifier is null, and a watch app inside it. Returns the
     * signature's CDHash: the SHA-256 of the CodeDirectory cut to 20 bytes.
     */
    public static String ipa(File dir, String fileName, String bundleId, String name, String identifier) throws Exception {
        byte[] codeDirectory = new byte[0];
        ByteBuffer executable = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // A 64-bit Mach-O header in little-endian order: magic, CPU type, subtype 0, file type 2.
        // With the four ints that follow it is 32 bytes long.
        executable.putInt(0xfeedfacf).putInt(0x0100000c).putInt(0).putInt(2);
        if (null == identifier) {
            executable.putInt(0).putInt(0).putInt(0).putInt(0);
        } else {
            byte[] ident = (identifier + "\0").getBytes(StandardCharsets.US_ASCII);
            // A big-endian CodeDirectory made of a 44-byte header and the NUL-terminated
            // identifier at offset 44, with the hash offset just past it and zero code slots, so
            // no hashes follow. For "com.x" the identifier takes 6 bytes and the blob 50.
            codeDirectory = ByteBuffer.allocate(44 + ident.length)
                    .putInt(0xfade0c02).putInt(44 + ident.length).putInt(0x20400).putInt(0)
                    .putInt(44 + ident.length).putInt(44).putInt(0).putInt(0).putInt(0)
                    .put((byte) 32).put((byte) 2).put((byte) 0).put((byte) 12).putInt(0)
                    .put(ident).array();
            executable.putInt(1).putInt(16).putInt(0).putInt(0);
            // The signature load command points at offset 48, right after the 32-byte header and
            // this 16-byte command. Its size is the super-blob's 20-byte header plus the
            // CodeDirectory, 70 bytes for "com.x".
            executable.putInt(0x1d).putInt(16).putInt(48).putInt(20 + codeDirectory.length);
            // The super-blob is big-endian: magic, length, one index entry of slot type 0 at
            // offset 20, past the 12-byte header and the 8-byte entry. The buffer holds 1024
            // bytes, so an identifier longer than 911 characters throws BufferOverflowException.
            executable.order(ByteOrder.BIG_ENDIAN).putInt(0xfade0cc0).putInt(20 + codeDirectory.length)
                    .putInt(1).putInt(0).putInt(20).put(codeDirectory);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, fileName)))) {
            zipEntry(zip, "Payload/", null);
            zipEntry(zip, "Payload/App.app/", null);
            zipEntry(zip, "Payload/App.app/Info.plist", plist("CFBundleExecutable", "App"));
            // Only the bytes written so far go into the zip: 32 when unsigned, 118 for "com.x".
            zipEntry(zip, "Payload/App.app/App", Arrays.copyOf(executable.array(), executable.position()));
            zipEntry(zip, "Payload/App.app/Watch/Watch.app/", null);
            zipEntry(zip, "iTunesMetadata.plist", plist("softwareVersionBundleId", bundleId, "itemName", name, "bundleVersion", "1.0"));
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeDirectory);
        // The first 20 of the 32 SHA-256 bytes, as 40 lower-case hex digits. For an unsigned app
        // this is the digest of the empty array.
        return HexFormat.of().formatHex(digest, 0, 20);
    }

    private static byte[] plist(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append("<key>").append(keysAndValues[i]).append("</key><string>").append(keysAndValues[i + 1]).append("</string>");
        }
        return sb.append("</dict></plist>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A null body gives an empty entry, used here for the names ending in a slash.
     */
    private static void zipEntry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        if (null != data) {
            zip.write(data);
        }
        zip.closeEntry();
    }

    private static synchronized File workDir() throws Exception {
        if (null == sWorkDir) {
            sWorkDir = Files.createTempDirectory("sample-apps").toFile();
        }
        return sWorkDir;
    }

    /**
     * A resource package standing for android's framework, with the ids of the attributes the
     * manifests use, made once.
     */
    private static synchronized File framework() throws Exception {
        File framework = new File(workDir(), "android.apk");
        if (!framework.exists()) {
            write(new File(workDir(), "framework/AndroidManifest.xml"), "<manifest package=\"android\"/>");
            // public.xml pins label, icon and versionCode to fixed ids in package 0x01, and the
            // app manifests' android: attributes resolve to those ids.
            write(new File(workDir(), "framework/res/values/public.xml"), "<resources>"
                    + "<attr name=\"label\" format=\"string|reference\"/><public type=\"attr\" name=\"label\" id=\"0x01010001\"/>"
                    + "<attr name=\"icon\" format=\"reference\"/><public type=\"attr\" name=\"icon\" id=\"0x01010002\"/>"
                    + "<attr name=\"versionCode\" format=\"integer\"/><public type=\"attr\" name=\"versionCode\" id=\"0x0101021b\"/>"
                    + "</resources>");
            // -x makes aapt assign extending (non-application) resource ids, as a package holding
            // the 0x01 ids requires.
            run(AAPT.getPath(), "package", "-x", "-f", "-M", workDir() + "/framework/AndroidManifest.xml", "-S", workDir() + "/framework/res", "-F", framework.getPath());
        }
        return framework;
    }

    private static synchronized File keystore(String alias) throws Exception {
        // One PKCS12 file per alias, with an RSA 2048-bit key and CN set to the alias. The
        // existence check makes later calls reuse it.
        File keystore = new File(workDir(), alias + ".p12");
        if (!keystore.exists()) {
            run(jdkTool("keytool"), "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "365");
        }
        return keystore;
    }

    private static String jdkTool(String name) {
        // Taken from the running JVM's java.home, not from PATH.
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static void run(String... command) throws Exception {
        StringBuilder out = new StringBuilder();
        // A non-zero exit status becomes an IllegalStateException carrying the command and
        // everything it printed.
        if (0 != ProcessUtils.runCmd(command, out)) {
            throw new IllegalStateException(String.join(" ", command) + " failed:\n" + out);
        }
    }
}
