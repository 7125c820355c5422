/*
 * Tests that the analytical2d polygonizer, set on FShape, exports line sets for a parametric
 * curve, an implicit surface and a given IndexedFaceSet. Each test checks the geometry node type
 * and where the points lie, against the unit circle or the unit sphere.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.web3d.x3d.sai.MFInt32;
import org.web3d.x3d.sai.MFVec3f;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.X3DNode;

/** The jobs of the line polygonizer (polygonizer analytical2d), run through FShape. */
class LineTest {
    /**
     * A name and value pair passed as shape overrides, replacing the root's default polygonizer
     * "analytical".
     */
    private static final Object[] LINES = {"polygonizer", "analytical2d"};

    @Test
    void parametricCurveIsALineSetOnTheCurve() throws Exception {
        try (Scene scene = new Scene()) {
            // z = v shows where v was taken: the curve lies at v = 0, the start of its range
            X3DNode exported = scene.run(scene.shape(scene.geometry("x = cos(u); y = sin(u); z = v;",
                    "parameters", "0 3.1416 0 1", "resolution", "10"), null, LINES));
            // The parametric form gives an IndexedLineSet rather than a face set.
            assertEquals("IndexedLineSet", Scene.child(exported, "geometry").getNodeName());
            float[] p = Scene.points(exported);
            // Resolution 10 gives 10 segments, each with two endpoints of 3 floats: 60 floats.
            assertEquals(10 * 2 * 3, p.length);
            // The first point is u = 0, v = 0, which is (1, 0, 0).
            assertArrayEquals(new float[] {1, 0, 0}, new float[] {p[0], p[1], p[2]}, 1e-6f);
            // Every point has z = v = 0, so the curve is a half circle on the unit sphere.
            assertTrue(Scene.sphereError(p, 0, 0, 0, 1) < 1e-5f);
        }
    }

    @Test
    void implicitGeometryIsALineSetOnTheSurface() throws Exception {
        try (Scene scene = new Scene()) {
            X3DNode exported = scene.run(scene.shape(scene.geometry("1 - x^2 - y^2 - z^2"), null,
                    LINES));
            assertEquals("IndexedLineSet", Scene.child(exported, "geometry").getNodeName());
            float[] p = Scene.points(exported);
            // More than 100 vertices, and all of them near the unit sphere.
            assertTrue(p.length > 300);
            assertTrue(Scene.sphereError(p, 0, 0, 0, 1) < 0.02f);
        }
    }

    @Test
    void indexedFaceSetIsALineSet() throws Exception {
        try (Scene scene = new Scene()) {
            X3DNode faces = scene.browser.createNode("IndexedFaceSet");
            X3DNode coord = scene.browser.createNode("Coordinate");
            float[] triangle = {0, 0, 0, 1, 0, 0, 0, 1, 0};
            ((MFVec3f) coord.getField("point")).setValue(3, triangle);
            ((SFNode) faces.getField("coord")).setValue(coord);
            ((MFInt32) faces.getField("coordIndex")).setValue(4, new int[] {0, 1, 2, -1});
            X3DNode exported = scene.run(scene.shape(faces, null, LINES));
            assertEquals("IndexedLineSet", Scene.child(exported, "geometry").getNodeName());
            // The face set's points and indices are kept, with only the node type changed to a
            // line set.
            assertArrayEquals(triangle, Scene.points(exported));
            assertArrayEquals(new int[] {0, 1, 2, -1}, Scene.coordIndex(exported));
        }
    }
}
