// Stand-in for the X3D browser: the part of the Java scene access interface that this project calls.
package org.web3d.x3d.sai;

import java.util.EventObject;

/** Tells a listener that a field was written; getSource() is that field. */
public class X3DFieldEvent extends EventObject {
    public X3DFieldEvent(Object field) {
        super(field);
    }
}
