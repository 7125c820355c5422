// Stand-in for the X3D browser: the part of the Java scene access interface that this project calls.
package org.web3d.x3d.sai;

public interface MFInt32 extends X3DField {
    int size();

    void getValue(int[] value);

    void setValue(int size, int[] value);
}
