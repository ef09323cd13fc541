package o;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Le classi del WebViewClient per gli URL "file:///", una per ogni terna di argomenti. */
public final class cON
{
    private static final Map<List<Object>, Class<?>> classes = new HashMap<>();

    static {
        classes.put(Arrays.<Object>asList(3, 3, '\ua4bf'), AssetRequestHandler.class);
        classes.put(Arrays.<Object>asList(6, 3, '\u0000'), AssetWebViewClient.class);
        classes.put(Arrays.<Object>asList(9, 3, '\u0000'), AssetFileHandler.class);
    }

    public static Class<?> ˎ(int i, int j, char c)
    {
        return classes.get(Arrays.<Object>asList(i, j, c));
    }
}
