// Stand-in for the X3D browser: the part of the Java scene access interface that this project calls.
package org.web3d.x3d.sai;

import java.util.Map;

public interface X3DScriptImplementation {
    void setBrowser(Browser browser);

    /** fields maps each field name of the script node to that node's live field. */
    void setFields(X3DScriptNode node, Map fields);

    void initialize();

    void shutdown();

    void eventsProcessed();
}
