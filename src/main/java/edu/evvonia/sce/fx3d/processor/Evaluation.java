package edu.evvonia.sce.fx3d.processor;

/**
 * Evaluation interface.  Used as the parent interface for all generated classes.
 * Generated classes should have a calculate function for everyvertex processing.
 */
public interface Evaluation {
    /**
     * Does a vertex processing of the vertex data and put its result to the target array.
     * 
     * @param vertexData
     * @param targetArray
     */
    void calculate(float[] vertexData, float[] targetArray);
}
