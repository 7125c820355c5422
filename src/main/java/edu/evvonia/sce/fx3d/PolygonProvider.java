/*
 * Get and set a polygon stored as parallel vertex, normal, color and index arrays.
 */
package edu.evvonia.sce.fx3d;

public interface PolygonProvider {

  public void setPolygon(Polygon polygon);

  public Polygon getPolygon();

  class Polygon {
    public float[] vertex;
    public float[] normal;
    public float[] color;
    public int[] index;
  }

}
