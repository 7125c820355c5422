/*
 * Builds a mesh for a provider at a given time by loading the polygonizer class that the provider
 * names, creating it and running it.
 */
package edu.evvonia.sce.fx3d;

import java.util.Locale;

import org.web3d.x3d.sai.Browser;

public class MeshProvider {

  private Browser browser = null;
  
  public MeshProvider(Browser browser) {
    this.browser = browser;
  }
  
  public void generate(CalcProvider calc, float time) throws PolygonizeException {
    try {
      // The class name is the package prefix plus the lowercased polygonizer string. Locale.ROOT
      // keeps the case mapping the same under any default locale.
      Class clazz = Class.forName("edu.evvonia.sce.fx3d.processor.polygonizer." + calc.getPolygonizer().toLowerCase(Locale.ROOT));
      Polygonizer polygonizer = (Polygonizer)clazz.newInstance();
      // setType must come before polygonize so the provider knows whether it is in two-dimensional
      // mode.
      calc.setType(polygonizer instanceof Polygonizer2D);
      polygonizer.setCalcProvider(calc);
      polygonizer.polygonize(time);
    } catch (Exception e) {
      // Any failure is rethrown as PolygonizeException carrying the cause's text: a null name, a
      // missing class, a failed cast or an error inside polygonize.
      throw new PolygonizeException("Error occurs in polygonization, caused by " + e.toString());
    }
  }
  
}
