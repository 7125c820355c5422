// Stand-in for the X3D browser: the part of the Java scene access interface that this project calls.
package org.web3d.x3d.sai;

public interface SFBool extends X3DField {
    void setValue(boolean value);
}
