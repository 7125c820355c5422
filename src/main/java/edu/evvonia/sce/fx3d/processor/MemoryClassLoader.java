package edu.evvonia.sce.fx3d.processor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory class loader: a customized, read-only class loader that loads from memory.
 * Classes should be added to this class loader (using the addClass method) before 
 * it is fully ready to load a class.
 */
public class MemoryClassLoader extends ClassLoader {
    /**
     * Contains all classes that can be loaded by this memory class loader.
     */
    private Map loadedClass;
    
    /**
     * Default constructor of the class loader.
     */
    public MemoryClassLoader() {
        super();
        
        // Synchronized so that addClass and findClass calls from different threads each see a
        // consistent map.
        this.loadedClass = Collections.synchronizedMap(new HashMap());
    }
    
    /**
     * Constructor of the class loader.  This constructor sets the parent class 
     * loader of this memory class loader.
     * 
     * @param parent
     */
    public MemoryClassLoader(ClassLoader parent) {
        super(parent);
        
        this.loadedClass = Collections.synchronizedMap(new HashMap());
    }
    
    /**
     * Override findClass method of the parent to search loaded Class in memory.  Throws
     * an exception if the class cannot be found.
     * 
     * @param name
     * @return The found class.
     * @throws ClassNotFoundException
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        // Reached only after the parent loader fails to find the name, since ClassLoader.loadClass
        // delegates first. The bytes stay in the map after the class is defined.
        byte[] classByte = (byte[])this.loadedClass.get(name);
        
        if (classByte == null) {
            throw new ClassNotFoundException("Class " + name + " cannot be found.");
        }
        
        // The name must match the class name written inside the bytes, or defineClass rejects it.
        return defineClass(name, classByte, 0, classByte.length);
    }
    
    /**
     * Adds the given class to the class loader map.
     *  
     * @param name
     * @param bytecode
     */
    public void addClass(String name, byte[] bytecode) {
        this.loadedClass.put(name, bytecode);
    }
}
