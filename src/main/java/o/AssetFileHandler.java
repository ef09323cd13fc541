package o;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

/** Apre l'asset richiesto e lo restituisce con il tipo MIME che corrisponde al nome del file. */
public final class AssetFileHandler implements AssetRequestHandler
{
    @Override
    public WebResourceResponse handle(AssetManager assets, String path)
    {
        try {
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8", assets.open(path));
        } catch (IOException e) {
            return null;
        }
    }
}
