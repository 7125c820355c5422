/*
 * Material values computed per input point: each calc method fills out from in and returns a
 * boolean. Material arrays can be set and checked, and color parameters and bounds read.
 */
package edu.evvonia.sce.fx3d;

public interface MaterialProvider {

  public boolean calcAmbient(float[] in, float[] out);
  public boolean calcEmissive(float[] in, float[] out);
  public boolean calcShineness(float[] in, float[] out);
  public boolean calcSpecular(float[] in, float[] out);
  public boolean calcTransparency(float[] in, float[] out);

  public void setMaterial(float[] ambient, float[] emissive, float[] shineness, float[] specular, float[] transparency);

  public boolean isMaterialSet();

  public float[] getColorParameters();
  
  public void getColorBBox(float[] bboxCenter, float[] bboxSize);
  
}
