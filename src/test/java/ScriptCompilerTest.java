/*
 * Compiles small programs in the script language with processor.geometry.script and checks either
 * the value each one returns or the message of the ParseException it throws. The frep helper wraps
 * each body in a frep function and evaluates it once, so every expected value can be traced by
 * hand from x = 3 and zero for the other inputs. The error cases compile whole texts, and the line
 * in a message counts from the first line of that text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.Parser;
import edu.evvonia.sce.fx3d.processor.geometry.script;

/** The rules of the script language, through processor.geometry.script at x = 3, y = 0. */
class ScriptCompilerTest {
    private static final String HEAD = "float frep(float x, float y, float z, float t) {\n";

    private static float frep(String body) throws ParseException {
        Parser parser = new script();
        parser.compile(HEAD + body + "\n}");
        float[] result = new float[1];
        parser.calculate(new float[] {3, 0, 0, 0}, result);
        return result[0];
    }

    @Test
    void statementsAndOperatorsEvaluate() throws Exception {
        // Each case is {body, expected value}. The for loop skips 2 and breaks at 6, so s = 0 + 1
        // + 3 + 4 + 5 = 13. Locals declared without a value start at 0, so the while loop adds 1 +
        // 2 + 3 + 4 = 10. The do loop runs 10, 7, 4, 1, -2. ^ is a power, so ((3 + 1) * 3 - 2) / 5
        // = 2 and 2 ^ 2 = 4. a++ + a is 3 + 4 = 7, and --a brings a back to 3, giving 73.
        Object[][] cases = {
            {"float s, i; for (i = 0; i < 10; i++) { if (i == 2) continue; if (i > 5) break;"
                    + " s += i; } return s;", 13f},
            {"float s, k; while (k < 4) s += ++k; return s;", 10f},
            {"float s = 10; do s -= 3; while (s > 0); return s;", -2f},
            {"float a[4]; for (float i = 0; i < 4; i++) a[i] = i * i;"
                    + " a[3] += a[1]--; return a[3] * 100 + a[1];", 1000f},
            {"float a = x; a += 1; a *= 3; a -= 2; a /= 5; a ^= 2; return a;", 4f},
            {"float a = x, b = a++ + a; return b * 10 + --a;", 73f},
            {"return (x > 2) + (x <= 2) * 10 + (x != 3) * 100 + (x == 3 && y == 0) * 1000"
                    + " + (x < 0 || !y) * 10000 + (x < 0 && 1) * 100000;", 11001f},
            {"if (x > 5) return 1; else if (x > 2) return 2; else return 3;", 2f},
            {"return -2^2 + 2^3^2;", 68f},
            {"return x + 1 & x | 0;", 2f + (float) Math.sqrt(4)},
            {"red = 1; red += x; return red++ + --red;", 8f},
            {"x += 1;", 0f},
            // constants only, so the stack depth counted after a comparison or an
            // op-assignment must be exact
            {"return (1 < 2) + (1 + (2 + (3 + 4)));", 11f},
            {"float a; a += 1; return 1 + (2 + (3 + 4));", 10f},
        };
        // In the cases above, 68 needs unary minus to bind before ^ and ^ to group from the left:
        // (-2)^2 + (2^3)^2 = 4 + 64. red is used without a declaration, and red++ + --red is 4 + 4
        // = 8. A body with no return, as in "x += 1;", yields 0.
        for (Object[] c : cases) {
            assertEquals((Float) c[1], frep((String) c[0]), 1e-5f, (String) c[0]);
        }
        // fact is defined ahead of frep in the same text and calls itself. With x + 1 = 4 it
        // returns 4 * 3 * 2 * 1 = 24.
        String fact = "float fact(float n) { if (n <= 1) return 1; return n * fact(n - 1); }\n";
        Parser parser = new script();
        parser.compile(fact + HEAD + "return fact(x + 1);\n}");
        float[] result = new float[1];
        parser.calculate(new float[] {3, 0, 0, 0}, result);
        assertEquals(24, result[0]);
    }

    @Test
    void errorsNameTheirLine() {
        String g = "float g(float a) { return a; }\n";
        String[][] cases = {
            {HEAD + "return q;\n}", "Unknown variable 'q' at line 2"},
            {HEAD + "return foo(x);\n}", "Function 'foo' cannot be found."},
            {HEAD + "return sin(x, y);\n}", "Function 'sin' takes 1 arguments at line 2"},
            {g + HEAD + "\nreturn g(x, y);\n}", "Function 'g' is called with illegal arguments."},
            {HEAD + "return x +;\n}", "Syntax error at line 2 near ';'"},
            {HEAD + "break;\n}", "'break' outside a loop at line 2"},
            {HEAD + "}\nfloat parametric_x(float u, float v, float w, float t) {}",
                "Mixed parametric and F-Rep"},
            {g, "Neither frep nor a parametric function is defined"},
            {"float frep(float x) { return x; }", "Function 'frep' must take 4 arguments"},
        };
        for (String[] c : cases) {
            // A new script object is made for each case, so each compile starts from a fresh
            // compiler.
            ParseException e = assertThrows(ParseException.class, () -> new script().compile(c[0]));
            assertEquals(c[1], e.getMessage());
        }
    }
}
