package edu.evvonia.sce.fx3d.processor.texture;

import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.Parser;
import edu.evvonia.sce.fx3d.TextureException;
import edu.evvonia.sce.fx3d.TextureGenerator;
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
 * A displacement texture. The displacement expression is parsed and compiled into a generated class,
 * which is then applied on an implicit or parametric base shape.
 */
public class displacement implements TextureGenerator {
    /**
     * Used to generate a unique class name for each compiled class.
     */
    private static int classCounter = 0;

    /**
     * The prefix of the compiled class names.
     */
    private static final String CLASS_PREFIX = "AnalyticalDisplacement";

    /**
     * A small modulation to calculate normal by difference method.
     * A small value causes rounding error, while a large value leads to miscalculation. {@link #calcNormalImplicit}
     */
    private static final float DELTA = 1e-5f;

    /**
     * Initial size of the stacks.
     */
    private static final int YYSTACKSIZE = 500;

    //Token
    /**
     * Identifier
     */
    private static final short NAME = 257;
    /**
     * Number
     */
    private static final short NUMBER = 258;
    /**
     * Unary positive
     */
    private static final short UPLUS = 259;
    /**
     * Unary negative
     */
    private static final short UMINUS = 260;

    /**
     * Error token code.
     */
    private static final short YYERRCODE = 256;

    /**
     * LHS table for grammar. LHS[0] is just for "start" type, since its real type is not specified in the grammar.
     */
    private static final short[] yylhs = {-1, 0, 0, 2, 2, 3, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 6, 6, 5, 5, 5, 5, 5, 5, 5};
    /**
     * Length of the right-hand side of each grammar rule.
     */
    private static final short[] yylen = {2, 1, 1, 2, 1, 4, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 4, 3, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Default reduction table, indexed by state. A non-zero entry is the rule to reduce by.
     */
    private static final short[] yydefred = {0, 0, 9, 0, 0, 0, 0, 0, 0, 27, 28, 29, 30, 0, 0, 0, 4, 0, 10, 0, 24, 25, 26, 19, 20, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7, 8, 3, 0, 0, 0, 11, 0, 0, 0, 0, 0, 0, 16, 0, 21, 0, 5, 0};
    /**
     * Next state table for the goto action in the parse.
     */
    private static final short[] yydgoto = {13, 14, 15, 16, 17, 18, 39};
    /**
     * Shift index table for the parse, indexed by state.
     */
    private static final short[] yysindex = {-40, -38, 0, -33, -33, 0, 0, 0, -33, 0, 0, 0, 0, 0, 99, -93, 0, -57, 0, -33, 0, 0, 0, 0, 0, -23, -33, -33, -33, -33, -33, -33, -33, 0, 0, 0, 0, -33, 99, -28, 0, 145, 145, -36, -36, -86, -86, 0, 139, 0, -33, 0, 99};
    /**
     * Reduce index table for the parse, indexed by state.
     */
    private static final short[] yyrindex = {0, 0, 0, 0, 0, 55, 61, 67, 0, 0, 0, 0, 0, 0, 21, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -27, 0, 0, 121, 130, 91, 113, 1, 9, 0, 0, 0, 0, 0, -18};
    /**
     * Goto index table for the parse, indexed by non-terminal.
     */
    private static final short[] yygindex = {0, 238, 0, 15, 0, 0, 0};
    /**
     * Used by the 'parse()' method.
     */
    private static final int YYTABLESIZE = 288;
    /**
     * A merged big table for the parse.
     */
    private static final short[] yytable =
    {8, 14, 19, 3, 37, 4, 30, 8, 32, 15,
     3, 31, 4, 49, 23, 26, 50, 23, 40, 30,
     28, 1, 29, 22, 31, 2, 22, 33, 34, 35,
     36, 0, 0, 0, 0, 0, 0, 0, 0, 14,
     0, 0, 14, 14, 14, 14, 14, 15, 14, 0,
     15, 15, 15, 15, 15, 24, 15, 0, 32, 0,
     14, 25, 0, 0, 0, 0, 0, 26, 15, 0,
     0, 32, 0, 0, 0, 0, 12, 9, 10, 11,
     5, 6, 7, 12, 9, 10, 11, 20, 21, 22,
     0, 12, 0, 24, 0, 0, 0, 24, 24, 25,
     24, 27, 24, 25, 25, 26, 25, 0, 25, 26,
     26, 0, 26, 13, 26, 0, 6, 0, 0, 0,
     0, 17, 7, 0, 0, 14, 0, 0, 8, 12,
     18, 0, 12, 15, 12, 12, 12, 26, 0, 0,
     0, 30, 28, 0, 29, 0, 31, 0, 0, 24,
     12, 13, 0, 0, 13, 25, 13, 13, 13, 17,
     0, 26, 17, 0, 0, 17, 0, 0, 18, 0,
     0, 18, 13, 0, 18, 0, 0, 26, 0, 24,
     17, 30, 28, 0, 29, 25, 31, 30, 28, 18,
     29, 26, 31, 32, 0, 0, 0, 0, 51, 0,
     0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
     0, 0, 0, 0, 0, 12, 0, 1, 2, 0,
     0, 0, 0, 27, 1, 2, 0, 0, 0, 0,
     0, 0, 0, 32, 0, 0, 0, 13, 0, 32,
     0, 23, 24, 0, 0, 17, 25, 0, 0, 0,
     0, 0, 0, 0, 18, 0, 0, 38, 0, 0,
     0, 0, 0, 27, 41, 42, 43, 44, 45, 46,
     47, 0, 0, 0, 0, 48, 0, 0, 0, 0,
     0, 0, 0, 0, 0, 0, 0, 0, 52
    };
    /**
     * Check table matching {@link #yytable}.
     */
    private static final short[] yycheck =
    {40, 0, 40, 43, 61, 45, 42, 40, 94, 0,
     43, 47, 45, 41, 41, 38, 44, 44, 41, 42,
     43, 0, 45, 41, 47, 0, 44, 120, 121, 122,
     15, -1, -1, -1, -1, -1, -1, -1, -1, 38,
     -1, -1, 41, 42, 43, 44, 45, 38, 47, -1,
     41, 42, 43, 44, 45, 0, 47, -1, 94, -1,
     59, 0, -1, -1, -1, -1, -1, 0, 59, -1,
     -1, 94, -1, -1, -1, -1, 116, 117, 118, 119,
     120, 121, 122, 116, 117, 118, 119, 120, 121, 122,
     -1, 0, -1, 38, -1, -1, -1, 42, 43, 38,
     45, 124, 47, 42, 43, 38, 45, -1, 47, 42,
     43, -1, 45, 0, 47, -1, 61, -1, -1, -1,
     -1, 0, 61, -1, -1, 124, -1, -1, 61, 38,
     0, -1, 41, 124, 43, 44, 45, 38, -1, -1,
     -1, 42, 43, -1, 45, -1, 47, -1, -1, 94,
     59, 38, -1, -1, 41, 94, 43, 44, 45, 38,
     -1, 94, 41, -1, -1, 44, -1, -1, 38, -1,
     -1, 41, 59, -1, 44, -1, -1, 38, -1, 124,
     59, 42, 43, -1, 45, 124, 47, 42, 43, 59,
     45, 124, 47, 94, -1, -1, -1, -1, 59, -1,
     -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
     -1, -1, -1, -1, -1, 124, -1, 257, 258, -1,
     -1, -1, -1, 124, 257, 258, -1, -1, -1, -1,
     -1, -1, -1, 94, -1, -1, -1, 124, -1, 94,
     -1, 3, 4, -1, -1, 124, 8, -1, -1, -1,
     -1, -1, -1, -1, 124, -1, -1, 19, -1, -1,
     -1, -1, -1, 124, 26, 27, 28, 29, 30, 31,
     32, -1, -1, -1, -1, 37, -1, -1, -1, -1,
     -1, -1, -1, -1, -1, -1, -1, -1, 50
    };
    /**
     * The final (accepting) state.
     */
    private static final short YYFINAL = 13;

    /**
     * Maximum token number.
     */
    private static final short YYMAXTOKEN = 260;

    /**
     * The classloader for loading the compiled function.
     */
    private MemoryClassLoader classLoader = null;
    /**
     * Current processing line.
     */
    private int line = 0;
    /**
     * Current processing source code.
     */
    private String source;
    /**
     * The compiled function.
     */
    private Evaluation compiled = null;
    /**
     * Current character position being processed.
     */
    private int charPos = 0;
    /**
     * The starting time of the function.
     */
    private float startTime = 0;
    /**
     * The ending time of the function.
     */
    private float endTime = 1;
    /**
     * The current input continuity.
     */
    private float continuity = 0;
    /**
     * Type of the input function.
     */
    private FunctionType functionType = FunctionType.OTHER;
    /**
     * Used by JAVA compiler stub.
     */
    private FunctionCode code;
    /**
     * Used by JAVA compiler stub, the compiled function.
     */
    private byte[] byteCode;

    /**
     * The base shape where this function acts on.
     */
    private Parser baseShape;
    /**
     * Size of the bounding box. Refer to {@link #setBBox} for more information.
     */
    private float[] bboxS;
    /**
     * Center of the bounding box. Refer to {@link #setBBox} for more information.
     */
    private float[] bboxC;
    /**
     * Shape parameters, stored as min/max pairs: [0,1], [2,3], [4,5].
     * Refer to {@link #setShapeParameters} for details.
     */
    private float[] shapePar = new float[6];
    /**
     * Used by JAVA compiler stub, a temporary array to pass arguments.
     */
    private float[] tmpargs = new float[4];
    /**
     * Used by JAVA compiler stub, a temporary array to pass result.
     */
    private float[] tmpresult;
    /**
     * Used by the JAVA compiler stub, a temporal array to store three-dimensional normal vectors.
     */
    private float[] normal = new float[3];

    /**
     * Error recovery flag.
     */
    private int yyerrflag;

    /**
     * Lexer object which was read in.
     */
    private int yychar;

    /**
     * The state stack.
     */
    private int[] statestk = new int[YYSTACKSIZE];

    /**
     * The pointer to the state stack, which indicates the top of the stack.
     */
    private int stateptr;

    private int stateptrmax;
    private int statemax;
    private String yytext;
    /**
     * Semantic values.
     */
    private Object yyval, yylval;
    private Object[] valstk;
    private int valptr;

    /**
     * Temporal value while parsing.
     */
    private int yyn;
    private int yym;
    private int yystate;
    /**
     * Current token.
     */
    private String yys;

    /**
     * Result.
     */
    private Map funcMap = null;

    /**
     * The increment counter for class names.
     */
    private int currentClassCounter;

    /**
     * Default constructor.
     */
    public displacement() {
        // Each instance takes its own suffix, so its generated class name differs from other
        // instances' and stays the same across recompiles.
        currentClassCounter = classCounter++;
    }

    /**
     * push the stack.
     *
     * @param state current state.
     */
    private final void state_push(int state) {
        // The pointer is advanced before the store. On overflow the array doubles (500 becomes
        // 1000), and the state is stored at the already-advanced pointer.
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
     * pop the stack.
     *
     * @return top of the stack
     */
    private final int state_pop() {
        return statestk[stateptr--];
    }

    /**
     * throw current data in stack.
     *
     * @param cnt how many elements to be removed
     */
    private final void state_drop(int cnt) {
        stateptr -= cnt;
    }

    /**
     * peek into the stack.
     *
     * @param relative distance from the top of the stack
     * @return corresponding state
     */
    private final int state_peek(int relative) {
        return statestk[stateptr - relative];
    }

    /**
     * Initialize the parse.
     *
     * @return true
     */
    private final boolean init_stacks() {
        // -1 marks an empty stack. statestk keeps its current size between parses, while the value
        // stack is reallocated.
        stateptr = -1;
        val_init();
        return true;
    }

    /**
     * initialize the value stack.
     */
    private void val_init() {
        valstk = new Object[YYSTACKSIZE];
        yyval = null;
        yylval = null;
        valptr = -1;
    }

    /**
     * push onto the value stack.
     *
     * @param val object
     */
    private void val_push(Object val) {
        if (valptr >= YYSTACKSIZE - 1) {
            return;
        }
        valstk[++valptr] = val;
    }

    /**
     * pop the value stack.
     *
     * @return object
     */
    private Object val_pop() {
        // Underflow yields a placeholder object instead of throwing.
        if (valptr < 0) {
            return new Object();
        }
        return valstk[valptr--];
    }

    /**
     * drop values from the value stack.
     *
     * @param cnt how many elements to be removed
     */
    private void val_drop(int cnt) {
        int ptr;
        ptr = valptr - cnt;
        // A drop that would go below the bottom is ignored and leaves valptr unchanged.
        if (ptr < 0) {
            return;
        }
        valptr = ptr;
    }

    /**
     * relative 0 is the top; a position below the bottom yields null.
     */
    private Object val_peek(int relative) {
        int ptr;
        ptr = valptr - relative;
        if (ptr < 0) {
            return null;
        }
        return valstk[ptr];
    }

    /**
     * A port of the default auto-generated parser, come from Yacc. Use Yacc codes for reference.
     *
     * @throws ParseException if the expression cannot be parsed.
     */
    private void yyparse()
            throws ParseException {
        boolean doaction;
        // yychar -1 means no lookahead token has been read yet.
        init_stacks();
        yyerrflag = 0;
        yychar = (-1);

        /* initialize starting stat, push it into stack */
        yystate = 0;
        state_push(yystate);
        while (true) {
            doaction = true;
            // A non-zero yydefred entry means this state reduces by that rule without looking at
            // the next token.
            while ((yyn = yydefred[yystate]) == 0) { /* the default action is not reduction */
                if (yychar < 0) {     /* read the next lexer object */
                    if ((yychar = yylex()) < 0)
                        yychar = 0;
                }
                /* shift */
                if (((yyn = yysindex[yystate]) != 0) && ((yyn += yychar) >= 0) && (yyn <= YYTABLESIZE) && (yycheck[yyn] == yychar)) {
                    // Shift when yysindex[state] + token lands inside the packed table and yycheck
                    // confirms the token. The token's semantic value goes onto the value stack
                    // alongside the new state.
                    yystate = yytable[yyn];
                    state_push(yystate);
                    val_push(yylval);
                    yychar = (-1);      /* mark the lexer object as consumed. */
                    if (yyerrflag > 0) {
                        --yyerrflag;
                    }
                    doaction = false;
                    break;
                }
                /* reduce */
                if (((yyn = yyrindex[yystate]) != 0) && ((yyn += yychar) >= 0) && (yyn <= YYTABLESIZE) && (yycheck[yyn] == yychar)) {
                    yyn = yytable[yyn];
                    doaction = true;
                    break;
                }
                if (yyerrflag == 0) {
                    // yyerror always throws, so the first syntax error ends the parse with a
                    // ParseException.
                    yyerror("Syntax error");
                }
                if (yyerrflag < 3) { /* continue error recovery */
                    yyerrflag = 3;
                    while (true) {
                        if (((yyn = yysindex[state_peek(0)]) != 0) && ((yyn += YYERRCODE) >= 0) && (yyn <= YYTABLESIZE) && (yycheck[yyn] == YYERRCODE)) {
                            yystate = yytable[yyn];
                            state_push(yystate);
                            val_push(yylval);
                            doaction = false;
                            break;
                        }
                        state_pop();
                        val_pop();
                    }
                } else {
                    if (yychar == 0) {
                        yyerror("Error recovery fails");
                    }
                    yychar = (-1);
                }
            }
            if (doaction) {
                yym = yylen[yyn];
                if (yym > 0) {
                    yyval = val_peek(yym - 1);
                }

                // Semantic actions run before the right-hand side is dropped, because they read it
                // with val_peek relative to the top. For rule 21 (length 4), val_peek(3) is the
                // NAME and val_peek(1) is the argument count.
                reduce(yyn);

                // now find the next state.
                state_drop(yym);
                yystate = state_peek(0);
                val_drop(yym);
                yym = yylhs[yyn];
                // Reducing the start symbol while back in state 0 moves to the accepting state 13.
                // The parse returns only if the next token is end of input (0); otherwise it keeps
                // reading.
                if ((yystate == 0) && (yym == 0)) {
                    yystate = 13;
                    state_push(13);
                    val_push(yyval);
                    if (yychar < 0) {
                        if ((yychar = yylex()) < 0) {
                            yychar = 0;
                        }
                    }
                    if (yychar == 0) {
                        return;
                    }
                } else {
                    // Goto uses the packed table: yygindex[non-terminal] + state, valid only when
                    // inside the table and yycheck agrees. Otherwise the default yydgoto entry for
                    // the non-terminal is used.
                    if ((((yyn = yygindex[yym]) != 0) && ((yyn += yystate) >= 0) && (yyn <= YYTABLESIZE) && (yycheck[yyn] == yystate))) {
                        yystate = yytable[yyn];
                    } else {
                        yystate = yydgoto[yym];
                    }
                    state_push(yystate);
                    val_push(yyval);
                }
            }
        }
    }

    /**
     * Report the error and its position.
     *
     * @param error the error message.
     * @throws edu.evvonia.sce.fx3d.ParseException thrown for any parser error.
     */
    private void yyerror(String error)
            throws ParseException {
        throw new ParseException(error + " at line " + line + " near " + yys);
    }

    /**
     * Read the next token from the source. The tokens may be as follows:
     * <ol>
     * <li>VARIABLE: x, y, z, u, v, w, r, g, b, t, returned as their character code.</li>
     * <li>pi, returned as a number.</li>
     * <li>NUMBERS: digits, '.', and an exponent with 'e' and an optional sign.</li>
     * <li>NAME: any other identifier.</li>
     * <li>Any other single character.</li>
     * </ol>
     *
     * @return lexer code
     * @throws edu.evvonia.sce.fx3d.ParseException if parsing failed.
     */
    private int yylex()
            throws ParseException {
        yylval = null;
        String word = "";
        int objectType = -1;
        while (objectType == (-1)) {
            // ignore all white characters

            while ((charPos < source.length()) && Character.isWhitespace(source.charAt(charPos))) {
                if (source.charAt(charPos++) == '\n') line++;
            }

            // End of input is token 0, which the parser treats as end of file.
            if (charPos >= source.length()) {
                objectType = 0;
            } else if (Character.isDigit(source.charAt(charPos)) || (source.charAt(charPos) == '.')) {
                objectType = NUMBER;

                char ch = source.charAt(charPos);
                // Digits, '.', 'e' and signs are gathered into one word; a sign stops the number
                // unless it directly follows 'e'. For example, "1e-3+x" yields the number "1e-3"
                // and then '+', while "2-x" yields "2" and then '-'. The word is never empty at a
                // sign, since scanning starts on a digit or '.'.
                while (Character.isDigit(ch) || (ch == '.') || (ch == 'e') || (ch == '+') || (ch == '-')) {
                    // a sign belongs to the number only right after the exponent mark
                    if (((ch == '-') || (ch == '+')) && (word.charAt(word.length() - 1) != 'e')) {
                        break;
                    }

                    word += ch;
                    if (++charPos >= source.length()) {
                        break;
                    }
                    ch = source.charAt(charPos);

                }

                try {
                    // Malformed words such as "1.2.3" or "1e" make Float reject the text, which
                    // becomes a ParseException.
                    yylval = new Float(word);
                } catch (NumberFormatException e) {
                    objectType = 256;
                    yyerror("Number presentation error, caused by " + e.getMessage());
                }
            } else if (Character.isJavaIdentifierStart((source.charAt(charPos)))) {
                word += source.charAt(charPos++);
                while ((charPos < source.length()) && Character.isJavaIdentifierPart(source.charAt(charPos))) {
                    word += source.charAt(charPos++);
                }


                // The single-letter variables are returned as their own character codes, so for
                // example x is token 120.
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
                    // pi becomes a NUMBER token whose value is Math.PI narrowed to float.
                    objectType = NUMBER;
                    yylval = new Float(Math.PI);
                } else {
                    objectType = NAME;
                    yylval = word;
                }
            } else {
                // Any other character is returned as its own code, for example '+' as 43, and
                // scanning stops after that one character.
                objectType = source.charAt(charPos);
                word += source.charAt(charPos++);
                break;
            }
        }

        // yys keeps the raw text of the last token for the "near" part of error messages.
        yys = word;
        return objectType;
    }

    /**
     * Semantic actions of the grammar rules.
     *
     * @param yyn indicates which grammar rule is reduced.
     * @throws ParseException if parameter can not be add to the method.
     */
    private void reduce(int yyn)
            throws ParseException {
        Object par = null;
        switch (yyn) {
            case 1:
                // Rule 1 ends an implicit expression: its code is stored as the method "frep", and
                // the class is generated immediately.
                if (functionType == FunctionType.OTHER) {
                    // if no parametric has been read, set the type of this texture to F-Rep
                    functionType = FunctionType.IMPLICIT;
                }

                if (functionType != FunctionType.IMPLICIT) {
                    yyerror("Mixed parametric and F-Rep");
                }

                code.name = "frep";
                code.emitOperator(FunctionCode.RETURN_VALUE);

                // apply code.
                funcMap.put(code.name, code);

                // generate final method.
                finalProcess();
                break;
            case 2:
                if (functionType == FunctionType.OTHER) {
                    // if no parametric has been read, set the type of this texture to parametric.
                    functionType = FunctionType.PARAMETRIC;
                }

                if (functionType != FunctionType.PARAMETRIC) {
                    yyerror("Mixed parametric and F-Rep");
                }

                // generate final method.
                finalProcess();
                break;
            case 5:
                // A named definition stores the finished code under the name that rules 6 to 8
                // produced (parametric_x, parametric_y or parametric_z).
                String str = (String) val_peek(3);

                code.name = str;
                // apply code.
                code.emitOperator(FunctionCode.RETURN_VALUE);
                funcMap.put(code.name, code);

                // create new one.
                code = new FunctionCode("other");
                // A new code buffer is started for the next definition, with parameters u, v, w,
                // t. localVarCount must equal the four parameters.
                code.continuity = continuity;
                code.params.add("u");
                code.params.add("v");
                code.params.add("w");
                code.params.add("t");
                code.localVarCount = 4;
                break;
            case 6:
                par = "parametric_x";
                break;
            case 7:
                par = "parametric_y";
                break;
            case 8:
                par = "parametric_z";
                break;
            case 9:
                float d = (Float) val_peek(0);
                code.emitLoad(d);
                break;
            case 10:
                // The variable's slot index (0 to 3), produced by rules 24 to 30, selects which
                // method parameter is loaded.
                int p = (Integer) val_peek(0);
                code.emitLoadVariable(p);
                break;
            case 12:
                code.emitOperator(FunctionCode.PLUS);
                break;
            case 13:
                code.emitOperator(FunctionCode.MINUS);
                break;
            case 14:
                code.emitOperator(FunctionCode.MULTIPLY);
                break;
            case 15:
                code.emitOperator(FunctionCode.DIVISION);
                break;
            case 16:
                code.emitOperator(FunctionCode.POWER);
                break;
            case 17:
                code.emitOperator(FunctionCode.INTERSECTION);
                break;
            case 18:
                code.emitOperator(FunctionCode.UNION);
                break;
            case 20:
                code.emitOperator(FunctionCode.NEGATIVE);
                break;
            // Rule length is 4: val_peek(3) holds the function NAME and val_peek(1) holds the
            // argument count built by rules 22 and 23.
            case 21:
                // Function call
                int p1 = (Integer) val_peek(1);
                String s = (String) val_peek(3);
                code.emitCall(s, p1);
                break;
            case 22:
                // Each extra comma-separated argument adds one, so f(a, b, c) gives 3.
                par = new Integer(((Integer) val_peek(2)).intValue() + 1);    // count how many parameters I have get
                break;
            case 23:
                par = new Integer(1);
                break;
            case 24:
                // The first x, y or z seen fixes the expression as IMPLICIT; u, v or w fix it as
                // PARAMETRIC. After that, any variable of the other kind raises "Mixed parametric
                // and F-Rep".
                if (functionType == FunctionType.OTHER) {
                    functionType = FunctionType.IMPLICIT;
                }

                if (functionType != FunctionType.IMPLICIT) {
                    yyerror("Mixed parametric and F-Rep");
                }
                par = new Integer(0);
                break;
            case 25:
                if (functionType == FunctionType.OTHER) {
                    functionType = FunctionType.IMPLICIT;
                }

                if (functionType != FunctionType.IMPLICIT) {
                    yyerror("Mixed parametric and F-Rep");
                }
                par = new Integer(1);
                break;
            case 26:
                if (functionType == FunctionType.OTHER) {
                    functionType = FunctionType.IMPLICIT;
                }

                if (functionType != FunctionType.IMPLICIT) {
                    yyerror("Mixed parametric and F-Rep");
                }
                par = new Integer(2);
                break;
            case 27:
                if (functionType == FunctionType.OTHER) {
                    functionType = FunctionType.PARAMETRIC;
                }

                if (functionType != FunctionType.PARAMETRIC) {
                    yyerror("Mixed parametric and F-Rep");
                }
                par = new Integer(0);
                break;
            case 28:
                if (functionType == FunctionType.OTHER) {
                    functionType = FunctionType.PARAMETRIC;
                }

                if (functionType != FunctionType.PARAMETRIC) {
                    yyerror("Mixed parametric and F-Rep");
                }
                par = new Integer(1);
                break;
            case 29:
                if (functionType == FunctionType.OTHER) {
                    functionType = FunctionType.PARAMETRIC;
                }

                if (functionType != FunctionType.PARAMETRIC) {
                    yyerror("Mixed parametric and F-Rep");
                }
                par = new Integer(2);
                break;
            case 30:
                // t is slot 3 in both forms, so it never affects the expression type.
                par = new Integer(3);
                break;
        }
        // Every reduction replaces yyval with par, so a rule whose case assigns no par pushes
        // null, whatever default was peeked before the call.
        yyval = par;
    }

    /**
     * Process final chore, includes generating the Java code.
     *
     * @throws ParseException if code or class definition is invalid.
     */
    private void finalProcess()
            throws ParseException {
        Map constantPool = new HashMap();
        FunctionCode wrapper = new FunctionCode("calculate");
        String className = CLASS_PREFIX + currentClassCounter;

        // The wrapper takes (float[] args, float[] results) and returns nothing; its locals are
        // this, args and results, hence 3.
        wrapper.methodDescription = "([F[F)V";

        // apply code.
        funcMap.put(wrapper.name, wrapper);

        wrapper.params.add("this");
        wrapper.params.add("args");
        wrapper.params.add("results");
        wrapper.localVarCount = 3;
        wrapper.maxStack = 7;

        // is this an implicit function or a parametric function?
        if (functionType == FunctionType.IMPLICIT) {
            // The result array size must match what calcImplicit and calcParametric read: one
            // value for an implicit expression, three for a parametric one.
            tmpresult = new float[1]; // this is an implicit function

            // Each generated method is registered under the key "M" + class name +
            // "|method|descriptor", taking four floats and returning a float. The index read back
            // is its constant-pool entry.
            ProcessorHelper.addMethod(constantPool, "M" + className + "|frep|(FFFF)F");
            // The index is written as two bytes, high byte first, so it must fit in 16 bits. For
            // example, 300 becomes 1 and 44.
            int index = ((Integer) constantPool.get("M" + className + "|frep|(FFFF)F")).intValue();

            // generate only one call.
            wrapper.byteCode = new byte[]{
                    44,
                    3,
                    43,
                    3,
                    48,
                    43,
                    4,
                    48,
                    43,
                    5,
                    48,
                    43,
                    6,
                    48, (byte) 0xB8, (byte) (index >> 8),
                    (byte) (index & 0xFF),
                    81,
                    (byte) 0xB1
            };
        } else {
            tmpresult = new float[3]; // this is parametric function
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byteOut.write(44);
            byteOut.write(3);
            // A component with no definition in funcMap is emitted without a call to a generated
            // method.
            if (funcMap.containsKey("parametric_x")) {
                ProcessorHelper.addMethod(constantPool, "M" + className + "|parametric_x|(FFFF)F");
                int index = ((Integer) constantPool.get("M" + className + "|parametric_x|(FFFF)F")).intValue();

                writeInvoke(byteOut, index);
            } else {
                byteOut.write(0xB);
            }

            byteOut.write(81);
            byteOut.write(44);
            byteOut.write(4);
            if (funcMap.containsKey("parametric_y")) {
                ProcessorHelper.addMethod(constantPool, "M" + className + "|parametric_y|(FFFF)F");
                int index = ((Integer) constantPool.get("M" + className + "|parametric_y|(FFFF)F")).intValue();

                writeInvoke(byteOut, index);
            } else {
                byteOut.write(0xB);
            }

            byteOut.write(81);
            byteOut.write(44);
            byteOut.write(5);
            if (funcMap.containsKey("parametric_z")) {
                ProcessorHelper.addMethod(constantPool, "M" + className + "|parametric_z|(FFFF)F");
                int index = ((Integer) constantPool.get("M" + className + "|parametric_z|(FFFF)F")).intValue();

                writeInvoke(byteOut, index);
            } else {
                byteOut.write(0xB);
            }

            byteOut.write(81);
            byteOut.write(0xB1);
            wrapper.byteCode = byteOut.toByteArray();
        }


        // create a class via the functionCode compiled, plus the base class.
        byteCode = ProcessorHelper.createClass(className, funcMap, constantPool);
    }

    private void writeInvoke(ByteArrayOutputStream byteOut, int index) {
        // ByteArrayOutputStream never throws here; the catch exists only because
        // OutputStream.write(byte[]) declares IOException.
        try {
            byteOut.write(new byte[]{43, 3, 48, 43, 4, 48, 43, 5, 48, 43, 6, 48, (byte) 0xB8, (byte) (index >> 8), (byte) (index & 0xFF)});
        } catch (IOException e) {
        }
    }

    /**
     * Calculate the displaced result on an implicit base shape.
     *
     * @param args the input argument array with a length of 4.
     * @param results the output of the base shape.
     */
    private void calcImplicit(float[] args, float[] results) {
        if (functionType == FunctionType.IMPLICIT) {

            tmpargs[0] = args[0];
            tmpargs[1] = args[1];
            tmpargs[2] = args[2];

            compiled.calculate(tmpargs,
                    tmpresult);

            // calc normal offset
            calcNormalImplicit(args,
                    normal,
                    args[3]); // use difference quotient method.

            // The base shape is sampled at the point moved back along the normal by the
            // displacement amount. For example, d = 0.1, n = (0, 0, 1) and p = (0, 0, 1) samples
            // the base at (0, 0, 0.9).
            tmpargs[0] = args[0] - (tmpresult[0] * normal[0]); // translation
            tmpargs[1] = args[1] - (tmpresult[0] * normal[1]); // translation
            tmpargs[2] = args[2] - (tmpresult[0] * normal[2]); // translation
            // The base shape receives the unmapped time args[3], overwriting the mapped time set
            // in calculate.
            tmpargs[3] = args[3];

            baseShape.calculate(tmpargs,
                    results);
        } else if (functionType == FunctionType.PARAMETRIC) {
            // The point is mapped into box coordinates where the box spans [-1, 1]. For example,
            // center 0, size 4 and p = 1 give 0.5. setBBox must have been called, and every size
            // component must be non-zero.
            tmpargs[0] = ((args[0] - bboxC[0]) / bboxS[0]) * 2;
            tmpargs[1] = ((args[1] - bboxC[1]) / bboxS[1]) * 2;
            tmpargs[2] = ((args[2] - bboxC[2]) / bboxS[2]) * 2;

            compiled.calculate(tmpargs,
                    tmpresult);

            tmpargs[0] = args[0] - tmpresult[0]; // translation
            tmpargs[1] = args[1] - tmpresult[1]; // translation
            tmpargs[2] = args[2] - tmpresult[2]; // translation
            tmpargs[3] = args[3];

            baseShape.calculate(tmpargs, results);
        }
    }

    /**
     * Calculate the displaced result on a parametric base shape.
     *
     * @param args the input argument array with a length of 4.
     * @param results the output of the base shape, displaced in place.
     */
    private void calcParametric(float[] args, float[] results) {
        // Here the expression is evaluated at the base surface point, then the point is pushed
        // outward along the surface normal by the result.
        if (functionType == FunctionType.IMPLICIT) {
            baseShape.calculate(args, results);

            tmpargs[0] = results[0];
            tmpargs[1] = results[1];
            tmpargs[2] = results[2];

            compiled.calculate(tmpargs, tmpresult);

            // calc normal offset
            calcNormalParametric(args, normal, args[3]); // use difference quotient method.

            results[0] += tmpresult[0] * normal[0]; // translation
            results[1] += tmpresult[0] * normal[1]; // translation
            results[2] += tmpresult[0] * normal[2]; // translation
        } else if (functionType == FunctionType.PARAMETRIC) {
            // u and v are mapped from their shapePar ranges to [-1, 1]. For example, range [0, 4]
            // with u = 1 gives 1 * 2 / 4 - 1 = -0.5; min equal to max divides by zero.
            tmpargs[0] = ((args[0] - shapePar[0]) * 2 / (shapePar[1] - shapePar[0])) - 1;
            tmpargs[1] = ((args[1] - shapePar[2]) * 2 / (shapePar[3] - shapePar[2])) - 1;
            // w is fixed at 1 for parametric base shapes.
            tmpargs[2] = 1;

            compiled.calculate(tmpargs, tmpresult);

            baseShape.calculate(args,
                    results);

            results[0] += tmpresult[0];
            results[1] += tmpresult[1];
            results[2] += tmpresult[2];
        }

    }

    /**
     * Calculate the displaced base shape, depending on whether the base shape is implicit or parametric.
     *
     * @param args Arguments supplied for the texture to be calculated.
     * @param results The result to be returned.
     * @see FunctionType
     * @see #getType
     */
    public void calculate(float[] args, float[] results) {
        // map the time into the time span.
        tmpargs[3] = (args[3] * (endTime - startTime)) + startTime;


        // tmpargs[3] now holds the time mapped into [startTime, endTime], e.g. start 2, end 4, t
        // 0.5 gives 3. setBase must precede this call. A base of any other type leaves results
        // untouched.
        if (baseShape.getType() == FunctionType.IMPLICIT) {
            calcImplicit(args, results);
        } else if (baseShape.getType() == FunctionType.PARAMETRIC) {
            calcParametric(args, results);
        }
    }

    /**
     * Compile the displacement expression and load it as a generated class.
     *
     * @param source the expression source
     * @throws edu.evvonia.sce.fx3d.ParseException if the expression cannot be parsed.
     */
    public void compile(String source)
            throws ParseException {
        // clean data to before compilation
        functionType = FunctionType.OTHER;

        // change all object to lower case.
        this.source = source.toLowerCase(Locale.ROOT);
        // line starts at 1 for error messages.
        line = 1;
        charPos = 0;

        // Continuity is copied into the code buffer here, so setParameters must be called before
        // compile to take effect.
        code = new FunctionCode("other");
        code.continuity = continuity;
        code.params.add("x");
        code.params.add("y");
        code.params.add("z");
        code.params.add("t");
        code.localVarCount = 4;
        byteCode = null;

        // Old references are cleared before the collection loop so the previously generated class
        // and its loader can be reclaimed.
        compiled = null;
        classLoader = null;
        long memory = 0;
        // Collection repeats until a pass no longer increases free memory.
        do {
            memory = Runtime.getRuntime().freeMemory();
            System.gc();

        } while (memory < Runtime.getRuntime().freeMemory());
        // A new loader is needed on each compile because the class name is reused. Its parent is
        // Evaluation's loader, so the generated class can resolve that type.
        classLoader = new MemoryClassLoader(Evaluation.class.getClassLoader());

        funcMap = new HashMap();
        // The parse ends by calling finalProcess, which fills byteCode before the class is added.
        this.yyparse();

        // load this class.
        classLoader.addClass(CLASS_PREFIX + currentClassCounter, byteCode);

        // clear temporal function code and its container.
        code = null;
        funcMap = null;

        // now load the function.
        try {
            // Any loading or instantiation failure is reported as a ParseException.
            compiled = (Evaluation) classLoader.loadClass(CLASS_PREFIX + currentClassCounter).newInstance();
        } catch (Exception e) {
            throw new ParseException("Compiled class cannot be loaded, caused by " + e.toString());
        }
    }

    /**
     * Get the output count for this texture, which is the output count of the base shape.
     *
     * @return output count
     */
    public int getOutputCount() {
        // Requires setBase first.
        return baseShape.getOutputCount();
    }

    /**
     * Get the type of this texture, which is the type of the base shape.
     *
     * @return FunctionType
     * @see FunctionType
     */
    public FunctionType getType() {
        return baseShape.getType();
    }

    /**
     * Send parameters for the texture. The first parameter is the continuity; the others are ignored.
     *
     * @param params
     */
    public void setParameters(float[] params) {
        // Only params[0] is used; an empty array resets continuity to 0.
        if (params.length > 0) {
            continuity = params[0];
        } else {
            continuity = 0;
        }
    }

    /**
     * Color pattern is not used by this texture.
     *
     * @param keys
     * @param colors
     */
    public void setPattern(float[] keys, float[] colors) {
    }

    /**
     * Color pattern is not used by this texture.
     *
     * @param pattern
     * @see #setPattern
     */
    public void getPattern(float[][] pattern) {
    }

    /**
     * Set the time span the input time is mapped into.
     *
     * @param startTime t<sub>0</sub>
     * @param endTime   t<sub>1</sub>
     */
    public void setTimeSpan(float startTime, float endTime) {
        // No ordering is required; equal values map every input time to startTime.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Assign a base shape for this texture.
     *
     * @param parser
     * @throws TextureException
     */
    public void setBase(Parser parser)
            throws TextureException {
        baseShape = parser;
    }

    /**
     * Set bounding box for this texture.
     *
     * @param bboxCenter
     * @param bboxSize
     * @see #setBase
     */
    public void setBBox(float[] bboxCenter, float[] bboxSize) {
        // The caller's arrays are stored as given, so later changes to them affect calculation.
        bboxS = bboxSize;
        bboxC = bboxCenter;
    }

    /**
     * Set shape parameters as min/max pairs. Missing pairs default to [-1, 1].
     *
     * @param params
     */
    public void setShapeParameters(float[] params) {
        // Pairs are taken only when complete, so a length of 3 sets only the first pair. With the
        // default [-1, 1], the mapping in calcParametric leaves u unchanged.
        if (params.length >= 2) {
            shapePar[0] = params[0];
            shapePar[1] = params[1];
        } else {
            shapePar[0] = -1;
            shapePar[1] = 1;
        }

        if (params.length >= 4) {
            shapePar[2] = params[2];
            shapePar[3] = params[3];
        } else {
            shapePar[2] = -1;
            shapePar[3] = 1;
        }

        if (params.length >= 6) {
            shapePar[4] = params[4];
            shapePar[5] = params[5];
        } else {
            shapePar[4] = -1;
            shapePar[5] = 1;
        }
    }

    /**
     * Normalize the vector in place, unless its length is zero.
     *
     * @param g float vector
     * @return length of the vector before normalization
     */
    private float normalize(float[] g) {
        // A zero-length vector is left as is, and a result of 0 signals that to callers.
        float l = (float) Math.sqrt((g[0] * g[0]) + (g[1] * g[1]) + (g[2] * g[2]));

        if (l != 0) {
            g[0] /= l;
            g[1] /= l;
            g[2] /= l;
        }
        return l;
    }

    /**
     * Get a normal vector of the base shape at given location by central differences.
     * Falls back to the normalized location when the difference is zero.
     *
     * @param x the surface point
     * @param n the normal to be returned
     * @param time the time point to calculate
     */
    private void calcNormalImplicit(float[] x, float[] n, float time) {
        // Fresh output arrays are allocated on every call, sized from the base shape.
        float[] o1 = new float[baseShape.getOutputCount()];
        float[] o2 = new float[baseShape.getOutputCount()];
        float[] args = {x[0], x[1], x[2], time};
        for (int i = 0; i < 3; i++) {

            args[i] = x[i] - DELTA;
            baseShape.calculate(args, o1);
            args[i] = x[i] + DELTA;
            baseShape.calculate(args, o2);

            // set it back.
            args[i] = x[i];

            // n[i] is minus the central difference of the implicit base's one output along axis
            // i, (o1[0] - o2[0]) / (2 * DELTA). For example, outputs 0.3 at x - DELTA and 0.1 at
            // x + DELTA give (0.2) / (2e-5) = 10000 before normalizing.
            n[i] = (o1[0] - o2[0]) / DELTA / 2;
        }

        // normalize
        if (normalize(n) == 0) {
            // When the gradient vanishes, the direction from the origin to the point is used
            // instead; at the origin itself n stays zero.
            n[0] = x[0];
            n[1] = x[1];
            n[2] = x[2];
            normalize(n);
        }
    }

    /**
     * Calc normal as the cross product of two difference vectors along the parameters.
     *
     * @param x the parameter point
     * @param n the normal to be returned
     * @param time the time point to calculate
     */
    private void calcNormalParametric(float[] x, float[] n, float time) {
        float temp1[] = new float[baseShape.getOutputCount()], temp2[] = new float[baseShape.getOutputCount()], temp3[] = new float[baseShape.getOutputCount()];
        float[] input = {0, 0, 0, time};

        input[0] = x[0];
        input[1] = x[1];
        input[2] = x[2];

        baseShape.calculate(input, temp1);

        // Forward differences along the first two parameters only; the third parameter is held
        // fixed.
        input[0] = x[0] + DELTA;
        input[1] = x[1];
        input[2] = x[2];

        baseShape.calculate(input, temp2);

        input[0] = x[0];
        input[1] = x[1] + DELTA;
        input[2] = x[2];

        baseShape.calculate(input, temp3);

        float[] dp1 = {temp2[0] - temp1[0], temp2[1] - temp1[1], temp2[2] - temp1[2]}, dp2 = {temp3[0] - temp1[0], temp3[1] - temp1[1], temp3[2] - temp1[2]};
        // Cross product of the two difference vectors taken as dp2 x dp1, i.e. the negation of dp1
        // x dp2. Swapping the operands flips the normal and so the direction of displacement.
        n[0] = -dp1[1] * dp2[2] + dp2[1] * dp1[2];
        n[1] = -dp1[2] * dp2[0] + dp2[2] * dp1[0];
        n[2] = -dp1[0] * dp2[1] + dp2[0] * dp1[1];

        // normalize
        if (normalize(n) == 0) {
            // Falls back to the normalized parameter values as the direction when the cross
            // product is zero.
            n[0] = x[0];
            n[1] = x[1];
            n[2] = x[2];
            normalize(n);
        }
    }

}
