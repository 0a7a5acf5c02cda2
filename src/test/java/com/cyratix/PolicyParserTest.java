/*
 * Checks that policies encoded by PolicyParser come back unchanged through Utils.decodePolicy and
 * a fresh parser, and that decoding rejects text that is not an encoded policy. Each test builds
 * DevicePolicy objects holding AppPolicy rules and encodes them. It then asserts only on the
 * parsed copy, so what is checked is what survived the round trip.
 */
package com.cyratix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PolicyParserTest {

    @Test
    void encodedPolicyReadsBackTheSameRules() {
        DevicePolicy android = new DevicePolicy(DevicePolicy.DeviceType.android);
        AppPolicy androidRule = new AppPolicy(android.getDeviceType());
        androidRule.setAppId("com.example.demo");
        androidRule.setDisplayName("Demo");
        androidRule.setMinVer("7");
        androidRule.setCertIds(Arrays.asList("AB12", "CD34"));
        androidRule.setAllowUnknownSharedUid(false);
        android.addElement(androidRule);
        DevicePolicy ios = new DevicePolicy(DevicePolicy.DeviceType.ios);
        AppPolicy iosRule = new AppPolicy(ios.getDeviceType());
        iosRule.setAppId("mobilesafari");
        iosRule.setUids(Arrays.asList("ef56"));
        iosRule.setDomains(Arrays.asList("example.com;example.org"));
        ios.addElement(iosRule);
        // A rule with no App ID is left out of the policy.
        ios.addElement(new AppPolicy(ios.getDeviceType()));

        String encoded = new PolicyParser(Arrays.asList(android, ios)).getCompressedBase64();
        // decodePolicy yields text that a new PolicyParser parses; none of the objects built above
        // are reused, so every assertion below reads decoded data.
        PolicyParser parser = new PolicyParser(Utils.decodePolicy(encoded));

        List<AppPolicy> androidRules = parser.getDevice(DevicePolicy.DeviceType.android).getAppPolicies();
        assertEquals(1, androidRules.size());
        assertEquals("com.example.demo", androidRules.get(0).getAppId());
        assertEquals("Demo", androidRules.get(0).getDisplayName());
        assertEquals("7", androidRules.get(0).getMinVer());
        assertEquals(Arrays.asList("AB12", "CD34"), androidRules.get(0).getCertIds());
        // An explicit false has to come back as false, while the iOS rule, which never set the
        // value, reads back as null.
        assertEquals(false, androidRules.get(0).getAllowUnknownSharedUid());
        List<AppPolicy> iosRules = parser.getDevice(DevicePolicy.DeviceType.ios).getAppPolicies();
        assertEquals(1, iosRules.size());
        assertEquals("mobilesafari", iosRules.get(0).getAppId());
        assertEquals(Arrays.asList("ef56"), iosRules.get(0).getUids());
        // The semicolon-joined string stays a single list element; nothing along the round trip
        // splits it.
        assertEquals(Arrays.asList("example.com;example.org"), iosRules.get(0).getDomains());
        assertNull(iosRules.get(0).getAllowUnknownSharedUid());
    }

    @Test
    void deviceWithoutRulesIsLeftOutAndOtherTextIsRejected() {
        DevicePolicy ios = new DevicePolicy(DevicePolicy.DeviceType.ios);
        String json = new PolicyParser(Arrays.asList(ios)).getJson(false);
        // A device with no rules is not written at all, so the parsed policy has no iOS entry
        // rather than an empty one.
        assertNull(new PolicyParser(json).getDevice(DevicePolicy.DeviceType.ios));
        // Encoding JSON text and decoding it again must give back the identical string.
        assertEquals(json, Utils.decodePolicy(Utils.encodePolicy(json)));

        assertThrows(IllegalArgumentException.class, () -> Utils.decodePolicy("not a policy!"));
        // Any RuntimeException satisfies this, IllegalArgumentException included, so the test
        // holds whichever decoding step rejects the text.
        assertThrows(RuntimeException.class, () -> Utils.decodePolicy("bm90IGNvbXByZXNzZWQ="));
    }
}
