/*
 * Checks that AppProviderList.getCertId gathers one app's certificate ids from an Android folder
 * provider and a Google Play provider, in the order the providers were added. Each id is labelled
 * with its source and carries the thumbprint of the key its package was signed with. Sample
 * packages go into temporary folders, and the store folder property points the Play provider at
 * one of them.
 */
package com.cyratix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gc.android.market.api.MarketSession;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppProviderListTest {

    @AfterEach
    void emptyTheStore() {
        // Cleared so the store folder does not reach later tests.
        System.clearProperty(MarketSession.STORE_DIR_PROPERTY);
    }

    @Test
    void certIdsComeFromTheFolderAndFromGooglePlay(@TempDir File tmp) throws Exception {
        File folder = new File(tmp, "apks");
        File store = new File(tmp, "store");
        folder.mkdirs();
        store.mkdirs();
        SampleApps.apk(folder, "demo.apk", "com.example.demo", "Demo App", "folderkey");
        // An unsigned package has no certificate and gives no id.
        SampleApps.apk(folder, "unsigned.apk", "com.example.demo", "Demo App", null);
        SampleApps.apk(store, "demo.apk", "com.example.demo", "Demo", "playkey");
        // Set before login and lookup so the Play provider reads this folder.
        System.setProperty(MarketSession.STORE_DIR_PROPERTY, store.getPath());

        AndroidFsProvider folderProvider = new AndroidFsProvider(folder, null, SampleApps.AAPT);
        List<AppPolicy.AppInfo> apps = folderProvider.Load();
        // The unsigned package is still listed as an app.
        assertEquals(2, apps.size());
        // A label with a space is the app's name.
        assertEquals("Demo App", apps.get(0).displayName);
        GooglePlayProvider playProvider = new GooglePlayProvider(new File(tmp, "gplay"));
        new File(tmp, "gplay").mkdirs();
        assertTrue(playProvider.login("user", "password", "1234"));
        AppProviderList providers = new AppProviderList();
        providers.add(folderProvider);
        providers.add(playProvider);

        // Two ids, from the signed folder package and from Play; the unsigned package gives none.
        List<IAppProvider.CertId> certIds = providers.getCertId("com.example.demo", DevicePolicy.DeviceType.android);
        assertEquals(2, certIds.size());
        assertEquals("Android File System(demo.apk)", certIds.get(0).source);
        assertEquals(SampleApps.certThumbprint("folderkey"), certIds.get(0).thumbprint);
        assertEquals("Google Play", certIds.get(1).source);
        assertEquals(SampleApps.certThumbprint("playkey"), certIds.get(1).thumbprint);
        assertNotEquals(certIds.get(0).thumbprint, certIds.get(1).thumbprint);
        // An unknown app gives an empty list, not null.
        assertEquals(0, providers.getCertId("com.example.missing", DevicePolicy.DeviceType.android).size());
    }
}
