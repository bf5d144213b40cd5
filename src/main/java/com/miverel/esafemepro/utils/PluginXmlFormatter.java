/*
 * Builds an XML document that carries one 1-or-0 flag per plugin, the server value and the app's
 * version code. It then encrypts that document with AESCrypt and returns the ciphertext, or an
 * empty string if encryption fails.
 */
package com.miverel.esafemepro.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.miverel.esafemepro.app.App;
import com.miverel.esafemepro.app.Preferences;

public class PluginXmlFormatter {
    /**
     * xmlServer is inserted as given between the server tags, and the flags always appear in this
     * fixed order.
     */
    public static String get(
            boolean withForms,
            boolean withGuard,
            boolean withIndoor,
            boolean withLauncher,
            boolean withLoneWorker,
            boolean withMedallion,
            boolean withMessenger,
            String xmlServer
    )
    {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml += "<xmlPLUGINS>";
        xml += "<Forms>" + (withForms ? "1" : "0") + "</Forms>";
        xml += "<Guard>" + (withGuard ? "1" : "0") + "</Guard>";
        xml += "<Indoor>" + (withIndoor ? "1" : "0") + "</Indoor>";
        xml += "<Launcher>" + (withLauncher ? "1" : "0") + "</Launcher>";
        xml += "<LoneWorker>" + (withLoneWorker ? "1" : "0") + "</LoneWorker>";
        xml += "<Medallion>" + (withMedallion ? "1" : "0") + "</Medallion>";
        xml += "<Messenger>" + (withMessenger ? "1" : "0") + "</Messenger>";
        xml += "<server>" + xmlServer + "</server>";
        // If the package lookup fails, the versionCode element is left out, but the document is
        // still closed and encrypted.
        try {
            PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            xml += "<versionCode>" + versionCode + "</versionCode>";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        xml += "</xmlPLUGINS>";

        try {
            // The password includes the stored registration id, so the same XML encrypts
            // differently for each registration.
            String password = "neo" + Preferences.getRegistrationId() + "safe";
            AESCrypt aesCrypt = new AESCrypt(password);
            return aesCrypt.encrypt(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
