package com.cyratix;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * Policy for a device: a list of app policies
 */
public class DevicePolicy extends DefaultListModel<AppPolicy> {
    public enum DeviceType {
        android("Android"),
        ios("iOS");

        private final String name;

        DeviceType(String name) {
            this.name = name;
        }

        /**
         * This display name is what list views and getDisplayText show.
         */
        public String toString() {
            return this.name;
        }
    }

    private final DeviceType mDeviceType;

    public DevicePolicy(DeviceType deviceType) {
        this.mDeviceType = deviceType;
    }

    public String getDisplayText() {
        return mDeviceType.toString();
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Does the app have a rule (App Policy) that it is contained in
     *
     * @param appInfo app to check
     * @return true if an app is found
     */
    public boolean hasApp(AppPolicy.AppInfo appInfo) {
        // does this existing app policy contain a rule for 'appInfo'
        for (AppPolicy app : getAppPolicies()) {
            if (app.getAppId() != null && app.getAppId().equals(appInfo.id)) {
                return true;
            }
        }

        return false;
    }

    public String toString() {
        String s = "";
        for (AppPolicy app : getAppPolicies()) {
            s += app.toString() + "\n";
        }
        return s;
    }

    /**
     * This returns a fresh copy, so changing the list does not change the model.
     */
    public List<AppPolicy> getAppPolicies() {
        List<AppPolicy> apps = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            apps.add(get(i));
        }
        return apps;
    }

    public void contentsChanged() {
        this.fireContentsChanged(this, 0, size() - 1);
    }
}
