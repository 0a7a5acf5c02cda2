/*
 * Supplies Android app data from a directory of package files by plugging APK-specific steps into
 * FsProvider: which files count as apps, and how app info, certificate id, package id and icon are
 * read from one. Each reader creates a fresh ApkParser for the file and depends on the external
 * aapt tool. When no tool is set, ApkParser returns null for app info and icon, and the
 * certificate and package lookups then return null too. findAapt lets the user pick the tool when
 * none was given.
 */
package com.cyratix;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

public class AndroidFsProvider extends FsProvider {
    private static final String FILE_SYSTEM_SOURCE = "Android File System";
    /**
     * Null until a tool is passed to the constructor or chosen in findAapt.
     */
    private File mAaptTool;


    public AndroidFsProvider(File apkDir, File cacheDir, File aaptTool) {
        super(apkDir, cacheDir, FILE_SYSTEM_SOURCE);
        mAaptTool = aaptTool;
    }

    public void findAapt() {
        if (mAaptTool == null) {
            //aapt not found so try a dialog box to locate it
            JOptionPane.showMessageDialog(null, "The \u2018aapt\u2019 application from Android SDK build-tools was not found." +
                    "  Please select the location of 'aapt'.", "Cisco AnyConnect Enterprise Application Selector", JOptionPane.WARNING_MESSAGE);
            final JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setDialogTitle("Select aapt location");
            int returnVal = jFileChooser.showOpenDialog(null);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = jFileChooser.getSelectedFile();
                // The chosen file is accepted only if Utils.runAaptTool reports that it ran. It is
                // then saved under AAPT_PATH so the choice persists.
                if (Utils.runAaptTool(file)) {
                    mAaptTool = file;
                    ConfigProps.getInstance().saveSetting(ConfigProps.AAPT_PATH, file.getAbsolutePath());
                } else {
                    System.out.println("aapt file " + file.getAbsolutePath() + " failed to run");
                    JOptionPane.showMessageDialog(null, "The 'aapt' application was not able to run successfully.",
                            "Cisco AnyConnect Enterprise Application Selector", JOptionPane.WARNING_MESSAGE);
                    // Both a failed run and a cancelled dialog end in a RuntimeException, so a
                    // caller that wants to continue without aapt must catch it.
                    throw new RuntimeException("aapt not found");
                }
            } else {
                throw new RuntimeException("aapt not found");
            }
        }
    }

    @Override
    protected boolean isAppFile(File f) {
        // The match is case-sensitive on the text after the last dot: "game.apk" passes, while
        // "game.APK" and "game.apk.bak" do not.
        return "apk".equals(FilenameUtils.getExtension(f.getAbsolutePath()));
    }

    @Override
    protected AppPolicy.AppInfo getAppInfo(File f) {
        try {
            ApkParser parser = new ApkParser(f);
            return parser.getAppInfo(mAaptTool);
        } catch (Exception e) {
            // Any failure, including aapt output with no package name or version, is printed and
            // turned into a null result.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected IAppProvider.CertId getCertId(File f) {
        try {
            ApkParser parser = new ApkParser(f);
            // App info is read again on every call, which runs aapt each time; getPackageId does
            // the same.
            AppPolicy.AppInfo appInfo = parser.getAppInfo(mAaptTool);
            return parser.getCertId(appInfo, getSource(f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected IAppProvider.PackageId getPackageId(File f) {
        try {
            ApkParser parser = new ApkParser(f);
            AppPolicy.AppInfo appInfo = parser.getAppInfo(mAaptTool);
            return parser.getPackageId(appInfo, getSource(f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected BufferedImage getIconImage(File f) {
        try {
            ApkParser parser = new ApkParser(f);
            return parser.getIconImage(mAaptTool);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DevicePolicy.DeviceType getDeviceType() {
        return DevicePolicy.DeviceType.android;
    }
}
