/*
 * Serves WebView requests from the app's assets. A URL that starts with the prefix loses the
 * prefix, and the rest goes to the handler as an asset path. Its response is used unless it is
 * null. Every other URL, and any URL the handler returns null for, goes to Cordova's own client.
 */
package o;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/** WebViewClient che risponde alle URL che iniziano con il prefisso tramite gli asset;
 * le altre, e quelle senza asset, passano a Cordova.
 */
public final class AssetWebViewClient extends SystemWebViewClient
{
    private final AssetManager assets;
    private final String prefix;
    private final AssetRequestHandler handler;

    public AssetWebViewClient(SystemWebViewEngine engine, AssetManager assets, String prefix, AssetRequestHandler handler)
    {
        super(engine);
        this.assets = assets;
        this.prefix = prefix;
        this.handler = handler;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (url.startsWith(prefix)) {
            WebResourceResponse response = handler.handle(assets, url.substring(prefix.length()));
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }
}
