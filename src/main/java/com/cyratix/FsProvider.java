/*
 * Scans one directory for application files and answers certificate, package and icon lookups for
 * an application id from that scan. Load is the entry point: it asks the subclass hooks which
 * files are apps and what AppInfo each holds, then groups the files by AppInfo id. getCertId,
 * getPackageId and getIconImage walk the files grouped under an id and call the matching per-file
 * hook on each. Until Load has run after construction or after setAppDir, the lookups return an
 * empty list or null.
 */
package com.cyratix;

import com.cyratix.AppPolicy.AppInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FsProvider implements IAppProvider {
    /**
     * Label that getSource puts in front of the file name in each result's source string.
     */
    private final String mSource;

    /**
     * Null until Load runs, and a non-null value is what isLoaded reports; each list holds one
     * entry per scanned file with that id, in scan order.
     */
    private Map<String, List<AppInfo>> mAppInfoMap;
    /**
     * Files grouped by AppInfo id, in the same order as the AppInfo lists; when two files report
     * the same id, such as two versions of one app, both are kept.
     */
    private Map<String, List<File>> mFileMap;
    private List<AppInfo> mAppInfos;

    protected final File mCacheDir;
    protected File mAppDir;

    public FsProvider(File rootDir, File cacheDir, String source) {
        mCacheDir = cacheDir;
        mAppDir = rootDir;
        mSource = source;
    }

    /**
     * Dropping all three scan results makes isLoaded false, so the lookups return nothing until
     * Load is called again for the new directory.
     */
    public synchronized void setAppDir(File dir) {
        this.mAppDir = dir;
        mAppInfoMap = null;
        mFileMap = null;
        mAppInfos = null;
    }

    public synchronized File getAppDir() {
        return mAppDir;
    }

    protected abstract boolean isAppFile(File f);

    protected abstract AppInfo getAppInfo(File f);

    protected abstract CertId getCertId(File f);

    protected abstract PackageId getPackageId(File f);

    protected abstract BufferedImage getIconImage(File f);

    /**
     * Rebuilds the scan from scratch on every call. Files the subclass rejects, and files whose
     * AppInfo is null, are skipped. Any exception, whether from a hook or from a null directory
     * listing, makes Load return null while the fields keep what was gathered before it.
     */
    public synchronized List<AppInfo> Load() {
        mAppInfoMap = new HashMap<>();
        mFileMap = new HashMap<>();
        mAppInfos = new ArrayList<>();

        try {
            for (File f : mAppDir.listFiles()) {
                if (isAppFile(f)) {
                    AppInfo appInfo = getAppInfo(f);
                    if (null != appInfo) {
                        if (!mAppInfoMap.containsKey(appInfo.id)) {
                            mAppInfoMap.put(appInfo.id, new ArrayList<AppInfo>());
                        }
                        if (!mFileMap.containsKey(appInfo.id)) {
                            mFileMap.put(appInfo.id, new ArrayList<File>());
                        }
                        mAppInfoMap.get(appInfo.id).add(appInfo);
                        mFileMap.get(appInfo.id).add(f);
                        mAppInfos.add(appInfo);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Load failed");
            e.printStackTrace();
            return null;
        }

        return mAppInfos;
    }

    public boolean isLoaded() {
        return mAppInfoMap != null;
    }

    @Override
    public synchronized List<CertId> getCertId(String appId) {
        // An exception from one file stops the loop, but the ids already gathered are still
        // returned; an unknown id or an unloaded provider gives an empty list, never null.
        List<CertId> outList = new ArrayList<>();
        if(isLoaded() && mFileMap.containsKey(appId)) {
            try {
                for (File f : mFileMap.get(appId)) {
                    CertId certId = getCertId(f);
                    if (null != certId) {
                        outList.add(certId);
                    }
                }
            } catch (Exception e) {
                System.out.println("Failed to get cert id");
                e.printStackTrace();
            }
            return outList;
        }
        return outList;
    }

    @Override
    public synchronized List<PackageId> getPackageId(String appId) {
        List<PackageId> outList = new ArrayList<>();
        if(isLoaded() && mFileMap.containsKey(appId)) {
            try {
                for (File f : mFileMap.get(appId)) {
                    PackageId pid = getPackageId(f);
                    if (null != pid) {
                        outList.add(pid);
                    }
                }
            } catch (Exception e) {
                System.out.println("Failed to get package id");
                e.printStackTrace();
            }
            return outList;
        }
        return outList;
    }

    protected String getSource(File f) {
        // For source "IOS File System" and file a.ipa this yields "IOS File System(a.ipa)".
        return mSource + "(" + f.getName() + ")";
    }

    @Override
    public BufferedImage getIconImage(String appId) {
        // Returns the image of the first file, in scan order, whose hook gives a non-null image;
        // returns null when none does or when an exception occurs.
        if(isLoaded() && mFileMap.containsKey(appId)) {
            try {
                for (File f : mFileMap.get(appId)) {
                    BufferedImage icon = getIconImage(f);
                    if (null != icon) {
                        return icon;
                    }
                }
            } catch (Exception e) {
                System.out.println("Failed to get package id");
                e.printStackTrace();
            }
        }

        return null;
    }
}
