/*
 * Combines the scalar implicit-function values of child providers at one point by folding them
 * pairwise, starting from the first child, through PredefinedFunction with a shared continuity
 * parameter. compile selects union, intersection or difference, setChildren supplies the providers
 * and setParameters sets continuity, all before calculate is useful. The nearest-info variants
 * also keep the nearest data of whichever child reports the smallest nearestDistance. The scratch
 * fields childValue and childInfo are reused for every child, so concurrent calls on one instance
 * would overwrite each other's intermediate values.
 */
package edu.evvonia.sce.fx3d.processor.operation;

import java.util.Locale;

import edu.evvonia.sce.fx3d.CalcProvider;
import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.NearestInfo;
import edu.evvonia.sce.fx3d.Operator;
import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.processor.PredefinedFunction;

/**
 * The set operator.
 * <p>
 * This set operator combines the implicit function values of its children
 * at the given point in space.
 * Supported operations are <code>union</code>, <code>intersection</code> and
 * <code>difference</code>.
 * <p>
 * One output value is obtained after the operation.
 * <ol><li>negative value (if inside of <code>CalcProvider</code>), or
 *         positive value (if outside of
 *         <code>CalcProvider</code>)
 *         (float).</li></ol>
 */
public class setoperator implements Operator {

    /** A list containing all the children. */
    private CalcProvider[] children;

    /** The continuity. */
    private float continuity = 0.0f;

    /** The function to be used. */
    private int function = 0;

    /** Used for temporary storage. */
    private float[] childValue = new float[1];

    /** Used for temporary storage of nearest information. */
    private NearestInfo childInfo = new NearestInfo();

    @Override
    public void compile(String code) throws ParseException {
        // Lowercasing with Locale.ROOT lets "Union" or "UNION" match regardless of the default
        // locale's case rules; the symbol aliases are unaffected.
        code = code.toLowerCase(Locale.ROOT);

        if ("union".equals(code) || "|".equals(code)) {
            function = 1;
        } else if ("intersection".equals(code) || "&".equals(code)) {
            function = 2;
        } else if ("difference".equals(code) || "\\".equals(code)) {
            function = 3;
        } else {
            // On unknown text the exception leaves function unchanged, so an earlier successful
            // compile stays in effect, while a fresh instance keeps 0 and falls to the default
            // branch in calculate.
            throw new ParseException("Unknown set-theoretic operation");
        }
    }

    @Override
    public void calculate(float[] input, float[] output) {
        // With no children the result is -1, which by the class convention means inside.
        if (children.length == 0) {
            output[0] = -1.0f;
        } else {
            switch (function) {
                case 1:
                    // The first child writes straight into output to seed the fold, and each later
                    // child lands in childValue and is merged into output[0]; with children a, b,
                    // c the result is union(union(a, b), c).
                    children[0].calc(input, output);
                    for (int i = 1; i < children.length; i++) {
                        children[i].calc(input, childValue);
                        output[0] = PredefinedFunction.union(
                                output[0], childValue[0], continuity);
                    }
                    break;
                case 2:
                    children[0].calc(input, output);
                    for (int i = 1; i < children.length; i++) {
                        children[i].calc(input, childValue);
                        output[0] = PredefinedFunction.intersection(
                                output[0], childValue[0], continuity);
                    }
                    break;
                case 3:
                    children[0].calc(input, output);
                    for (int i = 1; i < children.length; i++) {
                        children[i].calc(input, childValue);
                        // Negating an implicit value swaps inside and outside, so intersecting
                        // with the negation keeps the region inside the first child and outside
                        // every later one.
                        output[0] = PredefinedFunction.intersection(
                                output[0], -childValue[0], continuity);
                    }
                    break;
                // Reached when compile has never succeeded, giving the same -1 as the childless
                // case.
                default:
                    output[0] = -1.0f;
                    break;
            }
        }
    }

    @Override
    public void calculate(float[] input, float[] output, NearestInfo info) {
        if (children.length == 0) {
            output[0] = -1.0f;
            // Distance 1.0e20 with a null matrix stands for nothing found, since any real distance
            // compares smaller in the checks below.
            info.transformMatrix = null;
            info.nearestDistance = 1.0e20f;
        } else {
            switch (function) {
                case 1:
                    // Nearest tracking is identical in all three operations; only the value merge
                    // differs. The first child fills info directly, and the strict less-than means
                    // that on equal distances the earlier child is kept.
                    children[0].calc(input, output, info);
                    for (int i = 1; i < children.length; i++) {
                        children[i].calc(input, childValue, childInfo);
                        if (childInfo.nearestDistance < info.nearestDistance) {
                            info.nearestDistance = childInfo.nearestDistance;
                            info.nearestProvider = childInfo.nearestProvider;
                            info.transformMatrix = childInfo.transformMatrix;
                        }
                        output[0] = PredefinedFunction.union(
                                output[0], childValue[0], continuity);
                    }
                    break;
                case 2:
                    children[0].calc(input, output, info);
                    for (int i = 1; i < children.length; i++) {
                        children[i].calc(input, childValue, childInfo);
                        if (childInfo.nearestDistance < info.nearestDistance) {
                            info.nearestDistance = childInfo.nearestDistance;
                            info.nearestProvider = childInfo.nearestProvider;
                            info.transformMatrix = childInfo.transformMatrix;
                        }
                        output[0] = PredefinedFunction.intersection(
                                output[0], childValue[0], continuity);
                    }
                    break;
                case 3:
                    children[0].calc(input, output, info);
                    for (int i = 1; i < children.length; i++) {
                        children[i].calc(input, childValue, childInfo);
                        if (childInfo.nearestDistance < info.nearestDistance) {
                            info.nearestDistance = childInfo.nearestDistance;
                            info.nearestProvider = childInfo.nearestProvider;
                            info.transformMatrix = childInfo.transformMatrix;
                        }
                        output[0] = PredefinedFunction.intersection(
                                output[0], -childValue[0], continuity);
                    }
                    break;
                default:
                    output[0] = -1.0f;
                    break;
            }
        }
    }

    @Override
    public void calcColor(float[] input, float[] output) {
        // Blank implementation.
    }

    @Override
    public void getNearest(float[] point, NearestInfo info) {
        if (children.length == 0) {
            // Unlike calculate, an empty child list leaves info completely untouched here.
            return;
        }

        // Same pattern as calculate: the first child seeds info, and later results pass through
        // childInfo and replace it only when strictly nearer.
        children[0].getNearest(point, info);
        for (int i = 1; i < children.length; i++) {
            children[i].getNearest(point, childInfo);
            if (childInfo.nearestDistance < info.nearestDistance) {
                info.nearestDistance = childInfo.nearestDistance;
                info.nearestProvider = childInfo.nearestProvider;
                info.transformMatrix = childInfo.transformMatrix;
            }
        }
    }

    @Override
    public FunctionType getType() {
        // Declaring an implicit type with one output lets this operator be a child of another set
        // operator, since isValid accepts only implicit providers.
        return FunctionType.IMPLICIT;
    }

    @Override
    public int getOutputCount() {
        return 1;
    }

    @Override
    public void setTimeSpan(float start, float end) {
        // Nothing to do for this operator.
    }

    @Override
    public void setParameters(float[] params) {
        // Only the first parameter is read; an empty array resets continuity to 0 instead of
        // keeping the previous value.
        if (params.length > 0) {
            this.continuity = params[0];
        } else {
            this.continuity = 0.0f;
        }
    }

    @Override
    public boolean isValid(CalcProvider child) {
        // Restricting children to implicit providers ensures each one writes a single scalar into
        // the one-slot childValue array.
        if (child.getFunctionType() == FunctionType.IMPLICIT) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setChildren(CalcProvider[] children) {
        // The array reference is stored as given, and calculate and getNearest read it on every
        // call, so it must be set before either runs.
        this.children = children;
    }
}
