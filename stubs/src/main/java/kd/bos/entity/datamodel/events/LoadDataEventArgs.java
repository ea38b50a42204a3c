// Stand-in for the host platform (kd.bos): an existing record was loaded into a form's data model. Not the real library.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {

    public LoadDataEventArgs(Object source) {
        super(source);
    }
}
