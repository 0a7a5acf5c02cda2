/*
 * Stand-in for the Google Play client library's session, which no reachable registry serves, and
 * for Google Play's sign-in and store servers, which can't be reached from here.
 *
 * The store is a folder of .apk files named by the system property gplay.store.dir (no property:
 * an empty store). Each app's package name, version code and label are read from its APK with
 * "aapt dump badging" (aapt found on PATH). Install assets are served over HTTP on 127.0.0.1 by
 * this class itself, behind a download cookie. Sign-in accepts any non-empty login and password.
 */
package com.gc.android.market.api;

import com.gc.android.market.api.model.Market.App;
import com.gc.android.market.api.model.Market.AppsRequest;
import com.gc.android.market.api.model.Market.AppsResponse;
import com.gc.android.market.api.model.Market.GetAssetResponse;
import com.gc.android.market.api.model.Market.GetAssetResponse.InstallAsset;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketSession {
    public static final String STORE_DIR_PROPERTY = "gplay.store.dir";
    private static final String COOKIE_NAME = "MarketDA";
    private static final String COOKIE_VALUE = UUID.randomUUID().toString();
    private static HttpServer sServer;

    private final Context mContext = new Context();

    public MarketSession(boolean secure) {
    }

    public void login(String login, String password, String androidId) throws LoginException {
        if (null == login || login.isEmpty() || null == password || password.isEmpty()) {
            throw new LoginException("Login and password are required");
        }
    }

    /**
     * The stand-in store has one language.
     */
    public void setLocale(Locale locale) {
    }

    public Context getContext() {
        return mContext;
    }

    public static class Context {
        /**
         * The stand-in store serves every device.
         */
        public void setDeviceAndSdkVersion(String deviceAndSdkVersion) {
        }
    }

    /**
     * The store's apps whose package name or label contains the query, in one AppsResponse.
     */
    public List<Object> queryApp(AppsRequest request) throws IOException {
        String query = request.getQuery().toLowerCase(Locale.US);
        List<App> apps = new ArrayList<>();
        for (File apk : storeApks()) {
            App app = readApp(apk);
            if (null != app && (app.getPackageName().toLowerCase(Locale.US).contains(query)
                    || app.getTitle().toLowerCase(Locale.US).contains(query))) {
                apps.add(app);
            }
        }
        int from = Math.min(request.getStartIndex(), apps.size());
        int to = Math.min(from + request.getEntriesCount(), apps.size());
        return Collections.singletonList(new AppsResponse(apps.subList(from, to)));
    }

    /**
     * One install asset for an app the store holds, none otherwise.
     */
    public GetAssetResponse queryGetAssetRequest(String packageName) throws Exception {
        List<InstallAsset> assets = new ArrayList<>();
        for (File apk : storeApks()) {
            App app = readApp(apk);
            if (null != app && app.getPackageName().equals(packageName)) {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(apk.toPath()));
                String blobUrl = "http://127.0.0.1:" + serverPort() + "/" + apk.getName();
                assets.add(new InstallAsset(app, blobUrl, COOKIE_NAME, COOKIE_VALUE, Base64.getEncoder().encodeToString(digest)));
                break;
            }
        }
        return new GetAssetResponse(assets);
    }

    private static List<File> storeApks() {
        List<File> apks = new ArrayList<>();
        String dir = System.getProperty(STORE_DIR_PROPERTY);
        File[] files = null == dir ? null : new File(dir).listFiles();
        if (null != files) {
            for (File f : files) {
                if (f.getName().endsWith(".apk")) {
                    apks.add(f);
                }
            }
        }
        return apks;
    }

    /**
     * Package name, version code and label from "aapt dump badging"; null when aapt can't read it.
     */
    private static App readApp(File apk) throws IOException {
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk.getAbsolutePath()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while (null != (line = reader.readLine())) {
                out.append(line).append("\n");
            }
        }
        Matcher pkg = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'").matcher(out);
        if (!pkg.find()) {
            System.out.println("Store stand-in: no package in " + apk);
            return null;
        }
        Matcher label = Pattern.compile("application-label:'([^']*)'").matcher(out);
        return new App(pkg.group(1), Integer.parseInt(pkg.group(2)), label.find() ? label.group(1) : pkg.group(1));
    }

    private static synchronized int serverPort() throws IOException {
        if (null == sServer) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", MarketSession::serveApk);
            sServer.start();
        }
        return sServer.getAddress().getPort();
    }

    private static void serveApk(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        File apk = new File(System.getProperty(STORE_DIR_PROPERTY, ""), new File(exchange.getRequestURI().getPath()).getName());
        int status = !(COOKIE_NAME + "=" + COOKIE_VALUE).equals(cookie) ? 403 : apk.isFile() ? 200 : 404;
        if (200 != status) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, apk.length());
        try (OutputStream os = exchange.getResponseBody()) {
            Files.copy(apk.toPath(), os);
        }
    }
}
