/*
 * Compiles a small text language of parametric definitions into a JVM class, then evaluates it for
 * a time value. compile lowercases the source and runs a table-driven bottom-up parser that pulls
 * tokens from yylex. On each grammar-rule reduction, reduce appends stack-machine instructions to
 * the current FunctionCode, and each finished definition is stored in funcMap under its coordinate
 * name. When the start rule reduces, finalProcess adds a calculate method that fills a results
 * array from those functions and passes everything to ProcessorHelper.createClass. The bytes are
 * loaded through a new MemoryClassLoader and instantiated as an Evaluation, so compile must
 * succeed before calculate is called.
 */
package edu.evvonia.sce.fx3d;

import edu.evvonia.sce.fx3d.processor.Evaluation;
import edu.evvonia.sce.fx3d.processor.FunctionCode;
import edu.evvonia.sce.fx3d.processor.MemoryClassLoader;
import edu.evvonia.sce.fx3d.processor.ProcessorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TransAnalayticalParser
    implements TransParser {

  /**
   * All previous generated analytical classes are indexed to avoid conflict.
   */
  private static int classCounter = 0;

  /**
   * Generated class names are prefixed with the class prefix.
   */
  private static final String CLASS_PREFIX = "AnalyticalGeometry";

  /**
   * Set once in the constructor from the shared classCounter, so each parser instance names its
   * class CLASS_PREFIX plus its own number; for example, the third instance created uses
   * AnalyticalGeometry2, and recompiling reuses that name.
   */
  private int currentClassCounter;

  //###############################################################
  // constants
  //###############################################################
  private static final int YYSTACKSIZE = 500;
  /**
   * Token codes above 255 never collide with single-character tokens, which yylex returns as their
   * char value (for example '=' as 61); 256 is kept for the error token.
   */
  private static final short NAME = 257;
  private static final short NUMBER = 258;
  private static final short UPLUS = 259;
  private static final short UMINUS = 260;
  private static final short YYERRCODE = 256;
  /**
   * Indexed by rule number, the same number reduce switches on: yyparse looks up the rule's
   * left-hand nonterminal here to find the goto state after a reduction.
   */
  private static final short[] yylhs = {
      -1, 0, 1, 1, 2, 3, 3, 3, 3, 4,
      4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
      4, 4, 6, 6, 5
  };
  /**
   * Number of right-hand symbols per rule, which is how many states and values a reduction pops.
   */
  private static final short[] yylen = {
      2, 1, 2, 1, 4, 1, 1, 1, 1, 1,
      1, 3, 3, 3, 3, 3, 3, 3, 3, 2,
      2, 4, 3, 1, 1
  };
  /**
   * Default rule per state: a nonzero entry makes yyparse reduce by that rule without reading the
   * lookahead, while zero means the lookahead must be read and looked up.
   */
  private static final short[] yydefred = {
      0, 5, 6, 7, 8, 0, 0, 3, 0, 2,
      0, 0, 9, 0, 0, 0, 24, 0, 10, 0,
      19, 20, 0, 0, 0, 0, 0, 0, 0, 0,
      4, 0, 0, 11, 0, 0, 0, 0, 0, 0,
      16, 21, 0, 0
  };
  /**
   * Fallback goto state for each nonterminal, used when the yygindex lookup for the exposed state
   * fails.
   */
  private static final short[] yydgoto = {
      5, 6, 7, 8, 17, 18, 32
  };
  /**
   * Per-state base offsets into yytable: this base plus the token code gives a candidate shift
   * entry, and the yyrindex base plus the token code gives a candidate reduce entry; zero means
   * the state has no such entries.
   */
  private static final short[] yysindex = {
      -10, 0, 0, 0, 0, 0, -10, 0, -60, 0,
      -40, -38, 0, -40, -40, -40, 0, -16, 0, -40,
      0, 0, -6, -40, -40, -40, -40, -40, -40, -40,
      0, 2, 16, 0, 37, 37, -19, -19, -88, -88,
      0, 0, -40, 2
  };
  private static final short[] yyrindex = {
      0, 0, 0, 0, 0, 0, 14, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 72, 0, 0, 26, 27, 10, 18, -34, -26,
      0, 0, 0, 73
  };
  /**
   * Per-nonterminal base offsets, added to the state exposed after a reduction to find a goto
   * entry in yytable.
   */
  private static final short[] yygindex = {
      0, 0, 24, 0, 78, 0, 0
  };
  /**
   * Highest valid index into yytable and yycheck; every lookup checks it before indexing.
   */
  private static final int YYTABLESIZE = 218;
  /**
   * Packed table shared by all lookups; an entry counts only when yycheck at the same index equals
   * the token or state used to compute that index, otherwise the lookup falls through to the next
   * option.
   */
  private static final short[] yytable = {
      15, 10, 19, 13, 14, 14, 29, 14, 14, 14,
      14, 14, 15, 14, 1, 15, 15, 15, 15, 15,
      0, 15, 23, 27, 0, 14, 27, 25, 28, 26,
      9, 28, 23, 15, 0, 33, 27, 25, 0, 26,
      23, 28, 0, 30, 27, 25, 0, 26, 12, 28,
      0, 12, 0, 12, 12, 12, 13, 41, 0, 13,
      42, 13, 13, 13, 17, 18, 0, 17, 18, 12,
      17, 18, 0, 0, 0, 29, 16, 13, 29, 27,
      25, 0, 26, 0, 28, 17, 18, 4, 29, 0,
      14, 20, 21, 22, 0, 0, 29, 31, 15, 0,
      0, 34, 35, 36, 37, 38, 39, 40, 24, 0,
      1, 2, 3, 23, 22, 0, 23, 22, 24, 0,
      43, 0, 0, 0, 0, 0, 24, 0, 0, 0,
      0, 29, 0, 0, 12, 0, 0, 0, 0, 0,
      0, 0, 13, 0, 0, 0, 0, 0, 0, 0,
      17, 18, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 11, 12
  };
  private static final short[] yycheck = {
      40, 61, 40, 43, 38, 45, 94, 41, 42, 43,
      44, 45, 38, 47, 0, 41, 42, 43, 44, 45,
      -1, 47, 38, 42, -1, 59, 42, 43, 47, 45,
      6, 47, 38, 59, -1, 41, 42, 43, -1, 45,
      38, 47, -1, 59, 42, 43, -1, 45, 38, 47,
      -1, 41, -1, 43, 44, 45, 38, 41, -1, 41,
      44, 43, 44, 45, 38, 38, -1, 41, 41, 59,
      44, 44, -1, -1, -1, 94, 116, 59, 94, 42,
      43, -1, 45, -1, 47, 59, 59, 97, 94, -1,
      124, 13, 14, 15, -1, -1, 94, 19, 124, -1,
      -1, 23, 24, 25, 26, 27, 28, 29, 124, -1,
      120, 121, 122, 41, 41, -1, 44, 44, 124, -1,
      42, -1, -1, -1, -1, -1, 124, -1, -1, -1,
      -1, 94, -1, -1, 124, -1, -1, -1, -1, -1,
      -1, -1, 124, -1, -1, -1, -1, -1, -1, -1,
      124, 124, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, 257, 258
  };
  /**
   * State entered when the start symbol is reduced from state 0; the parse accepts there once the
   * lookahead is end of input.
   */
  private static final short YYFINAL = 5;
  private static final short YYMAXTOKEN = 260;

  /**
   * Instruction buffer for the definition being parsed; reduce emits into it, and case 4 swaps in
   * a fresh one after storing the finished function.
   */
  private FunctionCode code;
  /**
   * Class file bytes produced by finalProcess and handed to the class loader in compile.
   */
  private byte[] byteCode;

  //compiled target
  private MemoryClassLoader classLoader = null;

  //###############################################################
  // variables
  //###############################################################
  //line counter used in error messages
  private int line = 0;

  //source and reading pointer
  private String source;
  /**
   * Index of the next unread character in source; only yylex advances it.
   */
  private int charPos;

  //compiled evaluation class
  private Evaluation compiled = null;
  /**
   * Single-element argument array reused on every calculate call to pass t.
   */
  private float[] args = new float[] {
      0};

  //parameters
  private float startTime = 0f, endTime = 1f, continuity = 0f;

  //mapping for functions
  private Map funcMap = null;

  //with angle or no
  private boolean angle = false;

  //###############################################################
  // methods: utility
  //###############################################################

  private final void state_push(int state) {
    // The pointer is incremented first, so when the array is full the failed store has already
    // advanced stateptr, and the catch writes into that same slot of a doubled copy; for example,
    // the 501st push grows the array from 500 to 1000 slots and stores at index 500.
    try {
      statestk[++stateptr] = state;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      int oldsize = statestk.length;
      int newsize = oldsize * 2;
      int[] newstack = new int[newsize];
      System.arraycopy(statestk, 0, newstack, 0, oldsize);
      statestk = newstack;
      statestk[stateptr] = state;
    }
  }

  private final int state_pop() {
    // No bounds check, so callers pop only states they pushed.
    return statestk[stateptr--];
  }

  private final void state_drop(int cnt) {
    // Discards the states for the right-hand side of a reduced rule.
    stateptr -= cnt;
  }

  private final int state_peek(int relative) {
    // relative 0 is the top of the stack, 1 the entry below it, and so on.
    return statestk[stateptr - relative];
  }

  private final boolean init_stacks() {
    // Resets both stacks before each parse; the state array keeps its current, possibly doubled,
    // size.
    stateptr = -1;
    val_init();
    return true;
  }

  //###############################################################
  // parser state
  //###############################################################
  private int yyerrflag;
  /**
   * Lookahead token code: -1 means none has been read yet, 0 means end of input.
   */
  private int yychar;
  private int yyn;
  private int yym;
  private int yystate;

  //allocate initial stack or expand stack size
  private int[] statestk = new int[YYSTACKSIZE];
  private int stateptr;
  private int stateptrmax;
  private int statemax;

  /**
   * Semantic values kept in step with statestk: one value is pushed per shift and per goto, so
   * during a reduction val_peek(n) reads the value of the (n+1)th symbol from the right end of the
   * rule.
   */
  private Object[] valstk;
  private int valptr;

  //semantic value returned by actions in reductions
  private Object yyval;

  //semantic value assigned by lexer
  private Object yylval;

  private String yytext;
  /**
   * Text of the most recent token, quoted by yyerror to locate the failure.
   */
  private String yys;

  private void val_init() {
    valstk = new Object[YYSTACKSIZE];
    yyval = null;
    yylval = null;
    valptr = -1;
  }

  private void val_push(Object o) {
    if (valptr >= YYSTACKSIZE - 1) {
      return;
    }
    valstk[++valptr] = o;
  }

  private Object val_pop() {
    if (valptr < 0) {
      return new Object();
    }
    return valstk[valptr--];
  }

  private void val_drop(int cnt) {
    int ptr;
    ptr = valptr - cnt;
    if (ptr < 0) {
      return;
    }
    valptr = ptr;
  }

  private Object val_peek(int relative) {
    int ptr;
    // In reduce, a rule of length 4 reads its first symbol with val_peek(3) and its last with
    // val_peek(0).
    ptr = valptr - relative;
    if (ptr < 0) {
      return null;
    }
    return valstk[ptr];
  }

  private void yyparse() throws edu.evvonia.sce.fx3d.ParseException {

    boolean doaction;
    // Each parse starts from empty stacks in state 0 with no lookahead.
    init_stacks();
    yyerrflag = 0;
    yychar = -1;
    yystate = 0;
    state_push(yystate);
    while (true) {
      doaction = true;
      // A state with a default reduction skips the lookahead; otherwise the inner loop reads a
      // token, then tries a shift, then a reduce, and finally reports an error.
      yyn = yydefred[yystate];
      while (yyn == 0) {
        if (yychar < 0) {
          yychar = yylex();
          if (yychar < 0) {
            // A negative lexer result is treated as end of input.
            yychar = 0;
          }
        }
        yyn = yysindex[yystate];
        // Shift: the token is consumed, its lexer value becomes the symbol's value, and the outer
        // loop restarts in the new state.
        if ( (yyn != 0) && ( (yyn += yychar) >= 0) &&
            yyn <= YYTABLESIZE && yycheck[yyn] == yychar) {
          yystate = yytable[yyn];
          state_push(yystate);
          val_push(yylval);
          yychar = -1;
          if (yyerrflag > 0) {
            --yyerrflag;
          }
          doaction = false;
          break;
        }
        yyn = yyrindex[yystate];
        // Reduce by the rule found in yytable without consuming the lookahead.
        if ( (yyn != 0) && ( (yyn += yychar) >= 0) &&
            yyn <= YYTABLESIZE && yycheck[yyn] == yychar) {
          yyn = yytable[yyn];
          doaction = true;
          break;
        }
        if (yyerrflag == 0) {
          // yyerror always throws, and yyerrflag is still zero at the first error, so the first
          // syntax error ends compile with a ParseException naming the line and the token text.
          yyerror("Syntax error");
        }
        if (yyerrflag < 3) {
          yyerrflag = 3;
          for (; ; ) {
            yyn = yysindex[state_peek(0)];
            if ( (yyn != 0) && ( (yyn += YYERRCODE) >= 0)
                && yyn <= YYTABLESIZE &&
                yycheck[yyn] == YYERRCODE) {
              yystate = yytable[yyn];
              state_push(yystate);
              val_push(yylval);
              doaction = false;
              break;
            }
            else {
              state_pop();
              val_pop();
            }
          }
        }
        else {
          if (yychar == 0) {
            yyerror("Error recovery fails");
          }
          yychar = -1;
        }
        yyn = yydefred[yystate];
      }
      if (doaction) {
        // The action below runs before the pops, so reduce can still read the right-hand values
        // with val_peek.
        yym = yylen[yyn];
        if (yym > 0) {
          yyval = val_peek(yym - 1);
        }
        // reduce sets yyval, which becomes the value pushed for the left-hand side.
        reduce(yyn);
        state_drop(yym);
        yystate = state_peek(0);
        val_drop(yym);
        yym = yylhs[yyn];
        // Reducing the start symbol back at state 0 means everything before the lookahead has been
        // parsed; the loop ends here only when the lookahead is end of input, otherwise it
        // continues from YYFINAL.
        if (yystate == 0 && yym == 0) {
          yystate = YYFINAL;
          state_push(YYFINAL);
          val_push(yyval);
          if (yychar < 0) {
            yychar = yylex();
            if (yychar < 0) {
              yychar = 0;
            }
          }
          if (yychar == 0) {
            break;
          }
          continue;
        }
        else {
          // Goto lookup for the left-hand nonterminal from the state exposed by the pops, falling
          // back to yydgoto.
          yyn = yygindex[yym];
          if (yyn != 0 && (yyn += yystate) >= 0 && yyn <= YYTABLESIZE &&
              yycheck[yyn] == yystate) {
            yystate = yytable[yyn];
          }
          else {
            yystate = yydgoto[yym];
          }
        }
        state_push(yystate);
        val_push(yyval);
      }
    }
  }

  // error reporting
  private void yyerror(String error) throws ParseException {
    throw new ParseException(error + " at line " + line + " near " + yys);
  }

  //  lexer: reads the next token from source, starting at charPos.
  //  Errors are reported through yyerror(String).
  private int yylex() throws ParseException {
    // Cleared so that tokens without a value, such as single characters and coordinate letters,
    // push null onto the value stack.
    yylval = null;
    String word = "";
    int objectType = -1;
    while (objectType == -1) {
      // Counts newlines while skipping whitespace, so error messages report the right line.
      while (charPos < source.length() &&
             Character.isWhitespace(source.charAt(charPos))) {
        if (source.charAt(charPos++) == '\n') line++;
      }
      if (charPos >= source.length()) {
        //objectType is EOF
        objectType = 0;
      }
      else if (Character.isDigit(source.charAt(charPos)) ||
               source.charAt(charPos) == '.') {
        objectType = NUMBER;
        char ch = source.charAt(charPos);
        // Reads digits, points and exponent characters greedily: 1.5e-3 gives the float 0.0015,
        // while 2-3 stops before the minus and leaves it as its own token. word is never empty
        // when a sign is checked, because the first character was a digit or a point.
        while (Character.isDigit(ch) ||
               ch == '.' ||
               ch == 'e' || ch == '+' || ch == '-') {
          // a sign only belongs to the number right after an exponent
          if ( (ch == '-' || ch == '+') &&
              word.charAt(word.length() - 1) != 'e') {
            break;
          }
          word += ch;
          charPos++;
          if (charPos >= source.length()) {
            break;
          }
          else {
            ch = source.charAt(charPos);
          }
        }
        try {
          // Malformed text such as 1.2.3 or 2e makes Float.valueOf fail, which yyerror turns into
          // a ParseException.
          yylval = Float.valueOf(word);
        }
        catch (NumberFormatException e) {
          objectType = YYERRCODE;
          yyerror("Number presentation error, caused by " + e.getMessage());
        }
      } // identifier or name
      else if (Character.isJavaIdentifierStart(source.charAt(charPos))) {
        word += source.charAt(charPos++);
        while (charPos < source.length() &&
               Character.isJavaIdentifierPart(source.charAt(charPos))) {
          word += source.charAt(charPos++);
        }
        // Reserved single-letter names become token codes equal to the letter's char value; any
        // other identifier is a NAME token carrying its text for reduce.
        if (word.equals("x")) {
          objectType = 'x';
        }
        else if (word.equals("y")) {
          objectType = 'y';
        }
        else if (word.equals("z")) {
          objectType = 'z';
        }
        else if (word.equals("u")) {
          objectType = 'u';
        }
        else if (word.equals("v")) {
          objectType = 'v';
        }
        else if (word.equals("w")) {
          objectType = 'w';
        }
        else if (word.equals("r")) {
          objectType = 'r';
        }
        else if (word.equals("g")) {
          objectType = 'g';
        }
        else if (word.equals("b")) {
          objectType = 'b';
        }
        else if (word.equals("t")) {
          objectType = 't';
        }
        else if (word.equals("a")) {
          // the angle of a rotation, accepted when compile is called with angle true
          objectType = 'a';
        }
        else if (word.equals("pi")) {
          // pi becomes a number token holding Math.PI rounded to float.
          objectType = NUMBER;
          yylval = new Float(Math.PI);
        }
        else {
          objectType = NAME;
          yylval = word;
        }
      }
      else { // single character token
        // Any other character is returned as its own char code, for example '(' as 40, even when
        // the grammar does not accept it, leaving the error to the parser.
        objectType = source.charAt(charPos);
        word += source.charAt(charPos++);
        break;
      }
    }
    yys = word;
    return objectType;
  }

  //###############################################################
  // method: reduce : execute the action of a grammar rule
  //###############################################################
  private void reduce(int yyn) throws ParseException {
    // par becomes the value of the reduced rule; cases that do not set it leave null.
    Object par = null;

    switch (yyn) {
      case 1:
        // Runs once the whole source has been reduced, when every definition is already in
        // funcMap.
        finalProcess();
        break;

      case 4: {
        // The coordinate name set by cases 5 to 8 sits four symbols down, and the expression's
        // instructions are already in code, so only the return is added. A second definition for
        // the same coordinate replaces the first in funcMap.
        String str = (String) val_peek(3);
        code.name = str;
        code.emitOperator(FunctionCode.RETURN_VALUE);
        funcMap.put(code.name, code);
        // The next definition starts with the same setup as compile: one parameter t in local slot
        // 0.
        code = new FunctionCode("other");
        code.continuity = continuity;
        code.params.add("t");
        code.localVarCount = 1;
        break;

      }

      case 5:
        par = "parametric_x";
        break;

      case 6:
        par = "parametric_y";
        break;

      case 7:
        par = "parametric_z";
        break;

      case 8:
        // The fourth coordinate is accepted only when compile was called with angle true;
        // otherwise parsing stops at once.
        if (!angle) {
          throw new ParseException("Angle should not be defined.");
        }
        par = "parametric_a";
        break;

      case 9: {
        // The Float was set by yylex and pushed onto the value stack on shift.
        float d = ( (Float) val_peek(0)).floatValue();
        code.emitLoad(d);
        break;

      }

      case 10: {
        // Reads an Integer slot number from the top value and emits a load of that local variable;
        // slot 0 holds the parameter t added to each function.
        int p = ( (Integer) val_peek(0)).intValue();
        code.emitLoadVariable(p);
        break;

      }

      // Both operands are reduced before an operator rule, so each operator is emitted after its
      // operand loads, in postfix order: (t+1)*2 emits load t, load 1, PLUS, load 2, MULTIPLY.
      case 12: //addition
        code.emitOperator(FunctionCode.PLUS);
        break;

      case 13: //subtraction
        code.emitOperator(FunctionCode.MINUS);
        break;

      case 14: //multiplication
        code.emitOperator(FunctionCode.MULTIPLY);
        break;

      case 15: //division
        code.emitOperator(FunctionCode.DIVISION);
        break;

      case 16: //exponentiation
        code.emitOperator(FunctionCode.POWER);
        break;

      case 17: //and
        code.emitOperator(FunctionCode.INTERSECTION);
        break;

      case 18: //or
        code.emitOperator(FunctionCode.UNION);
        break;

      case 20: //negate
        code.emitOperator(FunctionCode.NEGATIVE);
        break;

      case 21: {
        // For a call, the function name lies four symbols down and the argument count two down:
        // f(t, 2) emits a call to f with count 2.
        int p = ( (Integer) val_peek(1)).intValue();
        String s = (String) val_peek(3);
        code.emitCall(s, p);
        break;

      }

      case 22: //function argument
        // Each further comma-separated argument adds one, so three arguments count 1, then 2, then
        // 3.
        par = new Integer(1 + ( (Integer) val_peek(2)).intValue());
        break;

      case 23: //function argument
        par = new Integer(1);
        break;

      case 24: //no function argument
        par = new Integer(0);
        break;

    }

    // yyparse pushes this as the value of the rule's left-hand side.
    yyval = par;
  }

  private void finalProcess() throws ParseException {
    // Holds the constant-pool entries referenced by the wrapper's invoke instructions; it is
    // passed with funcMap to createClass.
    Map constantPool = new HashMap();

    FunctionCode wrapper = new FunctionCode("calculate");
    String className = CLASS_PREFIX + currentClassCounter;
    // The wrapper takes the argument array and the results array and returns nothing; local slot 0
    // is this, 1 is args, 2 is results.
    wrapper.methodDescription = "([F[F)V"; //valid signature
    funcMap.put(wrapper.name, wrapper);
    wrapper.params.add("this");
    wrapper.params.add("args");
    wrapper.params.add("results");

    wrapper.localVarCount = 3;
    wrapper.maxStack = 7;

    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

    //results[0] = parametric_x(args[0])
    byteOut.write(0x2c);
    // iconst_0 puts index 0 on the stack after results, ready for the fastore below; the later
    // writes of 4, 5 and 6 are iconst_1 to iconst_3, for results[1] to results[3].
    byteOut.write(3);

    // A coordinate that is never defined stores 0 instead of a call, so a source defining only x
    // still fills every slot of results.
    if (funcMap.containsKey("parametric_x")) {

      // The method reference is registered under a string key, and its pool index is read back
      // from the map to encode into the invoke.
      ProcessorHelper.addMethod(constantPool, "M" + className + "|parametric_x|(F)F");
      int index = ( (Integer) constantPool.get("M" + className +
                                               "|parametric_x|(F)F")).intValue();
      writeInvoke(byteOut, index);
    }
    else {
      //push a float zero
      byteOut.write(11);
    }

    //fastore
    byteOut.write(81);

    //results[1] = parametric_y(args[0])
    byteOut.write(44);
    byteOut.write(4);

    if (funcMap.containsKey("parametric_y")) {
      ProcessorHelper.addMethod(constantPool, "M" + className + "|parametric_y|(F)F");
      int index = ( (Integer) constantPool.get("M" + className +
                                               "|parametric_y|(F)F")).intValue();
      writeInvoke(byteOut, index);
    }
    else {
      //push a float zero
      byteOut.write(11);
    }

    //fastore
    byteOut.write(81);

    //results[2] = parametric_z(args[0])
    byteOut.write(44);
    byteOut.write(5);

    if (funcMap.containsKey("parametric_z")) {
      ProcessorHelper.addMethod(constantPool, "M" + className + "|parametric_z|(F)F");
      int index = ( (Integer) constantPool.get("M" + className +
                                               "|parametric_z|(F)F")).intValue();
      writeInvoke(byteOut, index);
    }
    else {
      //push a float zero
      byteOut.write(11);
    }

    //fastore
    byteOut.write(81);

    // The fourth slot is written only in angle mode, so results must hold 4 floats then and 3
    // otherwise.
    if (angle) {
      //results[3] = parametric_a(args[0])
      byteOut.write(44);
      byteOut.write(6);

      if (funcMap.containsKey("parametric_a")) {
        ProcessorHelper.addMethod(constantPool, "M" + className + "|parametric_a|(F)F");
        int index = ( (Integer) constantPool.get("M" + className +
                                                 "|parametric_a|(F)F")).intValue();
        writeInvoke(byteOut, index);
      }
      else {
        //push a float zero
        byteOut.write(11);
      }

      //fastore
      byteOut.write(81);

    }

    //return;
    byteOut.write(177);
    wrapper.byteCode = byteOut.toByteArray();

    // The wrapper went into funcMap at the start, so the class holds it alongside every parsed
    // definition.
    byteCode = ProcessorHelper.createClass(className, funcMap, constantPool);
  }

  private void writeInvoke(ByteArrayOutputStream byteOut, int index) {
    // aload_1
    // iconst_0
    // faload
    // invokestatic #index
    try {
      // Each call passes args[0], the t set by calculate, and writes the pool index high byte
      // first; index 300 gives 0x01, 0x2C.
      byteOut.write(new byte[] {
          0x2b,
          (byte) 0x03,
          (byte) 0x30,
          (byte) 0xb8,
          (byte) (index >> 8),
          (byte) (index & 0xff)});
    }
    catch (java.io.IOException e) {

    }
  }

  //###############################################################
  // methods for transparser
  //###############################################################

  public TransAnalayticalParser() {
    // Post-increment gives each instance a distinct number, starting at 0.
    currentClassCounter = classCounter++;
  }

  public void calculate(float t, float[] v) {
    // compiled stays null until compile succeeds; v receives x, y, z and, in angle mode, the
    // angle.
    args[0] = t;
    compiled.calculate(args, v);
  }

  public void compile(String source, boolean angle) throws ParseException {
    // Lowercasing with a fixed locale makes keywords case-insensitive, so X and PI match x and pi,
    // and function names are matched in lowercase.
    this.source = source.toLowerCase(Locale.ROOT);
    //record has angle or no
    this.angle = angle;
    line = 1;
    charPos = 0;
    code = new FunctionCode("other");
    code.continuity = continuity;
    code.params.add("t");
    code.localVarCount = 1;
    byteCode = null;
    compiled = null;
    classLoader = null;
    long memory;
    //garbage collect and wait for it to actually happen
    do {
      // Repeats System.gc while free memory grew across the call, stopping once a collection frees
      // nothing more.
      memory = Runtime.getRuntime().freeMemory();
      System.gc();
    }
    while (memory < Runtime.getRuntime().freeMemory());
    // A new loader on every compile lets this instance define its fixed class name again.
    classLoader = new MemoryClassLoader(Evaluation.class.getClassLoader());
    funcMap = new HashMap();
    // Parses the whole source; when it returns, finalProcess has set byteCode.
    yyparse();
    classLoader.addClass(CLASS_PREFIX + currentClassCounter, byteCode);
    // Parse-time state is released, since calculate needs only the loaded instance.
    code = null;
    funcMap = null;

    try {
      // Any loading, instantiation or cast failure becomes a ParseException and leaves compiled
      // null.
      compiled = (Evaluation) classLoader.
          loadClass(CLASS_PREFIX + currentClassCounter).
          newInstance();
    }
    catch (Exception e) {
      throw new ParseException(
          "Compiled class cannot be loaded, caused by " + e.toString());
    }
  }

}
