// Stand-in for the host platform (kd.bos): lets an operation plug-in name fields it reads (records are loaded whole here). Not the real library.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
