package edu.evvonia.sce.fx3d.processor;

import edu.evvonia.sce.fx3d.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helper class that contains functions for generating code.  This class is not intended to be
 * instantiated and thus the constructor is private.
 */
public final class ProcessorHelper {
    /**
     * Private ctor to block instantiation because this is essentially a static class.
     */
    private ProcessorHelper() {
    }
    
    /**
     * Static literals that define the function names.
     */
    public static final String[] FUNCS = {"acos", "asin", "atan", "atan2", "cos", "cosh", "exp", "fabs", "fmod", "log",
        "log10", "sin", "sinh", "tan", "tanh", "sqrt", "ceil", "floor", "min", "max", "pow", "patternvalue"};
    
    /**
     * Array that represents the arguments of the defined functions.
     */
    public static final int[] FUNCARGS = {1, 1, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 1};
    
    /**
     * Returns the index of the given function name.  If the name is not part of the defined
     * functions, then -1 is returned.
     * 
     * @param func
     * @return The function index.
     */
    public static int findFunc(String func) {
        // FUNCS and FUNCARGS are parallel, so the returned index also selects the argument count.
        // For example, "atan2" gives 3, and FUNCARGS[3] is 2.
        for (int i = 0; i < FUNCS.length; i++) {
            if (FUNCS[i].equals(func)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Applies the given 4x4 transform matrix on the given data point.
     * 
     * @param transmat
     * @param data
     */
    public static void applyTransform(float[][] transmat, float[] data) {
        if (transmat != null) {
            float tempx;
            float tempy;
            float tempz;
            
            // Only the top three rows are used, treating the point as (x, y, z, 1), so the bottom
            // row is ignored. Temporaries hold the results so every row reads the original x, y
            // and z. Example: a matrix whose column 3 is (1, 2, 3) moves (0, 0, 0) to (1, 2, 3).
            tempx = data[0] * transmat[0][0] + data[1] * transmat[0][1] + data[2] * transmat[0][2] + transmat[0][3];
            tempy = data[0] * transmat[1][0] + data[1] * transmat[1][1] + data[2] * transmat[1][2] + transmat[1][3];
            tempz = data[0] * transmat[2][0] + data[1] * transmat[2][1] + data[2] * transmat[2][2] + transmat[2][3];
            
            data[0] = tempx;
            data[1] = tempy;
            data[2] = tempz;
        }
    }
    
    /**
     * Gets the Java internal class name, given a Java class name.  For example, "int".getInternalName is "I".
     * 
     * @param javaname
     * @return The Java internal name.
     */
    public static String getInternalName(String javaname) {
        if (javaname.equals("boolean")) {
            return "Z";
        } else if (javaname.equals("byte")) {
            return "B";
        } else if (javaname.equals("char")) {
            return "C";
        } else if (javaname.equals("double")) {
            return "D";
        } else if (javaname.equals("float")) {
            return "F";
        } else if (javaname.equals("int")) {
            return "I";
        } else if (javaname.equals("long")) {
            return "J";
        } else if (javaname.equals("short")) {
            return "S";
        } else if (javaname.equals("void")) {
            return "V";
        } else {
            // Any other name becomes an object descriptor. Dots are turned into slashes later by
            // assembleMethod.
            return "L" + javaname + ";";
        }
    }
    
    /**
     * Assembles a method into a method string, which will be used a string constant by the class generator.
     * 
     * @param method
     * @return Method string.
     */
    public static String assembleMethod(Method method) {
        String descriptor = "(";
        Class[] paratypes = method.getParameterTypes();
        int i = 0;
        
        for (i = 0; i < paratypes.length; i++) {
            // Class.getName already returns a descriptor for arrays, such as "[F" for float[], so
            // it is used as is.
            if (paratypes[i].isArray()) {
                descriptor += paratypes[i].getName();
            } else {
                descriptor += getInternalName(paratypes[i].getName());    
            }
        }
        
        if (method.getReturnType().isArray()) {
            descriptor += ")" + method.getReturnType().getName();
        } else {
            descriptor += ")" + getInternalName(method.getReturnType().getName());    
        }
        
        // The key layout is "M" + class + "|" + name + "|" + descriptor, with dots turned into
        // slashes. For calculate(float[], float[]) in Evaluation this gives
        // "Medu/evvonia/sce/fx3d/processor/Evaluation|calculate|([F[F)V".
        return ("M" + method.getDeclaringClass().getName() + "|" + method.getName() + "|" + descriptor).replace('.', '/');
    }
    
    /**
     * Adds the given method into the constant pool.
     *  
     * @param cpstr
     * @param str
     */
    public static void addMethod(Map cpstr, String str) {
        if (cpstr.containsKey(str)) {
            return;
        }
        
        addString(cpstr, str);
        
        // The key is split on "|", so no part may contain that character.
        StringTokenizer st = new StringTokenizer(str.substring(1), "|");
        String classname = st.nextToken();
        String methodname = st.nextToken();
        String parastype = st.nextToken();
        
        addClass(cpstr, classname);
        addNameType(cpstr, methodname, parastype);
    }
    
    /**
     * Adds a name and type pair into the constant pool.
     * 
     * @param cpstr
     * @param name
     * @param type
     */
    public static void addNameType(Map cpstr, String name, String type) {
        addString(cpstr, "N" + name + "|" + type);
        
        addString(cpstr, "U" + name);
        addString(cpstr, "U" + type);
    }
    
    /**
     * Adds a field object into the constant pool.
     * 
     * @param cpstr
     * @param clazz
     * @param fieldname
     * @param fieldtype
     */
    public static void addField(Map cpstr, String clazz, String fieldname, String fieldtype) {
        addString(cpstr, "L" + clazz + "|" + fieldname + "|" + fieldtype);
        
        addClass(cpstr, clazz);
        addNameType(cpstr, fieldname, fieldtype);
    }
    
    /**
     * Adds class string into the constant pool.
     * 
     * @param cpstr
     * @param clazz
     */
    public static void addClass(Map cpstr, String clazz) {
        addString(cpstr, "C" + clazz);
        addString(cpstr, "U" + clazz);
    }
    
    /**
     * Adds string constant into the constant pool.
     * 
     * @param cpstr
     * @param str
     */
    public static void addString(Map cpstr, String str) {
        if (cpstr.containsKey(str)) {
            return;
        }
        
        cpstr.put(str, new Integer(cpstr.size() + 1));
    }
    
    /**
     * Creates the class by reference to the functions map.  This function basically
     * dynamically generates a class.
     * 
     * @param classname
     * @param funcs Map of all functions to compile.
     * @param cpstr Constant pool string.
     * @return The generated class.
     * @throws ParseException
     */
    public static byte[] createClass(String classname, Map funcs, Map cpstr) throws ParseException {
        Iterator iter = funcs.values().iterator();
        
        addClass(cpstr, "java/lang/Object");
        addClass(cpstr, classname);
        addClass(cpstr, "edu/evvonia/sce/fx3d/processor/Evaluation");
        
        addString(cpstr, "UCode");
        
        addMethod(cpstr, "Mjava/lang/Object|<init>|()V");
        
        addString(cpstr, "U<init>");
        addString(cpstr, "U()V");
        
        // Every constant, including those added by generateByteCode, must be in the pool before
        // its count is written below. After that point no lookup may add a key.
        while (iter.hasNext()) {
            FunctionCode fc = (FunctionCode)iter.next();
            
            fc.generateByteCode(funcs, cpstr, classname);
            
            addString(cpstr, "U" + fc.name);
            addString(cpstr, "U" + fc.methodDescription);
        }
        
        ByteArrayOutputStream outByte = new ByteArrayOutputStream();
        
        try {
            DataOutputStream data = new DataOutputStream(outByte);
            
            // Class file header: magic number, minor version 3, major version 45.
            data.writeInt(0xCAFEBABE);
            data.writeShort(3);
            data.writeShort(45);
            
            // The count is one more than the number of entries because pool index 0 is unused.
            data.writeShort(cpstr.size() + 1);
            
            String strarray[] = new String[cpstr.size()];
            
            iter = cpstr.entrySet().iterator();
            
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                strarray[(((Integer)entry.getValue()).intValue() - 1)] = (String)entry.getKey();
            }
            
            StringTokenizer st;
            
            for (int i = 0; i < strarray.length; i++) {
                // Tags written: 1 Utf8, 3 Integer, 4 Float, 7 Class, 9 Fieldref, 10 Methodref, 12
                // NameAndType. Each reference looks up the U, C or N key that the add methods
                // always insert alongside it.
                switch (strarray[i].charAt(0)) {
                    case 'U':
                        {
                            data.writeByte(1);
                            // writeUTF emits a two-byte length followed by modified UTF-8, which
                            // matches the Utf8 entry layout.
                            data.writeUTF(strarray[i].substring(1));
                            break;
                        }
                    case 'I':
                        data.writeByte(3);
                        data.writeInt(Integer.parseInt(strarray[i].substring(1)));
                        break;
                    case 'F':
                        data.writeByte(4);
                        data.writeFloat(Float.parseFloat(strarray[i].substring(1)));
                        break;
                    case 'C':
                        data.writeByte(7);
                        data.writeShort(((Integer)cpstr.get("U" + strarray[i].substring(1))).intValue());
                        break;
                    case 'L':
                        data.writeByte(9);
                        st = new StringTokenizer(strarray[i].substring(1),"|");
                        data.writeShort(((Integer)cpstr.get("C" + st.nextToken())).intValue());
                        data.writeShort(((Integer)cpstr.get("N" + st.nextToken() + "|" + st.nextToken())).intValue());
                        break;
                    case 'M':
                        data.writeByte(10);
                        st = new StringTokenizer(strarray[i].substring(1),"|");
                        data.writeShort(((Integer)cpstr.get("C" + st.nextToken())).intValue());
                        data.writeShort(((Integer)cpstr.get("N" + st.nextToken() + "|" + st.nextToken())).intValue());
                        break;
                    case 'N':
                        data.writeByte(12);
                        st = new StringTokenizer(strarray[i].substring(1),"|");
                        data.writeShort(((Integer)cpstr.get("U" + st.nextToken())).intValue());
                        data.writeShort(((Integer)cpstr.get("U" + st.nextToken())).intValue());
                        break;
                    default:
                }
            }
            
            // Access flags 0x21 are public plus super. Then come this class, the superclass
            // Object, and one interface, Evaluation.
            data.writeShort(0x21);
            data.writeShort(((Integer)cpstr.get("C" + classname)).intValue());
            data.writeShort(((Integer)cpstr.get("Cjava/lang/Object")).intValue()); 
            data.writeShort(1);
            data.writeShort(((Integer)cpstr.get("Cedu/evvonia/sce/fx3d/processor/Evaluation")).intValue());
            
            // No fields. The method count adds one for the constructor.
            data.writeShort(0);
            data.writeShort(funcs.size() + 1);
            
            data.writeShort(1);
            data.writeShort(((Integer)cpstr.get("U<init>")).intValue());
            data.writeShort(((Integer)cpstr.get("U()V")).intValue());
            
            data.writeShort(1);
            data.writeShort(((Integer)cpstr.get("UCode")).intValue());
            // Code attribute length 17 = max stack 2 + max locals 2 + code length 4 + 5 code bytes
            // + exception table count 2 + attribute count 2.
            data.writeInt(17);
            data.writeShort(1);
            data.writeShort(1);
            data.writeInt(5);
            int id = ((Integer)cpstr.get("Mjava/lang/Object|<init>|()V")).intValue();
            // The code is aload_0, then invokespecial Object.<init> with a two-byte pool index,
            // then return.
            data.write(new byte[]{42, (byte)0xB7, (byte)(id >> 8), (byte)(id & 0xFF), (byte)0xB1});
            data.writeShort(0);
            data.writeShort(0);
            
            iter = funcs.values().iterator();
            
            while (iter.hasNext()) {
                FunctionCode fc = (FunctionCode)iter.next();
                // calculate is public so it implements Evaluation. Other functions get 10, which
                // is private static.
                if ("calculate".equals(fc.name)) {
                    data.writeShort(1);
                } else {
                    data.writeShort(10);
                }
                data.writeShort(((Integer)cpstr.get("U" + fc.name)).intValue());
                data.writeShort(((Integer)cpstr.get("U" + fc.methodDescription)).intValue());
                
                data.writeShort(1);
                data.writeShort(((Integer)cpstr.get("UCode")).intValue());
                // Same layout as the constructor: 12 bytes of fixed fields plus the code bytes.
                data.writeInt(2 + 2 + 4 + 2 + 2 + fc.byteCode.length);
                data.writeShort(fc.maxStack);
                data.writeShort(fc.localVarCount);
                data.writeInt(fc.byteCode.length);
                data.write(fc.byteCode);
                data.writeShort(0);
                data.writeShort(0);
            }
            
            // No class attributes.
            data.writeShort(0);
            data.close();
        } catch (IOException e) {
            // writing to an in-memory stream; ignored
        }
        
        return outByte.toByteArray();
    }
    
    /**
     * RGB to HSV conversion.  Takes in 3-tuple float array to represent RGB and converts it to
     * a 3-tuple HSV float array.
     * 
     * @param R
     * @param G
     * @param B
     * @param HSV
     */
    private static void RGB2HSV(float R, float G, float B, float[] HSV) {
        float var_Min = Math.min(Math.min(R, G), B);
        float var_Max = Math.max(Math.max(R, G), B);
        float del_Max = var_Max - var_Min;
        
        // Hue and saturation lie in [0, 1], with hue as a fraction of a turn rather than degrees.
        // Value is the largest channel.
        HSV[2] = var_Max; 
            
        // Gray input, including black, gets hue and saturation zero. This also avoids dividing by
        // del_Max or var_Max when they are zero.
        if (del_Max == 0.0f) {
            HSV[0]=0.0f;
            HSV[1]=0.0f;
        } else {
            HSV[1] = del_Max / var_Max;
    
            if (R == var_Max) {
                HSV[0] = (G - B) / (del_Max) / 6.0f;
            } else {
                if (G == var_Max) {
                    // Example: blue (0, 0, 1) gives 2/3.
                    HSV[0] = (1.0f / 3.0f) + ((B - R) / del_Max) / 6.0f;
                } else {
                    HSV[0] = (2.0f / 3.0f) + ((R - G) / del_Max) / 6.0f;
                }
            }
    
            // Wraps a negative hue. For example, magenta (1, 0, 1) gives -1/6, which is stored as
            // 5/6.
            if (HSV[0] < 0) {
                HSV[0] += 1;
            }
    
            if (HSV[0] > 1) {
                HSV[0] -= 1;
            }
        }
    }
    
    /**
     * HSV to RGB conversion.  Takes in 3-tuple float array to represent HSV and converts it to
     * a 3-tuple RGB float array.
     * 
     * @param HSV
     * @param RGB
     */
    private static void HSV2RGB(float[] HSV, float[] RGB) {
        // Zero saturation gives gray at the value level.
        if (HSV[1] == 0.0f) {
            RGB[0] = HSV[2]; 
            RGB[1] = HSV[2]; 
            RGB[2] = HSV[2];
        } else {
            // var_h runs from 0 to 6. Its integer part picks the sector and its fractional part
            // moves within it. Sectors 5 and above use the last branch.
            final float var_h = HSV[0] * 6.0f;
            final float var_i = (float)Math.floor(var_h);        
            final float var_1 = HSV[2] * (1.0f - HSV[1]);
            final float var_2 = HSV[2] * (1.0f - HSV[1] * (var_h - var_i));
            final float var_3 = HSV[2] * (1.0f - HSV[1] * (1.0f - (var_h - var_i)));
    
            if (var_i == 0.0f) { 
                RGB[0] = HSV[2]; 
                RGB[1] = var_3; 
                RGB[2] = var_1;
            } else if (var_i == 1.0f) { 
                RGB[0] = var_2; 
                RGB[1] = HSV[2]; 
                RGB[2] = var_1;
            } else if (var_i == 2.0f) { 
                RGB[0] = var_1; 
                RGB[1] = HSV[2]; 
                RGB[2] = var_3;
            } else if (var_i == 3.0f) { 
                RGB[0] = var_1; 
                RGB[1] = var_2; 
                RGB[2] = HSV[2];
            } else if (var_i == 4.0f) { 
                RGB[0] = var_3; 
                RGB[1] = var_1; 
                RGB[2] = HSV[2];
            } else { 
                RGB[0] = HSV[2]; 
                RGB[1] = var_1; 
                RGB[2] = var_2;
            }
        }
    }

    /**
     * Returns the constant pool index of the given string, adding the string first if it is missing.
     * 
     * @param cpstr
     * @param str
     * @return The index of the given string in the constant pool.
     */
    public static int getConstantIndex(Map cpstr, String str) {
        if (!cpstr.containsKey(str)) {
            addString(cpstr, str);
        }
        return ((Integer)cpstr.get(str)).intValue();
    }
    
    /**
     * Helper function to convert the color ramp values into renderable value.
     * 
     * @param v vertex value.
     * @param rgb the output color.
     * @param keys the color ramp keys like {0.0f, 0.1f, 0.2f}.
     * @param colors the color ramp values like {0.0f, 0.0f, 0.5f, 0.0f, 0.0f, 1.0f, 0.0f, 0.5f, 0.0f}.
     */
    public static void interpolateColor(float v, float[] rgb, float[] keys, float[] colors) {
        // smaller than the smallest key
        if (v <= keys[0]) {
            // Keys must be ascending, with three color values per key. Values at or below the
            // first key take the first color.
            rgb[0] = colors[0];
            rgb[1] = colors[1];
            rgb[2] = colors[2];
            return;
        }
        
        // bigger than the biggest key
        final int keycount = keys.length;
        if (v >= keys[keycount-1]) {
            // Example: with three keys, the last color starts at index 6.
            rgb[0] = colors[keycount*3 - 3];
            rgb[1] = colors[keycount*3 - 2];
            rgb[2] = colors[keycount*3 - 1];
            return;
        }
        
        // between two keys
        int i = 1;
        // Stops at the first key not below v. Such a key always exists because v is below the last
        // key, and keys[i-1] is then below v, so the divisor below is positive.
        while (i < keycount) {
            if (v <= keys[i]) {
                break;
            }
            i++;
        }
        
        // Example: keys {0.0, 0.1, 0.2} and v = 0.05 give i = 1 and s = 0.5. Blending is done per
        // HSV component, so hue moves linearly between the two key hues.
        final float s = (v - keys[i-1]) / (keys[i] - keys[i-1]);
        final float[] hsv = new float[3];
        final float[] hsv1 = new float[3];
        final float[] hsv2 = new float[3];
        RGB2HSV(colors[(i-1)*3], colors[(i-1)*3+1], colors[(i-1)*3+2], hsv1);
        RGB2HSV(colors[i*3], colors[i*3+1], colors[i*3+2], hsv2);
        hsv[0] = hsv1[0] * (1f - s) + hsv2[0] * s;
        hsv[1] = hsv1[1] * (1f - s) + hsv2[1] * s;
        hsv[2] = hsv1[2] * (1f - s) + hsv2[2] * s;
        HSV2RGB(hsv, rgb);
    }
}
