// Stand-in for the X3D browser: the part of the Java scene access interface that this project calls.
package org.web3d.x3d.sai;

public interface MFColor extends X3DField {
    /** The number of colours. */
    int size();

    void getValue(float[] value);

    void setValue(int size, float[] value);
}
