package edu.evvonia.sce.fx3d;

import edu.evvonia.sce.fx3d.processor.Evaluation;
import edu.evvonia.sce.fx3d.processor.ScriptCompiler;

/**
 * A transform definition in the script form (see ScriptCompiler): parametric_x, parametric_y and
 * parametric_z(t), and parametric_a(t) for the angle when compile is called with angle true; a
 * missing one gives 0.
 */
public class TransScriptParser implements TransParser {
  private static final String[] XYZ = {"parametric_x", "parametric_y", "parametric_z"};

  private static final String[] XYZA = {"parametric_x", "parametric_y", "parametric_z",
      "parametric_a"};

  private Evaluation compiled = null;

  private final float[] args = new float[1];

  public void compile(String source, boolean angle) throws ParseException {
    compiled = null;
    ScriptCompiler compiler = new ScriptCompiler(source, 0f);
    if (!angle && compiler.defines("parametric_a")) {
      throw new ParseException("Angle should not be defined.");
    }
    compiled = compiler.build(angle ? XYZA : XYZ, 1);
  }

  /**
   * Valid only after compile succeeded. out receives x, y, z and, in angle mode, the angle.
   */
  public void calculate(float time, float[] out) {
    args[0] = time;
    compiled.calculate(args, out);
  }
}
