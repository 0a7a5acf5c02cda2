/*
 * Holds one app rule for a device policy: app id, minimum version, display name, and lists of
 * uids, domains and certificate ids, plus a validity flag and the app info the rule was built
 * from. AppInfo is a plain holder for what was read about an app, such as its id, version, name
 * and icon. toString gives the label used for a rule, and isNewRule reports whether none of the
 * rule's content fields has been filled.
 */
package com.cyratix;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

/**
 * Application policy information
 */
public class AppPolicy {
    /**
     * All fields are public and may be null; the no-argument constructor leaves them all unset.
     */
    public static class AppInfo {
        public String id;
        public String ver;
        public URL appIconUrl;
        public String displayName;
        public BufferedImage icon;

        public AppInfo() {
        }

        public AppInfo(String id, String ver, String displayName, URL appIconUrl) {

            this.id = id;
            this.ver = ver;
            this.appIconUrl = appIconUrl;
            this.displayName = displayName;
        }

        public void setIcon(BufferedImage img) {
            this.icon = img;
        }

        public String toString() {
            return "id=" + id + " ver=" + ver + " name=" + displayName + " iconUrl=" + appIconUrl;
        }
    }

    private String mAppId;
    private String mMinVer;
    private String mDisplayName;
    private List<String> mUids;
    private List<String> mDomains;
    private List<String> mCertIds;
    /**
     * A Boolean so it can stay null: the constructor sets it to true only for Android and leaves
     * it null for iOS.
     */
    private Boolean mAllowUnknownSharedUid;
    /**
     * Starts true and changes only through setValid. When it is false, toString adds the prefix
     * "(invalid) ".
     */
    private boolean mValid = true;
    /**
     * The app info passed at construction, kept as given. It is null when the device-type-only
     * constructor was used.
     */
    private AppInfo mOriginalAppInfo;
    private final DevicePolicy.DeviceType mDeviceType;

    /**
     * Constructor
     *
     * @param deviceType device type
     */
    public AppPolicy(DevicePolicy.DeviceType deviceType) {
        mDeviceType = deviceType;
        if (deviceType == DevicePolicy.DeviceType.android)
            mAllowUnknownSharedUid = true;
    }

    /**
     * Constructor
     *
     * @param appInfo    APK app info
     * @param deviceType device type
     */
    public AppPolicy(AppInfo appInfo, DevicePolicy.DeviceType deviceType) {
        this(deviceType);
        // appInfo must not be null. Only the id and display name are copied; the version is not
        // used as the minimum version, so mMinVer stays null.
        mOriginalAppInfo = appInfo;
        mAppId = appInfo.id;
        mDisplayName = appInfo.displayName;
    }

    public AppInfo getOriginalAppInfo() {
        return mOriginalAppInfo;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public String getMinVer() {
        return mMinVer;
    }

    public void setMinVer(String minVer) {
        this.mMinVer = minVer;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public List<String> getUids() {
        return mUids;
    }

    public void setUids(List<String> uids) {
        this.mUids = uids;
    }

    public List<String> getDomains() {
        return mDomains;
    }

    public void setDomains(List<String> allowRequestsTo) {
        this.mDomains = allowRequestsTo;
    }

    public List<String> getCertIds() {
        return mCertIds;
    }

    public void setCertIds(List<String> certIds) {
        this.mCertIds = certIds;
    }

    public Boolean getAllowUnknownSharedUid() {
        return mAllowUnknownSharedUid;
    }

    public void setAllowUnknownSharedUid(Boolean allowUnknownSharedUid) {
        this.mAllowUnknownSharedUid = allowUnknownSharedUid;
    }

    public void setValid(boolean valid) {
        mValid = valid;
    }

    public boolean isValid() {
        return mValid;
    }

    public String toString() {
        // Falls back from display name to app id to "New Rule". With no name and id "com.x.y", the
        // label is "com.x.y", or "(invalid) com.x.y" if the rule is also invalid.
        String displayString = mDisplayName;
        if (null == displayString) {
            if (null == mAppId) {
                displayString = "New Rule";
            } else {
                displayString = mAppId;
            }
        }
        if (!mValid) {
            displayString = "(invalid) " + displayString;
        }
        return displayString;
    }

    public boolean isNewRule() {
        // The shared-uid flag and validity are not checked, so an Android rule with its default
        // true flag still counts as new.
        return null == mDisplayName && null == mAppId && null == mMinVer && null == mCertIds && null == mUids && null == mDomains;
    }
}
