/*
 * Builds F-node Script nodes on a StandInBrowser, each declared with the default fields its class
 * reads. A caller may change any field by name, or replace a whole declaration. Each node is
 * recorded in scripts; start hands every one its browser and fields before initializing them all,
 * and close shuts them all down. The export helpers send time or set_fraction events to a root and
 * poll its shapes field until a node passes a test or 60 seconds run out. The static accessors
 * read an exported Shape's points, colours and indices, and the distance helpers measure points
 * against a sphere.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.SFFloat;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.SFTime;
import org.web3d.x3d.sai.X3DNode;
import org.web3d.x3d.sai.X3DScriptImplementation;

import standin.StandInBrowser;
import standin.StandInField;
import standin.StandInNode;

/**
 * A scene of F-nodes on the stand-in browser, run as a browser runs it: the Script nodes are
 * declared with the fields the F-node classes read, given their fields, initialized, and sent
 * time events. Field values may be overridden by name, or by a whole declaration such as
 * "inputOutput SFString center" to change a field's type.
 */
final class Scene implements AutoCloseable {
    /**
     * The browser also records printed messages, which tests search for error text.
     */
    final StandInBrowser browser = new StandInBrowser();

    /**
     * Every script created, in creation order; start and close walk this list.
     */
    private final List<StandInNode> scripts = new ArrayList<>();

    /**
     * Declarations shared by FShape and FTransform, as declaration and default value pairs: shapes
     * is the output the export helpers poll, and polygonizer defaults to analytical.
     */
    private static final Object[] ROOT = {"inputOutput MFNode parents", null,
        "outputOnly MFNode shapes", null, "inputOnly SFFloat set_fraction", "0",
        "inputOnly SFTime time", "0", "inputOutput SFInt32 frames", "0",
        "inputOnly SFBool refresh", "false", "inputOutput SFString polygonizer", "analytical"};

    StandInNode geometry(String definition, Object... overrides) {
        // Defaults: empty parameters, resolution 12, empty type and a time span of 0..1.
        return script("FGeometry", new FGeometry(), overrides, "inputOutput MFNode parents", null,
                "inputOutput MFFloat parameters", "", "inputOutput MFInt32 resolution", "12",
                "inputOutput SFString type", "", "inputOutput SFString definition", definition,
                "inputOutput SFVec2f timeSpan", "0 1");
    }

    StandInNode material(String diffuseColor, Object... overrides) {
        // The default ramp has keys -1 and 1 running from black to white, and the default bboxSize
        // is -1 on each axis.
        return script("FMaterial", new FMaterial(), overrides, "inputOutput MFNode parents", null,
                "inputOutput SFString diffuseColor", diffuseColor,
                "inputOutput SFString ambientIntensity", "0.2",
                "inputOutput SFString shininess", "0.2",
                "inputOutput SFString transparency", "0",
                "inputOutput SFString emissiveColor", "r = 0; g = 0; b = 0;",
                "inputOutput SFString specularColor", "r = 0; g = 0; b = 0;",
                "inputOutput SFString type", "", "inputOutput MFFloat patternKey", "-1 1",
                "inputOutput MFColor patternColor", "0 0 0  1 1 1",
                "inputOutput MFFloat parameters", "", "inputOutput SFVec3f bboxCenter", "0 0 0",
                "inputOutput SFVec3f bboxSize", "-1 -1 -1", "inputOutput SFVec2f timeSpan", "0 1");
    }

    StandInNode texture(String definition, Object... overrides) {
        // The texture type defaults to displacement.
        return script("FTexture3D", new FTexture3D(), overrides, "inputOutput MFNode parents", null,
                "inputOutput SFString type", "displacement",
                "inputOutput SFString definition", definition,
                "inputOutput MFFloat parameters", "", "inputOutput SFVec2f timeSpan", "0 1");
    }

    StandInNode appearance(X3DNode material, X3DNode texture3D) {
        // Passes an empty override array, so no appearance field can be overridden.
        return script("FAppearance", new FAppearance(), new Object[0],
                "inputOutput MFNode parents", null, "inputOnly SFBool refresh", "false",
                "inputOutput SFNode material", material, "inputOutput SFNode texture", null,
                "inputOutput SFNode textureTransform", null,
                "inputOutput SFNode fillProperties", null,
                "inputOutput SFNode lineProperties", null,
                "inputOutput SFNode texture3D", texture3D);
    }

    StandInNode shape(X3DNode geometry, X3DNode appearance, Object... overrides) {
        // A 2.4 box centred at the origin covers the unit sphere with 0.2 to spare on each side.
        return script("FShape", new FShape(), overrides, concat(ROOT,
                "inputOutput SFNode geometry", geometry, "inputOutput SFNode appearance", appearance,
                "inputOutput SFVec3f bboxCenter", "0 0 0",
                "inputOutput SFVec3f bboxSize", "2.4 2.4 2.4"));
    }

    StandInNode transform(String operation, X3DNode[] children, Object... overrides) {
        // Defaults to no transform: zero translation, unit scale and zero angles.
        return script("FTransform", new FTransform(), overrides, concat(ROOT,
                "inputOutput MFNode children", children, "inputOutput SFVec3f center", "0 0 0",
                "inputOutput SFVec3f scale", "1 1 1", "inputOutput SFVec3f translation", "0 0 0",
                "inputOutput SFRotation rotation", "0 0 1 0",
                "inputOutput SFRotation scaleOrientation", "0 0 1 0",
                "inputOutput SFString type", "", "inputOutput SFString operation", operation,
                "inputOutput SFVec2f timeSpan", "0 1", "inputOutput MFFloat parameters", ""));
    }

    /** A unit-sphere FShape with a grey FMaterial. */
    StandInNode sphere() {
        return shape(geometry("1 - x^2 - y^2 - z^2"), appearance(material("z"), null));
    }

    private static Object[] concat(Object[] first, Object... second) {
        // copyOf pads the array with nulls, which arraycopy then fills from second.
        Object[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private StandInNode script(String name, X3DScriptImplementation script, Object[] overrides,
            Object... declarations) {
        // LinkedHashMap keeps the order of the declarations, and createScript receives them in
        // that order.
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < declarations.length; i += 2) {
            fields.put((String) declarations[i], declarations[i + 1]);
        }
        for (int i = 0; i < overrides.length; i += 2) {
            String key = (String) overrides[i];
            // The field name is the text after the last space. A plain name such as "bboxSize" has
            // no space, so lastIndexOf gives -1 and the whole key is used.
            String field = key.substring(key.lastIndexOf(' ') + 1);
            // An override must name a declared field; otherwise orElseThrow throws
            // NoSuchElementException.
            String declaration = fields.keySet().stream()
                    .filter(d -> d.endsWith(" " + field)).findFirst().orElseThrow();
            // A whole declaration, such as "inputOutput SFString center", replaces the old one,
            // such as "inputOutput SFVec3f center". The entry then moves to the end of the map.
            if (key.contains(" ")) {
                fields.remove(declaration);
                declaration = key;
            }
            // For a plain name the key stays where it is and only the value changes.
            fields.put(declaration, overrides[i + 1]);
        }
        List<Object> list = new ArrayList<>();
        fields.forEach((declaration, value) -> {
            list.add(declaration);
            list.add(value);
        });
        // The browser gets a flat array of declaration and value pairs.
        StandInNode node = browser.createScript(name, script, list.toArray());
        scripts.add(node);
        return node;
    }

    /** Hands every script its browser and fields, then initializes them, as a browser does. */
    void start() {
        // Two loops, so that every script already has its browser and fields before the first
        // initialize call runs.
        for (StandInNode script : scripts) {
            script.script.setBrowser(browser);
            script.script.setFields(script, script.fields());
        }
        for (StandInNode script : scripts) {
            script.script.initialize();
        }
    }

    /** Starts the scene and returns root's first export. */
    X3DNode run(StandInNode root) throws InterruptedException {
        // Starts every script of the scene, not only the root.
        start();
        return export(root);
    }

    /** Sends time events to root until its shapes field holds a node that passes the test. */
    static X3DNode export(StandInNode root, Predicate<X3DNode> test) throws InterruptedException {
        MFNode shapes = (MFNode) root.getField("shapes");
        // A 60-second deadline, after which the test fails.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ((SFTime) root.getField("time")).setValue(System.currentTimeMillis() / 1000.0);
            // Only the first node in shapes is tested.
            if (shapes.size() > 0 && test.test(shapes.get1Value(0))) {
                return shapes.get1Value(0);
            }
            Thread.sleep(10);
        }
        // Fails the test when the deadline passes without a matching export.
        throw new AssertionError("nothing was exported");
    }

    static X3DNode export(StandInNode root) throws InterruptedException {
        return export(root, node -> true);
    }

    /** The first export after the given one. */
    static X3DNode exportAfter(StandInNode root, X3DNode previous) throws InterruptedException {
        // node != previous compares identity, so a new export counts even if it equals the old
        // one.
        return export(root, node -> node != previous);
    }

    /**
     * Sends set_fraction, then a time event, until an export passes the test. A pick that comes
     * before the worker has rebuilt exports the earlier shape, so set_fraction is sent again.
     */
    static X3DNode exportAt(StandInNode root, float fraction, Predicate<X3DNode> test)
            throws InterruptedException {
        MFNode shapes = (MFNode) root.getField("shapes");
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ((SFFloat) root.getField("set_fraction")).setValue(fraction);
            Thread.sleep(20);
            ((SFTime) root.getField("time")).setValue(System.currentTimeMillis() / 1000.0);
            if (shapes.size() > 0 && test.test(shapes.get1Value(0))) {
                return shapes.get1Value(0);
            }
        }
        // The message names the fraction, and the test fails when the deadline passes.
        throw new AssertionError("no export at fraction " + fraction + " passed");
    }

    /** Sends time events for a while and checks that nothing is exported. */
    static void assertNoExport(StandInNode root) throws InterruptedException {
        // 30 time events, 0 to 29, with 10 ms pauses between them: about 300 ms.
        for (int i = 0; i < 30; i++) {
            ((SFTime) root.getField("time")).setValue(i);
            Thread.sleep(10);
        }
        // shapes must still be empty after all the events.
        if (((MFNode) root.getField("shapes")).size() != 0) {
            throw new AssertionError("a shape was exported");
        }
    }

    /**
     * Only for SFString fields, such as definition and diffuseColor; other field types fail the
     * cast.
     */
    static void set(X3DNode node, String field, String value) {
        ((org.web3d.x3d.sai.SFString) node.getField(field)).setValue(value);
    }

    /** A field's value, as the stand-in keeps it. */
    static Object value(X3DNode node, String field) {
        // The raw value: for example a float array for a vector field, or an X3DNode array for
        // MFNode.
        return ((StandInField) node.getField(field)).value();
    }

    static X3DNode child(X3DNode node, String field) {
        return ((SFNode) node.getField(field)).getValue();
    }

    /** The exported Shape's geometry's point coordinates. */
    static float[] points(X3DNode shape) {
        // Flat x, y, z triples read from geometry, then coord, then point.
        return (float[]) value(child(child(shape, "geometry"), "coord"), "point");
    }

    static float[] colors(X3DNode shape) {
        // Flat r, g, b triples, one per vertex, read from geometry's color node.
        return (float[]) value(child(child(shape, "geometry"), "color"), "color");
    }

    static int[] coordIndex(X3DNode shape) {
        // A flat index list in which -1 closes each face or line.
        return (int[]) value(child(shape, "geometry"), "coordIndex");
    }

    static float distance(float[] p, int i, float x, float y, float z) {
        // Euclidean distance from the point at offset i to (x, y, z).
        return (float) Math.sqrt((p[i] - x) * (p[i] - x) + (p[i + 1] - y) * (p[i + 1] - y)
                + (p[i + 2] - z) * (p[i + 2] - z));
    }

    /** The largest distance of a point from |p - c| = r. */
    static float sphereError(float[] p, float x, float y, float z, float r) {
        // Starts at 0, so an empty array gives 0.
        float error = 0;
        for (int i = 0; i < p.length; i += 3) {
            error = Math.max(error, Math.abs(distance(p, i, x, y, z) - r));
        }
        return error;
    }

    /** The radius of a sphere centred at the origin, as the mean distance of the points. */
    static float radius(X3DNode shape) {
        float[] p = points(shape);
        float sum = 0;
        for (int i = 0; i < p.length; i += 3) {
            sum += distance(p, i, 0, 0, 0);
        }
        // The sum of distances is divided by the vertex count, p.length / 3.
        return sum / (p.length / 3);
    }

    @Override
    public void close() {
        for (StandInNode script : scripts) {
            // Shuts down every script created, whether started or not.
            script.script.shutdown();
        }
    }
}
