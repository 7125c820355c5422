package edu.evvonia.sce.fx3d.processor.geometry;

import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.Parser;
import edu.evvonia.sce.fx3d.processor.Evaluation;
import edu.evvonia.sce.fx3d.processor.ScriptCompiler;

/**
 * A definition in the script form (see ScriptCompiler). frep(x, y, z, t) makes it implicit with
 * one output; parametric_x, parametric_y and parametric_z(u, v, w, t) make it parametric with
 * three, a missing one giving 0.
 */
public class script implements Parser {
    private static final String[] IMPLICIT = {"frep"};

    private final String[] parametric;

    private Evaluation compiled = null;

    protected FunctionType functionType = FunctionType.OTHER;

    private float startTime = 0.0f;

    private float endTime = 1.0f;

    /**
     * Continuity of &amp; and |, copied into the code at compile time, so setParameters must be
     * called before compile to take effect.
     */
    private float continuity = 0.0f;

    public script() {
        this(new String[] {"parametric_x", "parametric_y", "parametric_z"});
    }

    protected script(String[] parametric) {
        this.parametric = parametric;
    }

    public void compile(String source) throws ParseException {
        functionType = FunctionType.OTHER;
        compiled = null;
        ScriptCompiler compiler = new ScriptCompiler(source, continuity);
        FunctionType type = compiler.entryType(parametric);
        compiled = compiler.build(type == FunctionType.IMPLICIT ? IMPLICIT : parametric, 4);
        functionType = type;
    }

    /**
     * Evaluates the compiled function with args[3], the time, mapped from 0..1 onto the time span.
     */
    public void calculate(float[] args, float[] results) {
        float save = args[3];
        args[3] = save * (endTime - startTime) + startTime;
        compiled.calculate(args, results);
        args[3] = save;
    }

    /** The first parameter is the continuity; without parameters it is 0. */
    public void setParameters(float[] params) {
        continuity = params.length > 0 ? params[0] : 0f;
    }

    /** Not used by this parser. */
    public void setPattern(float[] keys, float[] colors) {
    }

    /** Not used by this parser. */
    public void getPattern(float[][] pattern) {
    }

    public void setTimeSpan(float startTime, float endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public FunctionType getType() {
        return functionType;
    }

    public int getOutputCount() {
        return functionType == FunctionType.IMPLICIT ? 1
                : functionType == FunctionType.PARAMETRIC ? 3 : 0;
    }
}
