/*
 * Tests of FMaterial, FAppearance and FTexture3D, run through the Shape that FShape exports. They
 * check scalar and colour material fields given as definitions, and diffuse colours from
 * parametric or implicit definitions mapped through ranges and boxes. They also check that a plain
 * Appearance passes through unchanged, that a displacement texture moves vertices, and that the
 * continuity parameter changes an intersection. Each case compares the exported colours or points
 * with values worked out from the vertex positions.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.X3DNode;

import edu.evvonia.sce.fx3d.processor.ProcessorHelper;
import standin.StandInNode;

/** The jobs of FMaterial, FAppearance and FTexture3D, run through FShape. */
class MaterialTest {
    /**
     * The unit sphere, used by most cases.
     */
    private static final String SPHERE = "1 - x^2 - y^2 - z^2";

    @Test
    void eachMaterialPropertyTakesItsOwnDefinition() throws Exception {
        try (Scene scene = new Scene()) {
            // Scalar fields are definitions too: "0.25 + 0.05" is evaluated to 0.3. The diffuse
            // colour takes red from u and green from v.
            StandInNode material = scene.material("r = u; g = v; b = 1;",
                    "ambientIntensity", "0.5", "shininess", "0.25 + 0.05", "transparency", "0.1",
                    "emissiveColor", "r = 0.1; g = 0.2; b = 0.3;",
                    "specularColor", "r = 1; g = 0; b = 0;");
            X3DNode exported = scene.run(scene.shape(scene.geometry(SPHERE),
                    scene.appearance(material, null)));
            X3DNode exportedMaterial = Scene.child(Scene.child(exported, "appearance"), "material");
            assertEquals(0.5f, (Float) Scene.value(exportedMaterial, "ambientIntensity"), 1e-6f);
            // The exported value is the evaluated sum, 0.3.
            assertEquals(0.3f, (Float) Scene.value(exportedMaterial, "shininess"), 1e-6f);
            assertEquals(0.1f, (Float) Scene.value(exportedMaterial, "transparency"), 1e-6f);
            assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f},
                    (float[]) Scene.value(exportedMaterial, "emissiveColor"), 1e-6f);
            assertArrayEquals(new float[] {1, 0, 0},
                    (float[]) Scene.value(exportedMaterial, "specularColor"));
            // The shape's box (size 2.4) is mapped onto the default range -1..1: u = x / 1.2.
            float[] p = Scene.points(exported);
            // Colours are per vertex, in the same order as the points.
            float[] c = Scene.colors(exported);
            for (int i = 0; i < p.length; i += 3) {
                // For example, a vertex at x = 1.2 gets red 1, and one at x = 0.6 gets red 0.5.
                assertArrayEquals(new float[] {p[i] / 1.2f, p[i + 1] / 1.2f, 1},
                        new float[] {c[i], c[i + 1], c[i + 2]}, 1e-4f);
            }
            // Colour is computed per vertex, so the three corners of the first triangle must not
            // all share one colour.
            assertFalse(c[0] == c[3] && c[0] == c[6], "one triangle, one colour");
        }
    }

    @Test
    void parametricColourOnAParametricShapeUsesTheMaterialRanges() throws Exception {
        try (Scene scene = new Scene()) {
            // The material's parameters give three ranges: u 0..1, v 0..1 and w 0..0.5.
            float[] c = Scene.colors(scene.run(scene.shape(scene.geometry(
                    "x = cos(u) * cos(v); y = sin(u) * cos(v); z = sin(v);",
                    "parameters", "0 6.2832 -1.5708 1.5708", "resolution", "4"),
                    scene.appearance(scene.material("r = u; g = v; b = w;",
                            "parameters", "0 1 0 1 0 0.5"), null))));
            float[] r = new float[c.length / 3];
            for (int i = 0; i < c.length; i += 3) {
                r[i / 3] = c[i];
                // Blue is expected to be 0.5 at every vertex, the top of the w range.
                assertEquals(0.5f, c[i + 2], 1e-6f);
                // Green must stay within 0..1, with a tolerance of 1e-5.
                assertTrue(c[i + 1] > -1e-5f && c[i + 1] < 1 + 1e-5f);
            }
            // After sorting, red must reach both 0 and 1, so the whole u range is used.
            Arrays.sort(r);
            assertEquals(0, r[0], 1e-5f);
            assertEquals(1, r[r.length - 1], 1e-5f);
        }
    }

    @Test
    void implicitColourIsTakenInTheMaterialsBox() throws Exception {
        try (Scene scene = new Scene()) {
            // The material's own box is centred at x = 1 and is 4.8 wide, twice the shape's 2.4.
            X3DNode exported = scene.run(scene.shape(scene.geometry(SPHERE), scene.appearance(
                    scene.material("x", "bboxCenter", "1 0 0", "bboxSize", "4.8 4.8 4.8"), null)));
            float[] p = Scene.points(exported);
            float[] c = Scene.colors(exported);
            float[] expected = new float[3];
            for (int i = 0; i < p.length; i += 3) {
                // the shape's box (size 2.4 at 0) is mapped onto the material's box
                ProcessorHelper.interpolateColor(p[i] * 2 + 1, expected, new float[] {-1, 1},
                        new float[] {0, 0, 0, 1, 1, 1});
                assertArrayEquals(expected, new float[] {c[i], c[i + 1], c[i + 2]}, 1e-4f);
            }
        }
        // In a union, a ball coloured in its own shape box does not take the other's colour box.
        for (String polygonizer : new String[] {"analytical", "analytical2d"}) {
            // Run once for each polygonizer, since both must colour each ball in its own box.
            try (Scene scene = new Scene()) {
                X3DNode[] balls = new X3DNode[2];
                for (int b = 0; b < 2; b++) {
                    // Ball 0 keeps the material's default box size of -1, while ball 1 gets its
                    // own 2.8 box.
                    String box = b == 0 ? "-1 -1 -1" : "2.8 2.8 2.8";
                    // The balls have centres at -0.4 and 0.6 and radius 0.6.
                    balls[b] = scene.shape(
                            scene.geometry("0.36 - (x - " + (b - 0.4f) + ")^2 - y^2 - z^2"),
                            scene.appearance(scene.material("x", "bboxSize", box), null),
                            "bboxCenter", (b - 0.4f) + " 0 0", "bboxSize", "1.4 1.4 1.4");
                }
                X3DNode group = scene.run(
                        scene.transform("union", balls, "polygonizer", polygonizer));
                // Only the second ball, at 0.6, is checked.
                X3DNode shape = ((X3DNode[]) Scene.value(group, "children"))[1];
                float[] p = Scene.points(shape);
                float[] c = Scene.colors(shape);
                float[] expected = new float[3];
                // For example x = 1.1 gives 2 × 0.5 = 1, white.
                for (int i = 0; i < p.length; i += 3) {
                    // the ball's box (size 1.4 at 0.6) is mapped onto its material's (2.8 at 0)
                    ProcessorHelper.interpolateColor(2 * (p[i] - 0.6f), expected,
                            new float[] {-1, 1}, new float[] {0, 0, 0, 1, 1, 1});
                    // The message names the polygonizer that failed.
                    assertArrayEquals(expected, new float[] {c[i], c[i + 1], c[i + 2]}, 1e-4f,
                            polygonizer);
                }
            }
        }
    }

    @Test
    void plainAppearanceIsExported() throws Exception {
        try (Scene scene = new Scene()) {
            // A built-in Appearance node, not an FAppearance script.
            X3DNode appearance = scene.browser.createNode("Appearance");
            ((SFNode) appearance.getField("material")).setValue(scene.browser.createNode("Material"));
            X3DNode exported = scene.run(scene.shape(scene.geometry(SPHERE), appearance));
            // assertSame requires the very same node object to be exported.
            assertSame(appearance, Scene.child(exported, "appearance"));
        }
    }

    @Test
    void displacementTextureMovesTheVertices() throws Exception {
        String small = "0.25 - x^2 - y^2 - z^2";
        String parametric = "x = 0.5 * cos(u) * cos(v); y = 0.5 * sin(u) * cos(v); z = 0.5 * sin(v);";
        try (Scene scene = new Scene()) {
            // A constant displacement of 0.2.
            StandInNode texture = scene.texture("0.2");
            StandInNode shape = scene.shape(scene.geometry(small),
                    scene.appearance(scene.material("z"), texture));
            X3DNode first = scene.run(shape);
            // 0.5 + 0.2 moves the surface out to radius 0.7.
            assertTrue(Scene.sphereError(Scene.points(first), 0, 0, 0, 0.7f) < 0.02f);
            // The texture edit alone triggers a new export, now at 0.5 + 0.1 = 0.6.
            Scene.set(texture, "definition", "0.1");
            X3DNode second = Scene.exportAfter(shape, first);
            assertTrue(Scene.sphereError(Scene.points(second), 0, 0, 0, 0.6f) < 0.02f);
        }
        try (Scene scene = new Scene()) {
            // A parametric sphere of radius 0.5 with the same 0.2 displacement.
            X3DNode exported = scene.run(scene.shape(scene.geometry(parametric,
                    "parameters", "0 6.2832 -1.2 1.2", "resolution", "8"),
                    scene.appearance(scene.material("z"), scene.texture("0.2"))));
            // the parametric normal points inward here, so the sphere shrinks by 0.2
            assertTrue(Scene.sphereError(Scene.points(exported), 0, 0, 0, 0.3f) < 1e-3f);
        }
    }

    @Test
    void continuityReachesTheIntersection() throws Exception {
        // Two runs of the same intersection: continuity 0 and continuity 0.9, the latter given as
        // the first geometry parameter.
        float[][] points = new float[2][];
        for (int i = 0; i < 2; i++) {
            try (Scene scene = new Scene()) {
                // & is the intersection of the sphere and the half-space below z = 0.5.
                points[i] = Scene.points(scene.run(scene.shape(scene.geometry(
                        "(1 - x^2 - y^2 - z^2) & (0.5 - z)", "parameters", i == 0 ? "0" : "0.9"),
                        null)));
            }
        }
        // Different continuity must give different points.
        assertFalse(Arrays.equals(points[0], points[1]));
    }
}
