/*
 * Parser that also takes a base parser, a bounding box and shape parameters.
 */
package edu.evvonia.sce.fx3d;

public interface TextureGenerator extends Parser {

  public void setBase(Parser parser) throws TextureException;

  public void setBBox(float[] boxC, float[] boxS);

  public void setShapeParameters(float[] parameters);

}
