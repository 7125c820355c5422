// Stand-in for the X3D browser: a node with named fields; a Script node also holds its script class.
package standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.web3d.x3d.sai.X3DField;
import org.web3d.x3d.sai.X3DFieldDefinition;
import org.web3d.x3d.sai.X3DScriptImplementation;
import org.web3d.x3d.sai.X3DScriptNode;

public class StandInNode implements X3DScriptNode {
    private final String name;

    private final Map<String, X3DField> fields = new LinkedHashMap<>();

    /** The instance of the script class of a Script node; null for a built-in node. */
    public final X3DScriptImplementation script;

    StandInNode(String name, X3DScriptImplementation script) {
        this.name = name;
        this.script = script;
    }

    void addField(String type, String fieldName, String access, Object value) {
        fields.put(fieldName, StandInField.create(type, fieldName, access, value));
    }

    public String getNodeName() {
        return name;
    }

    public X3DField getField(String fieldName) {
        return fields.get(fieldName);
    }

    public X3DFieldDefinition[] getFieldDefinitions() {
        return fields.values().toArray(new X3DFieldDefinition[0]);
    }

    /** The live fields by name, as a browser hands them to the script in setFields. */
    public Map<String, X3DField> fields() {
        return Collections.unmodifiableMap(fields);
    }
}
