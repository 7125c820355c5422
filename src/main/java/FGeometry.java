/*
 * Lets a geometry node linked under an FShape make that shape re-analyze: setFields registers this
 * object on every field except parents, and any later field change sets refresh to true on each
 * node in parents. FShape links a child named FGeometry through FX3DHelper.setParent, and its own
 * listener then receives that refresh change.
 */
import java.util.Iterator;
import java.util.Map;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.SFBool;
import org.web3d.x3d.sai.X3DField;
import org.web3d.x3d.sai.X3DFieldEvent;
import org.web3d.x3d.sai.X3DFieldEventListener;
import org.web3d.x3d.sai.X3DNode;
import org.web3d.x3d.sai.X3DScriptImplementation;
import org.web3d.x3d.sai.X3DScriptNode;

public class FGeometry implements X3DScriptImplementation,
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

		Iterator iter = fields.values().iterator();
		while (iter.hasNext()) {
			X3DField field = (X3DField) iter.next();
			if (field != parents) {
				field.addX3DEventListener(this);
			}
		}
	}

	public void initialize() {}

	public void shutdown() {}

	public void eventsProcessed() {}

	public void readableFieldChanged(X3DFieldEvent evt) {
		// With an empty parents field a change is not forwarded anywhere.
		for (int i = 0; i < parents.size(); i++) {
			((SFBool) parents.get1Value(i).getField("refresh")).setValue(true);
		}
	}

}
