/*
 * Turns the function held by a CalcProvider into renderable geometry for one time value, choosing
 * the method by the provider's function type. An implicit function is sampled over a grid that
 * spans its bounding box, two x-slabs at a time. A marching-cubes table lookup turns each grid
 * cell into triangles, with vertices placed where the sampled value crosses zero and normals taken
 * from finite differences. Each triangle is colored and handed to the provider nearest its
 * centroid. A parametric function is traced along its first input into line segments, and a
 * polygon provider's mesh is displaced and recolored; setCalcProvider must run before polygonize
 * because every path reads the shared calc field.
 */
package edu.evvonia.sce.fx3d.processor.polygonizer;

import edu.evvonia.sce.fx3d.CalcProvider;
import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.MaterialProvider;
import edu.evvonia.sce.fx3d.NearestInfo;
import edu.evvonia.sce.fx3d.PolygonProvider;
import edu.evvonia.sce.fx3d.Polygonizer;
import edu.evvonia.sce.fx3d.Polygonizer2D;
import edu.evvonia.sce.fx3d.processor.ProcessorHelper;

/**
 * Function polygonizer. Implicit functions are sampled into a 3D grid of function values and then
 * polygonalized according to the value.
 */
public class analytical2d implements Polygonizer, Polygonizer2D {

    /**
     * Offset used for the finite differences in the normal calculations, in the same units as the
     * function inputs.
     */
    private final static float DELTA = 1.0e-5f;

    /**
     * The twelve cube edges, each a pair of corner indices into VV; CUBE_CASES entries hold
     * indices into this table.
     */
    static final private int[][] EDGE = {{0, 1},
            {1, 2},
            {3, 2},
            {0, 3},
            {4, 5},
            {5, 6},
            {7, 6},
            {4, 7},
            {0, 4},
            {1, 5},
            {3, 7},
            {2, 6}

    };

    /**
     * Triangle table indexed by the 8-bit corner mask (0 to 255) built in polygonizeImplicit; each
     * entry is a flat list of EDGE indices read three at a time, one triangle per triple. The
     * first and last entries are empty because a cell whose corners are all non-positive or all
     * positive has no crossing.
     */
    static final private int[][] CUBE_CASES = {
            {}, {0, 3, 8}, {0, 9, 1}, {1, 3, 8, 9, 1, 8}, {1, 11, 2}, {0, 3, 8, 1, 11, 2},
            {9, 11, 2, 0, 9, 2}, {2, 3, 8, 2, 8, 11, 11, 8, 9}, {3, 2, 10}, {0, 2, 10, 8, 0, 10},
            {1, 0, 9, 2, 10, 3}, {1, 2, 10, 1, 10, 9, 9, 10, 8}, {3, 1, 11, 10, 3, 11},
            {0, 1, 11, 0, 11, 8, 8, 11, 10}, {3, 0, 9, 3, 9, 10, 10, 9, 11},
            {9, 11, 8, 11, 10, 8}, {4, 8, 7}, {4, 0, 3, 7, 4, 3}, {0, 9, 1, 8, 7, 4},
            {4, 9, 1, 4, 1, 7, 7, 1, 3}, {1, 11, 2, 8, 7, 4}, {3, 7, 4, 3, 4, 0, 1, 11, 2},
            {9, 11, 2, 9, 2, 0, 8, 7, 4}, {2, 9, 11, 2, 7, 9, 2, 3, 7, 7, 4, 9}, {8, 7, 4, 3, 2, 10},
            {10, 7, 4, 10, 4, 2, 2, 4, 0}, {9, 1, 0, 8, 7, 4, 2, 10, 3},
            {4, 10, 7, 9, 10, 4, 9, 2, 10, 9, 1, 2},
            {3, 1, 11, 3, 11, 10, 7, 4, 8}, {1, 11, 10, 1, 10, 4, 1, 4, 0, 7, 4, 10},
            {4, 8, 7, 9, 10, 0, 9, 11, 10, 10, 3, 0},
            {4, 10, 7, 4, 9, 10, 9, 11, 10}, {9, 4, 5}, {9, 4, 5, 0, 3, 8},
            {0, 4, 5, 1, 0, 5}, {8, 4, 5, 8, 5, 3, 3, 5, 1},
            {1, 11, 2, 9, 4, 5}, {3, 8, 0, 1, 11, 2, 4, 5, 9},
            {5, 11, 2, 5, 2, 4, 4, 2, 0}, {2, 5, 11, 3, 5, 2, 3, 4, 5, 3, 8, 4},
            {9, 4, 5, 2, 10, 3}, {0, 2, 10, 0, 10, 8, 4, 5, 9}, {0, 4, 5, 0, 5, 1, 2, 10, 3},
            {2, 5, 1, 2, 8, 5, 2, 10, 8, 4, 5, 8},
            {11, 10, 3, 11, 3, 1, 9, 4, 5}, {4, 5, 9, 0, 1, 8, 8, 1, 11, 8, 11, 10},
            {5, 0, 4, 5, 10, 0, 5, 11, 10, 10, 3, 0}, {5, 8, 4, 5, 11, 8, 11, 10, 8},
            {9, 8, 7, 5, 9, 7}, {9, 0, 3, 9, 3, 5, 5, 3, 7}, {0, 8, 7, 0, 7, 1, 1, 7, 5},
            {1, 3, 5, 3, 7, 5}, {9, 8, 7, 9, 7, 5, 11, 2, 1}, {11, 2, 1, 9, 0, 5, 5, 0, 3, 5, 3, 7},
            {8, 2, 0, 8, 5, 2, 8, 7, 5, 11, 2, 5}, {2, 5, 11, 2, 3, 5, 3, 7, 5},
            {7, 5, 9, 7, 9, 8, 3, 2, 10}, {9, 7, 5, 9, 2, 7, 9, 0, 2, 2, 10, 7},
            {2, 10, 3, 0, 8, 1, 1, 8, 7, 1, 7, 5}, {10, 1, 2, 10, 7, 1, 7, 5, 1},
            {9, 8, 5, 8, 7, 5, 11, 3, 1, 11, 10, 3},
            {5, 0, 7, 5, 9, 0, 7, 0, 10, 1, 11, 0, 10, 0, 11},
            {10, 0, 11, 10, 3, 0, 11, 0, 5, 8, 7, 0, 5, 0, 7}, {10, 5, 11, 7, 5, 10}, {11, 5, 6},
            {0, 3, 8, 5, 6, 11}, {9, 1, 0, 5, 6, 11}, {1, 3, 8, 1, 8, 9, 5, 6, 11},
            {1, 5, 6, 2, 1, 6}, {1, 5, 6, 1, 6, 2, 3, 8, 0},
            {9, 5, 6, 9, 6, 0, 0, 6, 2}, {5, 8, 9, 5, 2, 8, 5, 6, 2, 3, 8, 2},
            {2, 10, 3, 11, 5, 6}, {10, 8, 0, 10, 0, 2, 11, 5, 6},
            {0, 9, 1, 2, 10, 3, 5, 6, 11}, {5, 6, 11, 1, 2, 9, 9, 2, 10, 9, 10, 8},
            {6, 10, 3, 6, 3, 5, 5, 3, 1},
            {0, 10, 8, 0, 5, 10, 0, 1, 5, 5, 6, 10}, {3, 6, 10, 0, 6, 3, 0, 5, 6, 0, 9, 5},
            {6, 9, 5, 6, 10, 9, 10, 8, 9},
            {5, 6, 11, 4, 8, 7}, {4, 0, 3, 4, 3, 7, 6, 11, 5},
            {1, 0, 9, 5, 6, 11, 8, 7, 4}, {11, 5, 6, 1, 7, 9, 1, 3, 7, 7, 4, 9},
            {6, 2, 1, 6, 1, 5, 4, 8, 7},
            {1, 5, 2, 5, 6, 2, 3, 4, 0, 3, 7, 4}, {8, 7, 4, 9, 5, 0, 0, 5, 6, 0, 6, 2},
            {7, 9, 3, 7, 4, 9, 3, 9, 2, 5, 6, 9, 2, 9, 6},
            {3, 2, 10, 7, 4, 8, 11, 5, 6}, {5, 6, 11, 4, 2, 7, 4, 0, 2, 2, 10, 7},
            {0, 9, 1, 4, 8, 7, 2, 10, 3, 5, 6, 11},
            {9, 1, 2, 9, 2, 10, 9, 10, 4, 7, 4, 10, 5, 6, 11},
            {8, 7, 4, 3, 5, 10, 3, 1, 5, 5, 6, 10},
            {5, 10, 1, 5, 6, 10, 1, 10, 0, 7, 4, 10, 0, 10, 4},
            {0, 9, 5, 0, 5, 6, 0, 6, 3, 10, 3, 6, 8, 7, 4},
            {6, 9, 5, 6, 10, 9, 4, 9, 7, 7, 9, 10},
            {11, 9, 4, 6, 11, 4}, {4, 6, 11, 4, 11, 9, 0, 3, 8},
            {11, 1, 0, 11, 0, 6, 6, 0, 4}, {8, 1, 3, 8, 6, 1, 8, 4, 6, 6, 11, 1},
            {1, 9, 4, 1, 4, 2, 2, 4, 6},
            {3, 8, 0, 1, 9, 2, 2, 9, 4, 2, 4, 6}, {0, 4, 2, 4, 6, 2}, {8, 2, 3, 8, 4, 2, 4, 6, 2},
            {11, 9, 4, 11, 4, 6, 10, 3, 2}, {0, 2, 8, 2, 10, 8, 4, 11, 9, 4, 6, 11},
            {3, 2, 10, 0, 6, 1, 0, 4, 6, 6, 11, 1},
            {6, 1, 4, 6, 11, 1, 4, 1, 8, 2, 10, 1, 8, 1, 10},
            {9, 4, 6, 9, 6, 3, 9, 3, 1, 10, 3, 6},
            {8, 1, 10, 8, 0, 1, 10, 1, 6, 9, 4, 1, 6, 1, 4},
            {3, 6, 10, 3, 0, 6, 0, 4, 6}, {6, 8, 4, 10, 8, 6},
            {7, 6, 11, 7, 11, 8, 8, 11, 9}, {0, 3, 7, 0, 7, 11, 0, 11, 9, 6, 11, 7},
            {11, 7, 6, 1, 7, 11, 1, 8, 7, 1, 0, 8}, {11, 7, 6, 11, 1, 7, 1, 3, 7},
            {1, 6, 2, 1, 8, 6, 1, 9, 8, 8, 7, 6},
            {2, 9, 6, 2, 1, 9, 6, 9, 7, 0, 3, 9, 7, 9, 3},
            {7, 0, 8, 7, 6, 0, 6, 2, 0}, {7, 2, 3, 6, 2, 7},
            {2, 10, 3, 11, 8, 6, 11, 9, 8, 8, 7, 6},
            {2, 7, 0, 2, 10, 7, 0, 7, 9, 6, 11, 7, 9, 7, 11},
            {1, 0, 8, 1, 8, 7, 1, 7, 11, 6, 11, 7, 2, 10, 3},
            {10, 1, 2, 10, 7, 1, 11, 1, 6, 6, 1, 7},
            {8, 6, 9, 8, 7, 6, 9, 6, 1, 10, 3, 6, 1, 6, 3},
            {0, 1, 9, 10, 7, 6}, {7, 0, 8, 7, 6, 0, 3, 0, 10, 10, 0, 6}, {7, 6, 10},
            {7, 10, 6}, {3, 8, 0, 10, 6, 7}, {0, 9, 1, 10, 6, 7},
            {8, 9, 1, 8, 1, 3, 10, 6, 7}, {11, 2, 1, 6, 7, 10},
            {1, 11, 2, 3, 8, 0, 6, 7, 10}, {2, 0, 9, 2, 9, 11, 6, 7, 10},
            {6, 7, 10, 2, 3, 11, 11, 3, 8, 11, 8, 9},
            {7, 3, 2, 6, 7, 2}, {7, 8, 0, 7, 0, 6, 6, 0, 2},
            {2, 6, 7, 2, 7, 3, 0, 9, 1}, {1, 2, 6, 1, 6, 8, 1, 8, 9, 8, 6, 7},
            {11, 6, 7, 11, 7, 1, 1, 7, 3}, {11, 6, 7, 1, 11, 7, 1, 7, 8, 1, 8, 0},
            {0, 7, 3, 0, 11, 7, 0, 9, 11, 6, 7, 11}, {7, 11, 6, 7, 8, 11, 8, 9, 11},
            {6, 4, 8, 10, 6, 8}, {3, 10, 6, 3, 6, 0, 0, 6, 4},
            {8, 10, 6, 8, 6, 4, 9, 1, 0}, {9, 6, 4, 9, 3, 6, 9, 1, 3, 10, 6, 3},
            {6, 4, 8, 6, 8, 10, 2, 1, 11}, {1, 11, 2, 3, 10, 0, 0, 10, 6, 0, 6, 4},
            {4, 8, 10, 4, 10, 6, 0, 9, 2, 2, 9, 11},
            {11, 3, 9, 11, 2, 3, 9, 3, 4, 10, 6, 3, 4, 3, 6},
            {8, 3, 2, 8, 2, 4, 4, 2, 6}, {0, 2, 4, 4, 2, 6},
            {1, 0, 9, 2, 4, 3, 2, 6, 4, 4, 8, 3}, {1, 4, 9, 1, 2, 4, 2, 6, 4},
            {8, 3, 1, 8, 1, 6, 8, 6, 4, 6, 1, 11}, {11, 0, 1, 11, 6, 0, 6, 4, 0},
            {4, 3, 6, 4, 8, 3, 6, 3, 11, 0, 9, 3, 11, 3, 9}, {11, 4, 9, 6, 4, 11},
            {4, 5, 9, 7, 10, 6}, {0, 3, 8, 4, 5, 9, 10, 6, 7},
            {5, 1, 0, 5, 0, 4, 7, 10, 6}, {10, 6, 7, 8, 4, 3, 3, 4, 5, 3, 5, 1},
            {9, 4, 5, 11, 2, 1, 7, 10, 6}, {6, 7, 10, 1, 11, 2, 0, 3, 8, 4, 5, 9},
            {7, 10, 6, 5, 11, 4, 4, 11, 2, 4, 2, 0},
            {3, 8, 4, 3, 4, 5, 3, 5, 2, 11, 2, 5, 10, 6, 7},
            {7, 3, 2, 7, 2, 6, 5, 9, 4}, {9, 4, 5, 0, 6, 8, 0, 2, 6, 6, 7, 8},
            {3, 2, 6, 3, 6, 7, 1, 0, 5, 5, 0, 4},
            {6, 8, 2, 6, 7, 8, 2, 8, 1, 4, 5, 8, 1, 8, 5},
            {9, 4, 5, 11, 6, 1, 1, 6, 7, 1, 7, 3},
            {1, 11, 6, 1, 6, 7, 1, 7, 0, 8, 0, 7, 9, 4, 5},
            {4, 11, 0, 4, 5, 11, 0, 11, 3, 6, 7, 11, 3, 11, 7},
            {7, 11, 6, 7, 8, 11, 5, 11, 4, 4, 11, 8},
            {6, 5, 9, 6, 9, 10, 10, 9, 8}, {3, 10, 6, 0, 3, 6, 0, 6, 5, 0, 5, 9},
            {0, 8, 10, 0, 10, 5, 0, 5, 1, 5, 10, 6}, {6, 3, 10, 6, 5, 3, 5, 1, 3},
            {1, 11, 2, 9, 10, 5, 9, 8, 10, 10, 6, 5},
            {0, 3, 10, 0, 10, 6, 0, 6, 9, 5, 9, 6, 1, 11, 2},
            {10, 5, 8, 10, 6, 5, 8, 5, 0, 11, 2, 5, 0, 5, 2},
            {6, 3, 10, 6, 5, 3, 2, 3, 11, 11, 3, 5},
            {5, 9, 8, 5, 8, 2, 5, 2, 6, 3, 2, 8}, {9, 6, 5, 9, 0, 6, 0, 2, 6},
            {1, 8, 5, 1, 0, 8, 5, 8, 6, 3, 2, 8, 6, 8, 2}, {1, 6, 5, 2, 6, 1},
            {1, 6, 3, 1, 11, 6, 3, 6, 8, 5, 9, 6, 8, 6, 9},
            {11, 0, 1, 11, 6, 0, 9, 0, 5, 5, 0, 6}, {0, 8, 3, 5, 11, 6}, {11, 6, 5},
            {10, 11, 5, 7, 10, 5}, {10, 11, 5, 10, 5, 7, 8, 0, 3},
            {5, 7, 10, 5, 10, 11, 1, 0, 9}, {11, 5, 7, 11, 7, 10, 9, 1, 8, 8, 1, 3},
            {10, 2, 1, 10, 1, 7, 7, 1, 5}, {0, 3, 8, 1, 7, 2, 1, 5, 7, 7, 10, 2},
            {9, 5, 7, 9, 7, 2, 9, 2, 0, 2, 7, 10},
            {7, 2, 5, 7, 10, 2, 5, 2, 9, 3, 8, 2, 9, 2, 8},
            {2, 11, 5, 2, 5, 3, 3, 5, 7}, {8, 0, 2, 8, 2, 5, 8, 5, 7, 11, 5, 2},
            {9, 1, 0, 5, 3, 11, 5, 7, 3, 3, 2, 11},
            {9, 2, 8, 9, 1, 2, 8, 2, 7, 11, 5, 2, 7, 2, 5},
            {1, 5, 3, 3, 5, 7}, {0, 7, 8, 0, 1, 7, 1, 5, 7},
            {9, 3, 0, 9, 5, 3, 5, 7, 3}, {9, 7, 8, 5, 7, 9},
            {5, 4, 8, 5, 8, 11, 11, 8, 10}, {5, 4, 0, 5, 0, 10, 5, 10, 11, 10, 0, 3},
            {0, 9, 1, 8, 11, 4, 8, 10, 11, 11, 5, 4},
            {11, 4, 10, 11, 5, 4, 10, 4, 3, 9, 1, 4, 3, 4, 1},
            {2, 1, 5, 2, 5, 8, 2, 8, 10, 4, 8, 5},
            {0, 10, 4, 0, 3, 10, 4, 10, 5, 2, 1, 10, 5, 10, 1},
            {0, 5, 2, 0, 9, 5, 2, 5, 10, 4, 8, 5, 10, 5, 8},
            {9, 5, 4, 2, 3, 10},
            {2, 11, 5, 3, 2, 5, 3, 5, 4, 3, 4, 8}, {5, 2, 11, 5, 4, 2, 4, 0, 2},
            {3, 2, 11, 3, 11, 5, 3, 5, 8, 4, 8, 5, 0, 9, 1},
            {5, 2, 11, 5, 4, 2, 1, 2, 9, 9, 2, 4},
            {8, 5, 4, 8, 3, 5, 3, 1, 5}, {0, 5, 4, 1, 5, 0},
            {8, 5, 4, 8, 3, 5, 9, 5, 0, 0, 5, 3}, {9, 5, 4},
            {4, 7, 10, 4, 10, 9, 9, 10, 11}, {0, 3, 8, 4, 7, 9, 9, 7, 10, 9, 10, 11},
            {1, 10, 11, 1, 4, 10, 1, 0, 4, 7, 10, 4},
            {3, 4, 1, 3, 8, 4, 1, 4, 11, 7, 10, 4, 11, 4, 10},
            {4, 7, 10, 9, 4, 10, 9, 10, 2, 9, 2, 1},
            {9, 4, 7, 9, 7, 10, 9, 10, 1, 2, 1, 10, 0, 3, 8},
            {10, 4, 7, 10, 2, 4, 2, 0, 4}, {10, 4, 7, 10, 2, 4, 8, 4, 3, 3, 4, 2},
            {2, 11, 9, 2, 9, 7, 2, 7, 3, 7, 9, 4},
            {9, 7, 11, 9, 4, 7, 11, 7, 2, 8, 0, 7, 2, 7, 0},
            {3, 11, 7, 3, 2, 11, 7, 11, 4, 1, 0, 11, 4, 11, 0},
            {1, 2, 11, 8, 4, 7},
            {4, 1, 9, 4, 7, 1, 7, 3, 1}, {4, 1, 9, 4, 7, 1, 0, 1, 8, 8, 1, 7},
            {4, 3, 0, 7, 3, 4}, {4, 7, 8},
            {9, 8, 11, 11, 8, 10}, {3, 9, 0, 3, 10, 9, 10, 11, 9},
            {0, 11, 1, 0, 8, 11, 8, 10, 11}, {3, 11, 1, 10, 11, 3},
            {1, 10, 2, 1, 9, 10, 9, 8, 10}, {3, 9, 0, 3, 10, 9, 1, 9, 2, 2, 9, 10},
            {0, 10, 2, 8, 10, 0}, {3, 10, 2},
            {2, 8, 3, 2, 11, 8, 11, 9, 8}, {9, 2, 11, 0, 2, 9},
            {2, 8, 3, 2, 11, 8, 0, 8, 1, 1, 8, 11}, {1, 2, 11},
            {1, 8, 3, 9, 8, 1}, {0, 1, 9}, {0, 8, 3}, {},
    };

    /**
     * Offsets of the eight cube corners in grid steps, as (x, y, z); row r is the corner whose
     * sample sets bit 1 << r in the corner mask.
     */
    static final private short[][] VV = new short[][] {
            {0, 0, 0},
            {1, 0, 0},
            {1, 1, 0},
            {0, 1, 0},
            {0, 0, 1},
            {1, 0, 1},
            {1, 1, 1},
            {0, 1, 1}
    };

    /**
     * The provider being polygonized, and also the source of resolution, bounding box,
     * nearest-shape lookup and color; it is set only by setCalcProvider.
     */
    private CalcProvider calc;

    /**
     * Places p on the segment p1 to p2 where a straight line through the values v1 and v2 reaches
     * zero, which is the surface level used for the corner mask.
     */
    final private void solveIntersect(float[] p1, float v1, float[] p2, float v2, float[] p) {
        // For example, v1 = -1 and v2 = 3 give f = 0.25, so p lies a quarter of the way from p1 to
        // p2. Equal values would divide by zero.
        float f = (0 - v1) / (v2 - v1);
        // linear interpolation
        p[0] = p1[0] + f * (p2[0] - p1[0]);
        p[1] = p1[1] + f * (p2[1] - p1[1]);
        p[2] = p1[2] + f * (p2[2] - p1[2]);
    }

    /**
     * Samples the first output of calc on a (grid+1)^3 lattice, keeping only the current and
     * previous x-slab, and emits triangles cell by cell as each new slab arrives.
     */
    private void polygonizeImplicit(float time) {
        // Default of 100 cells per axis, used when the provider's resolution array is empty.
        int[] grid = {100, 100, 100};
        final float[] step = new float[3];
        float[] mini = new float[3];
        float[] maxi = new float[3];
        float[] bboxC = new float[3];
        float[] bboxS = new float[3];
        int[] res = this.calc.getResolution();
        // A short resolution array has its last entry repeated: {50} gives 50 cells on every axis,
        // and {20, 30} gives 20, 30, 30.
        if (res.length > 0) {
            for (int i = 0; i < 3 && i < res.length; i++) {
                grid[i] = res[i];
            }
            for (int i = res.length; i < 3; i++) {
                grid[i] = res[res.length - 1];
            }
        }
        // The box is given as center and size, so the lattice spans center minus half the size to
        // center plus half the size on each axis.
        this.calc.getBBox(bboxC, bboxS);
        mini[0] = bboxC[0] - bboxS[0] / 2;
        mini[1] = bboxC[1] - bboxS[1] / 2;
        mini[2] = bboxC[2] - bboxS[2] / 2;
        maxi[0] = mini[0] + bboxS[0];
        maxi[1] = mini[1] + bboxS[1];
        maxi[2] = mini[2] + bboxS[2];
        // Cell size per axis; a box size of 4 with 100 cells gives a step of 0.04.
        for (int i = 0; i < 3; i++) {
            step[i] = bboxS[i] / grid[i];
        }

        // Two slabs of samples, each indexed [y][z]; the slab at x index m is kept in save[m % 2],
        // which bounds memory to two slabs however many cells x has.
        final float[][][] save = new float[2][grid[1] + 1][grid[2] + 1];
        // Temporary variable
        float[] results = new float[calc.getOutputCount()];
        // Inputs are x, y, z and the time, which stays in the fourth slot throughout.
        float[] args = {0, 0, 0, time};
        float[] tmpargs = {0, 0, 0, time};
        float[] p1 = new float[3];
        float[] p2 = new float[3];
        float[] p = new float[3];
        float[] n = new float[3];
        float[] tri = new float[9];
        float[] nor = new float[9];
        float[] col = new float[9];
        float[] shapeC = new float[3];
        float[] shapeS = new float[3];
        float[] colorC = new float[3];
        float[] colorS = new float[3];
        // Selects which slab of save receives the next samples.
        int now = 0;

        // Fills the first slab at x = mini[0] before the main loop, so that every cell below has a
        // previous slab to pair with.
        args[0] = mini[0];
        args[1] = mini[1];
        for (int j = 0; j <= grid[1]; j++) {
            args[2] = mini[2];
            for (int k = 0; k <= grid[2]; k++) {
                this.calc.calc(args, results);
                save[now][j][k] = results[0];
                args[2] += step[2];
            }
            args[1] += step[1];
        }
        args[0] += step[0];
        // Each pass samples slab i and then processes the cells lying between slabs i-1 and i.
        for (int i = 1; i <= grid[0]; i++) {

            // After the toggle, save[now] holds slab i and save[1 - now] holds slab i-1, matching
            // the m % 2 rule.
            now = 1 - now;
            args[1] = mini[1];

            // x is the lower x corner of the current cells, that of slab i-1, while args[0] has
            // already moved on to slab i.
            float x = mini[0] + (i - 1) * step[0];
            for (int j = 0; j <= grid[1]; j++) {
                args[2] = mini[2];
                for (int k = 0; k <= grid[2]; k++) {
                    this.calc.calc(args, results);
                    save[now][j][k] = results[0];
                    args[2] += step[2];
                }
                args[1] += step[1];
            }

            for (int j = 0; j < grid[1]; j++) {
                float y = mini[1] + j * step[1];
                for (int k = 0; k < grid[2]; k++) {
                    float z = mini[2] + k * step[2];
                    // Builds the corner mask: bit r is set when the sample at corner VV[r] is
                    // greater than zero; zero counts as outside. Corners with x offset 0 come from
                    // the previous slab and those with offset 1 from the current slab.
                    int id = 0;
                    if (save[1 - now][j][k] > 0) {
                        id |= 1;
                    }
                    if (save[now][j][k] > 0) {
                        id |= 2;
                    }
                    if (save[now][j + 1][k] > 0) {
                        id |= 4;
                    }
                    if (save[1 - now][j + 1][k] > 0) {
                        id |= 8;
                    }

                    // The upper four bits repeat the lower four one step further along z.
                    if (save[1 - now][j][k + 1] > 0) {
                        id |= 16;
                    }
                    if (save[now][j][k + 1] > 0) {
                        id |= 32;
                    }
                    if (save[now][j + 1][k + 1] > 0) {
                        id |= 64;
                    }
                    if (save[1 - now][j + 1][k + 1] > 0) {
                        id |= 128;
                    }
                    // Each triple of edge indices in the case entry yields one triangle.
                    for (int u = 0; u < CUBE_CASES[id].length; u += 3) {
                        // tmpargs is reused here as the accumulator for the triangle's centroid;
                        // its time slot is left alone.
                        tmpargs[0] = 0;
                        tmpargs[1] = 0;
                        tmpargs[2] = 0;
                        for (int v = 0; v < 3; v++) {
                            // The two corner offsets of the edge crossed by this vertex.
                            final short[] d1 = VV[EDGE[CUBE_CASES[id][u + v]][0]];
                            final short[] d2 = VV[EDGE[CUBE_CASES[id][u + v]][1]];
                            p1[0] = x + step[0] * d1[0];
                            p1[1] = y + step[1] * d1[1];
                            p1[2] = z + step[2] * d1[2];
                            p2[0] = x + step[0] * d2[0];
                            p2[1] = y + step[1] * d2[1];
                            p2[2] = z + step[2] * d2[2];
                            // The x offset picks the slab: (i - 1 + d[0]) % 2 is 1 - now for
                            // offset 0 and now for offset 1, following the m % 2 storage rule.
                            solveIntersect(p1, save[(i - 1 + d1[0]) % 2][j + d1[1]][k + d1[2]],
                                    p2, save[(i - 1 + d2[0]) % 2][j + d2[1]][k + d2[2]], p);
                            // Normals come from the function itself at the interpolated point
                            // rather than from the triangle's face, which costs six more calc
                            // evaluations per vertex.
                            calcNormalImplicit(p, n, time);
                            tri[v * 3] = p[0];
                            tri[v * 3 + 1] = p[1];
                            tri[v * 3 + 2] = p[2];
                            nor[v * 3] = n[0];
                            nor[v * 3 + 1] = n[1];
                            nor[v * 3 + 2] = n[2];
                            // Adding a third of each vertex gives the centroid used for the
                            // nearest-provider lookup.
                            tmpargs[0] += p[0] / 3;
                            tmpargs[1] += p[1] / 3;
                            tmpargs[2] += p[2] / 3;
                        }
                        // The triangle is assigned as a whole to whichever provider getNearest
                        // reports for its centroid, together with that provider's transform.
                        NearestInfo info = new NearestInfo();
                        this.calc.getNearest(tmpargs, info);
                        FunctionType colorType = info.nearestProvider.getColorType();
                        // Implicit coloring: each vertex is moved into the provider's local frame,
                        // then mapped from the shape's bounding box into the color bounding box
                        // before calcColor is called.
                        if (colorType == FunctionType.IMPLICIT) {
                            for (int v = 0; v < 3; v++) {
                                tmpargs[0] = tri[v * 3];
                                tmpargs[1] = tri[v * 3 + 1];
                                tmpargs[2] = tri[v * 3 + 2];
                                ProcessorHelper.applyTransform(info.transformMatrix, tmpargs);
                                // The shape box is fetched again for each vertex although it does
                                // not depend on the vertex.
                                info.nearestProvider.getBBox(shapeC, shapeS);
                                if (info.nearestProvider instanceof MaterialProvider) {
                                    MaterialProvider material = (MaterialProvider) info.nearestProvider;
                                    material.getColorBBox(colorC, colorS);
                                } else {
                                    // A negative x size marks the color box as absent, so the
                                    // shape box is used for it as well.
                                    colorS[0] = -1;
                                }
                                // With the shape box copied in, the mapping below returns the
                                // transformed vertex unchanged.
                                if (colorS[0] < 0) {
                                    System.arraycopy(shapeC, 0, colorC, 0, 3);
                                    System.arraycopy(shapeS, 0, colorS, 0, 3);
                                }
                                // Example: shape center 0 and size 2, color center 0 and size 4,
                                // so a local x of 0.5 maps to (0.5 / 2) * 4 = 1.0.
                                tmpargs[0] = ((tmpargs[0] - shapeC[0]) / shapeS[0]) * colorS[0] + colorC[0];
                                tmpargs[1] = ((tmpargs[1] - shapeC[1]) / shapeS[1]) * colorS[1] + colorC[1];
                                tmpargs[2] = ((tmpargs[2] - shapeC[2]) / shapeS[2]) * colorS[2] + colorC[2];
                                info.nearestProvider.calcColor(tmpargs, p);
                                col[v * 3] = p[0];
                                col[v * 3 + 1] = p[1];
                                col[v * 3 + 2] = p[2];
                            }
                            // The same tri, nor and col arrays are refilled for every triangle.
                            info.nearestProvider.setPolygon(tri, nor, col);
                        } else if (colorType == FunctionType.PARAMETRIC) {
                            // bboxC and bboxS are reused as scratch space here; the grid's mini
                            // and step were already derived from them, so sampling is not
                            // affected.
                            info.nearestProvider.getBBox(bboxC, bboxS);
                            for (int v = 0; v < 3; v++) {
                                tmpargs[0] = tri[v * 3];
                                tmpargs[1] = tri[v * 3 + 1];
                                tmpargs[2] = tri[v * 3 + 2];
                                ProcessorHelper.applyTransform(info.transformMatrix, tmpargs);
                                float par[] = {-1, 1, -1, 1, -1, 1};
                                if (info.nearestProvider instanceof MaterialProvider) {
                                    MaterialProvider material = (MaterialProvider) info.nearestProvider;
                                    float[] params = material.getColorParameters();
                                    if (params.length >= 2) {
                                        par[0] = params[0];
                                        par[1] = params[1];
                                    }
                                    if (params.length >= 4) {
                                        par[2] = params[2];
                                        par[3] = params[3];
                                    }
                                    if (params.length >= 6) {
                                        par[4] = params[4];
                                        par[5] = params[5];
                                    }
                                }
                                // The vertex's offset from the grid minimum, divided by the
                                // provider's box size, is scaled into par; with mini -1, size 2
                                // and par from -1 to 1, x = 0 maps to 0.
                                tmpargs[0] = (tmpargs[0] - mini[0]) / bboxS[0] * (par[1] - par[0]) + par[0];
                                tmpargs[1] = (tmpargs[1] - mini[1]) / bboxS[1] * (par[3] - par[2]) + par[2];
                                tmpargs[2] = (tmpargs[2] - mini[2]) / bboxS[2] * (par[5] - par[4]) + par[4];
                                info.nearestProvider.calcColor(tmpargs, p);
                                col[v * 3] = p[0];
                                col[v * 3 + 1] = p[1];
                                col[v * 3 + 2] = p[2];
                            }
                            info.nearestProvider.setPolygon(tri, nor, col);
                        } else {
                            // Any other color type sends the triangle with no colors.
                            info.nearestProvider.setPolygon(tri, nor, null);
                        }
                        // Material values are checked for every triangle, and the block is skipped
                        // while isMaterialSet reports true.
                        if (info.nearestProvider instanceof MaterialProvider) {
                            MaterialProvider material = (MaterialProvider) info.nearestProvider;
                            if (!material.isMaterialSet()) {
                                // Material values are evaluated at the origin, with the time kept
                                // in the fourth slot.
                                tmpargs[2] = tmpargs[1] = tmpargs[0] = 0;
                                boolean am = material.calcAmbient(tmpargs, p);
                                boolean em = material.calcEmissive(tmpargs, p1);
                                boolean sh = material.calcShineness(tmpargs, p2);
                                boolean sp = material.calcSpecular(tmpargs, n);
                                // p, p1, p2, n and shapeS are borrowed as output buffers. Each
                                // calc result is passed to setMaterial only when its call returns
                                // true; otherwise null is passed.
                                boolean tr = material.calcTransparency(tmpargs, shapeS);
                                material.setMaterial(am ? p : null, em ? p1 : null, sh ? p2 : null, sp ? n : null,
                                        tr ? shapeS : null);
                            }
                        }
                    }
                }
            }
            // Moves the sample x to the next slab.
            args[0] += step[0];
        }
    }

    /**
     * Estimates the surface normal at x from a central difference of the first output along each
     * axis, then normalizes it.
     */
    private void calcNormalImplicit(float[] x, float[] n, float time) {
        float[] o1 = new float[calc.getOutputCount()];
        float[] o2 = new float[calc.getOutputCount()];
        float[] args = {x[0], x[1], x[2], time};
        // Central difference along each axis
        for (int i = 0; i < 3; i++) {
            args[i] = x[i] - DELTA;
            this.calc.calc(args, o1);
            args[i] = x[i] + DELTA;
            this.calc.calc(args, o2);
            args[i] = x[i];
            // The sign makes this the negative gradient, so the normal points toward lower values,
            // away from the positive side used by the corner mask.
            n[i] = (o1[0] - o2[0]) / DELTA / 2;
        }
        // If the gradient vanishes, the direction from the origin to the point is used instead; a
        // point at the origin leaves n as all zeros.
        if (normalize(n) == 0) {
            // Uh-oh. Use position as normal instead.
            n[0] = x[0];
            n[1] = x[1];
            n[2] = x[2];
            normalize(n);
        }
    }

    /**
     * Estimates the normal of a surface parameterized by the first two inputs, using forward
     * differences of the first three outputs along each parameter and their cross product; calc
     * must return at least three outputs.
     */
    private void calcNormalParametric(float[] x, float[] n, float time) {
        float temp1[] = new float[calc.getOutputCount()];
        float temp2[] = new float[calc.getOutputCount()];
        float temp3[] = new float[calc.getOutputCount()];
        float[] input = {0, 0, 0, time};
        input[0] = x[0];
        input[1] = x[1];
        input[2] = x[2];
        calc.calc(input, temp1);
        // One DELTA step in the first parameter, then one in the second, each taken from the same
        // base point.
        input[0] = x[0] + DELTA;
        input[1] = x[1];
        input[2] = x[2];
        calc.calc(input, temp2);
        input[0] = x[0];
        input[1] = x[1] + DELTA;
        input[2] = x[2];
        calc.calc(input, temp3);
        float[] dp1 = new float[3];
        float[] dp2 = new float[3];
        dp1[0] = temp2[0] - temp1[0];
        dp1[1] = temp2[1] - temp1[1];
        dp1[2] = temp2[2] - temp1[2];
        dp2[0] = temp3[0] - temp1[0];
        dp2[1] = temp3[1] - temp1[1];
        dp2[2] = temp3[2] - temp1[2];
        // Now n = dp2 X dp1
        n[0] = -dp1[1] * dp2[2] + dp2[1] * dp1[2];
        n[1] = -dp1[2] * dp2[0] + dp2[2] * dp1[0];
        n[2] = -dp1[0] * dp2[1] + dp2[0] * dp1[1];
        if (normalize(n) == 0) {
            // Uh-oh. Use position as normal instead.
            n[0] = x[0];
            n[1] = x[1];
            n[2] = x[2];
            normalize(n);
        }
    }

    /**
     * Scales g to unit length in place and returns the length it had before scaling.
     */
    private float normalize(float[] g) {
        float l = (float) Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
        // A zero vector is left unchanged and 0 is returned, which is how callers detect that a
        // fallback is needed.
        if (l != 0) {
            g[0] /= l;
            g[1] /= l;
            g[2] /= l;
        }
        return l;
    }

    /**
     * Samples calc along u at the given time, with v held at par[2] and the third input at par[5].
     * The results go to calc.setPolygon as two-vertex segments without normals.
     */
    private void polygonizeParametric(float time) {
        // Parameter ranges as {uMin, uMax, vMin, vMax, wMin, wMax}, defaulting to -1 to 1.
        // Provider values replace them in pairs, so an array of length 3 overrides only the u
        // range.
        float[] par = {-1, 1, -1, 1, -1, 1};
        // The color parameter ranges, filled the same way from the material's color parameters
        // when calc is a MaterialProvider.
        float[] colorpar = {-1, 1, -1, 1, -1, 1};
        int[] grid = {100, 100, 100};
        float param[] = calc.getParameters();
        if (param.length >= 2) {
            par[0] = param[0];
            par[1] = param[1];
        }
        if (param.length >= 4) {
            par[2] = param[2];
            par[3] = param[3];
        }
        if (param.length >= 6) {
            par[4] = param[4];
            par[5] = param[5];
        }
        MaterialProvider material;
        if (this.calc instanceof MaterialProvider) {
            material = (MaterialProvider) this.calc;
        } else {
            material = null;
        }
        if (material != null) {
            param = material.getColorParameters();
            if (param.length >= 2) {
                colorpar[0] = param[0];
                colorpar[1] = param[1];
            }
            if (param.length >= 4) {
                colorpar[2] = param[2];
                colorpar[3] = param[3];
            }
            if (param.length >= 6) {
                colorpar[4] = param[4];
                colorpar[5] = param[5];
            }
        }
        // Same resolution rule as the implicit path; only grid[0] drives the loop below.
        int[] res = this.calc.getResolution();
        if (res.length > 0) {
            for (int i = 0; i < 3 && i < res.length; i++) {
                grid[i] = res[i];
            }
            for (int i = res.length; i < 3; i++) {
                grid[i] = res[res.length - 1];
            }
        }
        // The u step: a u range from 0 to 10 with 100 cells gives 0.1.
        float[] step = new float[2];
        step[0] = (par[1] - par[0]) / grid[0];
        step[1] = (par[3] - par[2]) / grid[1];
        // Two sample buffers, previous and current; the copies below read three entries from each,
        // so calc must return at least three outputs.
        final float[][] coord = new float[2][calc.getOutputCount()];
        final float[][] color = new float[2][3];    // RGB
        FunctionType colorType = calc.getColorType();
        // Sampling starts at u = par[0], with v fixed at par[2] and the third input at par[5].
        float[] args = {par[0], par[2], par[5], time};
        float[] tmpargs = {0, 0, 0, time};
        float[] v = new float[3 * 2];
        float[] c = new float[3 * 2];
        int now = 0;
        // grid[0] + 1 samples from par[0] to par[1] produce grid[0] segments.
        for (int i = 0; i <= grid[0]; i++, args[0] += step[0]) {
            // Toggling before the sample puts the newest point in coord[now] and the previous one
            // in coord[1 - now].
            now = 1 - now;    // Toggle
            args[1] = par[2];
            this.calc.calc(args, coord[now]);
            // Implicit color is evaluated at the computed position, its first three outputs.
            if (colorType == FunctionType.IMPLICIT) {
                tmpargs[0] = coord[now][0];
                tmpargs[1] = coord[now][1];
                tmpargs[2] = coord[now][2];
                this.calc.calcColor(tmpargs, color[now]);
            } else if (colorType == FunctionType.PARAMETRIC) {
                // Parametric color maps each input from its parameter range into the color range:
                // u = 2.5 with u from 0 to 10 and color from -1 to 1 gives 0.25 * 2 - 1 = -0.5.
                // The third color input is fixed at colorpar[5].
                tmpargs[0] = (args[0] - par[0]) / (par[1] - par[0]) * (colorpar[1] - colorpar[0]) + colorpar[0];
                tmpargs[1] = (args[1] - par[2]) / (par[3] - par[2]) * (colorpar[3] - colorpar[2]) + colorpar[2];
                tmpargs[2] = colorpar[5];
                this.calc.calcColor(tmpargs, color[now]);
            }
            if (i == 0) {
                // the curve's first point, at u = par[0] and v = par[2], only starts a segment
                continue;
            }
            // Each segment runs from the previous sample to the current one, with matching colors.
            for (int j = 0; j < 3; j++) {
                v[j] = coord[1 - now][j];
                c[j] = color[1 - now][j];
            }
            for (int j = 0; j < 3; j++) {
                v[j + 3] = coord[now][j];
                c[j + 3] = color[now][j];
            }
            // Colors are sent only for implicit or parametric color types; for OTHER the color
            // buffers hold no computed values.
            if (colorType != FunctionType.OTHER) {
                this.calc.setPolygon(v, null, c);
            } else {
                this.calc.setPolygon(v, null, null);
            }
        }
        // Material values are evaluated once after all segments, at the origin, and only if none
        // are set yet.
        if (material != null) {
            if (!material.isMaterialSet()) {
                tmpargs[2] = tmpargs[1] = tmpargs[0] = 0;
                float[] p = new float[1];
                float[] p1 = new float[3];
                // Ambient, shininess and transparency get one-element buffers; emissive and
                // specular get three.
                float[] p2 = new float[1];
                float[] n = new float[3];
                float[] transparency = new float[1];
                boolean am = material.calcAmbient(tmpargs, p);
                boolean em = material.calcEmissive(tmpargs, p1);
                boolean sh = material.calcShineness(tmpargs, p2);
                boolean sp = material.calcSpecular(tmpargs, n);
                boolean tr = material.calcTransparency(tmpargs, transparency);
                material.setMaterial(am ? p : null, em ? p1 : null, sh ? p2 : null, sp ? n : null, tr ? transparency : null);
            }
        }
    }

    /**
     * Deforms and recolors a mesh supplied by a PolygonProvider, then returns it through
     * setPolygon.
     */
    private void polygonizePolygon(float time) {
        // Any other provider produces no geometry.
        if (!(this.calc instanceof PolygonProvider)) {
            return;
        }
        PolygonProvider polygonProvider = (PolygonProvider) this.calc;
        PolygonProvider.Polygon polygon = polygonProvider.getPolygon();
        // Displacement works on a clone, so the polygon's vertex array is replaced only after
        // every vertex has been processed.
        float[] v = polygon.vertex.clone();
        float[] c = null;
        float[] in = {0, 0, 0, time};
        // Without a parser object the vertices are kept as given and only recolored.
        if (calc.getParserObject() != null) {
            float[] out = new float[this.calc.getOutputCount()];
            for (int i = 0; i < v.length / 3; i++) {
                in[0] = v[i * 3];
                in[1] = v[i * 3 + 1];
                in[2] = v[i * 3 + 2];
                calc.calc(in, out);
                // One output is a distance along the vertex normal: normal (0, 0, 1) and output
                // 0.2 raise the vertex by 0.2 in z. This needs a normal array at least as long as
                // the vertex array.
                if (out.length == 1) {
                    v[i * 3] += polygon.normal[i * 3] * out[0];
                    v[i * 3 + 1] += polygon.normal[i * 3 + 1] * out[0];
                    v[i * 3 + 2] += polygon.normal[i * 3 + 2] * out[0];
                } else {
                    v[i * 3] += out[0];
                    v[i * 3 + 1] += out[1];
                    v[i * 3 + 2] += out[2];
                }
            }
        }
        // Colors are evaluated at the displaced positions; for OTHER, c stays null and the
        // polygon's color is cleared.
        if (calc.getColorType() != FunctionType.OTHER) {
            c = new float[v.length];
            float[] out = new float[3];
            for (int i = 0; i < v.length / 3; i++) {
                in[0] = v[i * 3];
                in[1] = v[i * 3 + 1];
                in[2] = v[i * 3 + 2];
                calc.calcColor(in, out);
                c[i * 3] = out[0];
                c[i * 3 + 1] = out[1];
                c[i * 3 + 2] = out[2];
            }
        }
        // The displaced vertices and colors are written into the same polygon object before it is
        // handed back.
        polygon.vertex = v;
        polygon.color = c;
        polygonProvider.setPolygon(polygon);
        // Same once-only material setup as the parametric path, evaluated at the origin with the
        // time in the fourth slot.
        if (this.calc instanceof MaterialProvider) {
            MaterialProvider material = (MaterialProvider) this.calc;
            float[] tmpargs = {0, 0, 0, time};
            if (!material.isMaterialSet()) {
                tmpargs[2] = tmpargs[1] = tmpargs[0] = 0;
                float[] p = new float[1];
                float[] p1 = new float[3];
                float[] p2 = new float[1];
                float[] n = new float[3];
                float[] transparency = new float[1];
                boolean am = material.calcAmbient(tmpargs, p);
                boolean em = material.calcEmissive(tmpargs, p1);
                boolean sh = material.calcShineness(tmpargs, p2);
                boolean sp = material.calcSpecular(tmpargs, n);
                boolean tr = material.calcTransparency(tmpargs, transparency);
                material.setMaterial(am ? p : null, em ? p1 : null, sh ? p2 : null, sp ? n : null, tr ? transparency : null);
            }
        }
    }

    /**
     * Dispatches on calc's function type, so setCalcProvider must be called first. OTHER is a
     * polygon mesh, as in the 3D polygonizer.
     */
    public void polygonize(float time) {
        // A function type other than IMPLICIT, PARAMETRIC or OTHER produces nothing.
        if (this.calc.getFunctionType() == FunctionType.IMPLICIT) {
            polygonizeImplicit(time);
        } else if (this.calc.getFunctionType() == FunctionType.PARAMETRIC) {
            polygonizeParametric(time);
        } else if (this.calc.getFunctionType() == FunctionType.OTHER) {
            polygonizePolygon(time);
        }
    }

    @Override
    public void setCalcProvider(CalcProvider calc) {
        // Only stores the reference; no provider data is read until polygonize runs.
        this.calc = calc;
    }

}
