package edu.evvonia.sce.fx3d.processor.color;

import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.processor.PredefinedFunction;
import edu.evvonia.sce.fx3d.processor.ProcessorHelper;

/**
 * A colour definition in the script form (see ScriptCompiler). frep(x, y, z, t) gives a value that
 * the patternKey/patternColor ramp turns into a colour; parametric_r, parametric_g and
 * parametric_b(u, v, w, t) give red, green and blue directly. While it runs, patternvalue(v) sets
 * red, green and blue to this ramp's colour at v.
 */
public class script extends edu.evvonia.sce.fx3d.processor.geometry.script {
    private float[] keys = null;

    private float[] colors = null;

    public script() {
        super(new String[] {"parametric_r", "parametric_g", "parametric_b"});
    }

    public void calculate(float[] args, float[] results) {
        // The ramp that patternvalue reads is shared, so one colour script runs at a time.
        synchronized (PredefinedFunction.class) {
            PredefinedFunction.setPattern(keys, colors);
            super.calculate(args, results);
            PredefinedFunction.setPattern(null, null);
        }
        if (functionType == FunctionType.IMPLICIT) {
            ProcessorHelper.interpolateColor(results[0], results, keys, colors);
        }
    }

    /** The arrays are kept by reference, not copied. */
    public void setPattern(float[] keys, float[] colors) {
        this.keys = keys;
        this.colors = colors;
    }

    public void getPattern(float[][] pattern) {
        pattern[0] = keys;
        pattern[1] = colors;
    }

    public int getOutputCount() {
        return 3;
    }
}
