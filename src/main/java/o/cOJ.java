package o;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/** WebViewClient che risponde alle URL che iniziano con il prefisso tramite gli asset;
 * le altre, e quelle senza asset, passano a Cordova.
 */
public final class cOJ extends SystemWebViewClient
{
    private final AssetManager ˊ;
    private final String ˋ;
    private final u512 ˎ;

    public cOJ(SystemWebViewEngine engine, AssetManager assets, String prefix, u512 handler)
    {
        super(engine);
        ˊ = assets;
        ˋ = prefix;
        ˎ = handler;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (url.startsWith(ˋ)) {
            WebResourceResponse response = ˎ.ˊ(ˊ, url.substring(ˋ.length()));
            if (response != null) {
                return response;
            }
        }
        return super.shouldInterceptRequest(view, url);
    }
}
