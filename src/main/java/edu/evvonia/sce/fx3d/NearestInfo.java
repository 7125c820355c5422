/*
 * Mutable result holder that getNearest and the three-argument calc fill.
 */
package edu.evvonia.sce.fx3d;

public class NearestInfo {

  public CalcProvider nearestProvider = null;
  public float nearestDistance = 0.0f;
  public float[][] transformMatrix = null;

}
