// Stand-in for the host platform (kd.bos): the metadata registry, read from /itp-host.properties
// (src/main/resources). Not the real library.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class Registry {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Registry.class.getResourceAsStream("/itp-host.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /itp-host.properties", e);
        }
    }

    private Registry() {
    }

    public static String value(String key) {
        String v = PROPS.getProperty(key);
        return v == null ? null : v.trim();
    }

    /** The entity that the property (an entry field: entry.property) of the entity references, or null. */
    public static String refEntity(String entity, String path) {
        String v = value("ref." + entity + "." + path);
        return v != null ? v : Store.learnedRef(entity, path);
    }

    public static List<String> classes(String key) {
        String v = value(key);
        if (v == null || v.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.trim().isEmpty()) {
                names.add(s.trim());
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> instances(String key) {
        List<T> list = new ArrayList<>();
        for (String name : classes(key)) {
            try {
                list.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name + " for " + key, e);
            }
        }
        return list;
    }
}
