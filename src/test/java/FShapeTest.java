/*
 * Tests that run FShape scripts built with Scene and check the Shape each one exports. They cover
 * the geometry node type, point positions against known spheres, normals, per-vertex colours, the
 * index layout, animation by fraction, live edits of fields, definitions read from a file URL and
 * syntax errors. Each test opens its Scene in try-with-resources so that close shuts down every
 * script it created. Scene.run starts all scripts and then polls the root's shapes field until a
 * node appears.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.web3d.x3d.sai.MFInt32;
import org.web3d.x3d.sai.MFVec3f;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.X3DNode;

import edu.evvonia.sce.fx3d.processor.ProcessorHelper;
import standin.StandInNode;

/** The jobs of an FShape with FGeometry, FAppearance and FMaterial, run on the stand-in host. */
class FShapeTest {
    @Test
    void implicitGeometryLiesOnTheSurfaceWithNormalsAndRampColours() throws Exception {
        // try-with-resources calls close, and so each script's shutdown, even when an assertion
        // inside fails.
        try (Scene scene = new Scene()) {
            StandInNode shape = scene.sphere();
            X3DNode exported = scene.run(shape);
            X3DNode faces = Scene.child(exported, "geometry");
            // The root's default polygonizer "analytical" (from Scene.ROOT) turns an implicit
            // definition into an IndexedFaceSet.
            assertEquals("IndexedFaceSet", faces.getNodeName());
            float[] p = Scene.points(exported);
            // The array holds three floats per vertex, so more than 300 floats means more than 100
            // vertices.
            assertTrue(p.length > 300);
            // The largest gap between a vertex and the unit sphere must stay below 0.02 at the
            // default resolution of 12.
            assertTrue(Scene.sphereError(p, 0, 0, 0, 1) < 0.02f);
            float[] n = (float[]) Scene.value(Scene.child(faces, "normal"), "vector");
            float[] c = Scene.colors(exported);
            // Normals and colours are per vertex, so all three flat arrays must be equally long.
            assertEquals(p.length, n.length);
            assertEquals(p.length, c.length);
            float[] expected = new float[3];
            for (int i = 0; i < p.length; i += 3) {
                // outward normals, and the grey ramp from -1 to 1 at z
                assertTrue(n[i] * p[i] + n[i + 1] * p[i + 1] + n[i + 2] * p[i + 2] > 0.95f);
                // The expected colour comes from the material's default ramp, keys -1 and 1
                // running from black to white. The indexedFaceSet test below pins two values: z =
                // 0 gives 0.5 and z = 0.5 gives 0.75.
                ProcessorHelper.interpolateColor(p[i + 2], expected, new float[] {-1, 1},
                        new float[] {0, 0, 0, 1, 1, 1});
                // The comparison is per channel, with a tolerance of 1e-4.
                assertArrayEquals(expected, new float[] {c[i], c[i + 1], c[i + 2]}, 1e-4f);
            }
        }
    }

    @Test
    void parametricGeometryIsPolygonizedIntoQuads() throws Exception {
        try (Scene scene = new Scene()) {
            // u runs over 0..2π and v over -π/2..π/2, which together trace the full unit sphere;
            // resolution 8 splits each range into 8 steps.
            StandInNode shape = scene.shape(scene.geometry(
                    "x = cos(u) * cos(v); y = sin(u) * cos(v); z = sin(v);",
                    "parameters", "0 6.2832 -1.5708 1.5708", "resolution", "8"), null);
            X3DNode exported = scene.run(shape);
            int[] index = Scene.coordIndex(exported);
            // 8 × 8 quads, each written as 4 indices and a -1 terminator: 64 × 5 = 320 entries.
            assertEquals(8 * 8 * 5, index.length);
            // Every fifth entry, at positions 4, 9, 14 and so on, must be the -1 that closes a
            // face.
            for (int i = 4; i < index.length; i += 5) {
                assertEquals(-1, index[i]);
            }
            // Each quad has its own 4 vertices, none shared: 64 × 4 × 3 = 768 floats.
            assertEquals(8 * 8 * 4 * 3, Scene.points(exported).length);
            // Parametric points are computed exactly on the sphere, so the tolerance is much
            // tighter than for the implicit case.
            assertTrue(Scene.sphereError(Scene.points(exported), 0, 0, 0, 1) < 1e-4f);
        }
    }

    @Test
    void indexedFaceSetIsColouredByTheMaterial() throws Exception {
        // The test runs once without and once with a Normal node on the face set.
        for (boolean withNormal : new boolean[] {false, true}) {
            try (Scene scene = new Scene()) {
                X3DNode faces = scene.browser.createNode("IndexedFaceSet");
                X3DNode coord = scene.browser.createNode("Coordinate");
                // The last two corners sit at z = 0.5. Their colours therefore differ from those
                // of the first two, and the face is tilted, so its computed normal is not simply
                // the z axis.
                float[] square = {-1, -1, 0, 1, -1, 0, 1, 1, 0.5f, -1, 1, 0.5f};
                ((MFVec3f) coord.getField("point")).setValue(4, square);
                ((SFNode) faces.getField("coord")).setValue(coord);
                ((MFInt32) faces.getField("coordIndex")).setValue(5, new int[] {0, 1, 2, 3, -1});
                if (withNormal) {
                    X3DNode normal = scene.browser.createNode("Normal");
                    ((MFVec3f) normal.getField("vector")).setValue(4, new float[12]);
                    ((SFNode) faces.getField("normal")).setValue(normal);
                }
                // Material "z" colours each vertex by its z through the default grey ramp.
                StandInNode shape = scene.shape(faces, scene.appearance(scene.material("z"), null));
                X3DNode exported = scene.run(shape);
                // A given IndexedFaceSet is exported with its points and indices unchanged.
                assertArrayEquals(square, Scene.points(exported));
                assertArrayEquals(new int[] {0, 1, 2, 3, -1}, Scene.coordIndex(exported));
                float[] c = Scene.colors(exported);
                // The first corner has z = 0, which gives mid grey.
                assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f}, new float[] {c[0], c[1], c[2]},
                        1e-5f);
                // c[6] is the red channel of the third corner, at z = 0.5: halfway between 0.5 and
                // 1, which is 0.75.
                assertEquals(0.75f, c[6], 1e-5f);
                float[] n = (float[]) Scene.value(Scene.child(Scene.child(exported, "geometry"),
                        "normal"), "vector");
                // given normals are kept; without them each corner gets its faces' normal
                assertEquals(withNormal ? 0 : 1, n[2] * n[2] + n[1] * n[1] + n[0] * n[0], 1e-4f);
            }
        }
    }

    @Test
    void animationExportsTheShapeOfTheFraction() throws Exception {
        try (Scene scene = new Scene()) {
            // frames 0: without frame caching each set_fraction rebuilds at that time
            StandInNode shape = scene.shape(scene.geometry("0.25 + t - x^2 - y^2 - z^2"), null);
            // start, not run: run would accept the first export before any set_fraction has been
            // sent.
            scene.start();
            float small = Scene.radius(Scene.exportAt(shape, 0, node -> true));
            assertEquals(0.5f, small, 0.02f);
            // The predicate skips exports still built at the earlier fraction, which have radius
            // about 0.5.
            X3DNode large = Scene.exportAt(shape, 1, node -> Scene.radius(node) > 0.8f);
            assertEquals(Math.sqrt(1.25), Scene.radius(large), 0.02f);
            X3DNode half = Scene.exportAt(shape, 0.5f,
                    node -> Math.abs(Scene.radius(node) - Math.sqrt(0.75)) < 0.02f);
            // Comparing node identity shows that a new Shape was exported for fraction 0.5, not
            // the fraction 1 node again.
            assertNotEquals(large, half);
        }
    }

    @Test
    void liveEditsReachTheRootThroughParents() throws Exception {
        try (Scene scene = new Scene()) {
            StandInNode material = scene.material("z");
            StandInNode geometry = scene.geometry("1 - x^2 - y^2 - z^2");
            StandInNode shape = scene.shape(geometry, scene.appearance(material, null));
            X3DNode first = scene.run(shape);
            // Only the geometry's definition changes; the root must pick up the edit and rebuild.
            Scene.set(geometry, "definition", "0.25 - x^2 - y^2 - z^2");
            // exportAfter waits for a node that is a different object from first.
            X3DNode second = Scene.exportAfter(shape, first);
            // 0.25 - r² = 0 gives a radius of 0.5.
            assertEquals(0.5f, Scene.radius(second), 0.02f);
            // A constant of -1 falls on the ramp's first key, black.
            Scene.set(material, "diffuseColor", "-1");
            float[] c = Scene.colors(Scene.exportAfter(shape, second));
            // Every red, green and blue value of every vertex must be 0.
            for (float channel : c) {
                assertEquals(0, channel, 1e-6f);
            }
        }
    }

    @Test
    void definitionIsReadFromAFileUrl(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("small.txt");
        Files.writeString(file, "0.25 - x^2 - y^2 - z^2");
        try (Scene scene = new Scene()) {
            // The definition field holds the file's URI string instead of an expression, and the
            // sphere of radius 0.5 is read from that file.
            StandInNode shape = scene.shape(scene.geometry(file.toUri().toString()), null);
            assertEquals(0.5f, Scene.radius(scene.run(shape)), 0.02f);
        }
    }

    @Test
    void syntaxErrorIsPrintedAndExportsNothingUntilCorrected() throws Exception {
        try (Scene scene = new Scene()) {
            // The expression ends after a minus sign, so it does not parse.
            StandInNode geometry = scene.geometry("1 - x^2 - ");
            StandInNode shape = scene.shape(geometry, null);
            // start, not run: run would wait 60 seconds for an export that never comes, then fail.
            scene.start();
            Scene.assertNoExport(shape);
            // The browser collects printed messages in its printed list, which the test searches
            // for the parse message.
            assertTrue(scene.browser.printed.stream().anyMatch(m -> m.contains("Syntax error")));
            // Correcting the definition alone must make the shape export again.
            Scene.set(geometry, "definition", "1 - x^2 - y^2 - z^2");
            X3DNode exported = Scene.export(shape);
            // With a null appearance, the exported Shape has no appearance either.
            assertNull(Scene.child(exported, "appearance"));
            assertTrue(Scene.sphereError(Scene.points(exported), 0, 0, 0, 1) < 0.02f);
        }
    }
}
