/*
 * Builds scenes through the Scene helper, with shapes and a transform whose geometry, colour and
 * motion are given as script-language definitions, runs them and checks the exported geometry. An
 * implicit script must give the same points as the matching analytical formula, and a parametric
 * script must lie on the surface it describes. Colour scripts must give the colours their formulas
 * call for, and a transform script must move a ball as the time fraction changes. Each scene is
 * opened in try-with-resources, so it is closed even when an assertion fails.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.web3d.x3d.sai.X3DNode;

import edu.evvonia.sce.fx3d.processor.ProcessorHelper;
import standin.StandInNode;

/** The jobs of definitions in the script form, run through FShape and FTransform. */
class ScriptTest {
    private static final String HEAD = "float frep(float x, float y, float z, float t) {\n";

    /**
     * Computes 1 - x² - y² - z² through a helper function, an array and a loop. It exercises
     * calls, indexing and for statements while describing the same unit sphere as the analytical
     * formula.
     */
    private static final String SPHERE = "float square(float a) { return a * a; }\n" + HEAD
            + "  float p[3], sum;\n  p[0] = x; p[1] = y; p[2] = z;\n"
            + "  for (float i = 0; i < 3; i++) sum += square(p[i]);\n  return 1 - sum;\n}";

    /**
     * Builds one shape from a geometry definition and a material whose diffuse colour is itself a
     * definition, runs the scene and returns the exported point coordinates.
     */
    private static float[] exportPoints(String definition, String diffuseColor) throws Exception {
        try (Scene scene = new Scene()) {
            return Scene.points(scene.run(scene.shape(scene.geometry(definition),
                    scene.appearance(scene.material(diffuseColor), null))));
        }
    }

    @Test
    void implicitScriptIsPolygonizedLikeItsAnalyticalTwin() throws Exception {
        float[] script = exportPoints(SPHERE, "z");
        float[] analytical = exportPoints("1 - x^2 - y^2 - z^2", "z");
        // More than 300 floats means over 100 points, so the comparison cannot pass on two empty
        // exports. The two arrays must match in the same order, each coordinate within 1e-4.
        assertTrue(script.length > 300);
        assertArrayEquals(analytical, script, 1e-4f);
    }

    @Test
    void parametricScriptIsPolygonized() throws Exception {
        String uvw = "(float u, float v, float w, float t)";
        try (Scene scene = new Scene()) {
            // With x = cos u and y = sin u, every point has x² + y² = 1 whatever u and v are,
            // which the loop below checks point by point.
            X3DNode exported = scene.run(scene.shape(scene.geometry(
                    "float parametric_x" + uvw + " { return cos(u); }\n"
                    + "float parametric_y" + uvw + " { return sin(u); }\n"
                    + "float parametric_z" + uvw + " { return v; }",
                    "parameters", "0 3.1416 -1 1", "resolution", "6"), null));
            float[] p = Scene.points(exported);
            // At resolution 6 the export is expected to hold 6 * 6 * 4 points of three floats
            // each, 432 floats in all.
            assertEquals(6 * 6 * 4 * 3, p.length);
            for (int i = 0; i < p.length; i += 3) {
                assertEquals(1, p[i] * p[i] + p[i + 1] * p[i + 1], 1e-5f);
            }
        }
    }

    @Test
    void colourScriptsGiveTheColours() throws Exception {
        try (Scene scene = new Scene()) {
            // patternvalue sets green to the grey ramp at z, (z + 1) / 2; the ramp then colours z
            X3DNode exported = scene.run(scene.shape(scene.geometry("1 - x^2 - y^2 - z^2"),
                    scene.appearance(scene.material(HEAD
                            + "  patternvalue(z);\n  return green * 2 - 1;\n}"), null)));
            float[] p = Scene.points(exported);
            float[] c = Scene.colors(exported);
            float[] expected = new float[3];
            // The expected colour is interpolated at the vertex's z between black at -1 and white
            // at 1, so z = 0 must give (0.5, 0.5, 0.5).
            for (int i = 0; i < p.length; i += 3) {
                ProcessorHelper.interpolateColor(p[i + 2], expected, new float[] {-1, 1},
                        new float[] {0, 0, 0, 1, 1, 1});
                assertArrayEquals(expected, new float[] {c[i], c[i + 1], c[i + 2]}, 1e-4f);
            }
        }
        // Constant parametric_r, parametric_g and parametric_b scripts must give every vertex the
        // colour (0.25, 0.5, 0.75), compared with no tolerance.
        try (Scene scene = new Scene()) {
            String uvw = "(float u, float v, float w, float t) { return ";
            float[] c = Scene.colors(scene.run(scene.shape(scene.geometry("1 - x^2 - y^2 - z^2"),
                    scene.appearance(scene.material("float parametric_r" + uvw + "0.25; }"
                            + " float parametric_g" + uvw + "0.5; }"
                            + " float parametric_b" + uvw + "0.75; }"), null))));
            for (int i = 0; i < c.length; i += 3) {
                assertArrayEquals(new float[] {0.25f, 0.5f, 0.75f},
                        new float[] {c[i], c[i + 1], c[i + 2]});
            }
        }
    }

    @Test
    void transformScriptMovesTheShapeWithTheFraction() throws Exception {
        try (Scene scene = new Scene()) {
            // The ball has radius 0.3, since 0.09 = 0.3², and centre (0.5, 0, 0). Its 0.8 bounding
            // box is centred there and encloses the 0.6 diameter.
            StandInNode ball = scene.shape(scene.geometry("0.09 - (x - 0.5)^2 - y^2 - z^2"), null,
                    "bboxCenter", "0.5 0 0", "bboxSize", "0.8 0.8 0.8");
            // Each transform field is a definition in t. The centre is at the origin and the scale
            // is 1. The translation is (t, 0, 0), and the rotation is about z by t * pi / 2. Only
            // the rotation defines the angle a.
            StandInNode root = scene.transform("union", new X3DNode[] {ball},
                    "inputOutput SFString center", "x = 0; y = 0; z = 0;",
                    "inputOutput SFString scale", "x = 1; y = 1; z = 1;",
                    "inputOutput SFString translation", "float parametric_x(float t) { return t; }",
                    "inputOutput SFString rotation", "float parametric_z(float t) { return 1; }\n"
                            + "float parametric_a(float t) { return t * pi / 2; }",
                    "inputOutput SFString scaleOrientation", "x = 0; y = 0; z = 1;");
            // At fraction 0 both the translation and the angle are 0, so the first export must
            // find the ball still at (0.5, 0, 0).
            scene.start();
            // fraction 1 turns the ball's centre (0.5, 0, 0) about z to (0, 0.5, 0), then moves it
            // by (1, 0, 0)
            Scene.exportAt(root, 0, group -> ballAt(group, 0.5f, 0));
            Scene.exportAt(root, 1, group -> ballAt(group, 1, 0.5f));
        }
    }

    /** Whether the ball in the exported group has its centre at (x, y, 0). */
    static boolean ballAt(X3DNode group, float x, float y) {
        // The group's first child is taken as the transformed ball. It counts as being at (x, y,
        // 0) when Scene.sphereError against a radius-0.3 sphere there is under 0.01.
        float[] p = Scene.points(((X3DNode[]) Scene.value(group, "children"))[0]);
        return Scene.sphereError(p, x, y, 0, 0.3f) < 0.01f;
    }
}
