/*
 * Three function kinds built as constants behind a private constructor, so no others can exist.
 * toString tells them apart by identity.
 */
package edu.evvonia.sce.fx3d;

public class FunctionType {

  public static final FunctionType OTHER = new FunctionType();
  public static final FunctionType IMPLICIT = new FunctionType();
  public static final FunctionType PARAMETRIC = new FunctionType();

  private FunctionType() {
  }

  public String toString() {
    if (this == FunctionType.IMPLICIT) {
      return "Implicit";
    } else if (this == FunctionType.PARAMETRIC) {
      return "Parametric";
    } else {
      return "Other";
    }
  }
  
}
