/*
 * Combines several IAppProvider instances and answers each lookup by asking only the providers
 * whose device type matches the request. Certificate and package ids from all matching providers
 * are joined in the order the providers were added. An icon comes from the first matching provider
 * that returns one.
 */
package com.cyratix;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * List of app providers
 */
public class AppProviderList {

    List<IAppProvider> mProviders;

    public AppProviderList() {
        mProviders = new ArrayList<>();
    }

    public void add(IAppProvider provider) {
        mProviders.add(provider);
    }

    public List<IAppProvider.CertId> getCertId(String appId, DevicePolicy.DeviceType deviceType) {
        List<IAppProvider.CertId> out = new ArrayList<>();
        for (IAppProvider provider : mProviders) {
            // With no matching provider the result is an empty list, never null.
            if (provider.getDeviceType() == deviceType)
                out.addAll(provider.getCertId(appId));
        }
        return out;
    }

    public List<IAppProvider.PackageId> getPackageId(String appId, DevicePolicy.DeviceType deviceType) {
        List<IAppProvider.PackageId> out = new ArrayList<>();
        for (IAppProvider provider : mProviders) {
            if (provider.getDeviceType() == deviceType) {
                out.addAll(provider.getPackageId(appId));
            }
        }
        return out;
    }

    public BufferedImage getIconImage(String appId, DevicePolicy.DeviceType deviceType) {
        BufferedImage img = null;
        for (IAppProvider provider : mProviders) {
            if (provider.getDeviceType() == deviceType) {
                img = provider.getIconImage(appId);
                if (null != img) {
                    // Later providers are not asked once an icon is found. A null result means no
                    // matching provider had one.
                    return img;
                }
            }
        }
        return null;
    }
}
