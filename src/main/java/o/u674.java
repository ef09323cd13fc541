package o;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Le classi della sincronizzazione dell'orario, una per ogni terna di argomenti. */
public final class u674
{
    private static final Map<List<Object>, Class<?>> ˊ = new HashMap<>();

    static {
        ˊ.put(Arrays.<Object>asList('\u0000', 54, 3), u675.class);
        ˊ.put(Arrays.<Object>asList('\u2fa3', 57, 3), u676.class);
    }

    public static Object ˎ(char c, int i, int j)
    {
        return ˊ.get(Arrays.<Object>asList(c, i, j));
    }
}
