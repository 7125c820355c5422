/*
 * Supplies AbstractFNode with a ShapeProvider built from the node's fields, and links the geometry
 * and appearance children so their changes reach this shape as refresh events.
 */
import edu.evvonia.sce.fx3d.CalcProvider;
import edu.evvonia.sce.fx3d.FX3DHelper;
import edu.evvonia.sce.fx3d.ShapeProvider;

import java.util.Map;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.X3DNode;

public class FShape extends AbstractFNode {
	protected CalcProvider getCalcProvider(Browser browser, Map fields) {
		return new ShapeProvider(browser, fields);
	}

	protected void setParents(X3DNode node, Map fields) {
		X3DNode child = ((SFNode) fields.get("geometry")).getValue();

		// Only children of the expected script node types are linked; any other geometry or
		// appearance is left unlinked.
		if (child != null && "FGeometry".equals(child.getNodeName())) {
			FX3DHelper.setParent(child, node);
		}

		child = ((SFNode) fields.get("appearance")).getValue();
		if (child != null && "FAppearance".equals(child.getNodeName())) {
			FX3DHelper.setParent(child, node);
		}
	}
}
