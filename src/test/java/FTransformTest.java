/*
 * Tests of FTransform as a root that combines child FShapes: set operations on two overlapping
 * balls, operation expressions in f, g and t, fixed and time-dependent transforms, nesting, and
 * the error for an unknown operation. The exported node is a Group whose children slots hold one
 * Shape per child, and the test skips a slot that is null. The two ball helpers build a ball shape
 * and evaluate the same function at exported points, so each point can be checked against both
 * balls.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;
import org.web3d.x3d.sai.X3DNode;

import standin.StandInNode;

/** The jobs of FTransform, run on the stand-in host. */
class FTransformTest {
    /** A ball of radius 0.6 at (x, 0, 0). */
    private static StandInNode ball(Scene scene, float x) {
        // The box, centred on the ball and 1.4 wide, covers its radius of 0.6 with 0.1 to spare on
        // each side.
        return scene.shape(scene.geometry("0.36 - (x - " + x + ")^2 - y^2 - z^2"), null,
                "bboxCenter", x + " 0 0", "bboxSize", "1.4 1.4 1.4");
    }

    /** The value of the ball at (x, 0, 0), positive inside, at point i of p. */
    private static float ball(float[] p, int i, float x) {
        // The same expression as the geometry: 0 on the surface, negative outside. For example the
        // point (0.2, 0, 0) with x = -0.4 gives 0.36 - 0.36 = 0.
        return 0.36f - (p[i] - x) * (p[i] - x) - p[i + 1] * p[i + 1] - p[i + 2] * p[i + 2];
    }

    private static X3DNode[] children(X3DNode group) {
        // An MFNode field's stored value is an X3DNode array.
        return (X3DNode[]) Scene.value(group, "children");
    }

    @Test
    void setOperationsCombineTwoBalls() throws Exception {
        // within a cell of the surface: the R-functions differ from max and min at the crease
        BiPredicate<Float, Float> onUnion = (a, b) -> Math.abs(Math.max(a, b)) < 0.08f;
        BiPredicate<Float, Float> onIntersection = (a, b) -> Math.abs(Math.min(a, b)) < 0.08f;
        // The difference is the first ball minus the second. Its points lie where min(a, -b) is
        // near 0, and never deep inside the second ball (b below 0.08).
        BiPredicate<Float, Float> onDifference = (a, b) -> Math.abs(Math.min(a, -b)) < 0.08f
                && b < 0.08f;
        Object[][] cases = {{"union", onUnion}, {"intersection", onIntersection},
            {"difference", onDifference}};
        for (Object[] operation : cases) {
            // A fresh Scene for each operation, so no scripts are shared between cases.
            try (Scene scene = new Scene()) {
                StandInNode root = scene.transform((String) operation[0],
                        new X3DNode[] {ball(scene, -0.4f), ball(scene, 0.4f)});
                X3DNode group = scene.run(root);
                // The root FTransform exports a Group, not a Shape.
                assertEquals("Group", group.getNodeName());
                int points = 0;
                for (int child = 0; child < 2; child++) {
                    X3DNode shape = children(group)[child];
                    // A null slot adds no points and no checks.
                    if (shape == null) {
                        continue;
                    }
                    float[] p = Scene.points(shape);
                    points += p.length;
                    for (int i = 0; i < p.length; i += 3) {
                        float a = ball(p, i, -0.4f);
                        float b = ball(p, i, 0.4f);
                        // The failure message names the operation and the point that failed.
                        assertTrue(((BiPredicate<Float, Float>) operation[1]).test(a, b),
                                operation[0] + " at " + p[i] + " " + p[i + 1] + " " + p[i + 2]);
                    }
                    // each triangle goes to the child nearest its centre
                    for (int i = 0; i < p.length; i += 9) {
                        // The points are listed as separate triangles, 9 floats each, so p[i..i+8]
                        // are the three corners whose centre is averaged.
                        float[] centre = {(p[i] + p[i + 3] + p[i + 6]) / 3,
                            (p[i + 1] + p[i + 4] + p[i + 7]) / 3, (p[i + 2] + p[i + 5] + p[i + 8]) / 3};
                        // The absolute ball value at the centre measures how near the centre is to
                        // that ball's surface. The triangle must be at least as near its own
                        // child's ball as the other's.
                        float own = Math.abs(ball(centre, 0, child == 0 ? -0.4f : 0.4f));
                        float other = Math.abs(ball(centre, 0, child == 0 ? 0.4f : -0.4f));
                        assertTrue(own <= other);
                    }
                }
                // The point total counts both children together and must exceed 100 vertices.
                assertTrue(points > 300);
            }
        }
    }

    @Test
    void operationExpressionsCombineTheChildren() throws Exception {
        String half = "0.25 - x^2 - y^2 - z^2";
        String whole = "1 - x^2 - y^2 - z^2";
        try (Scene scene = new Scene()) {
            // f and g stand for the values of the first and second child. The expression blends
            // from the small ball at t = 0 to the large one at t = 1.
            StandInNode root = scene.transform("f * (1 - t) + g * t", new X3DNode[] {
                scene.shape(scene.geometry(half), null), scene.shape(scene.geometry(whole), null)});
            // start, not run, because exportAt sends set_fraction itself.
            scene.start();
            // halfway the value is 0.625 - x^2 - y^2 - z^2
            Scene.exportAt(root, 0.5f, group -> Math.abs(radius(group) - Math.sqrt(0.625)) < 0.02f);
        }
        try (Scene scene = new Scene()) {
            // min(f, g) keeps only points inside both balls, which here is the smaller ball of
            // radius 0.5.
            X3DNode group = scene.run(scene.transform("min(f, g)", new X3DNode[] {
                scene.shape(scene.geometry(half), null), scene.shape(scene.geometry(whole), null)}));
            assertEquals(0.5f, radius(group), 0.02f);
        }
    }

    /** The mean distance from the origin of the exported points of all children. */
    private static float radius(X3DNode group) {
        float sum = 0;
        int count = 0;
        for (X3DNode shape : children(group)) {
            // A null child counts as having no points.
            float[] p = shape == null ? new float[0] : Scene.points(shape);
            for (int i = 0; i < p.length; i += 3) {
                sum += Scene.distance(p, i, 0, 0, 0);
                count++;
            }
        }
        // The mean is taken over every vertex of every child together.
        return sum / count;
    }

    @Test
    void fixedTransformMovesTheChild() throws Exception {
        try (Scene scene = new Scene()) {
            // The ball has radius 0.6 at x = 0.5, scaled by 2 and turned a quarter turn about z.
            StandInNode root = scene.transform("union", new X3DNode[] {ball(scene, 0.5f)},
                    "translation", "0 1 0", "scale", "2 2 2", "rotation", "0 0 1 1.5708");
            // (0.5, 0, 0) is scaled to (1, 0, 0), turned to (0, 1, 0) and moved to (0, 2, 0)
            float[] p = Scene.points(children(scene.run(root))[0]);
            // The radius doubles from 0.6 to 1.2, and the tolerance is looser than elsewhere.
            assertTrue(Scene.sphereError(p, 0, 2, 0, 1.2f) < 0.04f);
        }
    }

    @Test
    void transformDefinitionsOfTimeMoveTheChild() throws Exception {
        try (Scene scene = new Scene()) {
            // Each override with a whole declaration turns an SFVec3f or SFRotation field into an
            // SFString. These fields then hold definitions of x, y, z (and a) in t.
            StandInNode root = scene.transform("union", new X3DNode[] {ball(scene, 0.5f)},
                    "inputOutput SFString center", "x = 0; y = 0; z = 0;",
                    "inputOutput SFString scale", "x = 1; y = 1; z = 1;",
                    "inputOutput SFString translation", "x = t; y = 0; z = 0;",
                    "inputOutput SFString rotation", "x = 0; y = 0; z = 1; a = t * pi / 2;",
                    "inputOutput SFString scaleOrientation", "x = 0; y = 0; z = 1; a = 0;");
            scene.start();
            // At fraction 0 the translation is 0 and the angle is 0, so the ball stays at (0.5, 0,
            // 0).
            Scene.exportAt(root, 0, group -> onBall(group, 0.5f, 0));
            // At t = 1 a quarter turn moves (0.5, 0, 0) to (0, 0.5, 0), and x = t then shifts it
            // to (1, 0.5, 0).
            Scene.exportAt(root, 1, group -> onBall(group, 1, 0.5f));
        }
    }

    private static boolean onBall(X3DNode group, float x, float y) {
        // Unit scale, so the radius stays 0.6.
        return Scene.sphereError(Scene.points(children(group)[0]), x, y, 0, 0.6f) < 0.02f;
    }

    @Test
    void nestedTransformIsBuiltByTheRoot() throws Exception {
        try (Scene scene = new Scene()) {
            // The inner FTransform moves its ball up to z = 1.
            StandInNode inner = scene.transform("union", new X3DNode[] {ball(scene, 0)},
                    "translation", "0 0 1");
            // Only the outer transform is run as root, but start initializes every script of the
            // scene.
            X3DNode group = scene.run(scene.transform("union", new X3DNode[] {inner}));
            X3DNode innerGroup = children(group)[0];
            // The inner transform is exported as its own Group inside the outer Group.
            assertEquals("Group", innerGroup.getNodeName());
            float[] p = Scene.points(children(innerGroup)[0]);
            // The ball keeps radius 0.6 and sits at the inner translation.
            assertTrue(Scene.sphereError(p, 0, 0, 1, 0.6f) < 0.02f);
            // The inner node's parents field must list exactly one node, the outer transform.
            assertEquals(1, ((X3DNode[]) Scene.value(inner, "parents")).length);
        }
    }

    @Test
    void unknownOperationIsAParseError() throws Exception {
        try (Scene scene = new Scene()) {
            // Type setoperator with an operation name it does not recognize.
            StandInNode root = scene.transform("xor", new X3DNode[] {ball(scene, 0)},
                    "type", "setoperator");
            scene.start();
            // No export may appear while the error stands.
            Scene.assertNoExport(root);
            assertTrue(scene.browser.printed.stream()
                    .anyMatch(m -> m.contains("Unknown set-theoretic operation")));
        }
    }
}
