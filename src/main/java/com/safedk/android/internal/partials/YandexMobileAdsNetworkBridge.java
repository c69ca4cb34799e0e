/*
 * Wraps network and WebView calls made for com.yandex.mobile.ads. Each static method logs its
 * call, passes the URL and the request or response data to CreativeInfoManager or NetworkBridge
 * tagged with YANDEX, and then makes the real call. When urlConnectionGetInputStream gets back an
 * f for an HttpURLConnection, it records that stream in the shared NetworkBridge.a under the
 * connection. httpUrlConnectionDisconnect later removes that entry and calls a() on it before
 * disconnecting, so the pairing only takes effect when getInputStream runs before disconnect on
 * the same connection.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class YandexMobileAdsNetworkBridge {

    /**
     * Tag passed with every CreativeInfoManager call and with the WebView URL logging call below.
     */
    private static final String YANDEX = "com.yandex.mobile.ads";

    public static void httpUrlConnectionDisconnect(HttpURLConnection connection) {
        Logger.d("YandexMobileAdsNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/YandexMobileAdsNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");

        try {
            Logger.d("SafeDKNetwork", "httpUrlConnectionDisconnect");

            // Removing the entry, rather than only reading it, stops NetworkBridge.a from keeping
            // the connection after disconnect. A null result means nothing was registered, for
            // example when getInputStream was never called or returned something other than an f.
            f partialStream = NetworkBridge.a.remove(connection);
            if (partialStream != null) {
                partialStream.a();
            }
        } catch (Throwable t) {
            //do nothing, partial stream close exception are silenced
        }
        // Placed after the try block so the real disconnect always runs, even when the lookup or
        // a() throws, since any Throwable there is swallowed.
        connection.disconnect();
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection connection) throws IOException {
        Logger.d("YandexMobileAdsNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/YandexMobileAdsNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        int responseCode = connection.getResponseCode();

        //Only process creatives on successful responses
        if (responseCode >= 200 && responseCode < 300) {
            // Reached only for 2xx codes. For example, 200 or 204 leads to capture, while 304 or
            // 404 is returned untouched.
            String url = connection.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);

            CreativeInfoManager.a(YANDEX, url, connection.getInputStream(), connection.getHeaderFields());
        }
        return responseCode;
    }



    public static InputStream urlConnectionGetInputStream(URLConnection connection) throws IOException {
        Logger.d("YandexMobileAdsNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/YandexMobileAdsNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        String url = connection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream: " + url);
        Map<String, List<String>> responseHeaders= connection.getHeaderFields();
        // The caller receives whatever CreativeInfoManager.a returns here, not necessarily the
        // connection's own stream.
        InputStream partialStream = CreativeInfoManager.a(YANDEX, url, connection.getInputStream(), responseHeaders);

        //Follow stream
        if ((connection instanceof HttpURLConnection) && (partialStream instanceof f)) {
            Logger.d("SafeDKNetwork", "following HttpURLConnection:" + connection + " and stream: " + partialStream);
            f safeDKPartialConnectionInput = (f) partialStream;
            HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
            // Registering under the connection lets httpUrlConnectionDisconnect find this stream
            // later.
            NetworkBridge.a.put(httpURLConnection, safeDKPartialConnectionInput);
            safeDKPartialConnectionInput.a(httpURLConnection);
        }

        return partialStream;
    }


    public static OutputStream urlConnectionGetOutputStream(URLConnection connection) throws IOException {
        Logger.d("YandexMobileAdsNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/YandexMobileAdsNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        // The real stream is fetched first, so an IOException from getOutputStream propagates
        // before any logging or capture.
        OutputStream realOutputStream = connection.getOutputStream();
        String url = connection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetOutputStream url=" + url);

        OutputStream partialOutputStream = CreativeInfoManager.a(YANDEX, url, realOutputStream);
        return partialOutputStream;
    }

    // WebViews:

    public static void webviewLoadDataWithBaseURL(WebView webview, String baseURL, String data, String mimeType, String encoding,String historyUrl) {
        Logger.d("YandexMobileAdsNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/YandexMobileAdsNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadDataWithBaseURL: " + baseURL);

        // The content is captured before the load, keyed by the WebView's toString value.
        CreativeInfoManager.a(baseURL, data, webview.toString(), YANDEX );
        webview.loadDataWithBaseURL(baseURL, data, mimeType, encoding, historyUrl);
    }

    public static void webviewLoadUrl(WebView webview, String url) {
        Logger.d("YandexMobileAdsNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/YandexMobileAdsNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);

        // Only the URL is logged, because loadUrl fetches the page later inside the WebView.
        NetworkBridge.logWebviewLoadURLRequest(YANDEX, webview, url);
        webview.loadUrl(url);
    }
}
