/*
 * Serves iOS apps from a directory of .ipa files, handing each file that the FsProvider scan and
 * lookups pass in to a fresh IpaParser.
 */
package com.cyratix;

import com.cyratix.AppPolicy.AppInfo;
import com.cyratix.DevicePolicy.DeviceType;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class IosFsProvider extends FsProvider {
    private final static String FILE_SYSTEM_SOURCE = "IOS File System";

    public IosFsProvider(File ipaFile, File cacheDir) {
        super(ipaFile, cacheDir, FILE_SYSTEM_SOURCE);
    }

    @Override
    protected boolean isAppFile(File f) {
        // The extension is checked first, so only .ipa files are opened as archives; an unreadable
        // .ipa makes hasItunesMetadata throw, which ends FsProvider.Load with null.
        return "ipa".equals(FilenameUtils.getExtension(f.getAbsolutePath()))
                && IpaParser.hasItunesMetadata(f);
    }

    @Override
    protected AppInfo getAppInfo(File f) {
        IpaParser parser = new IpaParser();
        parser.setIpaFile(f);
        return parser.getAppInfo();
    }

    @Override
    protected CertId getCertId(File f) {
        IpaParser parser = new IpaParser();
        parser.setIpaFile(f);
        // Each lookup parses the metadata again, because FsProvider passes only the file and the
        // parser needs the AppInfo to attach to its result.
        AppInfo appInfo = parser.getAppInfo();
        return parser.getCertId(appInfo, getSource(f));
    }

    @Override
    protected PackageId getPackageId(File f) {
        IpaParser parser = new IpaParser();
        parser.setIpaFile(f);
        AppInfo appInfo = parser.getAppInfo();
        return parser.getPackageId(appInfo, getSource(f));
    }

    @Override
    protected BufferedImage getIconImage(File f) {
        return null;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ios;
    }
}
