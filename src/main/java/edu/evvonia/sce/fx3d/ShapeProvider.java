package edu.evvonia.sce.fx3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.web3d.x3d.sai.Browser;
import org.web3d.x3d.sai.MFColor;
import org.web3d.x3d.sai.MFFloat;
import org.web3d.x3d.sai.MFInt32;
import org.web3d.x3d.sai.MFVec3f;
import org.web3d.x3d.sai.SFBool;
import org.web3d.x3d.sai.SFColor;
import org.web3d.x3d.sai.SFFloat;
import org.web3d.x3d.sai.SFNode;
import org.web3d.x3d.sai.SFString;
import org.web3d.x3d.sai.SFVec2f;
import org.web3d.x3d.sai.SFVec3f;
import org.web3d.x3d.sai.X3DNode;

/**
 * ShapeProvider provides a V-Plot function for shape calculation.
 */
public class ShapeProvider extends AbstractCalcProvider implements
        MaterialProvider, PolygonProvider {
    /**
     * The reference of X3D Browser.
     */
    private Browser browser = null;

    /**
     * The fields of the shape node, such as geometry, appearance and bounding box.
     */
    private Map fields = null;

    /**
     * The frames of surface to display.
     */
    private int frames = 0;

    /**
     * Cached verteics for X3DShape calculation.
     */
    private float[][] cacheVertices = null;

    /**
     * Cached normals for X3DShape calculation.
     */
    private float[][] cacheNormals = null;

    /**
     * Cached colors for X3DShape calculation.
     */
    private float[][] cacheColors = null;

    /**
     * Cached indices for X3DShape calculation.
     */
    private int[][] cacheIndices = null;

    /**
     * Cached ambient intensity for V-Plot.
     */
    private float[] cacheAmbient = null;

    /**
     * Cached emissive color for V-Plot.
     */
    private float[][] cacheEmissive = null;

    /**
     * Cached shininess for V-Plot.
     */
    private float[] cacheShineness = null;

    /**
     * Cached spec.color for V-Plot.
     */
    private float[][] cacheSpecular = null;

    /**
     * Cached transparency for V-Plot.
     */
    private float[] cacheTransparency = null;

    /**
     * The pattern key for color generation.
     */
    private float[] patternKeys = null;

    /**
     * The pattern colors for color generation.
     */
    private float[] patternColors = null;

    /**
     * Flag for shape is geometry.
     */
    private boolean hasGeometry = false;

    /**
     * The appearance of the shape.
     */
    private X3DNode appearance = null;

    /**
     * The material of the shape.
     */
    private X3DNode material = null;

    /**
     * The vertie list for X3DShape.
     */
    private List vertices = new ArrayList();

    /**
     * The normal list for X3DShape.
     */
    private List normals = new ArrayList();

    /**
     * The color list for X3DShape.
     */
    private List colors = new ArrayList();

    /**
     * The index list for X3DShape.
     */
    private List indices = new ArrayList();
    
    /**
     * Provide a array of data for parsers.
     */
    private float[] results = null;

    /**
     * Polygon indices.
     */
    private int[] polyI = null;

    /**
     * Polygon vertice.
     */
    private float[] polyV = null;

    /**
     * Polygon normals.
     */
    private float[] polyN = null;

    /**
     * Polygon emissive color.
     */
    private float[] polyEmissive = { 0, 0, 0 };

    /**
     * Polygon speculor color.
     */
    private float[] polySpecular = { 0, 0, 0 };

    /**
     * Polygon ambient intensity.
     */
    private float polyAmbient = 0.2f;

    /**
     * Polygon shininess.
     */
    private float polyShineness = 0.2f;

    /**
     * Polygon transparency.
     */
    private float polyTransparency = 0;

    /**
     * Indicates the material of polygon has been set.
     */
    private boolean materialSet = false;

    /**
     * The parameters to the color function.
     */
    private float[] colorParameters = null;

    /**
     * The center of color function.
     */
    private float[] colorCenter = new float[3];

    /**
     * The size of color function.
     */
    private float[] colorSize = new float[3];

    /**
     * Indicates whether the surface is a contour.
     */
    private boolean twoD = false;

    /**
     * Texture generator for grayscale texture.
     */
    protected TextureGenerator texture = null;

    /**
     * The parser for surface generation.
     */
    protected Parser parser = null;

    /**
     * The parser for color generation.
     */
    protected Parser colorParser = null;

    /**
     * The parser for ambient intensity generation.
     */
    protected Parser ambientParser = null;

    /**
     * The parser for emissive color generation.
     */
    protected Parser emissiveParser = null;

    /**
     * The parser for shininess generation.
     */
    protected Parser shinenessParser = null;

    /**
     * The parser for specular color generation.
     */
    protected Parser specularParser = null;

    /**
     * The parser for transparency generation.
     */
    protected Parser transparencyParser = null;

    /**
     * constructor.
     * 
     * @param browser
     *            the reference of X3D Browser.
     * @param fields
     *            the fields to parse.
     */
    public ShapeProvider(Browser browser, Map fields) {
        this.browser = browser;
        this.fields = fields;
    }

    /**
     * Calculate normals of polygon.
     * 
     * @param i1
     *            first vertice.
     * @param i2
     *            second vertice.
     * @param i3
     *            third vertice.
     * @param n
     *            the result normal.
     * 
     * @return twice the area of the triangle.
     */
    private float calcNormal(int i1, int i2, int i3, float[] n) {
        // v1 and v2 are the two edges leaving i1, and n is v2 x v1, the reverse of v1 x v2. For
        // example, v1 = (1,0,0) and v2 = (0,1,0) give n = (0,0,-1) and a return of 1. The vertex
        // indices count points, so each is multiplied by 3 to reach its x in polyV.
        float[] v1 = { polyV[i2 * 3] - polyV[i1 * 3],
                polyV[i2 * 3 + 1] - polyV[i1 * 3 + 1],
                polyV[i2 * 3 + 2] - polyV[i1 * 3 + 2] };
        float[] v2 = { polyV[i3 * 3] - polyV[i1 * 3],
                polyV[i3 * 3 + 1] - polyV[i1 * 3 + 1],
                polyV[i3 * 3 + 2] - polyV[i1 * 3 + 2] };
        n[0] = -v1[1] * v2[2] + v2[1] * v1[2];
        n[1] = -v1[2] * v2[0] + v2[2] * v1[0];
        n[2] = -v1[0] * v2[1] + v2[0] * v1[1];
        float d = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // A zero length means the three points lie on one line. n is then the zero vector and is
        // left as is, and callers test the return value for 0.
        if (d != 0) {
            n[0] /= d;
            n[1] /= d;
            n[2] /= d;
        }
        return d;
    }

    /**
     * Analyze the surface.
     * 
     * @exception ParseException
     *                if any error occurs.
     * @see edu.evvonia.sce.fx3d.CalcProvider#analyze()
     */
    public void analyze() throws ParseException {
        // All per-analysis state is cleared first, so a shape whose geometry changed or is no
        // longer supported keeps nothing from the previous run. The frame caches are nulled too,
        // so setFrames must be called again before clearShape.
        appearance = null;
        material = null;
        parser = null;
        texture = null;
        colorParser = null;
        ambientParser = null;
        emissiveParser = null;
        specularParser = null;
        shinenessParser = null;
        transparencyParser = null;
        patternKeys = null;
        patternColors = null;
        cacheVertices = null;
        cacheNormals = null;
        cacheColors = null;
        cacheAmbient = null;
        cacheEmissive = null;
        cacheShineness = null;
        cacheSpecular = null;
        cacheTransparency = null;
        // Without an FMaterial there are no colour parameters; the polygonizers read an empty
        // array as the default ranges.
        colorParameters = new float[0];
        polyI = null;
        polyV = null;
        polyN = null;
        hasGeometry = false;
        materialSet = false;
        indices.clear();
        normals.clear();
        colors.clear();
        vertices.clear();
        X3DNode functionGeometry = ((SFNode) fields.get("geometry"))
                .getValue();
        X3DNode functionAppearance = ((SFNode) fields.get("appearance"))
                .getValue();
        polygonizer = ((SFString) fields.get("polygonizer")).getValue();
        if (polygonizer == null)
            polygonizer = "";
        try {
            if (functionGeometry != null
                    && "FGeometry".equals(functionGeometry.getNodeName())) {
                hasGeometry = true;
                MFFloat parametersField = (MFFloat) functionGeometry
                        .getField("parameters");
                parameters = new float[parametersField.size()];
                parametersField.getValue(parameters);
                MFInt32 resolutionField = (MFInt32) functionGeometry
                        .getField("resolution");
                resolution = new int[resolutionField.size()];
                resolutionField.getValue(resolution);
                SFVec3f bboxField = (SFVec3f) fields.get("bboxCenter");
                bboxField.getValue(bboxC);
                bboxField = (SFVec3f) fields.get("bboxSize");
                bboxField.getValue(bboxS);
                SFString typeField = (SFString) functionGeometry.getField("type");
                String typeValue = typeField.getValue();
                if (typeValue == null)
                    type = "";
                else
                    type = typeValue.toLowerCase(Locale.ROOT);
                SFString definitionField = (SFString) functionGeometry.getField("definition");
                String source = definitionField.getValue();
                if (source == null)
                    source = "";
                String tmp = FX3DHelper.getUrl(source);
                if (tmp != null)
                    source = tmp;
                String temptype = type;
                // Without an explicit type, a definition containing '{' is compiled as a script
                // and any other definition as an analytical expression. The lower-cased type is
                // the simple class name looked up in the geometry processor package.
                if (temptype.length() == 0)
                    temptype = source.indexOf('{') < 0 ? "analytical" : "script";
                parser = (Parser)Class.forName("edu.evvonia.sce.fx3d.processor.geometry." + temptype).newInstance();
                // The continuity is copied into the code at compile time, so the parameters go
                // first.
                parser.setParameters(parameters);
                parser.compile(source);
                functionType = parser.getType();
                SFVec2f timeSpanField = (SFVec2f) functionGeometry.getField("timeSpan");
                float[] time = new float[2];
                timeSpanField.getValue(time);
                // The span is put in order first, so a reversed timeSpan is accepted.
                parser.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0],time[1]));
                // This buffer is reused by getNearest. It must match the output count of whichever
                // function calc will use, so the texture branch resizes it.
                results = new float[getOutputCount()];
            } else if (functionGeometry != null
                    && "IndexedFaceSet".equals(functionGeometry.getNodeName())) {
                hasGeometry = true;
                functionType = FunctionType.OTHER;
                MFInt32 coordIndexField = (MFInt32) functionGeometry
                        .getField("coordIndex");
                polyI = new int[coordIndexField.size()];
                coordIndexField.getValue(polyI);
                MFVec3f pointField = (MFVec3f) ((SFNode) functionGeometry
                        .getField("coord")).getValue().getField("point");
                polyV = new float[pointField.size() * 3];
                pointField.getValue(polyV);
                X3DNode normalNode = ((SFNode) functionGeometry
                        .getField("normal")).getValue();
                // Without a Normal node, per-vertex normals are derived from the faces.
                if (normalNode == null) {
                    polyN = new float[polyV.length];
                    int[] countN = new int[polyV.length / 3];
                    int first = -1;
                    float[] n = new float[3];
                    // Each face in coordIndex ends at a -1 or at the end of the array, and first
                    // holds the array position of the face's first entry. Each corner gets the
                    // normal of the triangle formed by its previous, own and next vertex. The last
                    // vertex wraps to first, and the first vertex's corner is added when the last
                    // vertex is reached. A face with fewer than three entries only yields
                    // zero-area triangles, so it adds nothing.
                    for (int i = 0; i < polyI.length; i++) {
                        if (polyI[i] == -1)
                            first = -1;
                        else if (first == -1)
                            first = i;
                        else if (i == polyI.length - 1
                                || polyI[i + 1] == -1) {
                            // Zero-area corners are skipped so they neither add a zero vector nor
                            // raise the count that the sum is divided by.
                            if (calcNormal(polyI[i - 1], polyI[i], polyI[first],
                                    n) != 0) {
                                countN[polyI[i]] = countN[polyI[i]] + 1;
                                polyN[polyI[i] * 3] += n[0];
                                polyN[polyI[i] * 3 + 1] += n[1];
                                polyN[polyI[i] * 3 + 2] += n[2];
                            }
                            if (calcNormal(polyI[i], polyI[first],
                                    polyI[first + 1], n) != 0) {
                                countN[polyI[first]] = countN[polyI[first]] + 1;
                                polyN[polyI[first] * 3] += n[0];
                                polyN[polyI[first] * 3 + 1] += n[1];
                                polyN[polyI[first] * 3 + 2] += n[2];
                            }
                        } else {
                            if (calcNormal(polyI[i - 1], polyI[i], polyI[i + 1],
                                    n) != 0) {
                                countN[polyI[i]] = countN[polyI[i]] + 1;
                                polyN[polyI[i] * 3] += n[0];
                                polyN[polyI[i] * 3 + 1] += n[1];
                                polyN[polyI[i] * 3 + 2] += n[2];
                            }
                        }
                    }
                    // A vertex's normal is the mean of the unit corner normals that touch it. It
                    // is not normalised again, so its length can be below 1. A vertex used by no
                    // face with area keeps the zero normal.
                    for (int i = 0; i < polyV.length / 3; i++) {
                        if (countN[i] != 0) {
                            polyN[i * 3] /= countN[i];
                            polyN[i * 3 + 1] /= countN[i];
                            polyN[i * 3 + 2] /= countN[i];
                        }
                    }
                } else {
                    pointField = (MFVec3f) normalNode.getField("vector");
                    // An empty Normal node is accepted and gives an empty polyN. Any other count
                    // must give exactly one normal per point.
                    if (pointField.size() > 0 && pointField.size() != polyV.length / 3)
                        throw new ParseException("Normal must be per-vertex normal.");
                    polyN = new float[pointField.size() * 3];
                    pointField.getValue(polyN);
                }
            } else
                // without a supported geometry the appearance is left unset
                return;
            if (functionAppearance != null
                    && "FAppearance".equals(functionAppearance.getNodeName())) {
                // A new Appearance is built that takes over the FAppearance's texture, texture
                // transform, fill and line properties. The material is set below.
                appearance = browser.getExecutionContext().createNode(
                        "Appearance");
                ((SFNode) appearance.getField("texture"))
                        .setValue(((SFNode) functionAppearance
                                .getField("texture")).getValue());
                ((SFNode) appearance.getField("textureTransform"))
                        .setValue(((SFNode) functionAppearance
                                .getField("textureTransform")).getValue());
                ((SFNode) appearance.getField("fillProperties"))
                        .setValue(((SFNode) functionAppearance
                                .getField("fillProperties")).getValue());
                ((SFNode) appearance.getField("lineProperties"))
                        .setValue(((SFNode) functionAppearance
                                .getField("lineProperties")).getValue());
                X3DNode functionMaterial = ((SFNode) functionAppearance
                        .getField("material")).getValue();
                if (functionMaterial != null && "FMaterial".equals(functionMaterial.getNodeName())) {
                    material = browser.getExecutionContext().createNode(
                            "Material");
                    ((SFNode) appearance.getField("material")).setValue(material);
                    String ambientSource = ((SFString) functionMaterial.getField("ambientIntensity")).getValue();
                    if (ambientSource == null)
                        ambientSource = "";
                    String tmp = FX3DHelper.getUrl(ambientSource);
                    if (tmp != null)
                        ambientSource = tmp;
                    String shinenessSource = ((SFString) functionMaterial.getField("shininess")).getValue();
                    if (shinenessSource == null)
                        shinenessSource = "";
                    tmp = FX3DHelper.getUrl(shinenessSource);
                    if (tmp != null)
                        shinenessSource = tmp;
                    String transparencySource = ((SFString) functionMaterial.getField("transparency")).getValue();
                    if (transparencySource == null)
                        transparencySource = "";
                    tmp = FX3DHelper.getUrl(transparencySource);
                    if (tmp != null)
                        transparencySource = tmp;
                    String emissiveSource = ((SFString) functionMaterial.getField("emissiveColor")).getValue();
                    if (emissiveSource == null)
                        emissiveSource = "";
                    tmp = FX3DHelper.getUrl(emissiveSource);
                    if (tmp != null)
                        emissiveSource = tmp;
                    String specularSource = ((SFString) functionMaterial.getField("specularColor")).getValue();
                    if (specularSource == null)
                        specularSource = "";
                    tmp = FX3DHelper.getUrl(specularSource);
                    if (tmp != null)
                        specularSource = tmp;
                    String source = ((SFString) functionMaterial
                            .getField("diffuseColor")).getValue();
                    if (source == null)
                        source = "";
                    tmp = FX3DHelper.getUrl(source);
                    if (tmp != null)
                        source = tmp;
                    String originalType = ((SFString) functionMaterial.getField("type")).getValue();
                    if (originalType == null)
                        originalType = "";
                    originalType = originalType.toLowerCase(Locale.ROOT);
                    // Each property is compiled from its own definition, and without an explicit
                    // type its own definition decides between analytical and script.
                    String diffuseType = originalType.length() > 0 ? originalType : (source.indexOf('{') < 0 ? "analytical" : "script");
                    String ambientType = originalType.length() > 0 ? originalType : (ambientSource.indexOf('{') < 0 ? "analytical" : "script");
                    String shinenessType = originalType.length() > 0 ? originalType : (shinenessSource.indexOf('{') < 0 ? "analytical" : "script");
                    String transparencyType = originalType.length() > 0 ? originalType : (transparencySource.indexOf('{') < 0 ? "analytical" : "script");
                    String emissiveType = originalType.length() > 0 ? originalType : (emissiveSource.indexOf('{') < 0 ? "analytical" : "script");
                    String specularType = originalType.length() > 0 ? originalType : (specularSource.indexOf('{') < 0 ? "analytical" : "script");
                    MFFloat floatField = (MFFloat) functionMaterial.getField("patternKey");
                    patternKeys = new float[floatField.size()];
                    floatField.getValue(patternKeys);
                    MFColor patternColorField = (MFColor)functionMaterial.getField("patternColor");
                    patternColors = new float[patternColorField.size()*3];
                    patternColorField.getValue(patternColors);
                    floatField = (MFFloat) functionMaterial
                            .getField("parameters");
                    // A missing parameters field gives an empty array, so getColorParameters
                    // returns an empty array rather than null after a successful analysis.
                    if (floatField != null) {
                        colorParameters = new float[floatField.size()];
                        floatField.getValue(colorParameters);
                    } else
                        colorParameters = new float[0];
                    // The color bounding box defaults to center 0 and size -1 on each axis, and
                    // these stay when the material has no such field.
                    colorCenter[2] = colorCenter[1] = colorCenter[0] = 0;
                    colorSize[2] = colorSize[1] = colorSize[0] = -1;
                    SFVec3f bboxField = (SFVec3f) functionMaterial.getField("bboxCenter");
                    if (bboxField != null)
                        bboxField.getValue(colorCenter);
                    bboxField = (SFVec3f) functionMaterial.getField("bboxSize");
                    if (bboxField != null)
                        bboxField.getValue(colorSize);
                    colorParser = (Parser)Class.forName("edu.evvonia.sce.fx3d.processor.color." + diffuseType).newInstance();
                    colorParser.setParameters(colorParameters);
                    colorParser.compile(source);
                    colorParser.setPattern(patternKeys, patternColors);
                    colorType =colorParser.getType();
                    ambientParser = (Parser)Class.forName("edu.evvonia.sce.fx3d.processor.geometry." + ambientType).newInstance();
                    ambientParser.setParameters(colorParameters);
                    ambientParser.compile(ambientSource);
                    // Ambient intensity, shininess and transparency are single values per point,
                    // so only implicit functions are accepted for them.
                    if(ambientParser.getType() != FunctionType.IMPLICIT)
                        throw new ParseException("Ambient must be implicit.");
                    shinenessParser = (Parser)Class.forName("edu.evvonia.sce.fx3d.processor.geometry." + shinenessType).newInstance();
                    shinenessParser.setParameters(colorParameters);
                    shinenessParser.compile(shinenessSource);
                    if(shinenessParser.getType() != FunctionType.IMPLICIT)
                        throw new ParseException("Shininess must be implicit.");
                    transparencyParser = (Parser)Class.forName("edu.evvonia.sce.fx3d.processor.geometry." + transparencyType).newInstance();
                    transparencyParser.setParameters(colorParameters);
                    transparencyParser.compile(transparencySource);
                    if(transparencyParser.getType() != FunctionType.IMPLICIT)
                        throw new ParseException("Transparency must be implicit.");
                    emissiveParser = (Parser)Class.forName("edu.evvonia.sce.fx3d.processor.color." + emissiveType).newInstance();
                    emissiveParser.setParameters(colorParameters);
                    emissiveParser.compile(emissiveSource);
                    emissiveParser.setPattern(patternKeys, patternColors);
                    specularParser = (Parser)Class.forName("edu.evvonia.sce.fx3d.processor.color." + specularType).newInstance();
                    specularParser.setParameters(colorParameters);
                    specularParser.compile(specularSource);
                    specularParser.setPattern(patternKeys, patternColors);
                    SFVec2f timeSpanField = (SFVec2f) functionMaterial.getField("timeSpan");
                    float[] time = new float[2];
                    timeSpanField.getValue(time);
                    // All six material parsers share the FMaterial's timeSpan, put in order the
                    // same way as for the geometry.
                    colorParser.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0], time[1]));
                    ambientParser.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0], time[1]));
                    shinenessParser.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0], time[1]));
                    transparencyParser.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0], time[1]));
                    emissiveParser.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0], time[1]));
                    specularParser.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0], time[1]));
                } else if (functionMaterial != null
                        && "Material".equals(functionMaterial.getNodeName())) {
                    ((SFNode) appearance.getField("material"))
                            .setValue(functionMaterial);
                    // A plain Material is attached unchanged. Keeping material null stops
                    // getVRMLNode from writing per-frame values into it.
                    material = null;
                } else
                    material = null;
                X3DNode functionTexture = ((SFNode) functionAppearance
                        .getField("texture3D")).getValue();
                if (functionTexture != null
                        && "FTexture3D"
                                .equals(functionTexture.getNodeName())) {
                    String textureType = ((SFString) functionTexture.getField("type")).getValue();
                    if (textureType == null)
                        textureType = "";
                    textureType = textureType.toLowerCase(Locale.ROOT);
                    String source = ((SFString) functionTexture.getField("definition")).getValue();
                    if (source==null)
                        source = "";
                    String tmp = FX3DHelper.getUrl(source);
                    if (tmp != null)
                        source = tmp;
                    MFFloat textureParamsField = (MFFloat) functionTexture.getField("parameters");
                    float[] textureParams = new float[textureParamsField.size()];
                    textureParamsField.getValue(textureParams);
                    if (textureType.length() == 0)
                        textureType = source.indexOf('{') < 0 ? "analytical" : "script";
                    texture = (TextureGenerator) Class.forName("edu.evvonia.sce.fx3d.processor.texture." + textureType).newInstance();
                    texture.setParameters(textureParams);
                    texture.compile(source);
                    texture.setBBox(bboxC, bboxS);
                    // The texture wraps the geometry parser. From here on it decides the function
                    // type and the output count, and calc evaluates the texture instead of the
                    // parser.
                    texture.setBase(parser);
                    texture.setShapeParameters(parameters);
                    functionType = texture.getType();
                    results = new float[texture.getOutputCount()];
                    SFVec2f timeSpanField = (SFVec2f) functionTexture.getField("timeSpan");
                    float[] time = new float[2];
                    timeSpanField.getValue(time);
                    texture.setTimeSpan(Math.min(time[0], time[1]), Math.max(time[0], time[1]));
                }
            } else if (functionAppearance != null
                    && "Appearance".equals(functionAppearance.getNodeName())) {
                appearance = functionAppearance;
                material = null;
            } else {
                appearance = null;
                material = null;
            }
        } catch (Exception e) {
            appearance = null;
            material = null;
            parser = null;
            texture = null;
            colorParser = null;
            ambientParser = null;
            emissiveParser = null;
            specularParser = null;
            shinenessParser = null;
            transparencyParser = null;
            polyI = null;
            polyV = null;
            polyN = null;
            patternKeys = null;
            patternColors = null;
            cacheVertices = null;
            cacheNormals = null;
            cacheColors = null;
            cacheAmbient = null;
            cacheEmissive = null;
            cacheShineness = null;
            cacheSpecular = null;
            cacheTransparency = null;
            colorParameters = null;
            hasGeometry = false;
            materialSet = false;
            indices.clear();
            normals.clear();
            colors.clear();
            vertices.clear();
            e.printStackTrace();
            throw new ParseException("Error occurs in parsing, caused by "
                    + e.toString());
        }
    }

    /**
     * Calculates a 2d grouped geometry. If the result is succeeded, a instance
     * of NearestInfo is passed for returning.
     * 
     * @param args
     *            the variables.
     * @param results
     *            the results.
     * @param info
     *            the instance to be returned by calculation result.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.CalcProvider#calc(float[], float[], NearestInfo)
     */
    public boolean calc(float[] args, float[] results, NearestInfo info) {
        if (calc(args, results)) {
            // For an implicit function, the absolute function value is used as the distance. Other
            // types report 1E20 and leave nearestProvider and transformMatrix as they were. info
            // is not touched when no function is available.
            if (functionType == FunctionType.IMPLICIT) {
                info.nearestDistance = Math.abs(results[0]);
                info.nearestProvider = this;
                info.transformMatrix = null;
            } else
                info.nearestDistance = 1E20f;
            return true;
        }
        return false;
    }

    /**
     * Calculates a 2d grouped surface.
     * 
     * @param args
     *            the variables.
     * @param results
     *            the results.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.CalcProvider#calc(float[], float[])
     */
    public boolean calc(float[] args, float[] results) {
        // The texture takes precedence because it wraps the base parser set in analyze.
        if (texture != null)
            texture.calculate(args, results);
        else if (parser != null)
            parser.calculate(args, results);
        else
            return false;
        return true;
    }

    /**
     * Calculates the diffuse color of the surface.
     * 
     * @param args
     *            the variables of grouped surface functions.
     * @param results
     *            the results.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#calcColor(float[], float[])
     */
    public boolean calcColor(float[] args, float[] results) {
        if (colorParser != null) {
            colorParser.calculate(args, results);
            return true;
        } else
            return false;
    }

    /**
     * Clear data in a frame.
     * 
     * @param frame
     *            the frame to clear.
     * @see edu.evvonia.sce.fx3d.ShapeProvider#clearShape(int)
     */
    public void clearShape(int frame) {
        // This commits the polygons collected since the last call into slot frame, then resets the
        // collectors and the polygon material for the next frame. setFrames must have run after
        // the latest analyze, because analyze nulls the caches, and frame must lie in 0..frames-1.
        // Without geometry the slot stays null, so getVRMLNode falls back to a neighbouring frame.
        cacheColors[frame] = null;
        cacheNormals[frame] = null;
        cacheVertices[frame] = null;
        cacheIndices[frame] = null;
        if (hasGeometry) {
            cacheColors[frame] = new float[colors.size()];
            for (int i = colors.size() - 1; i >= 0; i--)
                cacheColors[frame][i] = ((Float) colors.get(i)).floatValue();
            // In contour mode no normals are collected, so cacheNormals[frame] stays null for such
            // frames.
            if (!twoD) {
                cacheNormals[frame] = new float[normals.size()];
                for (int i = normals.size() - 1; i >= 0; i--)
                    cacheNormals[frame][i] = ((Float) normals.get(i))
                            .floatValue();
            }
            cacheVertices[frame] = new float[vertices.size()];
            for (int i = vertices.size() - 1; i >= 0; i--)
                cacheVertices[frame][i] = ((Float) vertices.get(i))
                        .floatValue();
            cacheIndices[frame] = new int[indices.size()];
            for (int i = indices.size() - 1; i >= 0; i--)
                cacheIndices[frame][i] = ((Integer) indices.get(i)).intValue();
            // If setMaterial was not called for this frame, the defaults are cached: ambient 0.2,
            // shininess 0.2, transparency 0 and black emissive and specular colors.
            cacheAmbient[frame] = polyAmbient;
            cacheShineness[frame] = polyShineness;
            cacheTransparency[frame] = polyTransparency;
            cacheEmissive[frame][0] = polyEmissive[0];
            cacheEmissive[frame][1] = polyEmissive[1];
            cacheEmissive[frame][2] = polyEmissive[2];
            cacheSpecular[frame][0] = polySpecular[0];
            cacheSpecular[frame][1] = polySpecular[1];
            cacheSpecular[frame][2] = polySpecular[2];
        }
        colors.clear();
        normals.clear();
        vertices.clear();
        indices.clear();
        polyAmbient = 0.2f;
        polyShineness = 0.2f;
        polyTransparency = 0;
        polyEmissive[0] = polyEmissive[1] = polyEmissive[2] = 0;
        polySpecular[0] = polySpecular[1] = polySpecular[2] = 0;
        materialSet = false;
    }

    /**
     * Get the nearest of a vertice to a point in the function of the shape.
     * 
     * @param args
     *            the variables.
     * @param info
     *            the structure used for result returning.
     * @see edu.evvonia.sce.fx3d.AbstractCalcProvider#getNearest(float[],
     *      edu.evvonia.sce.fx3d.NearestInfo)
     */
    public void getNearest(float[] args, NearestInfo info) {
        // Unlike calc with NearestInfo, this sets the provider in both branches. It writes into
        // the shared results buffer sized in analyze.
        if (functionType == FunctionType.IMPLICIT) {
            calc(args, results);
            info.nearestProvider = this;
            info.transformMatrix = null;
            info.nearestDistance = Math.abs(results[0]);
        } else {
            info.nearestDistance = 1E20f;
            info.nearestProvider = this;
            info.transformMatrix = null;
        }
    }

    /**
     * Get the output count of the function.
     * 
     * @return the output count.
     * @see edu.evvonia.sce.fx3d.CalcProvider#getOutputCount()
     */
    public int getOutputCount() {
        // This is 0 when analyze produced no function.
        return texture != null ? texture.getOutputCount()
                                : (parser != null ? parser.getOutputCount() : 0);
    }

    /**
     * Get the shape as a VRML node.
     * 
     * @param frame
     *            the frame to retrieve.
     * @return the shape converted to a VRML node.
     * @see edu.evvonia.sce.fx3d.CalcProvider#getVRMLNode(int)
     */
    public X3DNode getVRMLNode(int frame) {
        if (cacheVertices == null)
            return null;
        // left and right search outward for the nearest frame that holds data, and a frame that
        // has data picks itself. For example, with frames = 5 and data only in 0 and 3, a request
        // for 2 gives left = 0 and right = 3, and 3 is used because 1 < 2. A tie picks the later
        // frame. frame must lie in 0..frames-1, or the first lookup is out of bounds.
        int left = frame;
        int right = frame;
        for (; left >= 0 && cacheVertices[left] == null; left--);
        for (; right < frames && cacheVertices[right] == null; right++);
        if (left < 0 && right >= frames)
            return null;
        if (left >= 0 && right >= frames)//当只有前一帧存在的时候
            frame = left;
        else if (left < 0 && right < frames)//当只有后一帧存在的时候
            frame = right;
        else if (right - frame > frame - left)//当前一帧距离较近的时候
            frame = left;
        else //当后一帧距离较近的时候
            frame = right;
        X3DNode shape = browser.getExecutionContext().createNode("Shape");
        //造出一个空的Shape
        X3DNode geo = browser.getExecutionContext().createNode(twoD ? "IndexedLineSet" : "IndexedFaceSet");
        //造出一个空的IndexedFaceSet或IndexedLineSet
        X3DNode coord = browser.getExecutionContext().createNode("Coordinate");
        //造出一个空的Coordinate
        X3DNode color = browser.getExecutionContext().createNode("Color");
        //造出一个空的Color
        if (cacheColors[frame].length > 0) 
        {
            //绑定颜色
            ((MFColor) color.getField("color")).setValue(cacheColors[frame].length / 3, cacheColors[frame]);
            ((SFNode) geo.getField("color")).setValue(color);
        }
        ((MFVec3f) coord.getField("point")).setValue(cacheVertices[frame].length / 3, cacheVertices[frame]);
        //绑定点
        ((SFNode) geo.getField("coord")).setValue(coord);
        //绑定坐标
        ((MFInt32) geo.getField("coordIndex")).setValue(cacheIndices[frame].length, cacheIndices[frame]);
        // solid is set to false so both sides are drawn, and convex is set to false so the browser
        // splits faces that are not convex. IndexedLineSet has no normal field, which is why
        // normals are set only here.
        if (!twoD) 
        {
            ((SFBool) geo.getField("solid")).setValue(false);
            ((SFBool) geo.getField("convex")).setValue(false);
            X3DNode normal = browser.getExecutionContext().createNode("Normal");
            ((MFVec3f) normal.getField("vector")).setValue(cacheNormals[frame].length / 3, cacheNormals[frame]);
            ((SFNode) geo.getField("normal")).setValue(normal);
        }
        
        ((SFNode) shape.getField("geometry")).setValue(geo);
        
        // material is one node shared by every Shape this method returns. Each call overwrites its
        // fields, so earlier shapes show the latest frame's values. The appearance is shared the
        // same way.
        if (material != null) 
        {
            ((SFFloat) material.getField("ambientIntensity")).setValue(cacheAmbient[frame]);
            ((SFFloat) material.getField("shininess")).setValue(cacheShineness[frame]);
            ((SFFloat) material.getField("transparency")).setValue(cacheTransparency[frame]);
            ((SFColor) material.getField("emissiveColor")).setValue(cacheEmissive[frame]);
            ((SFColor) material.getField("specularColor")).setValue(cacheSpecular[frame]);
        }
        ((SFNode) shape.getField("appearance")).setValue(appearance);
        return shape;
    }

    /**
     * Set the number of frames in seperating.
     * 
     * @param frame
     *            the number of frames.
     * @see edu.evvonia.sce.fx3d.ShapeProvider#setFrames(int)
     */
    public void setFrames(int frame) {
        // At least one frame is always allocated. Reallocating discards all previously cached
        // frames, and each emissive and specular row holds 3 components.
        frames = frame;
        if (frames <= 0)
            frames = 1;
        cacheColors = new float[frames][];
        cacheNormals = new float[frames][];
        cacheVertices = new float[frames][];
        cacheIndices = new int[frames][];
        cacheAmbient = new float[frames];
        cacheEmissive = new float[frames][3];
        cacheShineness = new float[frames];
        cacheSpecular = new float[frames][3];
        cacheTransparency = new float[frames];
    }

    /**
     * Set the data of a polygon, and create an index for it.
     * 
     * @param vertices
     *            vertices of the polygon.
     * @param normals
     *            normals of the polygon.
     * @param colors
     *            colors of the polygon.
     * @see edu.evvonia.sce.fx3d.PolygonProvider#setPolygon(float[], float[],
     *      float[])
     */
    public void setPolygon(float[] vertices, float[] normals, float[] colors) {
        // New indices start after the vertices already collected, so successive polygons share one
        // coordinate list. For example, a triangle added after another gets 3, 4, 5, -1. Unless in
        // contour mode, normals must hold as many entries as vertices. Colors are appended as
        // given, without any check against the vertex count.
        int i, index = this.vertices.size() / 3;
        for (i = 0; i < vertices.length / 3; i++) {
            this.vertices.add(new Float(vertices[i * 3]));
            this.vertices.add(new Float(vertices[i * 3 + 1]));
            this.vertices.add(new Float(vertices[i * 3 + 2]));
            if (!twoD) {
                this.normals.add(new Float(normals[i * 3]));
                this.normals.add(new Float(normals[i * 3 + 1]));
                this.normals.add(new Float(normals[i * 3 + 2]));
            }
            indices.add(new Integer(index++));
        }
        indices.add(new Integer(-1));
        if (colors != null)
            for (int k = 0; k < colors.length; k++)
                this.colors.add(new Float(colors[k]));
    }

    /**
     * Get the parser object of this surface. If texture exists, return texture.
     * 
     * @return the parser object.
     * @see edu.evvonia.sce.fx3d.ShapeProvider#getParserObject()
     */
    public Parser getParserObject() {
        return texture == null ? parser : texture;
    }

    /**
     * Get the color-generated parser object of this surface.
     * 
     * @return the parser object.
     * @see edu.evvonia.sce.fx3d.ShapeProvider#getColorObject()
     */
    public Parser getColorObject() {
        return colorParser;
    }

    /**
     * Calculate ambient intensity of the surface.
     * 
     * @param input
     *            variables.
     * @param output
     *            ambient intensity.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#calcAmbient(float[], float[])
     */
    public boolean calcAmbient(float[] input, float[] output) {
        if (ambientParser != null) {
            ambientParser.calculate(input, output);
            return true;
        } else
            return false;
    }

    /**
     * Calculate emissive intensity of the surface.
     * 
     * @param input
     *            variables.
     * @param output
     *            emissive intensity.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#calcEmissive(float[], float[])
     */
    public boolean calcEmissive(float[] input, float[] output) {
        if (emissiveParser != null) {
            emissiveParser.calculate(input, output);
            return true;
        } else
            return false;
    }

    /**
     * Calculate shininess of the surface.
     * 
     * @param input
     *            variables.
     * @param output
     *            shininess.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#calcShineness(float[], float[])
     */
    public boolean calcShineness(float[] input, float[] output) {
        if (shinenessParser != null) {
            shinenessParser.calculate(input, output);
            return true;
        } else
            return false;
    }

    /**
     * Calculate specular color intensity of the surface.
     * 
     * @param input
     *            variables.
     * @param output
     *            specular color intensity.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#calcSpecular(float[], float[])
     */
    public boolean calcSpecular(float[] input, float[] output) {
        if (specularParser != null) {
            specularParser.calculate(input, output);
            return true;
        } else
            return false;
    }

    /**
     * Calculate transparency of the surface.
     * 
     * @param input
     *            variables.
     * @param output
     *            transparency.
     * @return true if succeeded.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#calcTransparency(float[], float[])
     */
    public boolean calcTransparency(float[] input, float[] output) {
        if (transparencyParser != null) {
            transparencyParser.calculate(input, output);
            return true;
        } else
            return false;
    }

    /**
     * Get the bounding box of color function.
     * 
     * @param bCenter
     *            bounding box center.
     * @param bSize
     *            bounding box size.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#getColorBBox(float[], float[])
     */
    public void getColorBBox(float[] bCenter, float[] bSize) {
        // Before the first FMaterial analysis, both center and size are all zeros.
        bCenter[0] = colorCenter[0];
        bCenter[1] = colorCenter[1];
        bCenter[2] = colorCenter[2];
        bSize[0] = colorSize[0];
        bSize[1] = colorSize[1];
        bSize[2] = colorSize[2];
    }

    /**
     * Get the parameters of color function.
     * 
     * @return the parameters.
     * @see edu.evvonia.sce.fx3d.MaterialProvider#getColorParameters()
     */
    public float[] getColorParameters() {
        return colorParameters;
    }

    /**
     * Indicates the material has been set.
     * 
     * @return true if set.
     * @see edu.evvonia.sce.fx3d.PolygonProvider#isMaterialSet()
     */
    public boolean isMaterialSet() {
        return materialSet;
    }

    /**
     * Set the material for the polygon.
     * 
     * @param ambient
     *            ambient intensity.
     * @param emissive
     *            emissive color.
     * @param shineness
     *            shininess.
     * @param specular
     *            specular color.
     * @param transparency
     *            transparency.
     * @see edu.evvonia.sce.fx3d.PolygonProvider#setMaterial(float[], float[],
     *      float[], float[], float[])
     */
    public void setMaterial(float[] ambient, float[] emissive,
            float[] shineness, float[] specular, float[] transparency) {
        // The flag is set even when every argument is null. Only element 0 of each scalar array is
        // read. A null argument keeps the earlier value until clearShape resets it.
        materialSet = true;
        if (ambient != null)
            polyAmbient = ambient[0];
        if (emissive != null) {
            polyEmissive[0] = emissive[0];
            polyEmissive[1] = emissive[1];
            polyEmissive[2] = emissive[2];
        }
        if (shineness != null)
            polyShineness = shineness[0];
        if (specular != null) {
            polySpecular[0] = specular[0];
            polySpecular[1] = specular[1];
            polySpecular[2] = specular[2];
        }
        if (transparency != null)
            polyTransparency = transparency[0];
    }

    /**
     * Gets the polygon.
     * 
     * @return the polygon.
     * @see edu.evvonia.sce.fx3d.PolygonProvider#getPolygon()
     */
    public Polygon getPolygon() {
        // The returned Polygon refers to the same arrays as this provider, not copies. They are
        // null unless the geometry is an IndexedFaceSet.
        Polygon polygon = new Polygon();
        polygon.vertex = polyV;
        polygon.normal = polyN;
        polygon.index = polyI;
        return polygon;
    }

    /**
     * Sets the polygon as a primitive.
     * 
     * @param polygon
     *            the structure stores polygon.
     * @see edu.evvonia.sce.fx3d.PolygonProvider#setPolygon(Polygon)
     */
    public void setPolygon(Polygon polygon) {
        // Unlike the other setPolygon, indices are copied without an offset, so they must already
        // refer to positions in the collected vertex list. Normals are added even in contour mode.
        for (int i = 0; i < polygon.vertex.length; i++)
            vertices.add(new Float(polygon.vertex[i]));
        for (int i = 0; i < polygon.normal.length; i++)
            normals.add(new Float(polygon.normal[i]));
        if (polygon.color != null)
            for (int i = 0; i < polygon.color.length; i++)
                colors.add(new Float(polygon.color[i]));
        for (int i = 0; i < polygon.index.length; i++)
            indices.add(new Integer(polygon.index[i]));
    }

    /**
     * Set the type of surface.
     * 
     * @param twoD
     *            indicates the surface is a contour.
     */
    public void setType(boolean twoD) {
        this.twoD = twoD;
    }

}
