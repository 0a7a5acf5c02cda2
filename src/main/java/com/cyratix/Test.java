/*
 * Manual checks print their results to standard output. main runs only the encode/decode round
 * trip. The other methods exercise the file-system providers, process launching, parsing of APK
 * badge output and Play login, using fixed local paths and literal credentials.
 */
package com.cyratix;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test {
	public static void main(String[] args) {
		testEncodeDecode();
	}
	/**
	 * A short string is encoded and decoded back; the two printed lines let a reader see whether
	 * decoded matches the source.
	 */
	private static void testEncodeDecode() {
		String source = "source";
		String encoded = Utils.encodePolicy(source);
		String decoded = Utils.decodePolicy(encoded);		
		System.out.println("encoded="  + encoded);
		System.out.println("decoded="  + decoded);
	}
	private static void testIosFSProvider() {
		FsProvider provider = new IosFsProvider(new File("/tmp"), null);
		System.out.println(provider.Load());
	}
	private static void testRunProcess() {
		final String AAPT_CMD = "/home/someuser/anplat/4.4.2/out/host/linux-x86/bin/aapt";
		final String APK_FILE = "/home/someuser/temp/apks/org.zwanoo.android.speedtest_3.1.0.apk"; 
		StringBuilder sb = new StringBuilder();
		// runCmd splits this single string at whitespace. stat is the process exit code, and sb
		// holds stdout merged with stderr.
		int stat = ProcessUtils.runCmd(AAPT_CMD + " dump badging " + APK_FILE, sb);
		System.out.println("stat="+stat);
		System.out.println(sb);
	}
	
	private static void testFSProvider() {
		FsProvider provider = new AndroidFsProvider(
			new File("C:\\Users\\someuser\\Downloads"),
			null,
			new File("C:\\Program Files (x86)\\Android\\sdk\\build-tools\\17.0.0\\aapt"));
		final String APP_ID = "com.cisco.anyconnect.vpn.android.avf";
		// Each returned certificate id and package id is printed using its own toString.
		List<IAppProvider.CertId> certIds = provider.getCertId(APP_ID);
		for (IAppProvider.CertId c : certIds) {
			System.out.println(c);
		}
		List<IAppProvider.PackageId> pids = provider.getPackageId(APP_ID);
		for (IAppProvider.PackageId p : pids) {
			System.out.println(p);
		}
	}
	private static void testParseAPK() {
		final String AAPT_CMD = "C:\\Program Files (x86)\\Android\\sdk\\build-tools\\17.0.0\\aapt";

		StringBuilder sb = new StringBuilder();
		ProcessUtils.runCmd(AAPT_CMD + " dump badging C:\\Users\\someuser\\Downloads\\split-dns-fix.apk", sb);
		String out = sb.toString();
		//	   package: name='com.cisco.anyconnect.vpn.android.avf' versionCode='44' versionName='4.0.01001'
		Pattern r = Pattern.compile("package: name='(\\S+)'");
		Matcher m = r.matcher(out);
		if (m.find( )) {
			System.out.println("Found value: " + m.group(1) );
		} else {
			System.out.println("NO MATCH");
		} ;
		// On the sample line this captures 44.
		r = Pattern.compile("versionCode='(\\S+)'");
		m = r.matcher(out);
		if (m.find( )) { System.out.println("Found value: " + m.group(1)); } else { System.out.println("NO MATCH"); };
		// The [^'] class stops at the first quote, so a label that contains spaces is captured
		// whole.
		r = Pattern.compile("application: label='([^']+)'");
		m = r.matcher(out);
		if (m.find( )) { System.out.println("Found value: " + m.group(1)); } else { System.out.println("NO MATCH"); };

	}
	private static void testGplayProvider() {
		GooglePlayProvider gprovider = new GooglePlayProvider(Utils.getWorkingDir("gplay"));		
		final String username = "username";
		final String password = "password";
		final String androidid = "androidid";
		// The login result is printed next to isLoggedIn so the two can be compared.
		boolean stat = gprovider.login(username, password, androidid);
		System.out.println("login stat="+stat);		
		System.out.println("logged in="+gprovider.isLoggedIn());
		final List<AppPolicy.AppInfo> apps = gprovider.queryAppInfo("anyconnect", 25);
		System.out.println("Got " + apps.size() + " apps");
		for (AppPolicy.AppInfo app : apps) {
			System.out.println(app.toString());
		}
	}
	
}
