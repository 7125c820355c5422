/*
 * Wraps an operator over child shape and transform providers in an affine transform built from
 * center, rotation, scale, scaleOrientation and translation, given either as fixed vectors or as
 * time expressions compiled into TransParser objects. analyze must run first: it reads the field
 * map, builds the forward matrix and its inverse, creates the operator by reflection, recursively
 * analyzes the FShape and FTransform children and computes a bounding box around the transformed
 * child boxes. For expression transforms, calcTransform rebuilds both matrices for a given time
 * and refreshes bounding boxes bottom-up through nested providers. Evaluation calls map query
 * points into local space through the inverse, or map non-implicit results out through the forward
 * matrix, and skip both while hasTransformation is false.
 */
package edu.evvonia.sce.fx3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.MFFloat;
import org.web3d.x3d.sai.MFNode;
import org.web3d.x3d.sai.SFRotation;
import org.web3d.x3d.sai.SFString;
import org.web3d.x3d.sai.SFVec2f;
import org.web3d.x3d.sai.SFVec3f;
import org.web3d.x3d.sai.X3DNode;

public class TransformProvider extends AbstractCalcProvider{
	
	/**
	 * Used only to reach the execution context when building the output Group node.
	 */
	private Browser browser = null;
	/**
	 * Field name to field object map read by analyze; keys such as "center", "operation" and
	 * "children" are looked up and cast without checks, so a missing or mistyped entry surfaces as
	 * a wrapped ParseException.
	 */
	private Map fields = null;
	/**
	 * Operator created in analyze from the type name; every calc method returns false or does
	 * nothing while it is null.
	 */
	private Operator transformer = null;    //transformer
	/**
	 * Holds only the children that the operator accepted as valid, in field order; index 0
	 * supplies resolution, color type and setPolygon.
	 */
	private List children = new ArrayList(); //children nodes
	/**
	 * Set to true by any add* helper that adds a non-identity step and cleared only in analyze, so
	 * once true it stays true across later calcTransform calls.
	 */
	private boolean hasTransformation = false;
	/**
	 * Forward 4x4 matrix mapping child coordinates to this node's space; calcTransform overwrites
	 * it in place rather than replacing the array.
	 */
	private float[][] matrix = null;
	/**
	 * Inverse of matrix, built step by step in reverse order so that no general matrix inversion
	 * is needed.
	 */
	private float[][] reverseMatrix = null;
	/**
	 * True when the transform fields are strings compiled to time expressions, which makes
	 * calcTransform rebuild both matrices.
	 */
	private boolean isFunction = false;
	private TransParser centerCalc = null;
	private TransParser rotationCalc = null;
	private TransParser scaleCalc = null;
	private TransParser scaleOrientationCalc = null;
	private TransParser translationCalc = null;
	/**
	 * Raw two values of the timeSpan field, not sorted; calcTransform interpolates between them in
	 * the stored order.
	 */
	private float[] timeSpan = new float[2];

    /**
     * constructor
     */
	public TransformProvider(Browser browser, Map fields) {
		// State stays empty until analyze is called.
		super();
		this.browser = browser;
		this.fields = fields;
	}
	
	/**
	 * Compiles a transform expression; a source containing '{' is handled by the script parser.
	 * @param source
	 * @param angle
	 * @return
	 */
	private TransParser compileTrans(String source,boolean angle) throws ParseException,IOException{

		if (source==null) source = "";
		// A non-null result from getUrl replaces the source text.
		String trans = FX3DHelper.getUrl(source);
		if (trans!=null) source = trans;
		if (source=="") throw new ParseException("There is no source defined!");
		// Sources without a brace are treated as analytical expressions and those with one as
		// scripts; the angle flag is passed so the two rotation fields can be compiled differently
		// from the vector fields.
		TransParser parser = source.indexOf('{')<0?new TransAnalayticalParser():new TransScriptParser();
		parser.compile(source,angle);
		return parser;
	}

    /**
     * Resets all derived state, rebuilds it from the field map and, on any failure, restores the
     * cleared state before throwing a ParseException, so a failed call leaves no half-built
     * children or matrices behind.
     */
    public void analyze() throws ParseException{
		
		//parse all fields
		children.clear();
		parameters = null;
		resolution = null;
		hasTransformation = false;
		centerCalc = null;
		scaleCalc = null;
		rotationCalc = null;
		scaleOrientationCalc = null;
		translationCalc = null;
		// Both matrices start as identity because every add* helper premultiplies into them.
		matrix = new float[][] {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};
		reverseMatrix = new float[][] {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};
		try{
			float[] center = new float[3];
			float[] rotation = new float[4];
			float[] scale = new float[3];
			float[] scaleOrientation = new float[4];
			float[] translation = new float[3];
			// An SFVec3f center means fixed vectors; any other field type is cast to SFString and
			// treated as time expressions.
			if (fields.get("center") instanceof SFVec3f){
				isFunction = false;
				((SFVec3f)fields.get("center")).getValue(center);
				((SFVec3f)fields.get("scale")).getValue(scale);
				((SFVec3f)fields.get("translation")).getValue(translation);
				((SFRotation)fields.get("rotation")).getValue(rotation);
				((SFRotation)fields.get("scaleOrientation")).getValue(scaleOrientation);
				// Each call premultiplies, so the point is moved by -center first, then rotated by
				// the inverse scale orientation, scaled, rotated back, rotated, moved by +center
				// and finally translated: matrix = T·C·R·SR·S·SR⁻¹·C⁻¹.
				addTranslation(matrix,-center[0],-center[1],-center[2]);
				addRotation(matrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],-scaleOrientation[3]);
				addScaling(matrix,scale[0],scale[1],scale[2]);
				addRotation(matrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],scaleOrientation[3]);
				addRotation(matrix,rotation[0],rotation[1],rotation[2],rotation[3]);
				addTranslation(matrix,center[0],center[1],center[2]);
				addTranslation(matrix,translation[0],translation[1],translation[2]);
				// Builds the exact inverse by undoing the same steps in reverse: reverseMatrix =
				// C·SR·S⁻¹·SR⁻¹·R⁻¹·C⁻¹·T⁻¹; a zero scale component makes 1/scale infinite in
				// float arithmetic.
				addTranslation(reverseMatrix,-translation[0],-translation[1],-translation[2]);
				addTranslation(reverseMatrix,-center[0],-center[1],-center[2]);
				addRotation(reverseMatrix,rotation[0],rotation[1],rotation[2],-rotation[3]);
				addRotation(reverseMatrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],-scaleOrientation[3]);
				addScaling(reverseMatrix,1/scale[0],1/scale[1],1/scale[2]);
				addRotation(reverseMatrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],scaleOrientation[3]);
				addTranslation(reverseMatrix,center[0],center[1],center[2]);
			}else{
				// Matrices stay identity here until calcTransform evaluates the expressions for a
				// time.
				isFunction = true;
				centerCalc = compileTrans(((SFString)fields.get("center")).getValue(),false);
				scaleCalc = compileTrans(((SFString)fields.get("scale")).getValue(),false);
				translationCalc = compileTrans(((SFString)fields.get("translation")).getValue(),false);
				rotationCalc = compileTrans(((SFString)fields.get("rotation")).getValue(),true);
				scaleOrientationCalc = compileTrans(((SFString)fields.get("scaleOrientation")).getValue(),true);
			}
			polygonizer = ((SFString)fields.get("polygonizer")).getValue();
			if (polygonizer == null) polygonizer = "";
			String typeValue = ((SFString)fields.get("type")).getValue();
			type = typeValue==null?"":typeValue.toLowerCase(Locale.ROOT);
			String source = ((SFString)fields.get("operation")).getValue();
			if (source == null) source = "";
			String tmp = FX3DHelper.getUrl(source);
			if (tmp!=null) source = tmp;
			// Without an explicit type, a set operation name or one of the symbols |, & and \
			// selects "setoperator" and anything else "analytical".
			if (type.length() ==0)
				type = (source.equals("union") || source.equals("intersection") || source.equals("difference") || source.equals("|") || source.equals("&") || source.equals("\\"))?"setoperator":"analytical";
			// The lowercased type is appended to the package name, so the operator class name must
			// match it exactly; an unknown name fails in Class.forName and is rethrown as a
			// ParseException.
			transformer = (Operator)Class.forName("edu.evvonia.sce.fx3d.processor.operation."+type).newInstance(); 
			// The continuity is copied into the code at compile time, so the parameters go first.
			MFFloat parametersField = (MFFloat)fields.get("parameters");
			parameters = new float[parametersField.size()];
			parametersField.getValue(parameters);
			transformer.setParameters(parameters);
			transformer.compile(source);
			SFVec2f timeSpanField = (SFVec2f)fields.get("timeSpan");
			timeSpanField.getValue(timeSpan);
			// The operator always receives the span with the smaller value first, whatever order
			// the field holds.
			transformer.setTimeSpan(Math.min(timeSpan[0],timeSpan[1]),Math.max(timeSpan[0],timeSpan[1]));
			int i;
			
			// Sentinels chosen so that the first transformed corner replaces them; if they
			// survive, no child was added.
			float[] mini = new float[] {1e20f,1e20f,1e20f};
			float[] maxi = new float[] {-1e20f,-1e20f,-1e20f};
			boolean first = true;
			
			MFNode childrenField = (MFNode)fields.get("children");
			for (i=0; i<childrenField.size(); i++){
				X3DNode node = childrenField.get1Value(i);
				CalcProvider child = null;
				// Only FShape and FTransform nodes become providers; any other node is skipped
				// without error.
				if ("FShape".equals(node.getNodeName())){
					child = new ShapeProvider(browser,FX3DHelper.getFields(node));
				}else if ("FTransform".equals(node.getNodeName())){
					child = new TransformProvider(browser,FX3DHelper.getFields(node));
				}
				if (child != null){
					// Each child analyzes its own subtree before the operator checks it, so nested
					// failures propagate up through this call.
					child.analyze();
					if (transformer.isValid(child)){
						children.add(child);
						// Resolution is taken from the first valid child only.
						if (first){
							resolution = child.getResolution();
							first = false;
						}
						
						float[] bc = new float[3];
						float[] bs = new float[3];
						child.getBBox(bc,bs);
						
						float[] xx = new float[] {bc[0]-bs[0]/2,bc[0]+bs[0]/2};
						float[] yy = new float[] {bc[1]-bs[1]/2,bc[1]+bs[1]/2};
						float[] zz = new float[] {bc[2]-bs[2]/2,bc[2]+bs[2]/2};
						
						// All eight corners of the child box are transformed and enclosed, which
						// keeps the box correct under rotation; a 2x2x2 box at the origin rotated
						// 45° about z spans x from -√2 to √2, giving size about 2.83.
						for (int j=0; j<2; j++)
							for (int k=0; k<2; k++)
								for (int l=0; l<2; l++){
									float[] co = new float[] {xx[j],yy[k],zz[l]};
									float[] cc = applyTransform(matrix,co);
									for (int m=0; m<3; m++){
										if (cc[m]<mini[m]) mini[m]=cc[m];
										if (cc[m]>maxi[m]) maxi[m]=cc[m];
									}
								}
									
					}
				}
			}
			// No valid children leaves the sentinels in place, so the box collapses to zero center
			// and size.
			if (maxi[0]<mini[0]){
				bboxC[0]=bboxC[1]=bboxC[2]=0;
				bboxS[0]=bboxS[1]=bboxS[2]=0;
			}else{
				bboxC[0]=(maxi[0]+mini[0])/2;
				bboxC[1]=(maxi[1]+mini[1])/2;
				bboxC[2]=(maxi[2]+mini[2])/2;
				bboxS[0]=maxi[0]-mini[0];
				bboxS[1]=maxi[1]-mini[1];
				bboxS[2]=maxi[2]-mini[2];
			}
			transformer.setChildren((CalcProvider[])children.toArray(new CalcProvider[] {}));
			functionType = transformer.getType();
			// Color type follows the first valid child, or OTHER when there is none.
			colorType = (children.size()>0)?((CalcProvider)children.get(0)).getColorType():FunctionType.OTHER;
		}catch (ParseException e){
			children.clear();
			parameters = null;
			resolution = null;
			hasTransformation = false;
			matrix = new float[][] {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};
			reverseMatrix = new float[][] {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};
			throw(e);
		}catch (Exception e){
			children.clear();
			parameters = null;
			resolution = null;
			hasTransformation = false;
			matrix = new float[][] {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};
			reverseMatrix = new float[][] {{1,0,0,0},{0,1,0,0},{0,0,1,0},{0,0,0,1}};
			throw(new ParseException("Error occurred when parsing, caused by "+e.toString()));
		}
	}
		
	/**
	 * Add translation
	 * @param m
	 * @param x
	 * @param y
	 * @param z
	 */
	private void addTranslation(float[][] m, float x, float y, float z){
		// Column-vector convention: the offset sits in the last column and is added after the
		// linear part.
		float[][] a = {{1,0,0,x},{0,1,0,y},{0,0,1,z},{0,0,0,1}};
		addTransform(m,a);
		if ((x!=0) || (y!=0) || (z!=0)) hasTransformation = true;
	}

	/**
	 * Add rotation
	 * @param m
	 * @param x
	 * @param y
	 * @param z
	 * @param r
	 */
	private void addRotation(float[][] m, float x, float y, float z, float r){
		// Axis-angle rotation matrix, which assumes a unit axis; axis (0,0,1) with r = π/2 gives c
		// = 0, s = 1, t = 1 and maps (1,0,0) to (0,1,0).
		float c = (float)Math.cos(r);
		float s = (float)Math.sin(r);
		float t = 1-c;
		float[][] a = new float[][] {{t*x*x+c, t*x*y-s*z, t*x*z+s*y,0},
									 {t*x*y+s*z, t*y*y+c, t*y*z-s*x,0},
									 {t*x*z-s*y, t*y*z+s*x, t*z*z+c,0},
									 {0,         0,         0,       1}};
		addTransform(m,a);
		// A zero angle leaves the flag alone, so the default rotation (0,0,1,0) counts as no
		// transformation.
		if (r!=0) hasTransformation = true;
	}

	/**
	 * Add scaling
	 * @param m
	 * @param x
	 * @param y
	 * @param z
	 */
	private void addScaling(float[][] m, float x, float y, float z){
		float[][] a = new float[][] {{x,0,0,0},{0,y,0,0},{0,0,z,0},{0,0,0,1}};
		addTransform(m,a);
		if (x!=1 || y!=1 || z!=1) hasTransformation = true;
	}
	
	/**
	 * Compute a*m, save to m
	 * @param m
	 * @param a
	 */
	private void addTransform(float[][] m, float[][] a){
		// Copies m first because m is overwritten while the product is still being summed; the
		// result is m = a·b, so a acts after the steps already in m.
		float[][] b = new float[][] {{m[0][0],m[0][1],m[0][2],m[0][3]},{m[1][0],m[1][1],m[1][2],m[1][3]},{m[2][0],m[2][1],m[2][2],m[2][3]},{m[3][0],m[3][1],m[3][2],m[3][3]}};
		for (int i=0; i<4; i++)
			for (int j=0; j<4; j++){
				m[i][j] = 0;
				for (int k=0; k<4; k++)
					m[i][j] += a[i][k]*b[k][j];
			}
	}
	
	/**
	 * Apply transform m to coordinates input,return the result
	 * @param m
	 * @param input
	 * @return
	 */
	private float[] applyTransform(float[][] m, float[] input){
		// Entries past the third are copied through unchanged, and inputs shorter than three come
		// back as an unchanged copy.
		float[] output = new float[input.length];
		for (int i=0; i<input.length; i++) output[i]=input[i];
		if (input.length>=3){
			float x = input[0];
			float y = input[1];
			float z = input[2];
			// The fourth row is ignored, treating the point as w = 1; for a pure translation by
			// (1,2,3) the origin maps to (1,2,3).
			output[0] = m[0][0]*x + m[0][1]*y + m[0][2]*z + m[0][3]; 
			output[1] = m[1][0]*x + m[1][1]*y + m[1][2]*z + m[1][3];
			output[2] = m[2][0]*x + m[2][1]*y + m[2][2]*z + m[2][3];
		}
		return output;
	}
				
			
	/** 
	 * interface method
	 * calculate and return result
	 */
	public boolean calc(float[] args, float[] results){
		if (transformer != null){
			if (hasTransformation){
				// Implicit functions are evaluated at the query point moved into local space;
				// other function types are evaluated first and their first three outputs moved out
				// to this node's space, so results must hold at least three entries there.
				if (functionType==FunctionType.IMPLICIT){
					float[] in = applyTransform(reverseMatrix,args);
					transformer.calculate(in,results);
				}else{
					transformer.calculate(args,results);
					float[] out = applyTransform(matrix,results);
					results[0]=out[0];
					results[1]=out[1];
					results[2]=out[2];
				}
			}else{
				transformer.calculate(args,results);
			}
			return true;
		}
		else return false;
	}
	
	public boolean calc(float[] args, float[] results, NearestInfo info){
		if (transformer != null){
			if (hasTransformation){
				if (functionType==FunctionType.IMPLICIT){
					float[] in = applyTransform(reverseMatrix,args);
					transformer.calculate(in,results,info);
					// The first transform to report copies reverseMatrix into the info; later ones
					// premultiply, giving info.transformMatrix = reverseMatrix·previous.
					if (info.transformMatrix==null){
						info.transformMatrix = new float[4][4];
						for (int i=0; i<4; i++)
							for (int j=0; j<4; j++)
								info.transformMatrix[i][j]=reverseMatrix[i][j];
					}else{
						addTransform(info.transformMatrix,reverseMatrix);
					}
				}else{
					transformer.calculate(args,results,info);
					float[] out = applyTransform(matrix,results);
					results[0]=out[0];
					results[1]=out[1];
					results[2]=out[2];
				}
			}else{
				transformer.calculate(args,results,info);
			}
			return true;
		}
		else return false;
	}
	
	public boolean calcColor(float[] args, float[] results){
		if (transformer != null){
			if (hasTransformation){
				// Color lookups always move the point into local space, whatever the function
				// type.
				float[] in = applyTransform(reverseMatrix,args);
				transformer.calcColor(in,results);
			}else{
				transformer.calcColor(args,results);
			}
			return true;
		}
		else return false;
	}
	
	public void getNearest(float[] args, NearestInfo info){
		if (transformer != null){
			if (hasTransformation){
				float[] in = applyTransform(reverseMatrix,args);
				transformer.getNearest(in,info);
				// Stores or premultiplies reverseMatrix into the info in the same way as the
				// implicit branch of calc with info.
				if (info.transformMatrix==null){
					info.transformMatrix = new float[4][4];
					for (int i=0; i<4; i++)
						for (int j=0; j<4; j++)
							info.transformMatrix[i][j]=reverseMatrix[i][j];
				}else{
					addTransform(info.transformMatrix,reverseMatrix);
				}
			}else{
				transformer.getNearest(args,info);
			}
		}
	}
	
	/**
	 * Delegates to the first valid child; with no children ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public void setPolygon(float[] vertices, float[] normals, float[] colors){
		((CalcProvider)children.get(0)).setPolygon(vertices,normals,colors);	
	}
	
	/** 
	 * interface method
	 * get output count
	 */
	public int getOutputCount(){
		// Zero when analyze has not produced an operator.
		return (transformer != null)?transformer.getOutputCount():0;
	}
	
	/**
	 * interface method
	 * convert this shape into VRML X3D Group
	 */
	public X3DNode getVRMLNode(int frame){
		// Walks children in reverse but writes each node at its own index, so the array keeps
		// child order; children that return null leave null slots, and the Group is returned only
		// if at least one child produced a node.
		X3DNode group = browser.getExecutionContext().createNode("Group");
		X3DNode[] nodes = new X3DNode[children.size()];
		boolean hasNode = false;
		for (int i=children.size()-1; i>=0; i--){
			X3DNode node = ((CalcProvider)children.get(i)).getVRMLNode(frame);
			if (node!=null){
				hasNode = true;
				nodes[i] = node;
			}
		}
		if (hasNode){
			((MFNode)group.getField("children")).setValue(nodes.length,nodes);
			return(group);
		}else{
			return(null);
		}
	}

	/**
	 * Forwards the frame to every valid child; this node keeps no per-frame shapes itself.
	 */
	public void clearShape(int frame){
		for (Iterator iter = children.iterator(); iter.hasNext(); ){
			CalcProvider provider = (CalcProvider)iter.next();
			provider.clearShape(frame);
		}
	}

	public void setFrames(int frame){
		for (Iterator iter = children.iterator(); iter.hasNext(); ){
			CalcProvider provider = (CalcProvider)iter.next();
			provider.setFrames(frame);
		}
	}

	/**
	 * No parser of its own; evaluation goes through the operator and the children.
	 */
	public Parser getParserObject(){
		return(null);
	}

	public Parser getColorObject(){
		return(null);
	}

	public void setType(boolean twoD){
		for (Iterator iter = children.iterator(); iter.hasNext(); )
			((CalcProvider)iter.next()).setType(twoD);	
	}

	/**
	 * Expression transforms evaluate at t = time·(span[1]−span[0]) + span[0]; with span (2,5) and
	 * time 0.5, t = 3.5, and time 0 maps to span[0] even when it is the larger value.
	 */
	public void calcTransform(float time){
		if (isFunction){
			float t = time*(timeSpan[1]-timeSpan[0]) + timeSpan[0];
			// Resets the existing arrays to identity in place before premultiplying the new steps.
			matrix[0][0] = 1;matrix[0][1] = 0;matrix[0][2] = 0;matrix[0][3] = 0;
			matrix[1][0] = 0;matrix[1][1] = 1;matrix[1][2] = 0;matrix[1][3] = 0;
			matrix[2][0] = 0;matrix[2][1] = 0;matrix[2][2] = 1;matrix[2][3] = 0;
			matrix[3][0] = 0;matrix[3][1] = 0;matrix[3][2] = 0;matrix[3][3] = 1;
			reverseMatrix[0][0] = 1;reverseMatrix[0][1] = 0;reverseMatrix[0][2] = 0;reverseMatrix[0][3] = 0;
			reverseMatrix[1][0] = 0;reverseMatrix[1][1] = 1;reverseMatrix[1][2] = 0;reverseMatrix[1][3] = 0;
			reverseMatrix[2][0] = 0;reverseMatrix[2][1] = 0;reverseMatrix[2][2] = 1;reverseMatrix[2][3] = 0;
			reverseMatrix[3][0] = 0;reverseMatrix[3][1] = 0;reverseMatrix[3][2] = 0;reverseMatrix[3][3] = 1;
			// Defaults are the identity values, used for any component whose parser is null.
			float[] center = new float[] {0,0,0};
			float[] rotation = new float[] {0,0,1,0};
			float[] scale = new float[] {1,1,1};
			float[] scaleOrientation = new float[] {0,0,1,0};
			float[] translation = new float[] {0,0,0};
			if (centerCalc!=null) centerCalc.calculate(t,center);
			if (rotationCalc!=null) rotationCalc.calculate(t,rotation);
			if (scaleCalc!=null) scaleCalc.calculate(t,scale);
			if (scaleOrientationCalc!=null) scaleOrientationCalc.calculate(t,scaleOrientation);
			if (translationCalc!=null) translationCalc.calculate(t,translation);	
			// Same composition and inverse as the fixed-vector branch of analyze, now with the
			// time-dependent values.
			addTranslation(matrix,-center[0],-center[1],-center[2]);
			addRotation(matrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],-scaleOrientation[3]);
			addScaling(matrix,scale[0],scale[1],scale[2]);
			addRotation(matrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],scaleOrientation[3]);
			addRotation(matrix,rotation[0],rotation[1],rotation[2],rotation[3]);
			addTranslation(matrix,center[0],center[1],center[2]);
			addTranslation(matrix,translation[0],translation[1],translation[2]);
			addTranslation(reverseMatrix,-translation[0],-translation[1],-translation[2]);
			addTranslation(reverseMatrix,-center[0],-center[1],-center[2]);
			addRotation(reverseMatrix,rotation[0],rotation[1],rotation[2],-rotation[3]);
			addRotation(reverseMatrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],-scaleOrientation[3]);
			addScaling(reverseMatrix,1/scale[0],1/scale[1],1/scale[2]);
			addRotation(reverseMatrix,scaleOrientation[0],scaleOrientation[1],scaleOrientation[2],scaleOrientation[3]);
			addTranslation(reverseMatrix,center[0],center[1],center[2]);
		}

		// Runs for fixed transforms too, because nested expression transforms may have changed
		// their boxes.
		float[] mini = new float[] {1e20f,1e20f,1e20f};
		float[] maxi = new float[] {-1e20f,-1e20f,-1e20f};
		for (int i=0; i<children.size(); i++){//calculate the nested TransformProviders firstly
			// Nested providers are updated before their boxes are read, so the update runs
			// bottom-up through the whole tree.
			if (children.get(i) instanceof TransformProvider)
				((TransformProvider)children.get(i)).calcTransform(time);
			float[] bc = new float[] {0,0,0};
			float[] bs = new float[] {0,0,0};
			((CalcProvider)children.get(i)).getBBox(bc,bs);
			
			float[] xx = new float[] {bc[0]-bs[0]/2,bc[0]+bs[0]/2};
			float[] yy = new float[] {bc[1]-bs[1]/2,bc[1]+bs[1]/2};
			float[] zz = new float[] {bc[2]-bs[2]/2,bc[2]+bs[2]/2};
			
			for (int j=0; j<2; j++)
				for (int k=0; k<2; k++)
					for (int l=0; l<2; l++){
						float[] co = new float[] {xx[j],yy[k],zz[l]};
						float[] cc = applyTransform(matrix,co);
							for (int m=0; m<3; m++){
								if (cc[m]<mini[m]) mini[m]=cc[m];
								if (cc[m]>maxi[m]) maxi[m]=cc[m];
							}	
						cc = null;
					}
		}
		// An empty child list collapses the box to zero, as in analyze.
		if (maxi[0]<mini[0]){
			bboxC[0]=bboxC[1]=bboxC[2]=0;
			bboxS[0]=bboxS[1]=bboxS[2]=0;
		}else{
			bboxC[0]=(maxi[0]+mini[0])/2;
			bboxC[1]=(maxi[1]+mini[1])/2;
			bboxC[2]=(maxi[2]+mini[2])/2;
			bboxS[0]=maxi[0]-mini[0];
			bboxS[1]=maxi[1]-mini[1];
			bboxS[2]=maxi[2]-mini[2];
		}
	}

}
