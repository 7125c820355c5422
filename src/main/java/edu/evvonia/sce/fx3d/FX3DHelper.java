package edu.evvonia.sce.fx3d;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.X3DFieldDefinition;
import org.web3d.x3d.sai.X3DNode;

/**
 * Helpers shared by the F-nodes and the providers.
 */
public final class FX3DHelper {
  private FX3DHelper() {
  }

  /**
   * Reads a definition given as a URL (file:, http:, ...). Returns null for an inline definition,
   * which is then used as it is.
   */
  public static String getUrl(String source) throws IOException {
    URL url;
    try {
      url = new URL(source.trim());
    } catch (MalformedURLException e) {
      return null;
    }
    try (InputStream in = url.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * The node's fields by name; each is the node's live field, as a browser hands them to a script.
   */
  public static Map getFields(X3DNode node) {
    Map fields = new HashMap();
    X3DFieldDefinition[] definitions = node.getFieldDefinitions();
    for (int i = 0; i < definitions.length; i++) {
      fields.put(definitions[i].getName(), node.getField(definitions[i].getName()));
    }
    return fields;
  }

  /**
   * Appends parent to the child's parents field, so the child's changes reach the parent's refresh
   * field.
   */
  public static void setParent(X3DNode child, X3DNode parent) {
    ((MFNode) child.getField("parents")).append(parent);
  }
}
