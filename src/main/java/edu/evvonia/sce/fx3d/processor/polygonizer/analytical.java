/*
 * Turns the function held by a CalcProvider into polygons and hands them back to providers through
 * setPolygon, with the method chosen by the provider's function type. For implicit functions,
 * polygonizeImplicit samples the function on a grid over the bounding box, builds triangles with
 * marching cubes, and gives each triangle to the nearest shape with its normals and colors. For
 * parametric functions, polygonizeParametric samples the surface over its parameter ranges and
 * emits one quad per grid cell. For a ready-made mesh, polygonizePolygon optionally moves the
 * vertices by the function and colors them. All three paths fill a provider's material once, and
 * only if it is not yet set; setCalcProvider must be called before polygonize.
 */
package edu.evvonia.sce.fx3d.processor.polygonizer;

import edu.evvonia.sce.fx3d.CalcProvider;
import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.MaterialProvider;
import edu.evvonia.sce.fx3d.NearestInfo;
import edu.evvonia.sce.fx3d.PolygonProvider;
import edu.evvonia.sce.fx3d.Polygonizer;
import edu.evvonia.sce.fx3d.processor.ProcessorHelper;

/**
 * Between calls the only state kept is the calc reference; every grid buffer and scratch array is
 * created inside each polygonize call.
 */
public class analytical implements Polygonizer {

	/**
	 * Step for the finite-difference normals. In float, once a coordinate reaches magnitude 256
	 * the half-ulp is larger than 1e-5, so x ± DELTA rounds back to x and that derivative
	 * component comes out 0.
	 */
	private static final float DELTA = 1e-5f;
	

    /** The two corner vertices of each of the 12 cube edges */
    private static final int[][] EDGE = { {0, 1}, {1, 2}, {3, 2}, {0, 3},
    									  {4, 5}, {5, 6}, {7, 6}, {4, 7}, 
    									  {0, 4}, {1, 5}, {3, 7}, {2, 6}, };
    
    /** Triangles, as triples of edge indices, for each of the 256 corner sign configurations */
    private static final int[][] CUBE_CASES = {
    	/* 00000000 */ {},
    	/* 00000001 */ {0, 3, 8},
    	/* 00000010 */ {0, 9, 1},
    	/* 00000011 */ {1, 3, 8, 9, 1, 8},
    	/* 00000100 */ {1, 11, 2},
    	/* 00000101 */ {0, 3, 8, 1, 11, 2},
    	/* 00000110 */ {9, 11, 2, 0, 9, 2},
    	/* 00000111 */ {2, 3, 8, 2, 8, 11, 11, 8, 9},
    	/* 00001000 */ {3, 2, 10},
    	/* 00001001 */ {0, 2, 10, 8, 0, 10},
    	/* 00001010 */ {1, 0, 9, 2, 10, 3},
    	/* 00001011 */ {1, 2, 10, 1, 10, 9, 9, 10, 8},
    	/* 00001100 */ {3, 1, 11, 10, 3, 11},
    	/* 00001101 */ {0, 1, 11, 0, 11, 8, 8, 11, 10},
    	/* 00001110 */ {3, 0, 9, 3, 9, 10, 10, 9, 11},
    	/* 00001111 */ {9, 11, 8, 11, 10, 8},
    	/* 00010000 */ {4, 8, 7},
    	/* 00010001 */ {4, 0, 3, 7, 4, 3},
    	/* 00010010 */ {0, 9, 1, 8, 7, 4},
    	/* 00010011 */ {4, 9, 1, 4, 1, 7, 7, 1, 3},
    	/* 00010100 */ {1, 11, 2, 8, 7, 4},
    	/* 00010101 */ {3, 7, 4, 3, 4, 0, 1, 11, 2},
    	/* 00010110 */ {9, 11, 2, 9, 2, 0, 8, 7, 4},
    	/* 00010111 */ {2, 9, 11, 2, 7, 9, 2, 3, 7, 7, 4, 9},
    	/* 00011000 */ {8, 7, 4, 3, 2, 10},
    	/* 00011001 */ {10, 7, 4, 10, 4, 2, 2, 4, 0},
    	/* 00011010 */ {9, 1, 0, 8, 7, 4, 2, 10, 3},
    	/* 00011011 */ {4, 10, 7, 9, 10, 4, 9, 2, 10, 9, 1, 2},
    	/* 00011100 */ {3, 1, 11, 3, 11, 10, 7, 4, 8},
    	/* 00011101 */ {1, 11, 10, 1, 10, 4, 1, 4, 0, 7, 4, 10},
    	/* 00011110 */ {4, 8, 7, 9, 10, 0, 9, 11, 10, 10, 3, 0},
    	/* 00011111 */ {4, 10, 7, 4, 9, 10, 9, 11, 10},
    	/* 00100000 */ {9, 4, 5},
    	/* 00100001 */ {9, 4, 5, 0, 3, 8},
    	/* 00100010 */ {0, 4, 5, 1, 0, 5},
    	/* 00100011 */ {8, 4, 5, 8, 5, 3, 3, 5, 1},
    	/* 00100100 */ {1, 11, 2, 9, 4, 5},
    	/* 00100101 */ {3, 8, 0, 1, 11, 2, 4, 5, 9},
    	/* 00100110 */ {5, 11, 2, 5, 2, 4, 4, 2, 0},
    	/* 00100111 */ {2, 5, 11, 3, 5, 2, 3, 4, 5, 3, 8, 4},
    	/* 00101000 */ {9, 4, 5, 2, 10, 3},
    	/* 00101001 */ {0, 2, 10, 0, 10, 8, 4, 5, 9},
    	/* 00101010 */ {0, 4, 5, 0, 5, 1, 2, 10, 3},
	    /* 00101011 */ {2, 5, 1, 2, 8, 5, 2, 10, 8, 4, 5, 8},
	    /* 00101100 */ {11, 10, 3, 11, 3, 1, 9, 4, 5},
	    /* 00101101 */ {4, 5, 9, 0, 1, 8, 8, 1, 11, 8, 11, 10},
	    /* 00101110 */ {5, 0, 4, 5, 10, 0, 5, 11, 10, 10, 3, 0},
	    /* 00101111 */ {5, 8, 4, 5, 11, 8, 11, 10, 8},
	    /* 00110000 */ {9, 8, 7, 5, 9, 7},
	    /* 00110001 */ {9, 0, 3, 9, 3, 5, 5, 3, 7},
	    /* 00110010 */ {0, 8, 7, 0, 7, 1, 1, 7, 5},
	    /* 00110011 */ {1, 3, 5, 3, 7, 5},
	    /* 00110100 */ {9, 8, 7, 9, 7, 5, 11, 2, 1},
	    /* 00110101 */ {11, 2, 1, 9, 0, 5, 5, 0, 3, 5, 3, 7},
	    /* 00110110 */ {8, 2, 0, 8, 5, 2, 8, 7, 5, 11, 2, 5},
	    /* 00110111 */ {2, 5, 11, 2, 3, 5, 3, 7, 5},
	    /* 00111000 */ {7, 5, 9, 7, 9, 8, 3, 2, 10},
	    /* 00111001 */ {9, 7, 5, 9, 2, 7, 9, 0, 2, 2, 10, 7},
	    /* 00111010 */ {2, 10, 3, 0, 8, 1, 1, 8, 7, 1, 7, 5},
	    /* 00111011 */ {10, 1, 2, 10, 7, 1, 7, 5, 1},
	    /* 00111100 */ {9, 8, 5, 8, 7, 5, 11, 3, 1, 11, 10, 3},
    	/* 00111101 */ {5, 0, 7, 5, 9, 0, 7, 0, 10, 1, 11, 0, 10, 0, 11},
    	/* 00111110 */ {10, 0, 11, 10, 3, 0, 11, 0, 5, 8, 7, 0, 5, 0, 7},
	    /* 00111111 */ {10, 5, 11, 7, 5, 10},
	    /* 01000000 */ {11, 5, 6},
	    /* 01000001 */ {0, 3, 8, 5, 6, 11},
	    /* 01000010 */ {9, 1, 0, 5, 6, 11},
	    /* 01000011 */ {1, 3, 8, 1, 8, 9, 5, 6, 11},
	    /* 01000100 */ {1, 5, 6, 2, 1, 6},
	    /* 01000101 */ {1, 5, 6, 1, 6, 2, 3, 8, 0},
	    /* 01000110 */ {9, 5, 6, 9, 6, 0, 0, 6, 2},
	    /* 01000111 */ {5, 8, 9, 5, 2, 8, 5, 6, 2, 3, 8, 2},
	    /* 01001000 */ {2, 10, 3, 11, 5, 6},
	    /* 01001001 */ {10, 8, 0, 10, 0, 2, 11, 5, 6},
	    /* 01001010 */ {0, 9, 1, 2, 10, 3, 5, 6, 11},
	    /* 01001011 */ {5, 6, 11, 1, 2, 9, 9, 2, 10, 9, 10, 8},
	    /* 01001100 */ {6, 10, 3, 6, 3, 5, 5, 3, 1},
	    /* 01001101 */ {0, 10, 8, 0, 5, 10, 0, 1, 5, 5, 6, 10},
	    /* 01001110 */ {3, 6, 10, 0, 6, 3, 0, 5, 6, 0, 9, 5},
	    /* 01001111 */ {6, 9, 5, 6, 10, 9, 10, 8, 9},
	    /* 01010000 */ {5, 6, 11, 4, 8, 7},
	    /* 01010001 */ {4, 0, 3, 4, 3, 7, 6, 11, 5},
	    /* 01010010 */ {1, 0, 9, 5, 6, 11, 8, 7, 4},
	    /* 01010011 */ {11, 5, 6, 1, 7, 9, 1, 3, 7, 7, 4, 9},
	    /* 01010100 */ {6, 2, 1, 6, 1, 5, 4, 8, 7},
	    /* 01010101 */ {1, 5, 2, 5, 6, 2, 3, 4, 0, 3, 7, 4},
	    /* 01010110 */ {8, 7, 4, 9, 5, 0, 0, 5, 6, 0, 6, 2},
	    /* 01010111 */ {7, 9, 3, 7, 4, 9, 3, 9, 2, 5, 6, 9, 2, 9, 6},
	    /* 01011000 */ {3, 2, 10, 7, 4, 8, 11, 5, 6},
	    /* 01011001 */ {5, 6, 11, 4, 2, 7, 4, 0, 2, 2, 10, 7},
	    /* 01011010 */ {0, 9, 1, 4, 8, 7, 2, 10, 3, 5, 6, 11},
	    /* 01011011 */ {9, 1, 2, 9, 2, 10, 9, 10, 4, 7, 4, 10, 5, 6, 11},
	    /* 01011100 */ {8, 7, 4, 3, 5, 10, 3, 1, 5, 5, 6, 10},
	    /* 01011101 */ {5, 10, 1, 5, 6, 10, 1, 10, 0, 7, 4, 10, 0, 10, 4},
	    /* 01011110 */ {0, 9, 5, 0, 5, 6, 0, 6, 3, 10, 3, 6, 8, 7, 4},
	    /* 01011111 */ {6, 9, 5, 6, 10, 9, 4, 9, 7, 7, 9, 10},
	    /* 01100000 */ {11, 9, 4, 6, 11, 4},
	    /* 01100001 */ {4, 6, 11, 4, 11, 9, 0, 3, 8},
	    /* 01100010 */ {11, 1, 0, 11, 0, 6, 6, 0, 4},
	    /* 01100011 */ {8, 1, 3, 8, 6, 1, 8, 4, 6, 6, 11, 1},
	    /* 01100100 */ {1, 9, 4, 1, 4, 2, 2, 4, 6},
	    /* 01100101 */ {3, 8, 0, 1, 9, 2, 2, 9, 4, 2, 4, 6},
	    /* 01100110 */ {0, 4, 2, 4, 6, 2},
	    /* 01100111 */ {8, 2, 3, 8, 4, 2, 4, 6, 2},
	    /* 01101000 */ {11, 9, 4, 11, 4, 6, 10, 3, 2},
	    /* 01101001 */ {0, 2, 8, 2, 10, 8, 4, 11, 9, 4, 6, 11},
	    /* 01101010 */ {3, 2, 10, 0, 6, 1, 0, 4, 6, 6, 11, 1},
	    /* 01101011 */ {6, 1, 4, 6, 11, 1, 4, 1, 8, 2, 10, 1, 8, 1, 10},
	    /* 01101100 */ {9, 4, 6, 9, 6, 3, 9, 3, 1, 10, 3, 6},
	    /* 01101101 */ {8, 1, 10, 8, 0, 1, 10, 1, 6, 9, 4, 1, 6, 1, 4},
	    /* 01101110 */ {3, 6, 10, 3, 0, 6, 0, 4, 6},
	    /* 01101111 */ {6, 8, 4, 10, 8, 6},
	    /* 01110000 */ {7, 6, 11, 7, 11, 8, 8, 11, 9},
	    /* 01110001 */ {0, 3, 7, 0, 7, 11, 0, 11, 9, 6, 11, 7},
	    /* 01110010 */ {11, 7, 6, 1, 7, 11, 1, 8, 7, 1, 0, 8},
	    /* 01110011 */ {11, 7, 6, 11, 1, 7, 1, 3, 7},
	    /* 01110100 */ {1, 6, 2, 1, 8, 6, 1, 9, 8, 8, 7, 6},
	    /* 01110101 */ {2, 9, 6, 2, 1, 9, 6, 9, 7, 0, 3, 9, 7, 9, 3},
	    /* 01110110 */ {7, 0, 8, 7, 6, 0, 6, 2, 0},
	    /* 01110111 */ {7, 2, 3, 6, 2, 7},
	    /* 01111000 */ {2, 10, 3, 11, 8, 6, 11, 9, 8, 8, 7, 6},
	    /* 01111001 */ {2, 7, 0, 2, 10, 7, 0, 7, 9, 6, 11, 7, 9, 7, 11},
	    /* 01111010 */ {1, 0, 8, 1, 8, 7, 1, 7, 11, 6, 11, 7, 2, 10, 3},
	    /* 01111011 */ {10, 1, 2, 10, 7, 1, 11, 1, 6, 6, 1, 7},
	    /* 01111100 */ {8, 6, 9, 8, 7, 6, 9, 6, 1, 10, 3, 6, 1, 6, 3},
	    /* 01111101 */ {0, 1, 9, 10, 7, 6},
	    /* 01111110 */ {7, 0, 8, 7, 6, 0, 3, 0, 10, 10, 0, 6},
	    /* 01111111 */ {7, 6, 10},
	    /* 10000000 */ {7, 10, 6},
	    /* 10000001 */ {3, 8, 0, 10, 6, 7},
	    /* 10000010 */ {0, 9, 1, 10, 6, 7},
	    /* 10000011 */ {8, 9, 1, 8, 1, 3, 10, 6, 7},
	    /* 10000100 */ {11, 2, 1, 6, 7, 10},
	    /* 10000101 */ {1, 11, 2, 3, 8, 0, 6, 7, 10},
	    /* 10000110 */ {2, 0, 9, 2, 9, 11, 6, 7, 10},
	    /* 10000111 */ {6, 7, 10, 2, 3, 11, 11, 3, 8, 11, 8, 9},
	    /* 10001000 */ {7, 3, 2, 6, 7, 2},
	    /* 10001001 */ {7, 8, 0, 7, 0, 6, 6, 0, 2},
	    /* 10001010 */ {2, 6, 7, 2, 7, 3, 0, 9, 1},
	    /* 10001011 */ {1, 2, 6, 1, 6, 8, 1, 8, 9, 8, 6, 7},
	    /* 10001100 */ {11, 6, 7, 11, 7, 1, 1, 7, 3},
	    /* 10001101 */ {11, 6, 7, 1, 11, 7, 1, 7, 8, 1, 8, 0},
	    /* 10001110 */ {0, 7, 3, 0, 11, 7, 0, 9, 11, 6, 7, 11},
	    /* 10001111 */ {7, 11, 6, 7, 8, 11, 8, 9, 11},
	    /* 10010000 */ {6, 4, 8, 10, 6, 8},
	    /* 10010001 */ {3, 10, 6, 3, 6, 0, 0, 6, 4},
	    /* 10010010 */ {8, 10, 6, 8, 6, 4, 9, 1, 0},
	    /* 10010011 */ {9, 6, 4, 9, 3, 6, 9, 1, 3, 10, 6, 3},
	    /* 10010100 */ {6, 4, 8, 6, 8, 10, 2, 1, 11},
	    /* 10010101 */ {1, 11, 2, 3, 10, 0, 0, 10, 6, 0, 6, 4},
	    /* 10010110 */ {4, 8, 10, 4, 10, 6, 0, 9, 2, 2, 9, 11},
	    /* 10010111 */ {11, 3, 9, 11, 2, 3, 9, 3, 4, 10, 6, 3, 4, 3, 6},
	    /* 10011000 */ {8, 3, 2, 8, 2, 4, 4, 2, 6},
	    /* 10011001 */ {0, 2, 4, 4, 2, 6},
	    /* 10011010 */ {1, 0, 9, 2, 4, 3, 2, 6, 4, 4, 8, 3},
	    /* 10011011 */ {1, 4, 9, 1, 2, 4, 2, 6, 4},
	    /* 10011100 */ {8, 3, 1, 8, 1, 6, 8, 6, 4, 6, 1, 11},
	    /* 10011101 */ {11, 0, 1, 11, 6, 0, 6, 4, 0},
	    /* 10011110 */ {4, 3, 6, 4, 8, 3, 6, 3, 11, 0, 9, 3, 11, 3, 9},
	    /* 10011111 */ {11, 4, 9, 6, 4, 11},
	    /* 10100000 */ {4, 5, 9, 7, 10, 6},
	    /* 10100001 */ {0, 3, 8, 4, 5, 9, 10, 6, 7},
	    /* 10100010 */ {5, 1, 0, 5, 0, 4, 7, 10, 6},
	    /* 10100011 */ {10, 6, 7, 8, 4, 3, 3, 4, 5, 3, 5, 1},
	    /* 10100100 */ {9, 4, 5, 11, 2, 1, 7, 10, 6},
	    /* 10100101 */ {6, 7, 10, 1, 11, 2, 0, 3, 8, 4, 5, 9},
	    /* 10100110 */ {7, 10, 6, 5, 11, 4, 4, 11, 2, 4, 2, 0},
	    /* 10100111 */ {3, 8, 4, 3, 4, 5, 3, 5, 2, 11, 2, 5, 10, 6, 7},
	    /* 10101000 */ {7, 3, 2, 7, 2, 6, 5, 9, 4},
	    /* 10101001 */ {9, 4, 5, 0, 6, 8, 0, 2, 6, 6, 7, 8},
		/* 10101010 */ {3, 2, 6, 3, 6, 7, 1, 0, 5, 5, 0, 4},
		/* 10101011 */ {6, 8, 2, 6, 7, 8, 2, 8, 1, 4, 5, 8, 1, 8, 5},
		/* 10101100 */ {9, 4, 5, 11, 6, 1, 1, 6, 7, 1, 7, 3},
		/* 10101101 */ {1, 11, 6, 1, 6, 7, 1, 7, 0, 8, 0, 7, 9, 4, 5},
		/* 10101110 */ {4, 11, 0, 4, 5, 11, 0, 11, 3, 6, 7, 11, 3, 11, 7},
		/* 10101111 */ {7, 11, 6, 7, 8, 11, 5, 11, 4, 4, 11, 8},
		/* 10110000 */ {6, 5, 9, 6, 9, 10, 10, 9, 8},
		/* 10110001 */ {3, 10, 6, 0, 3, 6, 0, 6, 5, 0, 5, 9},
		/* 10110010 */ {0, 8, 10, 0, 10, 5, 0, 5, 1, 5, 10, 6},
		/* 10110011 */ {6, 3, 10, 6, 5, 3, 5, 1, 3},
		/* 10110100 */ {1, 11, 2, 9, 10, 5, 9, 8, 10, 10, 6, 5},
		/* 10110101 */ {0, 3, 10, 0, 10, 6, 0, 6, 9, 5, 9, 6, 1, 11, 2},
		/* 10110110 */ {10, 5, 8, 10, 6, 5, 8, 5, 0, 11, 2, 5, 0, 5, 2},
		/* 10110111 */ {6, 3, 10, 6, 5, 3, 2, 3, 11, 11, 3, 5},
		/* 10111000 */ {5, 9, 8, 5, 8, 2, 5, 2, 6, 3, 2, 8},
		/* 10111001 */ {9, 6, 5, 9, 0, 6, 0, 2, 6},
		/* 10111010 */ {1, 8, 5, 1, 0, 8, 5, 8, 6, 3, 2, 8, 6, 8, 2},
		/* 10111011 */ {1, 6, 5, 2, 6, 1},
		/* 10111100 */ {1, 6, 3, 1, 11, 6, 3, 6, 8, 5, 9, 6, 8, 6, 9},
		/* 10111101 */ {11, 0, 1, 11, 6, 0, 9, 0, 5, 5, 0, 6},
		/* 10111110 */ {0, 8, 3, 5, 11, 6},
		/* 10111111 */ {11, 6, 5},
		/* 11000000 */ {10, 11, 5, 7, 10, 5},
		/* 11000001 */ {10, 11, 5, 10, 5, 7, 8, 0, 3},
		/* 11000010 */ {5, 7, 10, 5, 10, 11, 1, 0, 9},
		/* 11000011 */ {11, 5, 7, 11, 7, 10, 9, 1, 8, 8, 1, 3},
		/* 11000100 */ {10, 2, 1, 10, 1, 7, 7, 1, 5},
		/* 11000101 */ {0, 3, 8, 1, 7, 2, 1, 5, 7, 7, 10, 2},
		/* 11000110 */ {9, 5, 7, 9, 7, 2, 9, 2, 0, 2, 7, 10},
		/* 11000111 */ {7, 2, 5, 7, 10, 2, 5, 2, 9, 3, 8, 2, 9, 2, 8},
		/* 11001000 */ {2, 11, 5, 2, 5, 3, 3, 5, 7},
		/* 11001001 */ {8, 0, 2, 8, 2, 5, 8, 5, 7, 11, 5, 2},
		/* 11001010 */ {9, 1, 0, 5, 3, 11, 5, 7, 3, 3, 2, 11},
		/* 11001011 */ {9, 2, 8, 9, 1, 2, 8, 2, 7, 11, 5, 2, 7, 2, 5},
		/* 11001100 */ {1, 5, 3, 3, 5, 7},
		/* 11001101 */ {0, 7, 8, 0, 1, 7, 1, 5, 7},
		/* 11001110 */ {9, 3, 0, 9, 5, 3, 5, 7, 3},
		/* 11001111 */ {9, 7, 8, 5, 7, 9},
		/* 11010000 */ {5, 4, 8, 5, 8, 11, 11, 8, 10},
		/* 11010001 */ {5, 4, 0, 5, 0, 10, 5, 10, 11, 10, 0, 3},
		/* 11010010 */ {0, 9, 1, 8, 11, 4, 8, 10, 11, 11, 5, 4},
		/* 11010011 */ {11, 4, 10, 11, 5, 4, 10, 4, 3, 9, 1, 4, 3, 4, 1},
		/* 11010100 */ {2, 1, 5, 2, 5, 8, 2, 8, 10, 4, 8, 5},
		/* 11010101 */ {0, 10, 4, 0, 3, 10, 4, 10, 5, 2, 1, 10, 5, 10, 1},
		/* 11010110 */ {0, 5, 2, 0, 9, 5, 2, 5, 10, 4, 8, 5, 10, 5, 8},
		/* 11010111 */ {9, 5, 4, 2, 3, 10},
		/* 11011000 */ {2, 11, 5, 3, 2, 5, 3, 5, 4, 3, 4, 8},
		/* 11011001 */ {5, 2, 11, 5, 4, 2, 4, 0, 2},
		/* 11011010 */ {3, 2, 11, 3, 11, 5, 3, 5, 8, 4, 8, 5, 0, 9, 1},
		/* 11011011 */ {5, 2, 11, 5, 4, 2, 1, 2, 9, 9, 2, 4},
		/* 11011100 */ {8, 5, 4, 8, 3, 5, 3, 1, 5},
		/* 11011101 */ {0, 5, 4, 1, 5, 0},
		/* 11011110 */ {8, 5, 4, 8, 3, 5, 9, 5, 0, 0, 5, 3},
		/* 11011111 */ {9, 5, 4},
		/* 11100000 */ {4, 7, 10, 4, 10, 9, 9, 10, 11},
		/* 11100001 */ {0, 3, 8, 4, 7, 9, 9, 7, 10, 9, 10, 11},
		/* 11100010 */ {1, 10, 11, 1, 4, 10, 1, 0, 4, 7, 10, 4},
		/* 11100011 */ {3, 4, 1, 3, 8, 4, 1, 4, 11, 7, 10, 4, 11, 4, 10},
		/* 11100100 */ {4, 7, 10, 9, 4, 10, 9, 10, 2, 9, 2, 1},
		/* 11100101 */ {9, 4, 7, 9, 7, 10, 9, 10, 1, 2, 1, 10, 0, 3, 8},
		/* 11100110 */ {10, 4, 7, 10, 2, 4, 2, 0, 4},
		/* 11100111 */ {10, 4, 7, 10, 2, 4, 8, 4, 3, 3, 4, 2},
		/* 11101000 */ {2, 11, 9, 2, 9, 7, 2, 7, 3, 7, 9, 4},
		/* 11101001 */ {9, 7, 11, 9, 4, 7, 11, 7, 2, 8, 0, 7, 2, 7, 0},
		/* 11101010 */ {3, 11, 7, 3, 2, 11, 7, 11, 4, 1, 0, 11, 4, 11, 0},
		/* 11101011 */ {1, 2, 11, 8, 4, 7},
		/* 11101100 */ {4, 1, 9, 4, 7, 1, 7, 3, 1},
		/* 11101101 */ {4, 1, 9, 4, 7, 1, 0, 1, 8, 8, 1, 7},
		/* 11101110 */ {4, 3, 0, 7, 3, 4},
		/* 11101111 */ {4, 7, 8},
		/* 11110000 */ {9, 8, 11, 11, 8, 10},
		/* 11110001 */ {3, 9, 0, 3, 10, 9, 10, 11, 9},
		/* 11110010 */ {0, 11, 1, 0, 8, 11, 8, 10, 11},
		/* 11110011 */ {3, 11, 1, 10, 11, 3},
		/* 11110100 */ {1, 10, 2, 1, 9, 10, 9, 8, 10},
		/* 11110101 */ {3, 9, 0, 3, 10, 9, 1, 9, 2, 2, 9, 10},
		/* 11110110 */ {0, 10, 2, 8, 10, 0},
		/* 11110111 */ {3, 10, 2},
		/* 11111000 */ {2, 8, 3, 2, 11, 8, 11, 9, 8},
		/* 11111001 */ {9, 2, 11, 0, 2, 9},
		/* 11111010 */ {2, 8, 3, 2, 11, 8, 0, 8, 1, 1, 8, 11},
		/* 11111011 */ {1, 2, 11},
		/* 11111100 */ {1, 8, 3, 9, 8, 1},
		/* 11111101 */ {0, 1, 9},
		/* 11111110 */ {0, 8, 3},
		/* 11111111 */ {},
    };
    
    /**
     * Corner offsets in grid steps, indexed by corner number. The row order matches the bit order
     * of the case id built in polygonizeImplicit: bit 1 is corner 0 at (0,0,0), bit 2 is corner 1
     * at (1,0,0), and so on up to bit 128 at (0,1,1).
     */
    private static final short[][] VV = { {0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0},  
		    {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1} };

    /**
     * Source of function values, bounds, resolution, colors and materials for every path; it must
     * be set through setCalcProvider before polygonize runs.
     */
    private CalcProvider calc;

// util functions

	private void solveIntersect(float[] v1, float val1, float[] v2, float val2, float[] pos) {
		// Linear interpolation to the zero crossing along the edge, for example val1 = -1 and val2
		// = 3 give u = 0.25, a quarter of the way from v1. Edges come from the case table only
		// when their two corners fall on different sides of the > 0 test, so val1 and val2 differ
		// and the denominator is not zero.
		float u = (0 - val1) / (val2 - val1);
		pos[0] = v1[0] + u*(v2[0] - v1[0]);
		pos[1] = v1[1] + u*(v2[1] - v1[1]);
		pos[2] = v1[2] + u*(v2[2] - v1[2]);
	}

// marching cube

	private void polygonizeImplicit(float time) {

		// Cells per axis when the provider gives no resolution.
		int[] grid = {100, 100, 100};

		float[] step = new float[3], mini = new float[3], maxi = new float[3], 
			bboxC = new float[3], bboxS = new float[3];

		int[] res = calc.getResolution();
		// An empty resolution keeps 100 on every axis; a shorter one repeats its last entry, so
		// {50} gives {50,50,50} and {20,30} gives {20,30,30}.
		if(res.length > 0) {
			for(int i=0; i<3 && i<res.length; i++) grid[i] = res[i];
			for(int i=res.length; i<3; i++) grid[i] = res[res.length-1];
		}

		// The box is given as center and full size, so the minimum corner is center minus half
		// size, for example center 0 and size 4 give -2.
		calc.getBBox(bboxC, bboxS);
		mini[0] = bboxC[0] - bboxS[0]/2;
		mini[1] = bboxC[1] - bboxS[1]/2;
		mini[2] = bboxC[2] - bboxS[2]/2;
		maxi[0] = mini[0] + bboxS[0];
		maxi[1] = mini[1] + bboxS[1];
		maxi[2] = mini[2] + bboxS[2];

		// Cell size per axis, for example a size of 4 over 100 cells gives 0.04.
		for(int i=0; i<3; i++) step[i] = bboxS[i]/grid[i];

		// Two x-planes of samples are kept and reused in turn: the plane at index now is the
		// newest and 1-now the one before it. Only the first output of each sample is stored.
		float[][][] save = new float[2][grid[1]+1][grid[2]+1];
		float[] results = new float[calc.getOutputCount()];

		// The fourth argument is always the time. tmpargs is scratch space reused for the triangle
		// centroid, then for color coordinates, then for the material probe point.
		float[] args = {0, 0, 0, time}, tmpargs = {0, 0, 0, time};
		float[] p1 = new float[3], p2 = new float[3], p = new float[3], n = new float[3];
		// Per-triangle buffers of three vertices times xyz, passed to setPolygon for each
		// triangle.
		float[] tri = new float[3*3], nor = new float[3*3], col = new float[3*3];
		float[] shapeC = new float[3], shapeS = new float[3], colorC = new float[3], colorS = new float[3];
		int now = 0;

		// The first plane, at x = mini[0], is sampled into save[0] before the loop so that each
		// later pass has a previous plane to pair with.
		args[0] = mini[0];
		args[1] = mini[1];
		for(int j=0; j<=grid[1]; j++) {
			args[2] = mini[2];
			for(int k=0; k<=grid[2]; k++) {
				calc.calc(args, results);
				save[now][j][k] = results[0];
				args[2] += step[2];
			}
			args[1] += step[1];
		}
		args[0] += step[0];

		// Each pass samples plane i into save[now] and then marches the cubes between planes i-1
		// and i. Because now equals i % 2 after the toggle, plane i always sits at save[i % 2],
		// which is what the index at the interpolation call relies on.
		for(int i=1; i<=grid[0]; i++) {
			now = 1 - now;

			args[1] = mini[1];
			// Lower x of the current cube slab, recomputed from i rather than taken from the
			// accumulated args[0], which is already on plane i.
			float x = mini[0] + (i-1) * step[0];
			for(int j=0; j<=grid[1]; j++) {
				args[2] = mini[2];
				for(int k=0; k<=grid[2]; k++) {
					calc.calc(args, results);
					save[now][j][k] = results[0];
					args[2] += step[2];
				}
				args[1] += step[1];
			}
			for(int j=0; j<grid[1]; j++) {
				float y = mini[1] + j * step[1];
				for(int k=0; k<grid[2]; k++) {
					float z = mini[2] + k * step[2];

					// Builds the case index from the eight cube corners: a corner whose value is
					// strictly above 0 sets its bit, and a value of exactly 0 counts as not set.
					// Id 0 and id 255 have no triangles, so cubes fully on one side produce
					// nothing.
					int id = 0;
					if (save[1-now][j  ][k  ] > 0) id |= 1;
					if (save[  now][j  ][k  ] > 0) id |= 2;
					if (save[  now][j+1][k  ] > 0) id |= 4;
					if (save[1-now][j+1][k  ] > 0) id |= 8;
					if (save[1-now][j  ][k+1] > 0) id |= 16;
					if (save[  now][j  ][k+1] > 0) id |= 32;
					if (save[  now][j+1][k+1] > 0) id |= 64;
					if (save[1-now][j+1][k+1] > 0) id |= 128;

					// The case entry is a flat list of edge indices read three at a time, one
					// triangle per triple.
					for(int u=0; u<CUBE_CASES[id].length; u+=3) {
						// Resets the centroid sum, which is built up as each vertex is placed.
						tmpargs[0] = 0;
						tmpargs[1] = 0;
						tmpargs[2] = 0;
							
						for(int v=0; v<3; v++) {
							// Looks up the two corner offsets of the edge crossed by this triangle
							// vertex.
							short[] d1 = VV[EDGE[CUBE_CASES[id][u+v]][0]];
							short[] d2 = VV[EDGE[CUBE_CASES[id][u+v]][1]];
							p1[0] = x + step[0] * d1[0];
							p1[1] = y + step[1] * d1[1];
							p1[2] = z + step[2] * d1[2];
							p2[0] = x + step[0] * d2[0];
							p2[1] = y + step[1] * d2[1];
							p2[2] = z + step[2] * d2[2];

							// The first index (i-1+d[0])%2 picks the plane: offset 0 gives the
							// previous plane at save[(i-1)%2] and offset 1 the current plane at
							// save[i%2], which matches now and 1-now.
							solveIntersect(p1, save[(i-1+d1[0])%2][j+d1[1]][k+d1[2]], 
								p2, save[(i-1+d2[0])%2][j+d2[1]][k+d2[2]], p);

							// Each vertex normal comes from the gradient of the full function at
							// the crossing point, not from the triangle's face.
							calcNormalImplicit(p, n, time);
								
							tri[v*3  ] = p[0];
							tri[v*3+1] = p[1];
							tri[v*3+2] = p[2];
							nor[v*3  ] = n[0];
							nor[v*3+1] = n[1];
							nor[v*3+2] = n[2];

							// Sums p/3 for three vertices, giving the triangle centroid.
							tmpargs[0] += p[0] / 3;
							tmpargs[1] += p[1] / 3;
							tmpargs[2] += p[2] / 3;
						}

						// The nearest shape to the centroid becomes the owner of the whole
						// triangle; its transform and color settings are used for all three
						// vertices.
						NearestInfo info = new NearestInfo();
						calc.getNearest(tmpargs, info);
						FunctionType colorType = info.nearestProvider.getColorType();

						if(colorType == FunctionType.IMPLICIT) {
							for(int v=0; v<3; v++) {
								tmpargs[0] = tri[v*3];
								tmpargs[1] = tri[v*3+1];
								tmpargs[2] = tri[v*3+2];
								// Moves the vertex into the nearest shape's own coordinates before
								// looking up its color.
								ProcessorHelper.applyTransform(info.transformMatrix, tmpargs);

								info.nearestProvider.getBBox(shapeC, shapeS);
								// colorS[0] = -1 marks that there is no separate color box; a
								// material reporting a negative color size also takes the fallback
								// below.
								if(info.nearestProvider instanceof MaterialProvider) {
									MaterialProvider material = (MaterialProvider)info.nearestProvider;
									material.getColorBBox(colorC, colorS);
								} else colorS[0] = -1;
								// Falling back to the shape box makes the remap below the
								// identity, because (t - c) / s * s + c gives t.
								if(colorS[0] < 0) {
									System.arraycopy(shapeC, 0, colorC, 0, 3);
									System.arraycopy(shapeS, 0, colorS, 0, 3);
								}

								// Remaps from the shape box to the color box, for example shape
								// center 0 and size 2 with color center 0 and size 4 send t = 0.5
								// to 1.0.
								tmpargs[0] = (tmpargs[0]-shapeC[0])/shapeS[0]*colorS[0] + colorC[0];
								tmpargs[1] = (tmpargs[1]-shapeC[1])/shapeS[1]*colorS[1] + colorC[1];
								tmpargs[2] = (tmpargs[2]-shapeC[2])/shapeS[2]*colorS[2] + colorC[2];

								// p is reused as the color output here, since the intersection
								// point is no longer needed.
								info.nearestProvider.calcColor(tmpargs, p);
								col[v*3  ] = p[0];
								col[v*3+1] = p[1];
								col[v*3+2] = p[2];
							}
							info.nearestProvider.setPolygon(tri, nor, col);

						} else if(colorType == FunctionType.PARAMETRIC) {
									
							// Writes the nearest shape's box into bboxC and bboxS. step and mini
							// were already derived from the grid box, so the sampling is not
							// affected, but the mapping below divides by this shape's size.
							info.nearestProvider.getBBox(bboxC, bboxS);
							for(int v=0; v<3; v++) {
								tmpargs[0] = tri[v*3];
								tmpargs[1] = tri[v*3+1];
								tmpargs[2] = tri[v*3+2];
								ProcessorHelper.applyTransform(info.transformMatrix, tmpargs);

								// Default parameter ranges of [-1, 1] on each axis, replaced
								// pairwise by the material's color parameters when there are
								// enough of them.
								float[] par = {-1, 1, -1, 1, -1, 1};

								if(info.nearestProvider instanceof MaterialProvider) {
									MaterialProvider material = (MaterialProvider)info.nearestProvider;
									float[] params = material.getColorParameters();
									if(params.length >= 2) { par[0] = params[0]; par[1] = params[1]; }
									if(params.length >= 4) { par[2] = params[2]; par[3] = params[3]; }
									if(params.length >= 6) { par[4] = params[4]; par[5] = params[5]; }
								}
								// Linear map from the box onto the parameter range, for example
								// mini -2, size 4 and range [-1,1] send t = 0 to 0.
								tmpargs[0] = (tmpargs[0] - mini[0]) / bboxS[0] * (par[1] - par[0]) + par[0];
								tmpargs[1] = (tmpargs[1] - mini[1]) / bboxS[1] * (par[3] - par[2]) + par[2];
								tmpargs[2] = (tmpargs[2] - mini[2]) / bboxS[2] * (par[5] - par[4]) + par[4];

								info.nearestProvider.calcColor(tmpargs, p);
								col[v*3  ] = p[0];
								col[v*3+1] = p[1];
								col[v*3+2] = p[2];
							}
							info.nearestProvider.setPolygon(tri, nor, col);

						} else 	info.nearestProvider.setPolygon(tri, nor, null);
									
						// Material values are computed once per provider, probed at the origin,
						// and only for providers whose material is not yet set. Each result is
						// passed only if its calc call returns true; otherwise null is passed. The
						// arrays p, p1, p2, n and shapeS are reused as outputs.
						if(info.nearestProvider instanceof MaterialProvider) {
							MaterialProvider material = (MaterialProvider)info.nearestProvider;
							if(!material.isMaterialSet()) {
								tmpargs[0] = tmpargs[1] = tmpargs[2] = 0;
								boolean am = material.calcAmbient(tmpargs, p);
								boolean em = material.calcEmissive(tmpargs, p1);
								boolean sh = material.calcShineness(tmpargs, p2);
								boolean sp = material.calcSpecular(tmpargs, n);
								boolean tr = material.calcTransparency(tmpargs, shapeS);
								material.setMaterial(am ? p : null, em ? p1 : null, sh ? p2 : null,
												sp ? n : null, tr ? shapeS : null);
							}
						}
					}
				}
			}
			// Moves the sampling x to the next plane for the next pass.
			args[0] += step[0];
		}
	}

	/**
	 * Fills n with the normalized negative gradient of the first function output at x, which
	 * points toward decreasing values.
	 */
	private void calcNormalImplicit(float[] x, float[] n, float time) {

		float[] o1 = new float[calc.getOutputCount()];
		float[] o2 = new float[calc.getOutputCount()];
		float[] args = {x[0], x[1], x[2], time};

		// Central difference per axis: the difference (f(x-d) - f(x+d)) / (2d) has the gradient's
		// opposite sign. args[i] is restored each time so that the other axes are sampled at x.
		for(int i=0;i<3;i++) {
			args[i] = x[i] - DELTA;
			calc.calc(args, o1);
			args[i] = x[i] + DELTA;
			calc.calc(args, o2);
			args[i] = x[i];
			n[i] = (o1[0]-o2[0]) / DELTA / 2;
		}
		// A zero gradient falls back to the direction from the origin to x; at the origin itself
		// both tries have zero length and n stays zero.
		if(normalize(n) == 0) {
			n[0] = x[0];
			n[1] = x[1];
			n[2] = x[2];
			normalize(n);
		}
	}

	/**
	 * Estimates the surface normal at parameters x by forward differences along the first two
	 * parameters and normalizes it. The provider must return at least three outputs, the surface
	 * point, since temp[2] is read.
	 */
	private void calcNormalParametric(float[] x, float[] n, float time) {

		float[] temp1 = new float[calc.getOutputCount()];
		float[] temp2 = new float[calc.getOutputCount()];
		float[] temp3 = new float[calc.getOutputCount()];
		float[] input = {0, 0, 0, time};

		input[0] = x[0];
		input[1] = x[1];
		input[2] = x[2];
		calc.calc(input, temp1);

		input[0] = x[0] + DELTA;
		input[1] = x[1];
		input[2] = x[2];
		calc.calc(input, temp2);

		input[0] = x[0];
		input[1] = x[1] + DELTA;
		input[2] = x[2];
		calc.calc(input, temp3);

		// dp1 and dp2 are the surface tangents along the first and second parameter, each scaled
		// by DELTA.
		float[] dp1 = { temp2[0] - temp1[0], temp2[1] - temp1[1], temp2[2] - temp1[2] };
		float[] dp2 = { temp3[0] - temp1[0], temp3[1] - temp1[1], temp3[2] - temp1[2] };

		// Computes dp2 × dp1, the negative of dp1 × dp2, which sets which side of the surface the
		// normal faces.
		n[0] = -dp1[1] * dp2[2] + dp2[1] * dp1[2];
		n[1] = -dp1[2] * dp2[0] + dp2[2] * dp1[0];
		n[2] = -dp1[0] * dp2[1] + dp2[0] * dp1[1];

		// If the tangents are parallel or zero, the normalized parameter triple x is used instead.
		if(normalize(n) == 0) {
			n[0] = x[0];
			n[1] = x[1];
			n[2] = x[2];
			normalize(n);
		}
	}

	/**
	 * Scales g to unit length in place and returns its length before scaling. A zero vector is
	 * left unchanged and 0 is returned, which the normal methods use as their fallback test.
	 */
	private float normalize(float[] g) {
		float l = (float)Math.sqrt(g[0]*g[0] + g[1]*g[1] + g[2]*g[2]);
		if(l != 0) {
			g[0] = g[0] / l;
			g[1] = g[1] / l;
			g[2] = g[2] / l;
		}
		return l;
	}

	/**
	 * Samples the parametric surface over a grid in its first two parameters and emits one quad
	 * per cell. The third parameter is held at par[5], and grid[2] is read but never drives a
	 * loop.
	 */
	private void polygonizeParametric(float time) {

		// Parameter ranges as lo/hi pairs; a pair is replaced only when the provider gives enough
		// values, so 4 values set the first two pairs and the third stays [-1,1].
		float[] par = { -1, 1, -1, 1, -1, 1 };
		float[] colorpar = { -1, 1, -1, 1, -1, 1 };
		int[] grid = { 100, 100, 100 };

		float[] param = calc.getParameters();
		if(param.length >= 2) { par[0] = param[0]; par[1] = param[1]; }
		if(param.length >= 4) { par[2] = param[2]; par[3] = param[3]; }
		if(param.length >= 6) { par[4] = param[4]; par[5] = param[5]; }

		MaterialProvider material = calc instanceof MaterialProvider ? (MaterialProvider)calc : null;

		if(material != null) {
			param = material.getColorParameters();
			if(param.length >= 2) { colorpar[0] = param[0]; colorpar[1] = param[1]; }
			if(param.length >= 4) { colorpar[2] = param[2]; colorpar[3] = param[3]; }
			if(param.length >= 6) { colorpar[4] = param[4]; colorpar[5] = param[5]; }
		}

		int[] res = calc.getResolution();
		if(res.length > 0) {
			for(int i=0; i<3 && i<res.length; i++) grid[i] = res[i];
			for(int i=res.length; i<3; i++) grid[i] = res[res.length-1];
		}

		// Parameter step per cell, for example the range [-1,1] over 100 cells gives 0.02.
		float[] step = { (par[1] - par[0])/grid[0], (par[3] - par[2])/grid[1] };

		// Two rows of samples, row now and row 1-now, each with point, normal and color for
		// grid[1]+1 values of the second parameter.
		float[][][] coord = new float[2][grid[1] + 1][calc.getOutputCount()];
		float[][][] normal = new float[2][grid[1] + 1][3];
		float[][][] color = new float[2][grid[1] + 1][3];
		FunctionType colorType = calc.getColorType();

		// The first two arguments are the parameters that advance; the third is fixed at the top
		// of its range and the fourth is the time.
		float[] args = { par[0], par[2], par[5], time }, tmpargs = { 0, 0, 0, time };
		float[] v = new float[12], n = new float[12], c = new float[12];
		int now = 0;
        
        // The first row, at the first parameter equal to par[0], is filled before the loop so that
        // each later pass can pair rows i-1 and i.
        for (int j=0; j<=grid[1]; j++) {
        	calc.calc(args, coord[now][j]);
        	calcNormalParametric(args, normal[now][j], time);

        	// Implicit coloring evaluates the color at the surface point itself. Parametric
        	// coloring maps each parameter from its range onto the color range, so par[0] maps to
        	// colorpar[0] and par[1] to colorpar[1], with the third coordinate fixed at
        	// colorpar[5].
        	if(colorType == FunctionType.IMPLICIT) {
        		tmpargs[0] = coord[now][j][0];
        		tmpargs[1] = coord[now][j][1];
        		tmpargs[2] = coord[now][j][2];
        		calc.calcColor(tmpargs, color[now][j]);

        	} else if(colorType == FunctionType.PARAMETRIC) {
				tmpargs[0] = (args[0] - par[0]) / (par[1] - par[0]) * (colorpar[1] - colorpar[0]) + colorpar[0];
				tmpargs[1] = (args[1] - par[2]) / (par[3] - par[2]) * (colorpar[3] - colorpar[2]) + colorpar[2];
				tmpargs[2] = colorpar[5];
        		calc.calcColor(tmpargs, color[now][j]);
        	}

	        args[1] += step[1];
        }
        args[0] += step[0];

        // Each pass fills row i into the slot now, then emits the quads between rows i-1 and i.
        for (int i=1; i<=grid[0]; i++) {
	        now = 1 - now;
	        args[1] = par[2];
	        for (int j=0; j<=grid[1]; j++) {
		        calc.calc(args, coord[now][j]);
		        calcNormalParametric(args, normal[now][j], time);

	        	if(colorType == FunctionType.IMPLICIT) {
	        		tmpargs[0] = coord[now][j][0];
	        		tmpargs[1] = coord[now][j][1];
	        		tmpargs[2] = coord[now][j][2];
	        		calc.calcColor(tmpargs, color[now][j]);

	        	} else if(colorType == FunctionType.PARAMETRIC) {
					tmpargs[0] = (args[0] - par[0]) / (par[1] - par[0]) * (colorpar[1] - colorpar[0]) + colorpar[0];
					tmpargs[1] = (args[1] - par[2]) / (par[3] - par[2]) * (colorpar[3] - colorpar[2]) + colorpar[2];
					tmpargs[2] = colorpar[5];
	        		calc.calcColor(tmpargs, color[now][j]);
	        	}

		        args[1] += step[1];
	        }

	        // Quad corners in order (i-1,j), (i-1,j+1), (i,j+1), (i,j), each with three floats,
	        // giving 12 values for points, normals and colors.
	        for (int j=0; j<grid[1]; j++) {
	        	for(int k=0;k<3;k++) {
		        	v[k] = coord[1 - now][j][k];
		        	n[k] = normal[1 - now][j][k];
		        	c[k] = color[1 - now][j][k];
	        	}
	        	for(int k=0;k<3;k++) {
					v[k+3] = coord[1 - now][j + 1][k];
		        	n[k+3] = normal[1 - now][j + 1][k];
		        	c[k+3] = color[1 - now][j + 1][k];
	        	}
	        	for(int k=0;k<3;k++) {
					v[k+6] = coord[now][j + 1][k];
		        	n[k+6] = normal[now][j + 1][k];
		        	c[k+6] = color[now][j + 1][k];
	        	}
	        	for(int k=0;k<3;k++) {
					v[k+9] = coord[now][j][k];
		        	n[k+9] = normal[now][j][k];
		        	c[k+9] = color[now][j][k];
	        	}
	        	// With color type OTHER no colors were computed, so null is passed in place of the
	        	// color buffer.
	        	if(colorType != FunctionType.OTHER) calc.setPolygon(v, n, c);
	        	else calc.setPolygon(v, n, null);
	        }
	        args[0] += step[0];
        }

		// The material is computed once after the whole surface is done, with output sizes of 1,
		// 3, 1, 3 and 1 for ambient, emissive, shineness, specular and transparency.
		if(material != null && !material.isMaterialSet()) {
			tmpargs[0] = tmpargs[1] = tmpargs[2] = 0;
			float[] p = new float[1], p1 = new float[3], p2 = new float[1],
				n2 = new float[3], transparency = new float[1];
			boolean am = material.calcAmbient(tmpargs, p);
			boolean em = material.calcEmissive(tmpargs, p1);
			boolean sh = material.calcShineness(tmpargs, p2);
			boolean sp = material.calcSpecular(tmpargs, n2);
			boolean tr = material.calcTransparency(tmpargs, transparency);
			material.setMaterial(am ? p : null, em ? p1 : null, sh ? p2 : null,
							sp ? n2 : null, tr ? transparency : null);
		}
	}

	/**
	 * Works on the provider's stored mesh: it moves the vertices by the function when a parser
	 * object is present, colors them, and writes vertex and color back before passing the polygon
	 * on. Providers that are not a PolygonProvider are ignored.
	 */
	private void polygonizePolygon(float time) {

		if(!(calc instanceof PolygonProvider)) return;
		PolygonProvider provider = (PolygonProvider)calc;
		PolygonProvider.Polygon pp = provider.getPolygon();

		// Works on a clone, then replaces pp.vertex with it; pp.normal is left as it was.
		float[] v = pp.vertex.clone();
		float[] in = {0, 0, 0, time};

		if(calc.getParserObject() != null) { // displace vertices by the function

			float[] out = new float[calc.getOutputCount()];
			for(int i = 0; i < v.length / 3; i++) {
				in[0] = v[i * 3    ];
				in[1] = v[i * 3 + 1];
				in[2] = v[i * 3 + 2];

				calc.calc(in, out);
				// With one output, the vertex moves along its stored normal by that amount, for
				// example normal (0,0,1) and output 0.2 raise z by 0.2. Otherwise the first three
				// outputs are added as an offset vector.
				if(out.length == 1) {
					v[i * 3    ] += pp.normal[i * 3    ] * out[0]; // normal,
					v[i * 3 + 1] += pp.normal[i * 3 + 1] * out[0]; // multiply
					v[i * 3 + 2] += pp.normal[i * 3 + 2] * out[0]; // w/function
				} else {
					v[i * 3    ] += out[0];
					v[i * 3 + 1] += out[1];
					v[i * 3 + 2] += out[2];
				}
			}
		}

		float[] c = null;
		// Colors are taken at the moved positions; color type OTHER leaves c as null, and that
		// null is stored in pp.color.
		if(calc.getColorType() != FunctionType.OTHER) {
			c = new float[v.length];
			float[] out = new float[3];
			for(int i = 0; i < v.length / 3; i++) {
				in[0] = v[i * 3 ];
				in[1] = v[i * 3 + 1];
				in[2] = v[i * 3 + 2];

				calc.calcColor(in, out);
				c[i * 3    ] = out[0];
				c[i * 3 + 1] = out[1];
				c[i * 3 + 2] = out[2];
			}
		}
		pp.vertex = v;
		pp.color = c;
		provider.setPolygon(pp);

		// The same one-time material fill as the other paths, probed at the origin with the
		// current time.
		if(calc instanceof MaterialProvider) {
			MaterialProvider material = (MaterialProvider)calc;
			float[] tmpargs = {0, 0, 0, time};
			if(!material.isMaterialSet()) {
				tmpargs[0] = tmpargs[1] = tmpargs[2] = 0;
				float[] p = new float[1], p1 = new float[3], p2 = new float[1],
					n = new float[3], transparency = new float[1];
				boolean am = material.calcAmbient(tmpargs, p);
				boolean em = material.calcEmissive(tmpargs, p1);
				boolean sh = material.calcShineness(tmpargs, p2);
				boolean sp = material.calcSpecular(tmpargs, n);
				boolean tr = material.calcTransparency(tmpargs, transparency);
				material.setMaterial(am ? p : null, em ? p1 : null, sh ? p2 : null,
								sp ? n : null, tr ? transparency : null);
			}
		}
	}

	/**
	 * Chooses the path from the provider's function type; any other type produces nothing.
	 */
	public void polygonize(float time) {

		if(calc.getFunctionType() == FunctionType.IMPLICIT) polygonizeImplicit(time);
		else if(calc.getFunctionType() == FunctionType.PARAMETRIC) polygonizeParametric(time);
		else if(calc.getFunctionType() == FunctionType.OTHER) polygonizePolygon(time);
	}

	/**
	 * Replaces the provider used by the next polygonize call.
	 */
	public void setCalcProvider(CalcProvider calc) { this.calc = calc; }
}
