/*
 * Caches app icons by app id in front of an AppProviderList, holding up to 100 entries in a
 * MaxSizeHashMap. create must be called before getInstance, which otherwise returns null; later
 * create calls keep the first instance.
 */
package com.cyratix;

import java.awt.image.BufferedImage;

/**
 * Singleton icon cache
 */
public class AppImageCache
{
    private static AppImageCache instance;
    private static final int MAX_CACHE_SIZE = 100;
    private final MaxSizeHashMap<String, BufferedImage> mIconMap = new MaxSizeHashMap<>(MAX_CACHE_SIZE);
    private final AppProviderList mAppProvider;

    synchronized public static void create(AppProviderList provider)
    {
        if (null == instance) {
            instance = new AppImageCache(provider);
        }
    }

    private AppImageCache(AppProviderList provider)
    {
        mAppProvider = provider;
    }

    synchronized static public AppImageCache getInstance()
    {
        return instance;
    }

    public BufferedImage getIconImage(String appId, DevicePolicy.DeviceType deviceType)
    {
        synchronized (this) {
            if (null != mIconMap.get(appId)) {
                return mIconMap.get(appId);
            }
        }
        // The provider is queried outside the lock, so a slow lookup does not block other callers.
        // Two threads asking for the same id may both query it, and the later put replaces the
        // earlier one.
        BufferedImage icon = mAppProvider.getIconImage(appId, deviceType);
        synchronized (this) {
            // Null results are not cached, so an id with no icon is looked up again on every call.
            if (null != icon) {
                mIconMap.put(appId, icon);
            }
        }
        return icon;
    }
}
