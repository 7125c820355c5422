/*
 * Contract for a function that can be polygonized: its kind, polygonizer name, resolution,
 * bounding box and parameters. It also covers point and color calculation, nearest-point lookup,
 * taking polygon data and giving X3D nodes by output index.
 */
package edu.evvonia.sce.fx3d;

import org.web3d.x3d.sai.X3DNode;

public interface CalcProvider {

  public FunctionType getFunctionType();
  
  public FunctionType getColorType();

  public String getType();
  
  public String getPolygonizer();

  public int[] getResolution();
  
  /**
   * Fills the caller's arrays instead of returning new ones.
   */
  public void getBBox(float[] bboxCenter, float[] bboxSize);

  public float[] getParameters();

  public void analyze() throws ParseException;

  public Parser getParserObject();

  public Parser getColorObject();

  public boolean calc(float[] in, float[] out);

  public boolean calc(float[] in, float[] out, NearestInfo info);

  public boolean calcColor(float[] in, float[] out);

  public void getNearest(float[] in, NearestInfo info);

  public void setPolygon(float[] vertex, float[] normal, float[] index);

  public int getOutputCount();
  
  public X3DNode getVRMLNode(int index);
  
  public void clearShape(int index);
  
  public void setFrames(int frame);
  
  /**
   * MeshProvider passes true when the chosen polygonizer implements Polygonizer2D, before handing
   * this provider to it.
   */
  public void setType(boolean twoDimension);
  
}
