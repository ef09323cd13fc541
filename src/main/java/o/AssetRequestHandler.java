package o;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

/** Risponde a una richiesta con un file degli asset; null se l'asset non c'è. */
public interface AssetRequestHandler
{
    WebResourceResponse handle(AssetManager assets, String path);
}
