/*
 * Checked error that MeshProvider throws when loading or running a polygonizer fails.
 */
package edu.evvonia.sce.fx3d;

public class PolygonizeException extends Exception {

  public PolygonizeException(String message) {
    super(message);
  }

}
