/*
 * Checked error that TextureGenerator.setBase can throw for a base parser.
 */
package edu.evvonia.sce.fx3d;

public class TextureException extends Exception {

  public TextureException(String message) {
    super(message);
  }

}
