/*
 * Stand-in for the Google Play client library's store messages, which no reachable registry
 * serves: only the members the project calls, filled by the stand-in MarketSession.
 */
package com.gc.android.market.api.model;

import java.util.List;

public class Market {

    public static class App {
        private final String mPackageName;
        private final int mVersionCode;
        private final String mTitle;

        public App(String packageName, int versionCode, String title) {
            mPackageName = packageName;
            mVersionCode = versionCode;
            mTitle = title;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public int getVersionCode() {
            return mVersionCode;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    public static class AppsRequest {
        private String mQuery;
        private int mStartIndex;
        private int mEntriesCount;

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getQuery() {
            return mQuery;
        }

        public int getStartIndex() {
            return mStartIndex;
        }

        public int getEntriesCount() {
            return mEntriesCount;
        }

        public static class Builder {
            private final AppsRequest mRequest = new AppsRequest();

            public Builder setQuery(String query) {
                // A null query is stored as given, unlike protobuf-generated builders, which throw
                // NullPointerException. A query never set also reads back as null here, where
                // protobuf gives the empty string.
                mRequest.mQuery = query;
                return this;
            }

            public Builder setStartIndex(int startIndex) {
                mRequest.mStartIndex = startIndex;
                return this;
            }

            public Builder setEntriesCount(int entriesCount) {
                mRequest.mEntriesCount = entriesCount;
                return this;
            }

            /**
             * The stand-in store always answers with what the APK itself tells.
             */
            public Builder setWithExtendedInfo(boolean withExtendedInfo) {
                return this;
            }

            public AppsRequest build() {
                // Returns the builder's own request, so setters called after build still change
                // it, whereas protobuf's build returns a separate immutable message.
                return mRequest;
            }
        }
    }

    public static class AppsResponse {
        private final List<App> mApps;

        public AppsResponse(List<App> apps) {
            mApps = apps;
        }

        public int getAppCount() {
            return mApps.size();
        }

        public App getApp(int index) {
            return mApps.get(index);
        }
    }

    public static class GetAssetResponse {
        private final List<InstallAsset> mAssets;

        public GetAssetResponse(List<InstallAsset> assets) {
            mAssets = assets;
        }

        public int getInstallAssetCount() {
            return mAssets.size();
        }

        public InstallAsset getInstallAsset(int index) {
            return mAssets.get(index);
        }

        public static class InstallAsset {
            private final App mApp;
            private final String mBlobUrl;
            private final String mCookieName;
            private final String mCookieValue;
            private final String mSignature;

            public InstallAsset(App app, String blobUrl, String cookieName, String cookieValue, String signature) {
                mApp = app;
                mBlobUrl = blobUrl;
                mCookieName = cookieName;
                mCookieValue = cookieValue;
                mSignature = signature;
            }

            public String getAssetPackage() {
                return mApp.getPackageName();
            }

            public int getVersionCode() {
                return mApp.getVersionCode();
            }

            public String getAssetName() {
                return mApp.getTitle();
            }

            public String getBlobUrl() {
                return mBlobUrl;
            }

            public String getDownloadAuthCookieName() {
                return mCookieName;
            }

            public String getDownloadAuthCookieValue() {
                return mCookieValue;
            }

            public String getAssetSignature() {
                return mSignature;
            }
        }
    }
}
