package edu.evvonia.sce.fx3d.processor;

/**
 * The functions that compiled definitions call (ProcessorHelper.FUNCS, union and intersection),
 * and the colour that patternvalue sets, which a script reads as red, green and blue.
 */
public final class PredefinedFunction {
    public static float red, green, blue;

    /** The colour ramp of the colour script being evaluated, or null outside one. */
    private static float[] keys, colors;

    private PredefinedFunction() {
    }

    /**
     * Sets the ramp that patternvalue reads; processor.color.script calls this, holding the lock of
     * this class while it evaluates.
     */
    public static void setPattern(float[] patternKeys, float[] patternColors) {
        keys = patternKeys;
        colors = patternColors;
    }

    /**
     * Sets red, green and blue to the ramp's colour at v and returns v. Outside a colour script
     * the colour is left as it was.
     */
    public static float patternvalue(float v) {
        if (keys != null) {
            float[] rgb = new float[3];
            ProcessorHelper.interpolateColor(v, rgb, keys, colors);
            red = rgb[0];
            green = rgb[1];
            blue = rgb[2];
        }
        return v;
    }

    /**
     * R-union with continuity c: positive (inside) where a or b is positive. c = 1 gives max(a, b).
     */
    public static float union(float a, float b, float c) {
        return (a + b + (float) Math.sqrt(Math.max(0, a * a + b * b - 2 * c * a * b))) / (1 + c);
    }

    /**
     * R-intersection with continuity c: positive (inside) where a and b are positive. c = 1 gives
     * min(a, b).
     */
    public static float intersection(float a, float b, float c) {
        return (a + b - (float) Math.sqrt(Math.max(0, a * a + b * b - 2 * c * a * b))) / (1 + c);
    }

    public static float acos(float a) { return (float) Math.acos(a); }

    public static float asin(float a) { return (float) Math.asin(a); }

    public static float atan(float a) { return (float) Math.atan(a); }

    public static float atan2(float a, float b) { return (float) Math.atan2(a, b); }

    public static float cos(float a) { return (float) Math.cos(a); }

    public static float cosh(float a) { return (float) Math.cosh(a); }

    public static float exp(float a) { return (float) Math.exp(a); }

    public static float fabs(float a) { return Math.abs(a); }

    public static float fmod(float a, float b) { return a % b; }

    public static float log(float a) { return (float) Math.log(a); }

    public static float log10(float a) { return (float) Math.log10(a); }

    public static float sin(float a) { return (float) Math.sin(a); }

    public static float sinh(float a) { return (float) Math.sinh(a); }

    public static float tan(float a) { return (float) Math.tan(a); }

    public static float tanh(float a) { return (float) Math.tanh(a); }

    public static float sqrt(float a) { return (float) Math.sqrt(a); }

    public static float ceil(float a) { return (float) Math.ceil(a); }

    public static float floor(float a) { return (float) Math.floor(a); }

    public static float min(float a, float b) { return Math.min(a, b); }

    public static float max(float a, float b) { return Math.max(a, b); }

    public static float pow(float a, float b) { return (float) Math.pow(a, b); }
}
