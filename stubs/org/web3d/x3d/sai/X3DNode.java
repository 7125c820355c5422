// Stand-in for the X3D browser: the part of the Java scene access interface that this project calls.
package org.web3d.x3d.sai;

public interface X3DNode {
    String getNodeName();

    /** The named field, or null when the node has none of that name. */
    X3DField getField(String name);

    X3DFieldDefinition[] getFieldDefinitions();
}
