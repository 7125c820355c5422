/*
 * Takes a calculation provider, then builds its mesh for a time.
 */
package edu.evvonia.sce.fx3d;

public interface Polygonizer {

  public void polygonize(float time);
  
  public void setCalcProvider(CalcProvider provider);

}
