package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

/*
 * Partial network bridge for Firebase Invites (com.google.android.gms.appinvite)
 * Targeted methods:
 * - WebView.loadData                          -> webviewLoadData
 * Purpose:
 * - Log the loaded data and hand it to CreativeInfoManager before forwarding the call.
 */
public class FirebaseInvitesNetworkBridge {

    // ----- WebView.loadData -----
    public static void webviewLoadData(WebView self, String data, String mimeType, String encoding) {
        // Logging happens first, so the call is recorded even if forwarding later fails.
        Logger.d("FirebaseInvitesNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/FirebaseInvitesNetworkBridge;->webviewLoadData(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        // The full data string goes to the log, so large or sensitive payloads appear there
        // unchanged.
        Logger.d("SafeDKNetwork", "webviewLoadData: " + data);
        // A null receiver throws here, before loadData runs. The package name is passed twice, and
        // self.toString() identifies this WebView instance.
        CreativeInfoManager.a("com.google.android.gms.appinvite", data, self.toString(), "com.google.android.gms.appinvite");
        // Call the original implementation on the same receiver
        self.loadData(data, mimeType, encoding);
    }
}
