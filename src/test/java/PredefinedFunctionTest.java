import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import edu.evvonia.sce.fx3d.processor.PredefinedFunction;
import edu.evvonia.sce.fx3d.processor.ProcessorHelper;

/** The built-in functions that compiled definitions call. */
class PredefinedFunctionTest {
    @Test
    void everyBuiltInIsAStaticFloatMethodOfItsArity() throws Exception {
        for (int i = 0; i < ProcessorHelper.FUNCS.length; i++) {
            Class<?>[] floats = new Class<?>[ProcessorHelper.FUNCARGS[i]];
            Arrays.fill(floats, float.class);
            Method method = PredefinedFunction.class.getDeclaredMethod(ProcessorHelper.FUNCS[i], floats);
            assertTrue(Modifier.isStatic(method.getModifiers()));
            assertEquals(float.class, method.getReturnType());
        }
        assertEquals(-1, PredefinedFunction.fmod(-7, 3));
        assertEquals(2, PredefinedFunction.fabs(-2));
    }

    @Test
    void unionAndIntersectionArePositiveInside() {
        // inside one and outside the other
        assertTrue(PredefinedFunction.union(1, -1, 0) > 0);
        assertTrue(PredefinedFunction.intersection(1, -1, 0) < 0);
        assertTrue(PredefinedFunction.intersection(1, 2, 0.5f) > 0);
        assertTrue(PredefinedFunction.union(-1, -2, 0.5f) < 0);
        // continuity 1 is max and min
        assertEquals(2, PredefinedFunction.union(-1, 2, 1), 1e-6f);
        assertEquals(-1, PredefinedFunction.intersection(-1, 2, 1), 1e-6f);
    }
}
