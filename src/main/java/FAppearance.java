import edu.evvonia.sce.fx3d.FX3DHelper;

import java.util.Iterator;
import java.util.Map;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.SFBool;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.X3DField;
import org.web3d.x3d.sai.X3DFieldEvent;
import org.web3d.x3d.sai.X3DFieldEventListener;
import org.web3d.x3d.sai.X3DNode;
import org.web3d.x3d.sai.X3DScriptImplementation;
import org.web3d.x3d.sai.X3DScriptNode;

/**
 * Forwards any change of its own fields, or of a linked FMaterial or FTexture3D, to the
 * refresh field of every parent.
 */
public class FAppearance implements X3DScriptImplementation,
		X3DFieldEventListener {
	private Browser browser;

	private X3DNode node;

	private MFNode parents;

	public void setBrowser(Browser browser) {
		this.browser = browser;
	}

	public void setFields(X3DScriptNode node, Map fields) {
		this.node = node;
		parents = (MFNode) fields.get("parents");

		X3DNode material = ((SFNode) fields.get("material")).getValue();
		// Only an FMaterial is linked; other material nodes get no parent.
		if (material != null && "FMaterial".equals(material.getNodeName())) {
			FX3DHelper.setParent(material, node);
		}

		// An FTexture3D is linked the same way, so its changes reach the shape.
		X3DNode texture3D = ((SFNode) fields.get("texture3D")).getValue();
		if (texture3D != null && "FTexture3D".equals(texture3D.getNodeName())) {
			FX3DHelper.setParent(texture3D, node);
		}

		Iterator iter = fields.values().iterator();
		while (iter.hasNext()) {
			X3DField field = (X3DField) iter.next();
			// parents is not watched, so being linked to a parent does not raise a refresh.
			if (field != parents) {
				field.addX3DEventListener(this);
			}
		}
	}

	public void initialize() {}

	public void shutdown() {}

	public void eventsProcessed() {}

	public void readableFieldChanged(X3DFieldEvent evt) {
		for (int i = 0; i < parents.size(); i++) {
			((SFBool) parents.get1Value(i).getField("refresh")).setValue(true);
		}
	}

}
