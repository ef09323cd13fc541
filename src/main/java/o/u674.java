package o;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Le classi della sincronizzazione dell'orario, una per ogni terna di argomenti. */
public final class u674
{
    private static final Map<List<Object>, Class<?>> classes = new HashMap<>();

    static {
        classes.put(Arrays.<Object>asList('\u0000', 54, 3), TimeSyncConfigLoader.class);
        classes.put(Arrays.<Object>asList('\u2fa3', 57, 3), TimeSynchronizer.class);
    }

    public static Class<?> ˎ(char c, int i, int j)
    {
        return classes.get(Arrays.<Object>asList(c, i, j));
    }
}
