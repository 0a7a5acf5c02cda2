/*
 * Declares what each app source must answer for an application id: the platform it serves,
 * certificate ids, package ids and an icon. CertId and PackageId are plain result holders that
 * record the app and the source they came from.
 */
package com.cyratix;

import com.cyratix.AppPolicy.AppInfo;

import java.awt.image.BufferedImage;
import java.security.cert.X509Certificate;
import java.util.List;

public interface IAppProvider {
    public static class CertId {
        public X509Certificate cert;
        public String thumbprint;
        public AppInfo appInfo;
        public String source;

        @Override
        public String toString() {
            // Needs appInfo set; a holder whose appInfo is null throws here.
            return appInfo.toString() + "\nsource=" + source + "\n" + thumbprint;
        }
    }

    public static class PackageId {
        public String thumbprint;
        public AppInfo appInfo;
        public String source;

        @Override
        public String toString() {
            return appInfo.toString() + "\nsource=" + source + "\n" + thumbprint;
        }
    }

    public DevicePolicy.DeviceType getDeviceType();

    public List<CertId> getCertId(String appId);

    public List<PackageId> getPackageId(String appId);

    public BufferedImage getIconImage(String appId);
}
