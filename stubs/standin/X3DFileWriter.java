// Stand-in for the X3D browser: writes a node tree as an X3D XML file.
package standin;

import org.web3d.x3d.sai.X3DFieldDefinition;
import org.web3d.x3d.sai.X3DNode;

public final class X3DFileWriter {
    private X3DFileWriter() {
    }

    /** The X3D document whose scene holds the given node and the nodes below it. */
    public static String toX3D(X3DNode node) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<X3D profile=\"Interchange\" version=\"3.0\">\n<Scene>\n");
        write(out, node, null, "  ");
        return out.append("</Scene>\n</X3D>\n").toString();
    }

    private static void write(StringBuilder out, X3DNode node, String container, String indent) {
        StringBuilder children = new StringBuilder();
        out.append(indent).append('<').append(node.getNodeName());
        if (container != null) {
            out.append(" containerField=\"").append(container).append('"');
        }
        // Each field that is not a node or node array becomes an attribute, a Script node's
        // declared fields included; the X3D XML encoding instead declares those fields as field
        // child elements.
        for (X3DFieldDefinition definition : node.getFieldDefinitions()) {
            String name = definition.getName();
            Object value = ((StandInField) node.getField(name)).value();
            if (value instanceof X3DNode) {
                write(children, (X3DNode) value, name, indent + "  ");
            } else if (value instanceof X3DNode[]) {
                for (X3DNode child : (X3DNode[]) value) {
                    if (child != null) write(children, child, name, indent + "  ");
                }
            } else if (value != null) {
                out.append(' ').append(name).append("=\"").append(text(value)).append('"');
            }
        }
        if (children.length() == 0) {
            out.append("/>\n");
        } else {
            out.append(">\n").append(children).append(indent).append("</")
                    .append(node.getNodeName()).append(">\n");
        }
    }

    private static String text(Object value) {
        StringBuilder text = new StringBuilder();
        if (value instanceof float[]) {
            for (float f : (float[]) value) text.append(text.length() > 0 ? " " : "").append(f);
        } else if (value instanceof int[]) {
            for (int i : (int[]) value) text.append(text.length() > 0 ? " " : "").append(i);
        } else {
            text.append(value.toString().replace("&", "&amp;").replace("<", "&lt;")
                    .replace("\"", "&quot;"));
        }
        return text.toString();
    }
}
