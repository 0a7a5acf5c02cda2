/*
 * Reads an iOS .ipa archive. getAppInfo builds an AppInfo from iTunesMetadata.plist plus the
 * optional iTunesArtwork image. getPackageId unpacks the archive into a temporary folder next to
 * it, runs the code signing tool on the app bundle and keeps the reported CDHash as the
 * thumbprint. The instance methods need mIpaFile, set through the constructor or setIpaFile, and
 * open the archive afresh on each call.
 */
package com.cyratix;

import com.cyratix.AppPolicy.AppInfo;
import com.cyratix.IAppProvider.PackageId;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.imgscalr.Scalr;

public class IpaParser {

    private File mIpaFile;

    public IpaParser(File ipaFile) {
        mIpaFile = ipaFile;
    }

    public IpaParser() {
        // Do nothing.
    }

    public void setIpaFile(File ipaFile) {
        mIpaFile = ipaFile;
    }

    /**
     * True only when the archive root holds an entry named exactly iTunesMetadata.plist; an
     * archive that cannot be opened throws a RuntimeException rather than returning false.
     */
    public static boolean hasItunesMetadata(File f) {
        try (ZipFile zipFile = new ZipFile(f)) {
            ZipEntry zipEntry = zipFile.getEntry("iTunesMetadata.plist");
            return zipEntry != null;
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }
    }

    /**
     * Returns null when the plist entry, the bundle id key or the version key is missing, or when
     * the archive cannot be read, since each of these throws inside the try. The display name
     * prefers itemName and falls back to bundleDisplayName.
     */
    public AppInfo getAppInfo() {
        try (ZipFile zipFile = new ZipFile(mIpaFile)) {
            ZipEntry zipEntry = zipFile.getEntry("iTunesMetadata.plist");

            NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(zipFile.getInputStream(zipEntry));
            String applicationId = rootDict.objectForKey("softwareVersionBundleId").toString();
            NSObject itemName = rootDict.objectForKey("itemName");
            String displayName = null == itemName ? null : itemName.toString();
            if (null == displayName) {
                displayName = rootDict.objectForKey("bundleDisplayName").toString();
            }
            String ver = rootDict.objectForKey("bundleVersion").toString();

            AppInfo appInfo = new AppInfo(applicationId, ver, displayName, null);

            // Get artwork
            try {
                // Artwork is optional: a missing entry or an unreadable image leaves the icon
                // unset but still returns the AppInfo.
                zipEntry = zipFile.getEntry("iTunesArtwork");
                if (null != zipEntry) {
                    BufferedImage sourceImage = ImageIO.read(zipFile.getInputStream(zipEntry));
                    // Scaled with Scalr to fit 50 by 50 pixels.
                    BufferedImage image = Scalr.resize(sourceImage, Scalr.Method.BALANCED, 50, 50);
                    appInfo.setIcon(image);
                }
            } catch (Exception ignore) {}

            return appInfo;
        } catch (Exception e) {
            System.out.println(mIpaFile.getAbsolutePath());
            e.printStackTrace();
            return null;
        }
    }

    public PackageId getPackageId(AppInfo appInfo, String source) {
        if (null == appInfo) {
            return null;
        }

        // The folder is named temp inside the directory that holds the .ipa, and the finally block
        // deletes it whole, whatever it held before.
        String tempDir = mIpaFile.getParentFile().getAbsolutePath() + File.separator + "temp";
        try {
            String appDir = "";
            // The trailing separator stops a sibling such as tempX from passing the prefix check
            // below.
            String tempDirPrefix = new File(tempDir).getCanonicalPath() + File.separator;

            ZipFile zipFile = new ZipFile(mIpaFile);
            System.out.println("Extracting " + mIpaFile.getAbsolutePath() + " into " + tempDir);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            Pattern appDirPattern = Pattern.compile("Payload/[^/]+\\.app/");

            // Unzip
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                File file = new File(tempDir + File.separator + entry.getName());

                // Skip entries that would land outside the temp directory
                if (!file.getCanonicalPath().startsWith(tempDirPrefix)) {
                    continue;
                }

                // Find the top-level .app directory, also from the path of an entry inside it
                Matcher appMatcher = appDirPattern.matcher(entry.getName());
                if (appMatcher.lookingAt()) {
                    appDir = new File(tempDir, appMatcher.group()).getAbsolutePath();
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives need not store a directory entry before the files in it.
                file.getParentFile().mkdirs();

                InputStream is = zipFile.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] bytes = new byte[4096];
                int length;

                // read returns -1 at end of stream; a zero-length read writes nothing and the loop
                // reads again.
                while ((length = is.read(bytes)) >= 0) {
                    fos.write(bytes, 0, length);
                }

                is.close();
                fos.flush();
                fos.close();
            }

            zipFile.close();
            if (appDir.isEmpty()) {
                // We do not appear to have unzipped an app...
                System.out.println("Did not find app dir in " + mIpaFile);
                return null;
            }

            PackageId pid = new PackageId();

            StringBuilder sb = new StringBuilder();
            // The tool's path comes from Utils, -dvvv asks codesign for verbose signature details,
            // and the command's output is read back from sb.
            String[] cmd = {Utils.getCodesignTool().getAbsolutePath(),"-dvvv", appDir};
            ProcessUtils.runCmd(cmd, sb);
            String out = sb.toString();

            // Only the first CDHash match is used: output holding CDHash=abc gives the thumbprint
            // abc.
            Pattern pattern = Pattern.compile("CDHash=(\\S+)");
            Matcher m = pattern.matcher(out);
            if (m.find()) {
                pid.thumbprint = m.group(1);
                pid.appInfo = appInfo;
                pid.source = source;
            } else {
                System.out.println("No CDHash found in " + mIpaFile);
                return null;
            }

            return pid;
        } catch (Exception e) {
            System.out.println(mIpaFile.getAbsolutePath());
            e.printStackTrace();
            return null;
        } finally {
            // Runs after success, a null return and an exception alike, removing the extraction
            // folder each time.
            FileUtils.deleteQuietly(new File(tempDir));
        }
    }

    public IAppProvider.CertId getCertId(AppInfo appInfo, String source) {
        return null;
    }
}
