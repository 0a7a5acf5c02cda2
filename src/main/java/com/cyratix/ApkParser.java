package com.cyratix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

/**
 * Parses an APK file
 */
public class ApkParser {

    private final File mApkFile;

    public ApkParser(File f) {
        this.mApkFile = f;
    }

    /**
     * Get the application information including ID, version and name
     *
     * @param aaptTool aapt tool used to extract the information
     * @return application information, or null if no aapt tool is given
     * @throws Exception
     */
    public AppPolicy.AppInfo getAppInfo(File aaptTool) throws Exception {
        if (aaptTool == null) {
            return null;
        }

        AppPolicy.AppInfo appInfo = new AppPolicy.AppInfo();
        StringBuilder sb = new StringBuilder();
        String[] cmd = new String[]{aaptTool.getAbsolutePath(), "dump", "badging",
                mApkFile.getAbsolutePath()};
        ProcessUtils.runCmd(cmd, sb);
        String out = sb.toString();

        Pattern pattern = Pattern.compile("package: name='(\\S+)'");
        Matcher matcher = pattern.matcher(out);
        if (matcher.find()) {
            appInfo.id = matcher.group(1);

            pattern = Pattern.compile("versionCode='(\\S+)'");
            matcher = pattern.matcher(out);
            if (matcher.find()) {
                appInfo.ver = matcher.group(1);

                pattern = Pattern.compile("application: label='([^']+)'");
                matcher = pattern.matcher(out);
                if (matcher.find()) {
                    appInfo.displayName = matcher.group(1);
                } else {
                    appInfo.displayName = appInfo.id;
                }
                // Icon failures are only logged, so an app without a readable icon still gets its
                // info.
                try {
                    // This runs aapt a second time on the same file.
                    BufferedImage iconImage = getIconImage(aaptTool);
                    if (null != iconImage) {
                        appInfo.icon = iconImage;
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
                return appInfo;
            } else {
                throw new RuntimeException("No version found in " + mApkFile);
            }
        } else {
            throw new RuntimeException("No packagename found in " + mApkFile);
        }
    }

    /**
     * Get a thumbprint for an APK file
     *
     * @param appInfo App information
     * @param source  description of the source of the package file
     * @return package id with the thumbprint, or null
     * @throws Exception
     */
    public IAppProvider.PackageId getPackageId(AppPolicy.AppInfo appInfo, String source) throws Exception {
        if (null == appInfo) {
            return null;
        }

        // The first entry whose name ends in .SF, in any letter case, is used. Its
        // SHA1-Digest-Manifest value becomes the thumbprint, and that is null if the attribute is
        // absent.
        JarFile jar = new JarFile(mApkFile);
        Enumeration<JarEntry> elements = jar.entries();
        while (elements.hasMoreElements()) {
            JarEntry entry = elements.nextElement();
            // gets the entry name
            String name = entry.getName();

            if (name.toUpperCase().endsWith(".SF")) {
                Manifest signature = new Manifest();
                signature.read(jar.getInputStream(entry));
                Attributes attrs = signature.getMainAttributes();

                String sig = attrs.getValue("SHA1-Digest-Manifest");

                jar.close();
                IAppProvider.PackageId pid = new IAppProvider.PackageId();
                pid.appInfo = appInfo;
                pid.thumbprint = sig;
                pid.source = source;
                return pid;
            }

        }
        jar.close();
        // An unsigned package has no .SF entry and ends up here.
        throw new RuntimeException("No signature file found in " + mApkFile);
    }

    /**
     * Get the certificate info for an APK file
     *
     * @param appInfo App information
     * @param source  description of the source of the package file
     * @return the certificate
     * @throws Exception
     */
    public IAppProvider.CertId getCertId(AppPolicy.AppInfo appInfo, String source) throws Exception {
        if (null == appInfo) {
            return null;
        }

        // Certificates are only known after the entry has been read to the end, so the loop below
        // must run before getCertificates is called.
        JarFile jarFile = new JarFile(mApkFile);
        /* Create a buffer for reading the files */
        byte[] readBuffer = new byte[8192];
        /* Get the manifest entry */
        JarEntry je = jarFile.getJarEntry("AndroidManifest.xml");
        /* Read the whole entry so its certificates become available */
        InputStream is = jarFile.getInputStream(je);

        //noinspection StatementWithEmptyBody
        while (is.read(readBuffer, 0, readBuffer.length) != -1) {
        }
        is.close();

        IAppProvider.CertId certId = new IAppProvider.CertId();


        Certificate[] certs = je.getCertificates();
        if (null == certs) {
            jarFile.close();
            throw new RuntimeException("No certificate found in " + mApkFile);
        }
        // Only the first signer is used. The thumbprint is the SHA-1 of its DER encoding, a
        // 20-byte digest turned into hex.
        X509Certificate cert = (X509Certificate) certs[0];
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();

        certId.appInfo = appInfo;
        certId.source = source;
        certId.cert = cert;
        certId.thumbprint = Utils.bytesToHexString(digest, null);

        jarFile.close();
        return certId;
    }

    /**
     * Get the image icon from an APK file
     *
     * @return The image
     * @throws Exception
     */
    public BufferedImage getIconImage(File aaptTool) throws Exception {
        if (aaptTool == null) {
            return null;
        }

        String iconFile = "";
        StringBuilder sb = new StringBuilder();
        String[] cmd = new String[]{aaptTool.getAbsolutePath(), "dump", "badging",
                mApkFile.getAbsolutePath()};
        ProcessUtils.runCmd(cmd, sb);
        String out = sb.toString();
        // The second group captures the icon path inside the package, which is then looked up as a
        // jar entry.
        Pattern pattern = Pattern.compile("application: label='(.+)' icon='(.+)'");
        Matcher matcher = pattern.matcher(out);
        if (matcher.find()) {
            iconFile = matcher.group(2);

            JarFile jarFile = new JarFile(mApkFile);
            JarEntry je = jarFile.getJarEntry(iconFile);
            if (null != je) {
                InputStream is = jarFile.getInputStream(je);
                BufferedImage icon = ImageIO.read(is);
                is.close();
                jarFile.close();
                // The icon is scaled down for display within 50 by 50.
                return Scalr.resize(icon, Scalr.Method.BALANCED, 50, 50);
            } else {
                jarFile.close();
                throw new RuntimeException("Unable to extract icon " + iconFile + " in " + mApkFile);
            }
        } else {
            throw new RuntimeException("No icon found in " + mApkFile);
        }
    }
}
