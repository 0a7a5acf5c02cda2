/*
 * A policy document is converted between JSON and DevicePolicy objects using Gson. One constructor
 * parses a JSON string into PolicyJson; getDevices and getDevice then build new DevicePolicy
 * objects from it. The other constructor keeps a list of DevicePolicy objects, which getJson turns
 * into PolicyJson and serializes. AppJson, PolicyJson and DeviceJson mirror the JSON field names,
 * so renaming their public fields changes the document format.
 */
package com.cyratix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PolicyParser {
	private String mJson;
	/**
	 * Only the string constructor sets this, so getDevices and getDevice need a parser built from
	 * JSON.
	 */
	private PolicyJson mPolicy;
	/**
	 * Only the list constructor sets this; getJson and getCompressedBase64 read it.
	 */
	private List<DevicePolicy> mPolicies;
	
	public PolicyParser(String json) {
		mJson = json;
		mPolicy = new Gson().fromJson(mJson, PolicyJson.class);
	}

	public Collection<? extends DevicePolicy> getDevices() {
		List<DevicePolicy> devices = new ArrayList<DevicePolicy>();
		// Each call builds new DevicePolicy objects, so changes to the result do not reach the
		// parsed data.
		for (DeviceJson dj : mPolicy.DeviceList) {
			devices.add(dj.getDevicePolicy());
		}
		return devices;
	}

	/**
	 * Returns the first device of the given type, or null when none matches; later devices of the
	 * same type are ignored.
	 */
	public DevicePolicy getDevice(DevicePolicy.DeviceType deviceType) {
		for (DeviceJson dj : mPolicy.DeviceList) {
			if (dj.getDevicePolicy().getDeviceType() == deviceType) {
				return dj.getDevicePolicy();
			}
		}
		return null;
	}

	public static class AppJson {
		public String appid;
		public String type;
		public List<String> uniqids;
		public List<String> domains;
		public String fname;
		public String minver;
		public Boolean allowsid;
		public List<String> certids;
		
		private AppJson(AppPolicy app) {
			this.appid = app.getAppId();
			this.uniqids = app.getUids();
			this.domains = app.getDomains();
			this.fname = app.getDisplayName();
			this.minver = app.getMinVer();
			this.allowsid = app.getAllowUnknownSharedUid();
			this.certids = app.getCertIds();
		}

		private AppPolicy getAppPolicy(DevicePolicy.DeviceType deviceType) {
			// The minimum version goes both into AppInfo and, below, through setMinVer.
			AppPolicy.AppInfo ai = new AppPolicy.AppInfo(this.appid, this.minver, this.fname, null);
			AppPolicy ap = new AppPolicy(ai, deviceType);
			ap.setMinVer(this.minver);
			ap.setUids(this.uniqids);
			ap.setDomains(this.domains);
			ap.setAllowUnknownSharedUid(this.allowsid);
			ap.setCertIds(this.certids);
			return ap;
		}
	}
	
	public static class PolicyJson {
		public String CiscoCopyright = "Copyright (c) 2004 Example Corp.";
		public JsonObject Metadata;
		public List<DeviceJson> DeviceList = new ArrayList<DeviceJson>();
		/**
		 * Each Android device added replaces Metadata with a new object, so it holds a single Knox
		 * entry however many Android devices there are. With no Android device it stays null, and
		 * Gson leaves null fields out by default.
		 */
		public void addDevice(DeviceJson dj) {
			DeviceList.add(dj);
			if (dj.isAndroid()) {
				Metadata = new JsonObject();
				JsonObject knox = new JsonObject();
				knox.addProperty("EDM","wlKrLOdABNyPrPWz2agRHi4Y5Gymh2dmv4fChkouiQeg82/UtDa2ZXLVhuPwzSqZve7l+oeXJS6vS+u4/EQwn2qgDi3sViq+U5jI1f+ZiwvHKXTx56VkPAxsajTt+GR+82mzHzxYmaGg6PTb5oXJeHm3MKunaYyxOJSCsCx+/A52U0PJ5EJsYov7Vdv1eBjN");
				Metadata.add("Knox", knox);
			}
		}
	}
	
	public static class DeviceJson {
		public static String DEVICE_TYPE_IOS = "apple-ios";
		public static String DEVICE_TYPE_ANDROID = "android";
		
		public String DeviceType_2;
		public String BrowserDomain;
		public List<AppJson> AppList;

		public DeviceJson(DevicePolicy devicePolicy) {
			// Any type other than ios is written as the Android string.
			this.DeviceType_2 = (devicePolicy.getDeviceType() == DevicePolicy.DeviceType.ios) ? DEVICE_TYPE_IOS : DEVICE_TYPE_ANDROID;
			AppList = new ArrayList<PolicyParser.AppJson>();
			for (AppPolicy app : devicePolicy.getAppPolicies()) {
				// Apps with a null or empty id are left out of the JSON.
				if (app.getAppId() != null && !app.getAppId().isEmpty()) {
					AppList.add(new AppJson(app));
				}
			}			
		}

		private DevicePolicy getDevicePolicy() {
			// Any stored type other than the iOS string is read back as android.
			DevicePolicy dp = new DevicePolicy(DeviceType_2.equals(DEVICE_TYPE_IOS) ? DevicePolicy.DeviceType.ios : DevicePolicy.DeviceType.android);
			for (AppJson aj : this.AppList) {
				dp.addElement(aj.getAppPolicy(dp.getDeviceType()));
			}
			return dp;
		}

		private boolean isAndroid() {
			return this.DeviceType_2.equals(DEVICE_TYPE_ANDROID);
		}
	}

	public PolicyParser(List<DevicePolicy> policies) {
		mPolicies = policies;
	}

	public String getJson(boolean formatted) {
		PolicyJson policy = new PolicyJson();
		for (DevicePolicy devPolicy : mPolicies) {
			// Devices with no app policies are skipped, so they add no entry to DeviceList.
			if (devPolicy.getAppPolicies().isEmpty()) continue;
			DeviceJson device = new DeviceJson(devPolicy);			
			policy.addDevice(device);
		}
		// Pretty printing changes only whitespace, not content.
		Gson gson = formatted ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
		return gson.toJson(policy);
	}

	/**
	 * Returns null, after printing the stack trace, if building or encoding the JSON throws.
	 */
	public String getCompressedBase64() {
		try {
			String json = getJson(false);
			return Utils.encodePolicy(json);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}		
	}
}
