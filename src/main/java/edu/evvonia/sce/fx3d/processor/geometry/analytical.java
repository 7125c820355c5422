package edu.evvonia.sce.fx3d.processor.geometry;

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

public class analytical implements Parser {
    /**
     * This is shared by all instances, and each constructor takes the next value, so instances get
     * distinct generated class names such as AnalyticalGeometry0 and AnalyticalGeometry1.
     */
    private static int classCounter = 0;
    private static final String CLASS_PREFIX = "AnalyticalGeometry";

    /**
     * This is fixed for the life of the instance and names the generated class on every compile.
     */
    private int currentClassCounter;

    private MemoryClassLoader classLoader = null;

    /**
     * Current line. Used in error message generation.
     */
    private int line = 0;

    /**
     * Source of the formula.
     */
    private String source;

    /**
     * Final calculation
     */
    private Evaluation compiled = null;

    /**
     * The character location that is done in parsing.
     */
    private int charPos = 0;

    /**
     * Time span
     */
    private float startTime = 0.0f;
    /**
     * The default span 0..1 leaves the time argument unchanged in calculate.
     */
    private float endTime = 1.0f;

    /**
     * Continuity passed to the generated functions.
     */
    private float continuity = 0.0f;

    /**
     * Type of the function. Either frep or parametric.
     */
    private FunctionType functionType = FunctionType.OTHER;

    private FunctionCode code; // Current parsing code

    /**
     * This holds the class file bytes produced by finalProcess and handed to the class loader.
     */
    private byte[] byteCode; // Final code to compile

    /***************************************************************************
     * START OF YACC SECTIONS. YOU MUST NOT DIRECTLY CHANGE ANYTHING BELOW THIS
     * COMMENT.
     **************************************************************************/

    // Error recovery flag.
    private int yyerrflag;

    // Current lookahead token. -1 indicates no current lookahead token.
    private int yychar;

    // State stack for parsing, and the pointers.
    private static final int YYSTACKSIZE = 500; // YYSTACKSIZE in yacc
    private int[] statestk = new int[YYSTACKSIZE];
    private int stateptr;
    private int stateptrmax;
    private int statemax; // State number of the max stack

    // Name of a token. Unused.
    private String yytext;

    // Value of a token. Only initialized for lexer feed.
    private Object yyval, yylval;

    // Parsing stack, indited by pointers.
    private Object[] valstk;
    private int valptr;

    // Parsing value forwarders. yyn = reduction being reduced.
    private int yyn;
    private int yym;
    private int yystate; // Current state on parsing stack

    // Current feed to lexer (for error message)
    private String yys;

    /*
     * Static parser tables and token codes. Single characters are used as
     * their own token codes.
     */

    // Token definitions
    private static final short NAME = 257; // (%token)
    /**
     * Token codes start above 256 so they cannot collide with single-character tokens.
     */
    private static final short NUMBER = 258; // (%token)

    // Other definitions
    private static final short UPLUS = 259; // (%token)
    private static final short UMINUS = 260; // (%token)

    // Error token
    private static final short YYERRCODE = 256; // (%token)

    /**
     * This table and yylen are indexed by rule number, as are the cases of reduce. Rule 0 is the
     * accept rule.
     */
    private static final short[] yylhs = { -1, 0, 0, 2, 2, 3, 4, 4, 4, 1,
                                           1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                                           1, 1, 6, 6, 5, 5, 5, 5, 5, 5,
                                           5 };
    private static final short[] yylen = { 2, 1, 1, 2, 1, 4, 1, 1, 1, 1, 1, 3,
                                           3, 3, 3, 3, 3, 3, 3, 2, 2, 4, 3, 1,
                                           1, 1, 1, 1, 1, 1, 1 };
    private static final short[] yydefred = { 0, 0, 9, 0, 0, 0, 0, 0,
                                              0, 27, 28, 29, 30, 0, 0, 0,
                                              4, 0, 10, 0, 24, 25, 26, 19,
                                              20, 0, 0, 0, 0, 0, 0, 0,
                                              0, 6, 7, 8, 3, 0, 0, 0,
                                              11, 0, 0, 0, 0, 0, 0, 16,
                                              0, 21, 0, 5, 0 };
    private static final short[] yydgoto = { 13, 14, 15, 16, 17, 18, 39 };
    private static final short[] yysindex = { -40, -38, 0, -33, -33, 0, 0, 0,
                                              -33, 0, 0, 0, 0, 0, 99, -93,
                                              0, -57, 0, -33, 0, 0, 0, 0,
                                              0, -23, -33, -33, -33, -33, -33, -33,
                                              -33, 0, 0, 0, 0, -33, 99, -28,
                                              0, 145, 145, -36, -36, -86, -86, 0,
                                              139, 0, -33, 0, 99 };
    private static final short[] yyrindex = { 0, 0, 0, 0, 0, 55, 61, 67,
                                              0, 0, 0, 0, 0, 0, 21, 25,
                                              0, 0, 0, 0, 0, 0, 0, 0,
                                              0, 0, 0, 0, 0, 0, 0, 0,
                                              0, 0, 0, 0, 0, 0, -27, 0,
                                              0, 121, 130, 91, 113, 1, 9, 0,
                                              0, 0, 0, 0, -18 };
    private static final short[] yygindex = { 0, 238, 0, 15, 0, 0, 0 };
    /**
     * This is the last valid index, not a length. yytable and yycheck hold 289 entries (0 to 288),
     * which is why the bounds checks use <=.
     */
    private static final int YYTABLESIZE = 288;
    private static final short[] yytable = { 8, 14, 19, 3, 37, 4, 30, 8,
                                             32, 15, 3, 31, 4, 49, 23, 26,
                                             50, 23, 40, 30, 28, 1, 29, 22,
                                             31, 2, 22, 33, 34, 35, 36, 0,
                                             0, 0, 0, 0, 0, 0, 0, 14,
                                             0, 0, 14, 14, 14, 14, 14, 15,
                                             14, 0, 15, 15, 15, 15, 15, 24,
                                             15, 0, 32, 0, 14, 25, 0, 0,
                                             0, 0, 0, 26, 15, 0, 0, 32,
                                             0, 0, 0, 0, 12, 9, 10, 11,
                                             5, 6, 7, 12, 9, 10, 11, 20,
                                             21, 22, 0, 12, 0, 24, 0, 0,
                                             0, 24, 24, 25, 24, 27, 24, 25,
                                             25, 26, 25, 0, 25, 26, 26, 0,
                                             26, 13, 26, 0, 6, 0, 0, 0,
                                             0, 17, 7, 0, 0, 14, 0, 0,
                                             8, 12, 18, 0, 12, 15, 12, 12,
                                             12, 26, 0, 0, 0, 30, 28, 0,
                                             29, 0, 31, 0, 0, 24, 12, 13,
                                             0, 0, 13, 25, 13, 13, 13, 17,
                                             0, 26, 17, 0, 0, 17, 0, 0,
                                             18, 0, 0, 18, 13, 0, 18, 0,
                                             0, 26, 0, 24, 17, 30, 28, 0,
                                             29, 25, 31, 30, 28, 18, 29, 26,
                                             31, 32, 0, 0, 0, 0, 51, 0,
                                             0, 0, 0, 0, 0, 0, 0, 0,
                                             0, 0, 0, 0, 0, 0, 0, 12,
                                             0, 1, 2, 0, 0, 0, 0, 27,
                                             1, 2, 0, 0, 0, 0, 0, 0,
                                             0, 32, 0, 0, 0, 13, 0, 32,
                                             0, 23, 24, 0, 0, 17, 25, 0,
                                             0, 0, 0, 0, 0, 0, 18, 0,
                                             0, 38, 0, 0, 0, 0, 0, 27,
                                             41, 42, 43, 44, 45, 46, 47, 0,
                                             0, 0, 0, 48, 0, 0, 0, 0,
                                             0, 0, 0, 0, 0, 0, 0, 0,
                                             52 };
    private static final short[] yycheck = { 40, 0, 40, 43, 61, 45, 42, 40,
                                             94, 0, 43, 47, 45, 41, 41, 38,
                                             44, 44, 41, 42, 43, 0, 45, 41,
                                             47, 0, 44, 120, 121, 122, 15, -1,
                                             -1, -1, -1, -1, -1, -1, -1, 38,
                                             -1, -1, 41, 42, 43, 44, 45, 38,
                                             47, -1, 41, 42, 43, 44, 45, 0,
                                             47, -1, 94, -1, 59, 0, -1, -1,
                                             -1, -1, -1, 0, 59, -1, -1, 94,
                                             -1, -1, -1, -1, 116, 117, 118, 119,
                                             120, 121, 122, 116, 117, 118, 119, 120,
                                             121, 122, -1, 0, -1, 38, -1, -1,
                                             -1, 42, 43, 38, 45, 124, 47, 42,
                                             43, 38, 45, -1, 47, 42, 43, -1,
                                             45, 0, 47, -1, 61, -1, -1, -1,
                                             -1, 0, 61, -1, -1, 124, -1, -1,
                                             61, 38, 0, -1, 41, 124, 43, 44,
                                             45, 38, -1, -1, -1, 42, 43, -1,
                                             45, -1, 47, -1, -1, 94, 59, 38,
                                             -1, -1, 41, 94, 43, 44, 45, 38,
                                             -1, 94, 41, -1, -1, 44, -1, -1,
                                             38, -1, -1, 41, 59, -1, 44, -1,
                                             -1, 38, -1, 124, 59, 42, 43, -1,
                                             45, 124, 47, 42, 43, 59, 45, 124,
                                             47, 94, -1, -1, -1, -1, 59, -1,
                                             -1, -1, -1, -1, -1, -1, -1, -1,
                                             -1, -1, -1, -1, -1, -1, -1, 124,
                                             -1, 257, 258, -1, -1, -1, -1, 124,
                                             257, 258, -1, -1, -1, -1, -1, -1,
                                             -1, 94, -1, -1, -1, 124, -1, 94,
                                             -1, 3, 4, -1, -1, 124, 8, -1,
                                             -1, -1, -1, -1, -1, -1, 124, -1,
                                             -1, 19, -1, -1, -1, -1, -1, 124,
                                             26, 27, 28, 29, 30, 31, 32, -1,
                                             -1, -1, -1, 37, -1, -1, -1, -1,
                                             -1, -1, -1, -1, -1, -1, -1, -1,
                                             50 };
    /**
     * This is the accepting state pushed after the start symbol is reduced.
     */
    private static final short YYFINAL = 13;
    private static final short YYMAXTOKEN = 260;

    /**
     * Constructor. Each instance gets its own class number for the generated
     * class.
     */
    public analytical() {
        /*
         * Initialize class counter
         */
        currentClassCounter = classCounter++;
    }

    /**
     * state_push:
     * <p>
     * This method will push a value onto the state stack.
     * </p>
     * 
     * @param val
     *            Value to push onto the state stack.
     */
    private final void state_push(int val) {
        // The pointer is advanced before the store, so on overflow it already points one past the
        // old end. The store is repeated after the array has doubled, for example from 500 to 1000
        // entries.
        try {
            stateptr++;
            statestk[stateptr] = val;
        } catch (ArrayIndexOutOfBoundsException e) {
            int oldsize = statestk.length;
            int newsize = oldsize * 2;
            int[] newstack = new int[newsize];
            System.arraycopy(statestk, 0, newstack, 0, oldsize);
            statestk = newstack;
            statestk[stateptr] = val;
        }
    }

    /**
     * state_pop:
     * <p>
     * This method will pop a value out of the state stack.
     * </p>
     * 
     * @return Value popped.
     */
    private final int state_pop() {
        return statestk[stateptr--];
    }

    /**
     * state_drop:
     * <p>
     * This method will drop a certain number of values from the state stack.
     * </p>
     * 
     * @param cnt
     *            Number of items to drop.
     */
    private final void state_drop(int cnt) {
        stateptr -= cnt;
    }

    /**
     * state_peek:
     * <p>
     * This method will peek at a value on the state stack.
     * </p>
     * 
     * @param relative
     *            Position from the first item to retrieve.
     * @return The item.
     */
    private final int state_peek(int relative) {
        return statestk[stateptr - relative];
    }

    /**
     * init_stacks:
     * <p>
     * This method will initialize the state and value stacks.
     * </p>
     * 
     * @return Returns true if initialization was successful.
     */
    private final boolean init_stacks() {
        stateptr = -1;
        val_init();
        return true;
    }

    private void val_init() {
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

    private Object val_pop() {
        // An empty stack yields a placeholder object instead of throwing.
        if (valptr < 0)
            return new Object();
        return valstk[valptr--];
    }

    private void val_drop(int cnt) {
        int ptr;
        ptr = valptr - cnt;
        // A drop below the bottom leaves the pointer unchanged.
        if (ptr < 0)
            return;
        valptr = ptr;
    }

    private Object val_peek(int relative) {
        int ptr;
        ptr = valptr - relative;
        // A position below the bottom yields null.
        if (ptr < 0)
            return null;
        return valstk[ptr];
    }

    private void yyparse() throws ParseException {
        boolean doaction;
        init_stacks();
        yyerrflag = 0;
        yychar = -1;
        yystate = 0;
        state_push(yystate);

        loop: for (;;) {
            doaction = true;
            // A nonzero yydefred entry is a default reduction taken without reading a lookahead
            // token.
            yyn = yydefred[yystate];
            while (yyn == 0) {
                if (yychar < 0) {
                    // A negative token from the lexer is treated as end of input, 0.
                    if ((yychar = yylex()) < 0) yychar = 0;
                }

                {
                    yyn = yysindex[yystate];
                    // The packed tables are looked up as base + token, and the entry counts only
                    // if yycheck at that index holds the same token. For example, in state 0
                    // yysindex is -40, and '(' (40) gives index 0; yycheck[0] is 40, so the parser
                    // shifts to yytable[0] = 8.
                    if ((yyn != 0) && ((yyn += yychar) >= 0)
                            && (yyn <= YYTABLESIZE) && (yycheck[yyn] == yychar)) {

                        yystate = yytable[yyn];
                        state_push(yystate);
                        val_push(yylval);
                        yychar = -1;
                        // Each successful shift counts down the error flag, so three shifts end
                        // error recovery.
                        if (yyerrflag > 0) --yyerrflag;

                        doaction = false;
                        break;
                    }
                }

                {
                    yyn = yyrindex[yystate];
                    if ((yyn != 0) && ((yyn += yychar) >= 0)
                            && (yyn <= YYTABLESIZE) && (yycheck[yyn] == yychar)) {
                        yyn = yytable[yyn];
                        doaction = true;
                        break;
                    }
                }

                // yyerror always throws, so the first syntax error ends the parse with a
                // ParseException and the recovery code below is never reached from here.
                if (yyerrflag == 0) yyerror("Syntax error");

                if (yyerrflag < 3) {
                    yyerrflag = 3;
                    for (;;) {
                        yyn = yysindex[state_peek(0)];
                        if ((yyn != 0) && ((yyn += YYERRCODE) >= 0)
                                && (yyn <= YYTABLESIZE)
                                && (yycheck[yyn] == YYERRCODE)) {
                            yystate = yytable[yyn];
                            state_push(yystate);
                            val_push(yylval);
                            doaction = false;
                            break;
                        }

                        state_pop();
                        val_pop();
                    }
                } else {// (yyerrflag >= 3)
                    if (yychar == 0) yyerror("Error recovery fails");
                    yychar = -1;
                }
                yyn = yydefred[yystate];
            }

            if (doaction) {
                yym = yylen[yyn];
                // This default is overwritten by reduce, which always assigns yyval, so only the
                // values set inside reduce reach the stack.
                if (yym > 0) yyval = val_peek(yym - 1);
                // Reduce must run before the stacks are dropped, because its cases read the
                // right-hand side values through val_peek. For example, rule 21 reads the function
                // name at depth 3 and the argument count at depth 1.
                reduce(yyn);
                state_drop(yym);
                yystate = state_peek(0);
                val_drop(yym);
                yym = yylhs[yyn];
                // State 0 with left-hand side 0 means the start symbol was reduced. The parse is
                // accepted once the next token is end of input (0).
                if ((yystate == 0) && (yym == 0)) {
                    yystate = YYFINAL;
                    state_push(YYFINAL);
                    val_push(yyval);
                    if (yychar < 0) {
                        if ((yychar = yylex()) < 0) yychar = 0;
                    }
                    if (yychar == 0) break loop;
                } else {
                    {
                        // Goto lookup uses the same base + state scheme and falls back to the
                        // default state in yydgoto when yycheck does not match.
                        yyn = yygindex[yym];
                        if ((yyn != 0) && ((yyn += yystate) >= 0)
                                && (yyn <= YYTABLESIZE)
                                && (yycheck[yyn] == yystate)) {
                            yystate = yytable[yyn];
                        } else {
                            yystate = yydgoto[yym];
                        }
                    }
                    state_push(yystate);
                    val_push(yyval);
                    continue loop;
                }
            }
        }
    }

    /**
     * Generates error message during parsings. The message contains the
     * current line and the token near which the error occurred.
     * 
     * @param error
     *            Fitted error message.
     * @throws ParseException
     *             Always thrown. Will not return.
     */
    private void yyerror(String error) throws ParseException {
        // Always throw a parse exception.
        throw new ParseException(error + " at line " + line + " near " + yys);
    }

    /***************************************************************************
     * Lexical Analyzer *
     **************************************************************************/

    /**
     * Lexical analyzer of the function. It will strip out the token. Numbers,
     * the variables x, y, z, u, v, w, r, g, b, t and the constant pi are
     * recognized; every other identifier is returned as a function name, and
     * any other character as its own token.
     * 
     * @return Token (0 at the end of the source).
     */
    private int yylex() throws ParseException {
        // Reset lexical value
        yylval = null;

        // Token being asked
        String word = "";
        // -1 means no token found yet. 0 is end of input, and any other value is a token code.
        int objectType = -1;

        while (objectType == -1) {
            // Skip all the whitespaces
            while (charPos < source.length()
                    && Character.isWhitespace(source.charAt(charPos)))
                if (source.charAt(charPos++) == '\n') line++;

            // Do we reach the last character?
            if (charPos >= source.length()) {
                objectType = 0;
                continue;
            }

            // Check what is in it. Is it a number?
            if (Character.isDigit(source.charAt(charPos))
                    || source.charAt(charPos) == '.') {
                // Yes it is a number!
                objectType = NUMBER;
                char ch = source.charAt(charPos);
                // A sign belongs to the number only directly after 'e', so "1e-3+x" scans "1e-3"
                // and stops at '+', and "2-x" stops at '-'. Since the source is lowercased, 'E' is
                // handled too.
                while (Character.isDigit(ch) || ch == '.' || ch == 'e'
                        || ch == '+' || ch == '-') {
                    if (ch == '-' || ch == '+') {
                        // It is either the exponential thing or end of numbers.
                        // Decide.
                        if (word.charAt(word.length() - 1) != 'e') break;
                    }

                    // OK we can append.
                    word += ch;
                    charPos++;
                    if (charPos >= source.length()) break;

                    ch = source.charAt(charPos);
                }

                //Test to see if it is a number, save to object if so
                try {
                    // Text such as "." or "2e" fails here and becomes a ParseException through
                    // yyerror.
                    yylval = Float.valueOf(word);
                } catch (NumberFormatException e) {
                	objectType = YYERRCODE;
                	yyerror("Number presentation error, caused by " +
                			e.getMessage());
                }
            } else if (Character.isJavaIdentifierStart(source
                    .charAt(charPos))) {
                // Or a valid identifier?
                word += source.charAt(charPos++);

                // Since compile lowercases the source, "X" and "Pi" match the reserved names
                // below.
                while (charPos < source.length()
                        && Character
                                .isJavaIdentifierPart(source.charAt(charPos)))
                    word += source.charAt(charPos++);

                // Now if we have a valid identifier, we assume it is a function
                // except the following:

                if (word.equals("x")) {
                    // It is a reserved variable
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
                    objectType = NUMBER;
                    yylval = new Float(Math.PI);                    
                } else {
                    // It is a function name.
                    objectType = NAME;
                    // Any other identifier is taken as a function name, and its text is the token
                    // value read by rule 21.
                    yylval = word;
                }
            } else {
                // Simply return the thing it is.
                objectType = source.charAt(charPos);
                word += source.charAt(charPos++);
                break;
            }
        }

        // Update things
        yys = word;
        return objectType;
    }

    /***************************************************************************
     * Reduction *
     **************************************************************************/

    /**
     * Performs the action of the grammar rule being reduced and stores the
     * value of the rule into yyval.
     */
    private void reduce(int yyn) throws ParseException {
        // Every rule ends by storing par into yyval, which replaces the $1 default set in yyparse.
        // Rules with no case here (3, 4, 11, 19) and the rules that only emit code therefore
        // produce null. Only variable, funcname and funcparameter carry a value upward.
        Object par = null;

        switch (yyn) {
        case 1: { // start : functions
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.IMPLICIT;
            if (functionType != FunctionType.IMPLICIT)
                yyerror("Mixed parametric and F-Rep");

            // Store our F-rep into stored function list
            code.name = "frep";
            // The F-rep body is registered under "frep", the name the wrapper invokes with
            // descriptor (FFFF)F.
            code.emitOperator(FunctionCode.RETURN_VALUE);
            funcMap.put(code.name, code);

            // The procedure will be a 'frep' class. We will generate the
            // bytecodes here.
            finalProcess();
            break;
        }
        case 2: { // start : procedures
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.PARAMETRIC;
            if (functionType != FunctionType.PARAMETRIC)
                yyerror("Mixed parametric and F-Rep");

            /*
             * The procedure will be a 'parametric' class. We will generate
             * bytecodes here.
             */
            finalProcess();
            break;
        }
        case 5: { // procedure : funcname '=' functions ';'
            // Depth 3 holds the funcname value, "parametric_x", "parametric_y" or "parametric_z".
            // A later definition of the same coordinate replaces the earlier one in funcMap.
            String funcName = (String) val_peek(3);

            // Store the parametric function into stored function list
            code.name = funcName;
            code.emitOperator(FunctionCode.RETURN_VALUE);
            funcMap.put(code.name, code);

            // Create a new code
            code = new FunctionCode("other");
            code.continuity = this.continuity;
            code.params.add("u");
            code.params.add("v");
            code.params.add("w");
            code.params.add("t");
            code.localVarCount = 4;
            break;
        }
        case 6: { // funcname : 'x'
            par = "parametric_x";
            break;
        }
        case 7: { // funcname : 'y'
            par = "parametric_y";
            break;
        }
        case 8: { // funcname : 'z'
            par = "parametric_z";
            break;
        }
        case 9: { // functions : NUMBER
            float value = ((Float) val_peek(0)).floatValue();
            code.emitLoad(value);
            break;
        }
        case 10: { // functions : variable
            // The index selects from code.params: x, y, z, t for F-rep, or u, v, w, t for
            // parametric.
            int paramIndex = ((Integer) val_peek(0)).intValue();
            code.emitLoadVariable(paramIndex);
            break;
        }
        case 12: { // functions : functions '+' functions
            code.emitOperator(FunctionCode.PLUS);
            break;
        }
        case 13: { // functions : functions '-' functions
            code.emitOperator(FunctionCode.MINUS);
            break;
        }
        case 14: { // functions : functions '*' functions
            code.emitOperator(FunctionCode.MULTIPLY);
            break;
        }
        case 15: { // functions : functions '/' functions
            code.emitOperator(FunctionCode.DIVISION);
            break;
        }
        case 16: { // functions : functions '^' functions
            code.emitOperator(FunctionCode.POWER);
            break;
        }
        case 17: { // functions : functions '&' functions
            code.emitOperator(FunctionCode.INTERSECTION);
            break;
        }
        case 18: { // functions : functions '|' functions
            code.emitOperator(FunctionCode.UNION);
            break;
        }
        case 20: { // functions : '-' functions
            code.emitOperator(FunctionCode.NEGATIVE);
            break;
        }
        case 21: { // functions : NAME '(' funcparameter ')'
            // Arguments are counted by rules 22 and 23, so "f(x, y, z)" calls f with 3.
            int paramIndex = ((Integer) val_peek(1)).intValue();
            String funcName = (String) val_peek(3);
            code.emitCall(funcName, paramIndex);
            break;
        }
        case 22: { // funcparameter : funcparameter ',' functions
            par = new Integer(((Integer) val_peek(2)).intValue() + 1);
            break;
        }
        case 23: { // funcparameter : functions
            par = new Integer(1);
            break;
        }
        case 24: { // variable : 'x'
            // The first x, y, z, u, v or w fixes the function type, and any later variable of the
            // other kind throws "Mixed parametric and F-Rep".
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.IMPLICIT;
            if (functionType != FunctionType.IMPLICIT)
                yyerror("Mixed parametric and F-Rep");
            par = new Integer(0);
            break;
        }
        case 25: { // variable : 'y'
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.IMPLICIT;
            if (functionType != FunctionType.IMPLICIT)
                yyerror("Mixed parametric and F-Rep");
            par = new Integer(1);
            break;
        }
        case 26: { // variable : 'z'
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.IMPLICIT;
            if (functionType != FunctionType.IMPLICIT)
                yyerror("Mixed parametric and F-Rep");
            par = new Integer(2);
            break;
        }
        case 27: { // variable : 'u'
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.PARAMETRIC;
            if (functionType != FunctionType.PARAMETRIC)
                yyerror("Mixed parametric and F-Rep");
            par = new Integer(0);
            break;
        }
        case 28: { // variable : 'v'
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.PARAMETRIC;
            if (functionType != FunctionType.PARAMETRIC)
                yyerror("Mixed parametric and F-Rep");
            par = new Integer(1);
            break;
        }
        case 29: { // variable : 'w'
            if (functionType == FunctionType.OTHER)
                functionType = FunctionType.PARAMETRIC;
            if (functionType != FunctionType.PARAMETRIC)
                yyerror("Mixed parametric and F-Rep");
            par = new Integer(2);
            break;
        }
        case 30: { // variable : 't'
            // t has index 3 in both parameter lists, so it does not fix the function type.
            par = new Integer(3);
            break;
        }
        }

        // Store par into yyval here.
        yyval = par;
    }

    /**
     * Generates the bytecode of the result class from the compiled functions.
     */
    private void finalProcess() throws ParseException {
    	// Create a new constant pool to compile
    	Map constantPool = new HashMap();

        // We compile the class here
        FunctionCode wrapper;

        wrapper = new FunctionCode("calculate");
        String className = CLASS_PREFIX + this.currentClassCounter;
        
        // The wrapper takes (float[] args, float[] results), with local 0 = this, 1 = args and 2 =
        // results.
        wrapper.methodDescription = "([F[F)V";
        funcMap.put(wrapper.name, wrapper);
        wrapper.params.add("this");
        wrapper.params.add("args");
        wrapper.params.add("results");
        wrapper.localVarCount = 3;
        // The deepest point is results and an index, three loaded floats, then aload_1 and
        // iconst_3 before the fourth faload: 2 + 3 + 2 = 7.
        wrapper.maxStack = 7;

        if (functionType == FunctionType.IMPLICIT) {
        	// Add the method reference to the constant pool
        	ProcessorHelper.addMethod(constantPool,
        			"M" + className + "|frep|(FFFF)F");
        	// The same key string is used to add the method and to look up its constant pool
        	// index.
        	int index = ((Integer)constantPool.get("M" + className +
        			"|frep|(FFFF)F")).intValue();
        	
        	// results[0] = frep(args[0], args[1], args[2], args[3])
            wrapper.byteCode = new byte[] {
                    44, 3, // aload_2, iconst_0
                    43, 3, 48, // aload_1, iconst_0, faload
                    43, 4, 48, // aload_1, iconst_1, faload
                    43, 5, 48, // aload_1, iconst_2, faload
                    43, 6, 48, // aload_1, iconst_3, faload
                    (byte) (0xb8), (byte) (index >> 8), (byte) (index & 0xff),
                    					// invokestatic frep
                    (byte)0x51, // fastore
                    (byte)0xB1 // return
            };
        } else {
        	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			byteOut.write(44); //aload_2
			byteOut.write(3); //iconst_0
			// A coordinate with no definition stores 0. For example, with only x= and y= defined,
			// results[2] is 0.
			if (funcMap.containsKey("parametric_x")) {
				// The function "parametric_x" is defined.
                ProcessorHelper.addMethod(constantPool, 
                        "M" + className + "|parametric_x|(FFFF)F");
                int index = ((Integer)constantPool.get("M" + className +
                		"|parametric_x|(FFFF)F")).intValue(); 
				writeInvoke(byteOut, index);
			} else {
				// Otherwise store zero
				byteOut.write(11); // fconst_0
			}
			byteOut.write(81); // fastore
            
            byteOut.write(44); //aload_2
            byteOut.write(4); //iconst_1
			if (funcMap.containsKey("parametric_y")) {
				// The function "parametric_y" is defined.
                ProcessorHelper.addMethod(constantPool, 
                        "M" + className + "|parametric_y|(FFFF)F");
                int index = ((Integer)constantPool.get("M" + className +
                		"|parametric_y|(FFFF)F")).intValue(); 
				writeInvoke(byteOut, index);
			} else {
				// Otherwise store zero
				byteOut.write(11); // fconst_0
			}
			byteOut.write(81); // fastore
            
            byteOut.write(44); //aload_2
            byteOut.write(5); //iconst_2
			if (funcMap.containsKey("parametric_z")) {
				// The function "parametric_z" is defined.
                ProcessorHelper.addMethod(constantPool, 
                        "M" + className + "|parametric_z|(FFFF)F");
                int index = ((Integer)constantPool.get("M" + className +
                "|parametric_z|(FFFF)F")).intValue(); 
				writeInvoke(byteOut, index);
			} else {
				// Otherwise store zero
				byteOut.write(11); // fconst_0
			}
			byteOut.write(81); // fastore
			
			byteOut.write(177); // return
			
        	wrapper.byteCode = byteOut.toByteArray();
        }

        // Compile class to bytecodes
        byteCode = ProcessorHelper.createClass(
        		className, funcMap, constantPool);
    }

    /**
     * Write the evaluation of the parametric function to the stream.
     * @param byteOut Output stream
     * @param index Index of evaluation function.
     */
    private void writeInvoke(ByteArrayOutputStream byteOut, int index) {
    	// This pushes args[0] to args[3] and calls the function. The caller supplies the aload_2
    	// and index before it and the fastore after it.
    	try {
	    	byteOut.write(new byte[] {
	                43, 3, 48, // aload_1, iconst_0, faload
	                43, 4, 48, // aload_1, iconst_1, faload
	                43, 5, 48, // aload_1, iconst_2, faload
	                43, 6, 48, // aload_1, iconst_3, faload
	                (byte) (0xb8), (byte) (index >> 8), (byte) (index & 0xff),
	                					// invokestatic of the function
	    	});
    	} catch (IOException ioe) {
    		// Not thrown by a byte array stream
    	}
	}

	/***************************************************************************
     * Functional Methods *
     **************************************************************************/

    /**
     * Calculate. Evaluates the compiled function with the time argument
     * mapped onto the time span.
     * 
     * @param args
     *            Input. <tt>args[3]</tt> is the time.
     * @param results
     *            Output values.
     */
    public void calculate(float[] args, float[] results) {
        // This requires a successful compile(), because compiled is null before compile and after
        // a failed one.
        float save = args[3];

        // Map t from 0..1 onto the time span
        args[3] = save * (endTime - startTime) + startTime;
        compiled.calculate(args, results);
        // Restoring args[3] leaves the caller's array as it was passed in.
        args[3] = save;
    }

    /**
     * Process the string. This will build up all methods and inner function
     * calls, and get ready for it. Throws an exception when fail.
     * 
     * @param source
     *            Sourcecode being evaluated.
     * @throws ParseException
     *             Parsing exception including line number.
     */
    public void compile(String source) throws ParseException {
        // Initialization of the class
        functionType = FunctionType.OTHER;
        // Lowercasing makes keywords and variables case-insensitive.
        this.source = source.toLowerCase(Locale.ROOT);
        line = 1;
        charPos = 0;

        code = new FunctionCode("other");
        // Continuity is copied into each FunctionCode here, so setParameters must be called before
        // compile to take effect.
        code.continuity = this.continuity;
        code.params.add("x");
        code.params.add("y");
        code.params.add("z");
        code.params.add("t");
        code.localVarCount = 4;
        byteCode = null;
        compiled = null;
        
        classLoader = null;

        /*
         * Before we compile, we need to perform garbage collection 'till there
         * is nothing to collect.
         */
        long memory;
        // The loop repeats until a collection pass no longer raises free memory.
        do {
            memory = Runtime.getRuntime().freeMemory();
            System.gc();
        } while (memory < Runtime.getRuntime().freeMemory());

        // Parse and generate the class
        classLoader = new MemoryClassLoader(Evaluation.class
                .getClassLoader());
        // A fresh loader and map on each compile let the same class name be defined again by a
        // later compile of this instance.
        funcMap = new HashMap();
        // finalProcess runs inside yyparse when the start rule is reduced, and it fills byteCode.
        yyparse();

        // Build the class by loader
        classLoader.addClass(CLASS_PREFIX + currentClassCounter, byteCode);

        // Release the parsing data.
        code = null;
        funcMap = null;

        try {
            compiled = (Evaluation) classLoader.loadClass(
                            CLASS_PREFIX + currentClassCounter).newInstance();
        } catch (Exception e) {
            // Any failure to load or instantiate the generated class is reported as a
            // ParseException.
            throw new ParseException("Compiled class cannot be loaded, caused by " + e.toString());
        }
    }

    /**
     * Gets the count of the outputs. Each compiled stuff that accepts the call
     * to calculate will return a fixed number of outputs. This returns such
     * value.
     * 
     * @return Number of outputs.
     */
    public int getOutputCount() {
        // This is 1 for F-rep, 3 for parametric, and 0 before any variable has fixed the type.
        return functionType == FunctionType.IMPLICIT ? 1
                : functionType == FunctionType.PARAMETRIC ? 3 : 0;
    }

    /**
     * Gets the type of the function.
     * 
     * @return Type of output.
     */
    public FunctionType getType() {
        return functionType;
    }

    /**
     * Sets the parameters. The first one is the continuity; without
     * parameters the continuity is 0.
     * 
     * @param params
     *            Parameters.
     */
    public void setParameters(float[] params) {
        // An empty array resets continuity to 0.
        if (params.length > 0)
            this.continuity = params[0];
        else
            this.continuity = 0f;
    }

    /**
     * Sets the pattern. Not used by this parser.
     * 
     * @param keys
     *            Pattern keys.
     * @param colors
     *            Pattern colors.
     */
    public void setPattern(float[] keys, float[] colors) {
    
    }

    /**
     * Gets the pattern. Not used by this parser.
     * 
     * @param pattern
     *            Pattern output.
     */
    public void getPattern(float[][] pattern) {
        
    }

    /**
     * Sets the animation time span.
     */
    public void setTimeSpan(float startTime, float endTime) {
        // This takes effect on the next call to calculate, with no recompile needed.
        this.startTime = startTime;
        this.endTime = endTime;
    }

	/**
	 * Functions compiled so far, by name.
	 */
	private Map funcMap = null;
}
