// Stand-in for the tax base module (kd.taxc.bdtaxr): objects kept as JSON text in a page cache. Not the real library.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

public class TreeUtils {

    // The value under key read back as type; null when absent.
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        return JsonUtil.fromJson(cache.get(key), type);
    }

    // Null removes the entry (stores null).
    public static void putCache(IPageCache cache, String key, Object value) {
        cache.put(key, value == null ? null : JsonUtil.toJson(value));
    }
}
