/*
 * Checked error thrown when compiling or analyzing an expression fails.
 */
package edu.evvonia.sce.fx3d;

public class ParseException extends Exception {

  public ParseException(String message) {
    super(message);
  }

}
