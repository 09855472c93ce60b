/*
 * Holds the app entries for the per-app VPN list. BaseBean carries the package details plus the
 * isSystem and isAllowed integers that AppInfoManager stores. FirstBean and SecondBean add no
 * fields and differ only by type, so a list can tell the two groups apart by instanceof.
 * AppInfoManager.queryAll builds FirstBean for rows where isAllowed is 1.
 */
package com.weltario.extremspeedup.http.model;

import android.graphics.drawable.Drawable;

/**
 * 分应用代理的应用列表项
 */
public class AppInfoPassVPNResponse {

    public static class BaseBean {
        private String name;
        private String packageName;
        private String packagePath;
        private String versionName;
        /**
         * Kept as a String and saved to and read from its column as text.
         */
        private String versionCode;
        /**
         * The icon is not among the columns AppInfoManager writes or reads, so beans rebuilt from
         * the table have a null icon.
         */
        private Drawable icon;
        /**
         * Written as an integer column by AppInfoManager and read back with getInt.
         */
        private int isSystem;
        /**
         * 1 使用 VPN（分应用模式下只有这些应用走 VPN），0 不使用
         */
        private int isAllowed;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getPackagePath() {
            return packagePath;
        }

        public void setPackagePath(String packagePath) {
            this.packagePath = packagePath;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public int getIsSystem() {
            return isSystem;
        }

        public void setIsSystem(int isSystem) {
            this.isSystem = isSystem;
        }

        public int getIsAllowed() {
            return isAllowed;
        }

        public void setIsAllowed(int isAllowed) {
            this.isAllowed = isAllowed;
        }
    }

    /**
     * 使用 VPN 的应用
     */
    public static class FirstBean extends BaseBean {
    }

    /**
     * 不使用 VPN 的应用
     */
    public static class SecondBean extends BaseBean {
    }
}
