/*
 * Compiles the same transform definition in its analytical form and its script form, choosing the
 * parser by whether the text contains a brace. Compiled with the angle allowed (true), both forms
 * must evaluate at t = 0.5 to x = 0.5, y = 0, z = 1, a = 1. Compiled with false, the same text
 * must be rejected with "Angle should not be defined."
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.TransAnalayticalParser;
import edu.evvonia.sce.fx3d.TransParser;
import edu.evvonia.sce.fx3d.TransScriptParser;

/** The angle a of a rotation, in both forms of a transform definition. */
class TransParserTest {
    @Test
    void angleIsReadOnlyForRotations() throws Exception {
        String[] forms = {"x = t; z = 1; a = 2 * t;",
            "float parametric_x(float t) { return t; } float parametric_z(float t) { return 1; }"
                + " float parametric_a(float t) { return 2 * t; }"};
        for (String form : forms) {
            TransParser parser = form.contains("{") ? new TransScriptParser()
                    : new TransAnalayticalParser();
            parser.compile(form, true);
            float[] out = new float[4];
            parser.calculate(0.5f, out);
            // y is never set and reads as 0, and a = 2 * 0.5 = 1 fills the fourth slot.
            assertArrayEquals(new float[] {0.5f, 0, 1, 1}, out);
            ParseException e = assertThrows(ParseException.class, () -> parser.compile(form, false));
            assertEquals("Angle should not be defined.", e.getMessage());
        }
    }
}
