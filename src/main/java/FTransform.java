/*
 * Gives AbstractFNode a TransformProvider, whose calcTransform the worker calls before each mesh,
 * and links nested shape and transform children as this node's children.
 */
import edu.evvonia.sce.fx3d.CalcProvider;
import edu.evvonia.sce.fx3d.FX3DHelper;
import edu.evvonia.sce.fx3d.TransformProvider;

import java.util.Map;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.X3DNode;

public class FTransform extends AbstractFNode {
	protected CalcProvider getCalcProvider(Browser browser, Map fields) {
		return new TransformProvider(browser, fields);
	}

	protected void setParents(X3DNode node, Map fields) {
		MFNode children = (MFNode) fields.get("children");
		
		for (int i = 0; i < children.size(); i++) {
			X3DNode child = children.get1Value(i);
			
			// Only FShape and FTransform children are linked, so other children never send refresh
			// to this node.
			if ("FShape".equals(child.getNodeName())
					|| "FTransform".equals(child.getNodeName())) {
				FX3DHelper.setParent(child, node);
			}
		}

	}
}
