/*
 * Expression evaluator: compile a string, then calculate outputs from inputs. Parameters, an input
 * pattern range and a time span can be set.
 */
package edu.evvonia.sce.fx3d;

public interface Parser {

  public void compile(String exp) throws ParseException;
  public void calculate(float[] in, float[] out);
  public void setParameters(float[] parameter);
  public void setPattern(float[] inputLower, float[] inputUpper);
  public void getPattern(float[][] pattern);
  public void setTimeSpan(float start, float end);  
  public FunctionType getType();
  public int getOutputCount();
 
}
