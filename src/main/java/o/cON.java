package o;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Le classi del WebViewClient per gli URL "file:///", una per ogni terna di argomenti. */
public final class cON
{
    private static final Map<List<Object>, Class<?>> ˊ = new HashMap<>();

    static {
        ˊ.put(Arrays.<Object>asList(3, 3, '\ua4bf'), u512.class);
        ˊ.put(Arrays.<Object>asList(6, 3, '\u0000'), cOJ.class);
        ˊ.put(Arrays.<Object>asList(9, 3, '\u0000'), u513.class);
    }

    public static Object ˎ(int i, int j, char c)
    {
        return ˊ.get(Arrays.<Object>asList(i, j, c));
    }
}
