/*
 * Marker interface that MeshProvider tests for to put the provider into two-dimensional mode.
 */
package edu.evvonia.sce.fx3d;

public interface Polygonizer2D {

}
