// Stand-in for the X3D browser: creates built-in and Script nodes and prints messages.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.X3DExecutionContext;
import org.web3d.x3d.sai.X3DNode;
import org.web3d.x3d.sai.X3DScriptImplementation;

public class StandInBrowser implements Browser, X3DExecutionContext {
    /** The built-in nodes: name, then "type name [default]" for each field, split by ';'. */
    private static final String[][] NODES = {
        {"Shape", "SFNode appearance; SFNode geometry"},
        {"Group", "MFNode children"},
        {"Appearance", "SFNode material; SFNode texture; SFNode textureTransform;"
                + " SFNode fillProperties; SFNode lineProperties"},
        {"Material", "SFFloat ambientIntensity 0.2; SFColor diffuseColor 0.8 0.8 0.8;"
                + " SFColor emissiveColor; SFFloat shininess 0.2; SFColor specularColor;"
                + " SFFloat transparency"},
        {"IndexedFaceSet", "MFInt32 coordIndex; SFBool solid true; SFBool convex true;"
                + " SFNode coord; SFNode normal; SFNode color"},
        {"IndexedLineSet", "MFInt32 coordIndex; SFNode coord; SFNode color"},
        {"Coordinate", "MFVec3f point"},
        {"Normal", "MFVec3f vector"},
        {"Color", "MFColor color"},
    };

    /** Every message printed through println, in order. */
    public final List<String> printed = new CopyOnWriteArrayList<>();

    public X3DExecutionContext getExecutionContext() {
        return this;
    }

    public void println(String message) {
        printed.add(message);
        System.out.println(message);
    }

    public X3DNode createNode(String nodeName) {
        for (String[] node : NODES) {
            if (node[0].equals(nodeName)) {
                StandInNode created = new StandInNode(nodeName, null);
                for (String field : node[1].split(";")) {
                    String[] words = field.trim().split(" ", 3);
                    created.addField(words[0], words[1], "inputOutput",
                            words.length > 2 ? words[2] : null);
                }
                return created;
            }
        }
        throw new IllegalArgumentException("Unknown node " + nodeName);
    }

    /**
     * Makes a Script node of the given name whose fields are declared as in a scene, in pairs:
     * "accessType type name", then the initial value (see StandInField), for example
     * "inputOutput SFString definition", "1 - x^2".
     */
    public StandInNode createScript(String nodeName, X3DScriptImplementation script,
            Object... fieldList) {
        StandInNode created = new StandInNode(nodeName, script);
        for (int i = 0; i < fieldList.length; i += 2) {
            String[] words = ((String) fieldList[i]).split(" ");
            created.addField(words[1], words[2], words[0], fieldList[i + 1]);
        }
        return created;
    }
}
