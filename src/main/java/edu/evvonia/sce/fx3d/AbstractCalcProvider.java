/*
 * Base for calculation providers: it keeps the state every provider shares and answers the
 * CalcProvider getters from it, while parsing, evaluation, nearest-point search and shape output
 * stay abstract for subclasses. Subclasses fill the protected fields. Until they do, both types
 * are OTHER, the type and polygonizer strings, resolution and parameters are null, and the
 * bounding box is all zeros.
 */
package edu.evvonia.sce.fx3d;

import org.web3d.x3d.sai.X3DNode;

public abstract class AbstractCalcProvider implements CalcProvider {

  // type of this function
  protected FunctionType functionType = FunctionType.OTHER;
  
  // type of color
  protected FunctionType colorType = FunctionType.OTHER;

  // type string of this function
  protected String type = null;
  
  // type string of polygonizer
  protected String polygonizer = null;
  
  // resolution of polygonizer
  protected int[] resolution = null;
  
  // bounding box
  protected float[] bboxC = new float[3];
  /**
   * Center and size are separate three-element arrays that start at zero, so a provider that never
   * sets them reports an empty box at the origin.
   */
  protected float[] bboxS = new float[3];

  // parameters
  protected float[] parameters = null;
  
  public FunctionType getFunctionType() {
    return functionType;
  }
  
  public FunctionType getColorType() {
    return colorType;
  }

  public String getType() {
    return type;
  }
  
  public String getPolygonizer() {
    return polygonizer;
  }

  public int[] getResolution() {
    // Returns the stored array itself, so a caller that changes it also changes this provider's
    // resolution.
    return resolution;
  }
  
  /**
   * Copies component by component into the caller's arrays. Each must hold at least three
   * elements, or an ArrayIndexOutOfBoundsException is thrown.
   */
  public void getBBox(float[] bboxCenter, float[] bboxSize) {
    bboxCenter[0] = bboxC[0];
    bboxCenter[1] = bboxC[1];
    bboxCenter[2] = bboxC[2];
    bboxSize[0] = bboxS[0];
    bboxSize[1] = bboxS[1];
    bboxSize[2] = bboxS[2];
  }

  public float[] getParameters() {
    return parameters;
  }

  public abstract void analyze() throws ParseException;

  public abstract Parser getParserObject();

  public abstract Parser getColorObject();

  public abstract boolean calc(float[] in, float[] out);

  public abstract boolean calc(float[] in, float[] out, NearestInfo info);

  public abstract boolean calcColor(float[] in, float[] out);

  public abstract void getNearest(float[] in, NearestInfo info);

  public abstract void setPolygon(float[] vertex, float[] normal, float[] index);

  public abstract int getOutputCount();
  
  public abstract X3DNode getVRMLNode(int index);
  
  public abstract void clearShape(int index);
  
  public abstract void setFrames(int frame);
  
  public abstract void setType(boolean twoDimension);
  
}
