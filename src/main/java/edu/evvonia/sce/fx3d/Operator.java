/*
 * Expression operator: compile a string, then evaluate points, colors or nearest info into caller
 * arrays. It also takes parameters, child providers and a time span, and it can check a provider.
 */
package edu.evvonia.sce.fx3d;

public interface Operator {
  
  public void compile(String exp) throws ParseException;
  public void calculate(float[] in, float[] out);
  public void calculate(float[] in, float[] out, NearestInfo info);
  public void calcColor(float[] in, float[] out);
  public void getNearest(float[] in, NearestInfo info);
  public FunctionType getType();
  public int getOutputCount();
  public void setParameters(float[] parameters);
  public boolean isValid(CalcProvider calcProvider);
  public void setChildren(CalcProvider[] children);
  public void setTimeSpan(float start, float end);
  
}
