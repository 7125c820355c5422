// Stand-in for the X3D browser: the part of the Java scene access interface that this project calls.
package org.web3d.x3d.sai;

public interface MFNode extends X3DField {
    int size();

    X3DNode get1Value(int index);

    void setValue(int size, X3DNode[] value);

    void append(X3DNode value);
}
