// Stand-in for the X3D browser: a typed field held in memory, with the browser's event rule.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.web3d.x3d.sai.MFColor;
import org.web3d.x3d.sai.MFFloat;
import org.web3d.x3d.sai.MFInt32;
import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.MFVec3f;
import org.web3d.x3d.sai.SFBool;
import org.web3d.x3d.sai.SFColor;
import org.web3d.x3d.sai.SFFloat;
import org.web3d.x3d.sai.SFInt32;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.SFRotation;
import org.web3d.x3d.sai.SFString;
import org.web3d.x3d.sai.SFTime;
import org.web3d.x3d.sai.SFVec2f;
import org.web3d.x3d.sai.SFVec3f;
import org.web3d.x3d.sai.X3DField;
import org.web3d.x3d.sai.X3DFieldDefinition;
import org.web3d.x3d.sai.X3DFieldEvent;
import org.web3d.x3d.sai.X3DFieldEventListener;
import org.web3d.x3d.sai.X3DNode;

/**
 * A field of a node. Values are kept as Boolean, Float, Integer, Double, String, X3DNode,
 * X3DNode[], int[] (MFInt32) or float[] (every other vector and MF type, flattened).
 */
public class StandInField implements X3DField, X3DFieldDefinition {
    private String name;

    private String access;

    private final List<X3DFieldEventListener> listeners = new CopyOnWriteArrayList<>();

    protected volatile Object value;

    /**
     * Makes a field of the given X3D type and access type. The value may be given in its kept
     * form or as X3D text ("0 1 0", "true"); null gives the type's empty value.
     */
    static StandInField create(String type, String name, String access, Object value) {
        StandInField field;
        switch (type) {
            case "SFBool": field = new Bool(); break;
            case "SFFloat": field = new Float1(); break;
            case "SFInt32": field = new Int1(); break;
            case "SFTime": field = new Time(); break;
            case "SFString": field = new Text(); break;
            case "SFNode": field = new Node1(); break;
            case "MFNode": field = new Nodes(); break;
            case "MFInt32": field = new Ints(); break;
            case "SFVec2f": field = new Vec2f(); break;
            case "SFVec3f": field = new Vec3f(); break;
            case "SFRotation": field = new Rotation(); break;
            case "SFColor": field = new Color(); break;
            case "MFFloat": field = new MFloat(); break;
            case "MFVec3f": field = new MVec3f(); break;
            case "MFColor": field = new MColor(); break;
            default: throw new IllegalArgumentException("Unknown field type " + type);
        }
        field.name = name;
        field.access = access;
        field.value = value instanceof String && !type.equals("SFString") || value == null
                ? parse(type, value == null ? "" : (String) value) : value;
        return field;
    }

    private static Object parse(String type, String text) {
        String[] words = text.trim().isEmpty() ? new String[0] : text.trim().split("[\\s,]+");
        switch (type) {
            case "SFBool": return Boolean.valueOf(text.trim());
            case "SFFloat": return words.length == 0 ? 0f : Float.valueOf(words[0]);
            case "SFInt32": return words.length == 0 ? 0 : Integer.valueOf(words[0]);
            case "SFTime": return words.length == 0 ? 0d : Double.valueOf(words[0]);
            case "SFString": return text;
            case "SFNode": return null;
            case "MFNode": return new X3DNode[0];
            case "MFInt32":
                int[] ints = new int[words.length];
                for (int i = 0; i < ints.length; i++) ints[i] = Integer.parseInt(words[i]);
                return ints;
            default:
                int width = type.equals("SFVec2f") ? 2 : type.equals("SFRotation") ? 4
                        : type.startsWith("SF") ? 3 : 0;
                float[] floats = new float[Math.max(width, words.length)];
                for (int i = 0; i < words.length; i++) floats[i] = Float.parseFloat(words[i]);
                return floats;
        }
    }

    public String getName() {
        return name;
    }

    /** The value in its kept form; arrays are the field's own. */
    public Object value() {
        return value;
    }

    public void addX3DEventListener(X3DFieldEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Stores a value. A write to an inputOnly or inputOutput field calls every listener at once,
     * even when the value is unchanged; a write to an outputOnly field calls none.
     */
    protected void write(Object newValue) {
        value = newValue;
        // The access type is used only for this event rule: no read or write is ever refused
        // because of it, whereas the X3D scene access interface refuses reading an inputOnly field
        // and writing an outputOnly field from outside the script.
        if (access.startsWith("input")) {
            X3DFieldEvent event = new X3DFieldEvent(this);
            for (X3DFieldEventListener listener : listeners) {
                listener.readableFieldChanged(event);
            }
        }
    }

    static class Bool extends StandInField implements SFBool {
        public void setValue(boolean v) { write(v); }
    }

    static class Float1 extends StandInField implements SFFloat {
        public float getValue() { return (Float) value; }
        public void setValue(float v) { write(v); }
    }

    static class Int1 extends StandInField implements SFInt32 {
        public int getValue() { return (Integer) value; }
    }

    static class Time extends StandInField implements SFTime {
        public void setValue(double v) { write(v); }
    }

    static class Text extends StandInField implements SFString {
        public String getValue() { return (String) value; }
        public void setValue(String v) { write(v); }
    }

    static class Node1 extends StandInField implements SFNode {
        public X3DNode getValue() { return (X3DNode) value; }
        public void setValue(X3DNode v) { write(v); }
    }

    static class Nodes extends StandInField implements MFNode {
        public int size() { return ((X3DNode[]) value).length; }
        public X3DNode get1Value(int index) { return ((X3DNode[]) value)[index]; }
        public void setValue(int size, X3DNode[] v) { write(Arrays.copyOf(v, size)); }
        public synchronized void append(X3DNode v) {
            X3DNode[] nodes = Arrays.copyOf((X3DNode[]) value, size() + 1);
            nodes[nodes.length - 1] = v;
            write(nodes);
        }
    }

    static class Ints extends StandInField implements MFInt32 {
        public int size() { return ((int[]) value).length; }
        public void getValue(int[] v) { System.arraycopy(value, 0, v, 0, size()); }
        public void setValue(int size, int[] v) { write(Arrays.copyOf(v, size)); }
    }

    /** Float vectors and lists; width is the number of floats in one value. */
    abstract static class Floats extends StandInField {
        abstract int width();
        public int size() { return ((float[]) value).length / width(); }
        public void getValue(float[] v) {
            float[] floats = (float[]) value;
            System.arraycopy(floats, 0, v, 0, floats.length);
        }
        public void setValue(float[] v) { write(v.clone()); }
        public void setValue(int size, float[] v) { write(Arrays.copyOf(v, size * width())); }
    }

    static class Vec2f extends Floats implements SFVec2f { int width() { return 2; } }

    static class Vec3f extends Floats implements SFVec3f { int width() { return 3; } }

    static class Rotation extends Floats implements SFRotation { int width() { return 4; } }

    static class Color extends Floats implements SFColor { int width() { return 3; } }

    static class MFloat extends Floats implements MFFloat { int width() { return 1; } }

    static class MVec3f extends Floats implements MFVec3f { int width() { return 3; } }

    static class MColor extends Floats implements MFColor { int width() { return 3; } }
}
