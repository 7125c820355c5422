/*
 * Compiles a text colour expression into a JVM class at runtime and evaluates it per point. A
 * table-driven LR parser (yyparse) pulls tokens from yylex and calls reduce for each rule, which
 * emits stack code into FunctionCode objects collected in funcMap. When the whole expression is
 * reduced, finalProcess adds a "calculate" wrapper and builds the class bytes, and compile then
 * loads and instantiates them as an Evaluation. Callers set parameters, pattern and time span
 * first, then call compile, then calculate, which remaps time and, for implicit expressions,
 * interpolates the scalar result through the key/colour pattern.
 */
package edu.evvonia.sce.fx3d.processor.color;

import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.Parser;
import edu.evvonia.sce.fx3d.processor.Evaluation;
import edu.evvonia.sce.fx3d.processor.FunctionCode;
import edu.evvonia.sce.fx3d.processor.MemoryClassLoader;
import edu.evvonia.sce.fx3d.processor.ProcessorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Parser; one instance owns one generated class name and holds both the parser state
 * and the most recently compiled evaluator.
 */
public class analytical implements Parser {
    /**
     * Shared across all instances and incremented once per construction, so each instance gets its
     * own numeric suffix for the generated class name.
     */
    private static int classCounter = 0;
    /**
     * Generated class names are this prefix plus currentClassCounter, for example AnalyticalColor0
     * for the first instance built.
     */
    private static final String CLASS_PREFIX = "AnalyticalColor";

    /**
     * Recreated on every compile so the new class bytes are defined in a fresh loader.
     */
    private MemoryClassLoader classLoader = null;
    /**
     * Counts newline characters skipped by yylex, starting at 1 in compile, and is reported in
     * syntax error messages.
     */
    private int line = 0;
    /**
     * Lower-cased copy of the expression; yylex reads it from charPos onward.
     */
    private String source;
    /**
     * Instance of the generated class; calculate needs compile to have succeeded first or this is
     * null.
     */
    private Evaluation compiled = null;
    private int charPos = 0;

    /**
     * startTime and endTime map the caller's time argument onto the expression's time, see
     * calculate; the 0..1 defaults leave time unchanged.
     */
    private float startTime = 0;
    private float endTime = 1;
    /**
     * Copied into each FunctionCode when it is created, so setParameters only takes effect on a
     * later compile.
     */
    private float continuity = 0;

    /**
     * OTHER until the first variable or completed expression fixes it as IMPLICIT or PARAMETRIC;
     * mixing the two raises a parse error.
     */
    private FunctionType functionType = FunctionType.OTHER;

    /**
     * The function currently receiving emitted instructions; reduce appends to it and case 5 swaps
     * in a fresh one after each named parametric channel.
     */
    private FunctionCode code;
    /**
     * Class file bytes produced by finalProcess and handed to the class loader in compile.
     */
    private byte[] byteCode;
    /**
     * keys and colors are stored by reference and used only for implicit expressions, when
     * calculate interpolates the scalar result.
     */
    private float[] keys = null;
    private float[] colors = null;

    //###############################################################
    // parser state
    //###############################################################

    private static final int YYSTACKSIZE = 500;  //initial stack size

    /**
     * Set to 3 while recovering from a syntax error and counted down on each successful shift;
     * yyerror is only called when it is 0.
     */
    private int yyerrflag;

    /**
     * Lookahead token; a negative value means no token has been read yet and the next table lookup
     * must call yylex.
     */
    private int yychar;                //current input token number
    private int[] statestk = new int[YYSTACKSIZE];            //state stack
    private int stateptr;
    private int stateptrmax;           //highest index of stackptr
    private int statemax;              //state when highest index reached
    private String yytext;             //user variable to return contextual strings
    private Object yyval;              //used to return semantic vals from action routines
    private Object yylval;             //the 'lval' (result) I got from yylex()
    /**
     * Parallel to statestk: each shifted token or reduced rule pushes its semantic value here, and
     * reduce reads operands with val_peek.
     */
    private Object valstk[];
    private int valptr;
    private int yyn;                  //next next thing to do
    private int yym;
    private int yystate;              //current parsing state from state table
    private String yys;               //current token string
    /**
     * Maps method names (frep, parametric_r, parametric_g, parametric_b, calculate) to their
     * FunctionCode; it lives only for the duration of one compile.
     */
    private Map funcMap = null;


    /**
     * Resets the state pointer to empty and allocates a new value stack; called at the start of
     * every yyparse.
     */
    private final boolean init_stacks() {
        stateptr = -1;
        val_init();
        return true;
    }

    //push a state, doubling the stack when it is full
    private final void state_push(int state) {
        // Writing past the end throws, and the handler copies the stack into one twice the size
        // before storing, for example 500 slots become 1000.
        try {
            stateptr++;
            statestk[stateptr] = state;
        } catch (ArrayIndexOutOfBoundsException e) {
            int oldsize = statestk.length;
            int newsize = oldsize * 2;
            int[] newstack = new int[newsize];
            System.arraycopy(statestk, 0, newstack, 0, oldsize);
            statestk = newstack;
            statestk[stateptr] = state;
        }
    }

    /**
     * State stack helpers do no bounds checks of their own; the parser only pops and peeks states
     * it has pushed.
     */
    private final int state_pop() {
        return statestk[stateptr--];
    }

    /**
     * Used after a reduction to discard as many states as the rule has right-hand symbols.
     */
    private final void state_drop(int cnt) {
        stateptr -= cnt;
    }

    private final int state_peek(int relative) {
        return statestk[stateptr - relative];
    }

    //###############################################################
    // value stack manipulation
    //###############################################################

    private void val_init() {
        // Unlike the state stack this one has a fixed size of YYSTACKSIZE; val_push ignores pushes
        // once it is full.
        valstk = new Object[YYSTACKSIZE];
        yyval = null;
        yylval = null;
        valptr = -1;
    }

    private void val_push(Object val) {
        if (valptr >= YYSTACKSIZE - 1)
            return;
        valstk[++valptr] = val;
    }

    /**
     * On an empty stack this returns a new placeholder Object rather than throwing.
     */
    private Object val_pop() {
        if (valptr < 0)
            return new Object();
        return valstk[valptr--];
    }

    /**
     * If dropping cnt values would go below the bottom, the pointer is left unchanged.
     */
    private void val_drop(int cnt) {
        int ptr;
        ptr = valptr - cnt;
        if (ptr < 0)
            return;
        valptr = ptr;
    }

    /**
     * relative counts down from the top, so 0 is the newest value; below the bottom it returns
     * null.
     */
    private Object val_peek(int relative) {
        int ptr;
        ptr = valptr - relative;
        if (ptr < 0)
            return null;
        return valstk[ptr];
    }

    //###############################################################
    // parse tables
    //###############################################################

    static private final short YYFINAL = 16;
    /**
     * Token codes at or below 255 are single characters returned as their own code by yylex; NAME
     * and NUMBER are the multi-character tokens.
     */
    static private final short YYMAXTOKEN = 260;

    static private final short NAME = 257;
    static private final short NUMBER = 258;
    static private final short UPLUS = 259;
    static private final short UMINUS = 260;
    /**
     * Token number used when looking for a state that can shift the error token during recovery.
     */
    static private final short YYERRCODE = 256;
    /**
     * Indexed by rule number: the nonterminal each rule produces, used after a reduction to choose
     * the goto state.
     */
    static private final short[] yylhs = {-1,
            0, 0, 2, 2, 3, 4, 4, 4, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 6, 6, 5, 5, 5, 5, 5, 5, 5};

    /**
     * Indexed by rule number: how many symbols each rule pops from both stacks when reduced.
     */
    static private final short[] yylen = {2,
            1, 1, 2, 1, 4, 1, 1, 1, 1, 1,
            3, 3, 3, 3, 3, 3, 3, 3, 2, 2,
            4, 3, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Indexed by state: a nonzero entry is the rule to reduce without consulting the lookahead;
     * zero means look up the token in the shift and reduce tables.
     */
    static private final short[] yydefred = {
            0, 0, 9, 0, 0, 6, 7, 8, 0, 24,
            25, 26, 27, 28, 29, 30, 0, 0, 0, 4,
            0, 10, 0, 19, 20, 0, 0, 0, 0, 0,
            0, 0, 0, 3, 0, 0, 0, 11, 0, 0,
            0, 0, 0, 0, 16, 0, 21, 0, 5, 0};

    /**
     * Fallback goto state for each nonterminal when the yygindex lookup does not match.
     */
    static private final short[] yydgoto = {16,
            17, 18, 19, 20, 21, 36};

    /**
     * Per-state base offsets into yytable for shifts; the token number is added to the base and
     * the entry is valid only if yycheck at that slot equals the token.
     */
    static private final short[] yysindex = {
            -40, -38, 0, -33, -33, 0, 0, 0, -33, 0,
            0, 0, 0, 0, 0, 0, 0, 68, -73, 0,
            -57, 0, -33, 0, 0, -27, -33, -33, -33, -33,
            -33, -33, -33, 0, -33, 68, -12, 0, 74, 74,
            24, 24, -88, -88, 0, -21, 0, -33, 0, 68};

    /**
     * Per-state base offsets for reductions, checked against yycheck the same way as yysindex.
     */
    static private final short[] yyrindex = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 8, 13, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, -8, 0, 0, 31, 91,
            55, 64, 1, 9, 0, 0, 0, 0, 0, -7};

    /**
     * Per-nonterminal base offsets for goto lookups, to which the state uncovered by the reduction
     * is added.
     */
    static private final short[] yygindex = {0,
            143, 0, 5, 0, 0, 0};

    /**
     * Largest index the parser allows into yytable and yycheck.
     */
    static private final int YYTABLESIZE = 225;
    /**
     * Packed action and goto targets shared by all the offset tables above.
     */
    static private final short[] yytable = {
            8, 14, 22, 3, 34, 4, 32, 8, 1, 15,
            3, 26, 4, 2, 37, 30, 28, 26, 29, 0,
            31, 30, 28, 33, 29, 7, 31, 0, 0, 46,
            6, 17, 47, 23, 22, 0, 23, 22, 48, 14,
            0, 5, 14, 14, 14, 14, 14, 15, 14, 0,
            15, 15, 15, 15, 15, 12, 15, 0, 7, 0,
            14, 0, 0, 6, 13, 0, 30, 32, 15, 17,
            0, 31, 17, 32, 5, 17, 15, 12, 13, 14,
            9, 10, 11, 15, 12, 13, 14, 9, 10, 11,
            17, 18, 0, 12, 0, 0, 12, 27, 12, 12,
            12, 0, 13, 27, 0, 13, 26, 13, 13, 13,
            30, 28, 0, 29, 12, 31, 30, 28, 32, 29,
            0, 31, 0, 13, 0, 14, 0, 0, 0, 18,
            0, 0, 18, 15, 0, 18, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 23, 24, 0, 0,
            18, 25, 0, 0, 0, 17, 0, 0, 0, 0,
            0, 0, 32, 0, 0, 35, 0, 0, 32, 38,
            39, 40, 41, 42, 43, 44, 0, 45, 0, 12,
            0, 0, 0, 0, 0, 0, 0, 0, 13, 0,
            49, 0, 27, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 18, 0, 1, 2, 0,
            0, 0, 0, 0, 1, 2};

    /**
     * Guard table: an entry of yytable is used only when yycheck holds the token or state that was
     * added to the base offset.
     */
    static private final short[] yycheck = {
            40, 0, 40, 43, 61, 45, 94, 40, 0, 0,
            43, 38, 45, 0, 41, 42, 43, 38, 45, -1,
            47, 42, 43, 18, 45, 98, 47, -1, -1, 41,
            103, 0, 44, 41, 41, -1, 44, 44, 59, 38,
            -1, 114, 41, 42, 43, 44, 45, 38, 47, -1,
            41, 42, 43, 44, 45, 0, 47, -1, 98, -1,
            59, -1, -1, 103, 0, -1, 42, 94, 59, 38,
            -1, 47, 41, 94, 114, 44, 116, 117, 118, 119,
            120, 121, 122, 116, 117, 118, 119, 120, 121, 122,
            59, 0, -1, 38, -1, -1, 41, 124, 43, 44,
            45, -1, 38, 124, -1, 41, 38, 43, 44, 45,
            42, 43, -1, 45, 59, 47, 42, 43, 94, 45,
            -1, 47, -1, 59, -1, 124, -1, -1, -1, 38,
            -1, -1, 41, 124, -1, 44, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 3, 4, -1, -1,
            59, 8, -1, -1, -1, 124, -1, -1, -1, -1,
            -1, -1, 94, -1, -1, 22, -1, -1, 94, 26,
            27, 28, 29, 30, 31, 32, -1, 34, -1, 124,
            -1, -1, -1, -1, -1, -1, -1, -1, 124, -1,
            47, -1, 124, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 124, -1, 257, 258, -1,
            -1, -1, -1, -1, 257, 258};

    /**
     * This instance's suffix, fixed at construction, so recompiling the same instance reuses one
     * class name in a new loader.
     */
    private int currentClassCounter;

    /**
     * constructor initialize variable
     */
    public analytical() {

        this.currentClassCounter = classCounter++;
    }

    /**
     * return current parsing function type.<p>
     */
    public FunctionType getType() {
        // Reflects the last compile; reduce sets it while parsing.
        return functionType;
    }

    /**
     * sets the continuity value from the first parameter, or 0 if none is given.
     */
    public void setParameters(float[] params) {
        // An empty array resets continuity to 0.
        if (params.length > 0) continuity = params[0];
        else continuity = 0;
    }

    public void setPattern(float[] keys, float[] colors) {
        // The arrays are kept as given; later changes by the caller show up in calculate.
        this.keys = keys;
        this.colors = colors;
    }

    public void getPattern(float[][] pattern) {
        // Writes the stored references into the caller's array, which needs at least two slots.
        pattern[0] = keys;
        pattern[1] = colors;
    }

    public void setTimeSpan(float startTime, float endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Runs the LR loop until the input reduces to the start symbol at end of input; any syntax or
     * lexical error leaves through ParseException thrown by yyerror. Each iteration either shifts
     * a token (pushing a state and yylval) or reduces a rule, calling reduce and then pushing the
     * goto state with yyval.
     */
    private void yyparse() throws ParseException {

        // Allocate the state stacks
        init_stacks();

        yyerrflag = 0;
        yychar = -1;              //impossible char forces a read
        yystate = 0;            //initial state
        state_push(yystate);     //save it

        while (true) { // until parsing is done, either correctly, or w/error
            boolean doaction = true;
            // Loops while the state has no default reduction, reading a lookahead only when none
            // is pending; end of input is normalised to token 0.
            for (yyn = yydefred[yystate]; yyn == 0; yyn = yydefred[yystate]) {
                if (yychar < 0)     // we want a char?
                {
                    yychar = yylex();  // get next token
                    if (yychar < 0) yychar = 0;
                }
                yyn = yysindex[yystate];
                // Shift test: base plus token must stay in the table and be confirmed by yycheck.
                if ((yyn != 0) &&
                        ((yyn += yychar) >= 0) &&
                        (yyn <= YYTABLESIZE) &&
                        (yycheck[yyn] == yychar)) {
                    // shift the token
                    yystate = yytable[yyn];
                    state_push(yystate);
                    val_push(yylval);
                    // Marks the token consumed so the next lookup reads a new one.
                    yychar = -1;
                    if (yyerrflag > 0) --yyerrflag;
                    doaction = false;
                    break;
                }
                yyn = yyrindex[yystate];
                // Reduce test using the same base-plus-token scheme; on a hit yyn becomes the rule
                // number.
                if ((yyn != 0) &&
                        ((yyn += yychar) >= 0) &&
                        (yyn <= YYTABLESIZE) &&
                        (yycheck[yyn] == yychar)) {
                    yyn = yytable[yyn];
                    doaction = true;
                    break; // reduce
                }
                // yyerror throws, so a syntax error found here ends the parse with a
                // ParseException.
                if (yyerrflag == 0) {
                    yyerror("Syntax error");
                }
                if (yyerrflag < 3)
                {
                    yyerrflag = 3;
                    while (true)         //pop states until one can shift the error token
                    {
                        // Recovery scans down the state stack for a state that can shift
                        // YYERRCODE, popping one state and value per step.
                        yyn = yysindex[state_peek(0)];

                        if ((yyn != 0) && (yyn += YYERRCODE) >= 0 &&
                                (yyn <= YYTABLESIZE) && (yycheck[yyn] == YYERRCODE)) {
                            yystate = yytable[yyn];
                            state_push(yystate);

                            val_push(yylval);
                            doaction = false;

                            break;

                        }

                        state_pop();

                        val_pop();
                    }
                } else
                {
                    if (yychar == 0) {
                        yyerror("Error recovery fails");
                    }

                    // While still recovering, the offending token is discarded so parsing resumes
                    // with the next one.
                    yychar = -1;
                }
                yyn = yydefred[yystate];
            }
            if (doaction) {
                // yym is the rule's length; yyval starts as the rule's first symbol but reduce
                // always replaces it with its own result, null for rules that set none.
                yym = yylen[yyn];
                if (yym > 0) {
                    yyval = val_peek(yym - 1);
                }
                reduce(yyn);

                // Pops the rule's states, exposing the state the goto is taken from, then pops the
                // matching values.
                state_drop(yym);

                yystate = state_peek(0);

                val_drop(yym);

                yym = yylhs[yyn];

                // Reducing to the start symbol from state 0 means the whole expression is parsed;
                // the parser enters YYFINAL and accepts once the next token is end of input,
                // otherwise it keeps going.
                if (yystate == 0 && yym == 0) {
                    yystate = YYFINAL;
                    state_push(YYFINAL);

                    val_push(yyval);

                    if (yychar < 0) {
                        yychar = yylex();
                        if (yychar < 0) yychar = 0;
                    }
                    if (yychar == 0)
                    // end of input: accept
                    {
                        break;
                    }
                    continue;
                }
                yyn = yygindex[yym];
                // Goto lookup: the uncovered state is added to the nonterminal's base; if yycheck
                // does not confirm it, yydgoto supplies the state.
                if ((yyn != 0) && ((yyn += yystate) >= 0) && (yyn <= YYTABLESIZE) && (yycheck[yyn] == yystate)) {
                    yystate = yytable[yyn];
                } else {
                    yystate = yydgoto[yym];
                }
                state_push(yystate);
                val_push(yyval);
            }
        }
        return;
    }

    /**
     * yys holds the text of the last token read, and line the line it stands on.
     */
    private void yyerror(String error) throws ParseException {
        // yys holds the text of the last token read, and line the line it stands on.
        throw new ParseException(error + " at line " + (line) + " near " + yys);
    }

    /**
     * Returns the next token code and sets yylval: 0 at end of input, NUMBER with a Float, NAME
     * with the identifier text, a variable letter as its own character code, or any other
     * character as its code.
     */
    private int yylex() throws ParseException {

        yylval = null;

        /* lexical */
        int objectType = -1;
        String word = "";
        // Repeats only when nothing was recognised; each branch below sets objectType, so one pass
        // yields one token.
        while (objectType == -1)
        /* repeat while no object is detected */ {
            /* lexical: skip white spaces */
            while (charPos < source.length() &&
                    Character.isWhitespace(source.charAt(charPos)))
                if (source.charAt(charPos++) == '\n') line++;

            /* lexical: detect null terminator */
            if (charPos >= source.length()) {
                objectType = 0;
                continue;
            }

            /* lexical: detect numbers */
            if (Character.isDigit(source.charAt(charPos)) ||
                    source.charAt(charPos) == '.') {
                // Numbers start with a digit or '.', so word is never empty when a sign is met
                // below.
                objectType = NUMBER;

                char ch = source.charAt(charPos);
                while (Character.isDigit(ch) || ch == '.' || ch == 'e' ||
                        ch == '+' || ch == '-') {
                    // A sign continues the number only right after 'e': in "1.5e-3+x" the lexer
                    // reads 1.5e-3 and stops at '+'.
                    if (ch == '-' || ch == '+') {
                        if (word.charAt(word.length() - 1) != 'e') break;
                    }
                    word += ch;
                    charPos++;
                    if (charPos >= source.length()) break;
                    ch = source.charAt(charPos);
                }
                try {
                    // Text such as "1..2" or "2e" fails to parse as a Float and becomes a syntax
                    // error through yyerror.
                    yylval = new Float(word);
                } catch (NumberFormatException e) {
                    objectType = YYERRCODE;
                    yyerror("Number presentation error, caused by " + e.getMessage());
                }
                continue;
            }

            /* lexical: parse identifiers */
            if (Character.isJavaIdentifierStart(source.charAt(charPos))) {
                // The source was lower-cased in compile, so identifiers are matched
                // case-insensitively.
                objectType = NAME;
                word += source.charAt(charPos++);
                while (charPos < source.length() &&
                        Character.isJavaIdentifierPart(source.charAt(charPos)))
                    word += source.charAt(charPos++);

                // The single letters x, y, z, u, v, w, r, g, b and t are returned as their own
                // character code with no value, and the grammar decides their role.
                if (word.equals("x")) {
                    objectType = 'x';
                } else if (word.equals("y")) {
                    objectType = 'y';
                } else if (word.equals("z")) {
                    objectType = 'z';
                } else if (word.equals("u")) {
                    objectType = 'u';
                } else if (word.equals("v")) {
                    objectType = 'v';
                } else if (word.equals("w")) {
                    objectType = 'w';
                } else if (word.equals("r")) {
                    objectType = 'r';
                } else if (word.equals("g")) {
                    objectType = 'g';
                } else if (word.equals("b")) {
                    objectType = 'b';
                } else if (word.equals("t")) {
                    objectType = 't';
                } else if (word.equals("pi")) {
                    // pi is not a variable: it becomes a NUMBER token whose value is Math.PI
                    // narrowed to float.
                    objectType = NUMBER;
                    yylval = new Float(Math.PI);
                } else {
                    objectType = NAME;
                    yylval = word;
                }
            } else {
                /* lexical: other symbol */
                objectType = source.charAt(charPos);
                // Any other character is a one-character token; break leaves the loop without
                // another whitespace pass.
                word += source.charAt(charPos++);
                break;
            }
        }
        // Kept for error messages only.
        yys = word;
        return objectType;
    }

    //########## USER-SUPPLIED ACTIONS ##########

    private void reduce(int yyn) throws ParseException {
        // Semantic actions keyed by rule number; operand values come from val_peek, where 0 is the
        // rightmost symbol of the rule, and the result in par becomes yyval.
        Object par = null;
        switch (yyn) {
            // Completion of an implicit expression: the code built so far becomes method frep, and
            // finalProcess builds the class before the parser accepts.
            case 1:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.IMPLICIT;
                if (functionType != FunctionType.IMPLICIT)
                    yyerror("Mixed parametric and F-Rep");

                code.name = "frep";                // Name method
                code.emitOperator(FunctionCode.RETURN_VALUE);
                funcMap.put(code.name, code);        // Submit code

                finalProcess();
                break;
            }
            // Completion of a parametric expression: the channel methods were already registered
            // by case 5, so only finalProcess remains.
            case 2:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.PARAMETRIC;
                if (functionType != FunctionType.PARAMETRIC)
                    yyerror("Mixed parametric and F-Rep");

                finalProcess();
                break;
            }
            case 5:
            {
                // The channel name produced by case 6, 7 or 8 sits three values below the top, at
                // the start of this four-symbol rule.
                String str = (String) val_peek(3);

                code.name = str;
                code.emitOperator(FunctionCode.RETURN_VALUE);
                funcMap.put(code.name, code);

                // Each named channel gets its own method, so a fresh FunctionCode with parameters
                // u, v, w, t is started for the next one.
                code = new FunctionCode("other");
                code.continuity = continuity;
                code.params.add("u");
                code.params.add("v");
                code.params.add("w");
                code.params.add("t");
                code.localVarCount = 4;
                break;
            }
            // Cases 6 to 8 pass a method name up as a value; case 5 uses it to name the finished
            // channel code.
            case 6:
            {
                par = "parametric_r";
                break;
            }
            case 7:
            {
                par = "parametric_g";
                break;
            }
            case 8:
            {
                par = "parametric_b";
                break;
            }
            case 9:
            {
                // Constant operand: the Float that yylex stored for the NUMBER token.
                float d = ((Float) val_peek(0)).floatValue();

                code.emitLoad(d);
                break;
            }
            case 10:
            {
                // Variable operand: the slot index produced by cases 24 to 30.
                int p = ((Integer) val_peek(0)).intValue();

                code.emitLoadVariable(p);
                break;
            }
            // Operators are emitted after both operands, giving stack order: "x+2" emits load slot
            // 0, load 2, then PLUS.
            case 12:
            {
                code.emitOperator(FunctionCode.PLUS);
                break;
            }
            case 13:
            {
                code.emitOperator(FunctionCode.MINUS);
                break;
            }
            case 14:
            {
                code.emitOperator(FunctionCode.MULTIPLY);
                break;
            }
            case 15:
            {
                code.emitOperator(FunctionCode.DIVISION);
                break;
            }
            case 16:
            {
                code.emitOperator(FunctionCode.POWER);
                break;
            }
            case 17:
            {
                code.emitOperator(FunctionCode.INTERSECTION);
                break;
            }
            case 18:
            {
                code.emitOperator(FunctionCode.UNION);
                break;
            }
            case 20:
            {
                code.emitOperator(FunctionCode.NEGATIVE);
                break;
            }
            case 21:
            {
                // The argument count from cases 22 and 23 is one value below the top and the
                // function name three below; all argument code has already been emitted.
                int p = ((Integer) val_peek(1)).intValue();
                String s = (String) val_peek(3);

                code.emitCall(s, p);
                break;
            }
            case 22:
            {
                // Counts call arguments: case 23 starts at 1 and each further comma adds one, so
                // f(a,b,c) yields 3.
                par = new Integer(((Integer) val_peek(2)).intValue() + 1);
                break;
            }
            case 23:
            {
                par = new Integer(1);    // First parameter
                break;
            }
            // Cases 24 to 26 are implicit coordinates in slots 0 to 2; the first one met fixes the
            // expression type as IMPLICIT.
            case 24:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.IMPLICIT;
                if (functionType != FunctionType.IMPLICIT)
                    yyerror("Mixed parametric and F-Rep");

                par = new Integer(0);
                break;
            }
            case 25:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.IMPLICIT;
                if (functionType != FunctionType.IMPLICIT)
                    yyerror("Mixed parametric and F-Rep");

                par = new Integer(1);
                break;
            }
            case 26:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.IMPLICIT;
                if (functionType != FunctionType.IMPLICIT)
                    yyerror("Mixed parametric and F-Rep");

                par = new Integer(2);
                break;
            }
            // Cases 27 to 29 give the same slots 0 to 2 but fix the type as PARAMETRIC, so mixing
            // them with cases 24 to 26 is rejected.
            case 27:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.PARAMETRIC;
                if (functionType != FunctionType.PARAMETRIC)
                    yyerror("Mixed parametric and F-Rep");

                par = new Integer(0);
                break;
            }
            case 28:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.PARAMETRIC;
                if (functionType != FunctionType.PARAMETRIC)
                    yyerror("Mixed parametric and F-Rep");

                par = new Integer(1);
                break;
            }
            case 29:
            {
                if (functionType == FunctionType.OTHER)
                    functionType = FunctionType.PARAMETRIC;
                if (functionType != FunctionType.PARAMETRIC)
                    yyerror("Mixed parametric and F-Rep");

                par = new Integer(2);
                break;
            }
            case 30:
            {
                // Slot 3, which both parameter lists name t, is allowed in either expression type.
                par = new Integer(3);
                break;
            }
        }
        yyval = par;
    }

    /**
     * Builds the calculate(float[] args, float[] results) wrapper that forwards args[0..3] to the
     * generated method or methods, stores their results, and asks ProcessorHelper to assemble the
     * class from funcMap and the constant pool.
     */
    private void finalProcess() throws ParseException {
        Map constantPool = new HashMap();
        FunctionCode wrapper = new FunctionCode("calculate");
        // Must match the name compile registers with the class loader.
        String className = CLASS_PREFIX + currentClassCounter;

        wrapper.methodDescription = "([F[F)V";

        funcMap.put(wrapper.name, wrapper);
        // Local slots: 0 is the instance, 1 the args array, 2 the results array.
        wrapper.params.add("this");
        wrapper.params.add("args");
        wrapper.params.add("results");
        wrapper.localVarCount = 3;
        // The deepest point holds the results array and its index, three loaded arguments, and the
        // args array plus index while loading the fourth, which is 7 entries.
        wrapper.maxStack = 7;

        if (functionType == FunctionType.IMPLICIT) {
            // Registering the method reference yields its constant-pool index, which invokestatic
            // encodes as two big-endian bytes, for example 0x0123 becomes 0x01, 0x23.
            ProcessorHelper.addMethod(constantPool,
                    "M" + className + "|frep|(FFFF)F");
            int index = ((Integer) constantPool.get(
                    "M" + className + "|frep|(FFFF)F")).intValue();

            wrapper.byteCode = new byte[]{
                    0x2c, 0x03,                // results, index 0
                    0x2b, 0x03, 0x30,        // args[0]
                    0x2b, 0x04, 0x30,        // args[1]
                    0x2b, 0x05, 0x30,        // args[2]
                    0x2b, 0x06, 0x30,        // args[3]
                    (byte) 0xb8,                // and call frep.
                    (byte) (index >> 8), (byte) (index & 0xff),
                    0x51,                         // store the answer
                    (byte) 0xb1,                // and return
            };
        } else {
            // Parametric wrapper: one block per colour channel, each loading the results array and
            // an index, pushing either the channel call's result or the missing-channel default,
            // then storing.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byteOut.write(0x2c);
            byteOut.write(0x03);
            // A channel the expression never defined is not in funcMap, so no method reference is
            // added for it.
            if (funcMap.containsKey("parametric_r")) {
                ProcessorHelper.addMethod(constantPool,
                        "M" + className + "|parametric_r|(FFFF)F");
                int index = ((Integer) constantPool.get(
                        "M" + className + "|parametric_r|(FFFF)F")).intValue();
                writeInvoke(byteOut, index);
            } else byteOut.write(0x0b);        // return black if not exist
            byteOut.write(0x51);         // store the answer

            byteOut.write(0x2c);
            byteOut.write(0x04);
            if (funcMap.containsKey("parametric_g")) {
                ProcessorHelper.addMethod(constantPool,
                        "M" + className + "|parametric_g|(FFFF)F");
                int index = ((Integer) constantPool.get(
                        "M" + className + "|parametric_g|(FFFF)F")).intValue();
                writeInvoke(byteOut, index);
            } else byteOut.write(0x0b);        // return black if not exist
            byteOut.write(0x51);         // store the answer

            byteOut.write(0x2c);
            byteOut.write(0x05);
            if (funcMap.containsKey("parametric_b")) {
                ProcessorHelper.addMethod(constantPool,
                        "M" + className + "|parametric_b|(FFFF)F");
                int index = ((Integer) constantPool.get(
                        "M" + className + "|parametric_b|(FFFF)F")).intValue();
                writeInvoke(byteOut, index);
            } else byteOut.write(0x0b);        // return black if not exist
            byteOut.write(0x51);         // store the answer

            // After the third channel is stored the wrapper returns void.
            byteOut.write(0xb1);         // and return

            wrapper.byteCode = byteOut.toByteArray();
        }

        // Each method in funcMap, including the wrapper, goes into one class named className.
        byteCode = ProcessorHelper.createClass(className,
                funcMap, constantPool);
    }

    /**
     * Appends the four argument loads and the invokestatic with the two-byte index; the
     * IOException declared by write(byte[]) is caught.
     */
    private void writeInvoke(ByteArrayOutputStream byteOut, int index) {
        try {
            byteOut.write(new byte[]{
                    0x2b, 0x03, 0x30,                         // args[0]
                    0x2b, 0x04, 0x30,                         // args[1]
                    0x2b, 0x05, 0x30,                         // args[2]
                    0x2b, 0x06, 0x30,                         // args[3]
                    (byte) 0xb8,                                // and call the method
                    (byte) (index >> 8), (byte) (index & 0xff)
            });
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * calculate colour information of a point
     *
     * @param args    point location and animation time
     * @param results rgb result
     */
    public void calculate(float[] args, float[] results) {
        // Time conversion
        float save = args[3];
        // Maps the caller's time onto the span: with startTime 2 and endTime 4, a time of 0.5
        // becomes 0.5 * 2 + 2 = 3; args needs at least four entries.
        args[3] = ((save * (endTime - startTime)) + startTime);
        compiled.calculate(args, results);
        // Restores the caller's array so repeated calls see the original time.
        args[3] = save;

        // Implicit expressions yield a single value in results[0], which interpolateColor maps
        // through the stored keys and colours into results; parametric results are left as
        // computed.
        if (functionType == FunctionType.IMPLICIT) {
            ProcessorHelper.interpolateColor(results[0],
                    results, keys, colors);
        }
    }

    /**
     * Compiles a colour expression, either implicit or parametric, into a
     * class that is loaded and used for evaluation.
     *
     * @param source The expression of the function to compile
     * @throws ParseException if malformed expressions are encountered or the
     *                        compiled class cannot be loaded.
     */
    public void compile(String source) throws ParseException {
        functionType = FunctionType.OTHER;
        // Lower-casing with Locale.ROOT keeps case folding independent of the default locale.
        this.source = source.toLowerCase(Locale.ROOT);
        line = 1;
        charPos = 0;
        // The implicit expression is written against x, y, z, t in slots 0 to 3, matching the
        // variable indices used by reduce.
        code = new FunctionCode("other");
        code.continuity = continuity;
        code.params.add("x");
        code.params.add("y");
        code.params.add("z");
        code.params.add("t");
        code.localVarCount = 4;

        // The previous evaluator and loader are released before the new compile.
        byteCode = null;
        compiled = null;
        classLoader = null;

        // Free unused memory
        long memory;
        // Requests garbage collection repeatedly as long as each pass increases free memory.
        do {
            memory = Runtime.getRuntime().freeMemory();
            System.gc();
        } while (memory < Runtime.getRuntime().freeMemory());

        // Parented to Evaluation's loader so the generated class can resolve the Evaluation type
        // it is cast to.
        classLoader = new MemoryClassLoader(Evaluation.class.getClassLoader());

        funcMap = new HashMap();

        // On success finalProcess has filled byteCode; on error a ParseException leaves compiled
        // null.
        yyparse();
        classLoader.addClass(CLASS_PREFIX + currentClassCounter, byteCode);
        // Parse-time state is dropped once the class bytes exist.
        code = null;
        funcMap = null;

        try {
            // Loading or instantiating failures are wrapped in ParseException so callers handle
            // one exception type.
            compiled = (Evaluation)
                    classLoader.loadClass(CLASS_PREFIX + currentClassCounter).newInstance();
        } catch (Exception e) {
            throw new ParseException("Compiled class cannot be loaded, caused by "
                    + e.toString());
        }
    }

    /**
     * Return the number of output values.
     *
     * @return 3, for the red, green and blue components.
     */
    public int getOutputCount() {
        // Both expression types yield red, green and blue.
        return 3;
    }

}
