/*
 * Compiles an expression, optionally transform-only, then computes values for a time into out.
 */
package edu.evvonia.sce.fx3d;

public interface TransParser {
  
  public void compile(String exp, boolean transformOnly) throws ParseException;
  public void calculate(float time, float[] out);
  
}
