import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.SFTime;

import standin.StandInBrowser;
import standin.StandInNode;
import standin.X3DFileWriter;

/**
 * Does what an X3D browser does with a scene holding one FShape: makes the Script nodes, hands
 * them their fields, initializes them, sends time events until the shape is exported, and writes
 * that Shape as X3D (by default to target/sphere.x3d). The browser is the stand-in in stubs/.
 */
public class SphereExample {
    public static void main(String[] args) throws Exception {
        StandInBrowser browser = new StandInBrowser();
        // The definition 1 - x^2 - y^2 - z^2 is positive inside the unit sphere and zero on it,
        // matching the positive-is-inside rule of union and intersection; resolution 16 sets the
        // sampling grid.
        StandInNode geometry = browser.createScript("FGeometry", new FGeometry(),
                "inputOutput MFNode parents", null,
                "inputOutput MFFloat parameters", "",
                "inputOutput MFInt32 resolution", "16",
                "inputOutput SFString type", "",
                "inputOutput SFString definition", "1 - x^2 - y^2 - z^2",
                "inputOutput SFVec2f timeSpan", "0 1");
        StandInNode material = browser.createScript("FMaterial", new FMaterial(),
                "inputOutput MFNode parents", null,
                "inputOutput SFString diffuseColor", "z",
                "inputOutput SFString ambientIntensity", "0.2",
                "inputOutput SFString shininess", "0.2",
                "inputOutput SFString transparency", "0",
                "inputOutput SFString emissiveColor", "r = 0; g = 0; b = 0;",
                "inputOutput SFString specularColor", "r = 0; g = 0; b = 0;",
                "inputOutput SFString type", "",
                "inputOutput MFFloat patternKey", "-1 1",
                "inputOutput MFColor patternColor", "0 0 1  1 0 0",
                "inputOutput MFFloat parameters", "",
                "inputOutput SFVec3f bboxCenter", "0 0 0",
                "inputOutput SFVec3f bboxSize", "-1 -1 -1",
                "inputOutput SFVec2f timeSpan", "0 1");
        StandInNode appearance = browser.createScript("FAppearance", new FAppearance(),
                "inputOutput MFNode parents", null,
                "inputOnly SFBool refresh", "false",
                "inputOutput SFNode material", material,
                "inputOutput SFNode texture", null,
                "inputOutput SFNode textureTransform", null,
                "inputOutput SFNode fillProperties", null,
                "inputOutput SFNode lineProperties", null,
                "inputOutput SFNode texture3D", null);
        // bboxSize 2.4 around the centre 0 0 0 spans -1.2 to 1.2 on each axis, leaving a 0.2
        // margin around the radius-1 sphere.
        StandInNode shape = browser.createScript("FShape", new FShape(),
                "inputOutput MFNode parents", null,
                "outputOnly MFNode shapes", null,
                "inputOnly SFFloat set_fraction", "0",
                "inputOnly SFTime time", "0",
                "inputOutput SFInt32 frames", "0",
                "inputOnly SFBool refresh", "false",
                "inputOutput SFNode geometry", geometry,
                "inputOutput SFNode appearance", appearance,
                "inputOutput SFString polygonizer", "analytical",
                "inputOutput SFVec3f bboxCenter", "0 0 0",
                "inputOutput SFVec3f bboxSize", "2.4 2.4 2.4");

        List<StandInNode> scripts = List.of(geometry, material, appearance, shape);
        // Setup and initialization are separate passes, so each initialize runs only after every
        // script holds its browser and fields, including scripts it references.
        for (StandInNode script : scripts) {
            script.script.setBrowser(browser);
            script.script.setFields(script, script.fields());
        }
        for (StandInNode script : scripts) {
            script.script.initialize();
        }

        // These are the node's live fields, so the loop sees what the shape's script writes into
        // shapes, and setValue on time delivers an event to it.
        MFNode shapes = (MFNode) shape.getField("shapes");
        SFTime time = (SFTime) shape.getField("time");
        long start = System.currentTimeMillis();
        // Sends the wall-clock time in seconds every 20 ms; the loop stops once a shape appears or
        // after 60000 ms, that is 60 s.
        while (shapes.size() == 0 && System.currentTimeMillis() - start < 60000) {
            time.setValue(System.currentTimeMillis() / 1000.0);
            Thread.sleep(20);
        }
        // Shutdown runs before the empty check, so scripts are stopped even when no shape was
        // exported.
        for (StandInNode script : scripts) {
            script.script.shutdown();
        }
        if (shapes.size() == 0) {
            throw new IllegalStateException("No shape was exported");
        }
        // An optional first argument replaces the default output path; only the node at index 0 is
        // written.
        Path out = Path.of(args.length > 0 ? args[0] : "target/sphere.x3d");
        Files.writeString(out, X3DFileWriter.toX3D(shapes.get1Value(0)));
        System.out.println("Wrote " + out);
    }
}
