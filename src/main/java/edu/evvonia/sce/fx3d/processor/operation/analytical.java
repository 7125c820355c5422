/*
 * Compiles an expression over f, g and t into JVM bytecode and uses it to fold the outputs of
 * child calculation nodes into one value per output. compile lowercases the source and runs a
 * table-driven LR parser fed by yylex. Each reduction appends instructions to a FunctionCode, and
 * the last one wraps them in a class that a fresh MemoryClassLoader loads as an Evaluation.
 * Calculation starts from the first child's output; for each further child it passes the running
 * value as f, that child's value as g and the mapped time as t. isValid fixes the type and scratch
 * size, so it must precede calculation.
 */
package edu.evvonia.sce.fx3d.processor.operation;

import edu.evvonia.sce.fx3d.CalcProvider;
import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.NearestInfo;
import edu.evvonia.sce.fx3d.Operator;
import edu.evvonia.sce.fx3d.ParseException;
import edu.evvonia.sce.fx3d.processor.Evaluation;
import edu.evvonia.sce.fx3d.processor.FunctionCode;
import edu.evvonia.sce.fx3d.processor.MemoryClassLoader;
import edu.evvonia.sce.fx3d.processor.ProcessorHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class analytical implements Operator {

	/**
	 * Shared by all instances; each constructor takes the next value, so every instance gets its
	 * own generated class name.
	 */
	private static int classCounter = 0;
	
	//Name of the compiled class will be AnalyticalOperator[serial number]. 
	//The serial number is stored by currentClassCounter.
	private static final String CLASS_PREFIX = "AnalyticalOperator";
	/**
	 * Initial size of both parser stacks; the state stack doubles when full, while the value stack
	 * keeps this size.
	 */
	private static final int YYSTACKSIZE = 500;
	//
	//
	// Operator implemented with a yacc/bison-like parser
	//
	//
               
    //####################################################
    // class analytical - bytecode parser
    //####################################################

    private static final short NAME=257;
    /**
     * Token codes sit above 255, clear of the single characters that yylex returns as their own
     * char values.
     */
    private static final short NUMBER=258;
    private static final short UPLUS=259;
    private static final short UMINUS=260;
    /**
     * The error token that the recovery loop in yyparse looks for through yysindex.
     */
    private static final short YYERRCODE=256;
    
    /**
     * Serial fixed at construction; every compile of this instance reuses it, but each time with a
     * new class loader.
     */
    private int currentClassCounter;
	
	// Loader of the compiled class
	private MemoryClassLoader classLoader = null;
	
	// Used in error processing
	private int line = 0;
	/**
	 * Lowercased copy of the text being parsed; yylex reads it from charPos onward.
	 */
	private String source;
    /**
     * Instance of the generated class; reset to null at the start of compile and set only once
     * loading succeeds.
     */
    private Evaluation compiled = null;
    private int charPos = 0;
    
	// Time span of the function
    private float startTime = 0f;
    /**
     * Together with startTime this maps the input time linearly: t =
     * input[3]*(endTime-startTime)+startTime.
     */
    private float endTime = 1f;
	
	// Continuity of the parametric function.
    private float continuity = 0f;
    
	// The function type of the current operator
    private FunctionType type = FunctionType.OTHER;
    
	// Code of the current function.
    private FunctionCode code;

    // The byte code generated for the current function.
    private byte[] byteCode;
	
    // The Child node providing the calculation functionality.
    private CalcProvider[] children;
	
	// Temporary storage used in calculations.
    private float[] tmpargs = new float[3];
    /**
     * Holds the output of each child after the first; isValid sizes it by the first accepted
     * child's output count, and the fold loops index it as far as the output array reaches.
     */
    private float[] o;
    /**
     * tmpargs carries f, g and t in slots 0, 1 and 2, the order the wrapper passes to frep;
     * tmpresult receives its single return value.
     */
    private float[] tmpresult = new float[1];
    /**
     * Scratch nearest-info for children after the first, reused on every call so none is allocated
     * per evaluation.
     */
    private NearestInfo tmp = new NearestInfo();
	
/** Creates a new analytical. */
	public analytical()
	{
	   // Post-increment, so the first instance gets serial 0 and the next instance 1.
	   currentClassCounter = classCounter++;
	}

	//###############################################################
    // method: state_push
    //###############################################################
	private final void state_push(int state)
	{
  	     // ++stateptr is evaluated before the array access fails, so inside the catch stateptr
  	     // already points at the new slot.
  	     try {
		 		statestk[++stateptr]=state;
			 }
  	     catch (ArrayIndexOutOfBoundsException end_of_stack_exception) {
  	     	int oldsize = statestk.length;
        	// The state stack doubles, for example from 500 to 1000 entries, and the old contents
        	// are copied before the state is stored.
        	int newsize = oldsize*2;
        	int[] newstack = new int[newsize];
        	System.arraycopy(statestk,0,newstack,0,oldsize);
        	statestk = newstack;
        	statestk[stateptr]=state;
  	     }
	}

	//###############################################################
    // method: state_pop
    //###############################################################
	private final int state_pop()
	{
  	     // Returns the top state and lowers the pointer by one.
  	     return statestk[stateptr--];
	}

	//###############################################################
    // method: state_drop
    //###############################################################
	private final void state_drop(int cnt)
	{
  	     // Removes cnt states at once; yyparse uses it after a reduction to discard the rule's
  	     // right-hand side.
  	     stateptr-=cnt; 
	}

	//###############################################################
    // method: state_peek
    //###############################################################
	private final int state_peek(int relative)
	{
  	     // relative 0 is the top of the stack, 1 the entry below it.
  	     return statestk[stateptr-relative];
	}

	//###############################################################
    // method: init_stacks : allocate and prepare stacks
    //###############################################################
	private final boolean init_stacks()
	{
  	     // -1 marks an empty stack, so the first push stores at index 0.
  	     stateptr=-1;
         val_init();
         return true;
	}

	//###############################################################
    // method: val_init : init the value stack
    //###############################################################
    private void val_init()
    {
        // A new array on every parse, so no values from an earlier compile remain.
        valstk=new Object[YYSTACKSIZE];
        yyval=null;
        yylval=null;
        valptr=-1;
    }

	//###############################################################
    // method: val_push : push a value onto the value stack
    //###############################################################
    private void val_push(Object val)
    {
        // Once YYSTACKSIZE values are stored, further pushes are ignored.
        if (valptr>=YYSTACKSIZE-1)
          return;
        valstk[++valptr]=val;
    }

	//###############################################################
    // method: val_pop : pop the value stack
    //###############################################################
    private Object val_pop()
    {
        // On an empty stack a fresh Object is returned rather than null.
        if (valptr<0)
          return new Object();
        return valstk[valptr--];
    }


	//###############################################################
    // method: val_drop : drop n values off the value stack
    //###############################################################
    private void val_drop(int cnt)
    {
        int ptr;
        ptr=valptr-cnt;
        // If dropping cnt values would go below the bottom, the pointer stays where it was.
        if (ptr<0)
          return;
        valptr = ptr;
    }

	//###############################################################
    // method: val_peek : look at the nth value from top of the value
    // stack
    //###############################################################
    private Object val_peek(int relative)
    {
        int ptr;
        ptr=valptr-relative;
        // Reaching below the bottom yields null instead of an exception.
        if (ptr<0)
          return null;
        return valstk[ptr];
    }

    //###############################################################
    // method: yyparse
    //###############################################################
    private void yyparse () throws ParseException
    {
        boolean doaction;
        init_stacks();
        yyerrflag=0;
        // -1 means no lookahead token has been read yet; 0 means end of input.
        yychar = (-1);

        yystate=0;
        // State 0 goes in first, so the bottom of the stack is the starting state.
        state_push(yystate);

  for (;;)
    {
      doaction=true;
	  // The inner loop runs only while the current state has no default reduction; a nonzero
	  // yydefred entry names the rule to reduce without reading a token.
	  for (yyn=yydefred[yystate];yyn==0;yyn=yydefred[yystate])
	    {
	      // The lookahead is read lazily, and any negative token becomes 0, end of input.
	      if (yychar < 0)
		{
		  yychar = yylex();
		  if (yychar < 0) yychar = 0;
      
		}
	      // Shift: the yysindex offset plus the token must fall inside the table, and yycheck must
	      // confirm the token, otherwise the entry belongs to another state.
	      if (((yyn=yysindex[yystate])!=0)&&((yyn+=yychar)>=0)&&
		  (yyn<=YYTABLESIZE)&&(yycheck[yyn]==yychar))
		{

		  yystate=yytable[yyn];
		  state_push(yystate);
		  // The token's value is pushed with its state so the two stacks stay in step.
		  val_push(yylval);
		  yychar = (-1);
		  if (yyerrflag > 0)  --yyerrflag;
		  doaction=false;
		  break;
		}
	      // A yyrindex hit means reduce; yyn then becomes the rule number taken from yytable.
	      if (((yyn=yyrindex[yystate])!=0)&&((yyn+=yychar)>=0)&&
		  (yyn<=YYTABLESIZE)&&(yycheck[yyn]==yychar))
		{
		  yyn=yytable[yyn];
		  doaction=true;
		  break;
		}
	      // yyerror throws ParseException, so a syntax error ends the parse with a message naming
	      // the line and the last token text.
	      if (yyerrflag == 0)
		  yyerror("Syntax error");
	      if (yyerrflag < 3)
        	{
		  yyerrflag=3;

		  for(;;)
			{
			  // Pops states and values until a state is found that can shift the error token.
			  if (((yyn=yysindex[state_peek(0)])!=0)&&((yyn+=YYERRCODE)>=0)&&(yyn<=YYTABLESIZE)&&(yycheck[yyn]==YYERRCODE)) {
			    yystate=yytable[yyn];
			    state_push(yystate);
			    val_push(yylval);
			    doaction=false;
			    break;
			  }
			  else {
			    state_pop();
			    val_pop();
			  }
			}
		}
	      else
		{
		  if (yychar == 0)
		    yyerror("Error recovery fails");
		  yychar = (-1);
		}
	    }
	  if (!doaction)
	    continue;
	  // yym is the rule's right-hand length; yyval first defaults to the value of its first
	  // symbol.
	  yym = yylen[yyn];
	  if (yym>0)
	    yyval = val_peek(yym-1);
	  // reduce runs before the drops so its val_peek calls still see the rule's right-hand values;
	  // for rule 14, val_peek(3) is the function name and val_peek(1) the argument count.
	  reduce(yyn);
	  state_drop(yym);
	  // After the drop, the uncovered state is the one the goto is taken from.
	  yystate=state_peek(0);
	  val_drop(yym);
	  yym=yylhs[yyn];
	  // Reducing to symbol 0 from state 0 means the whole input formed the start symbol; the
	  // parser moves to YYFINAL and returns once the lookahead is end of input.
	  if (yystate==0 && yym==0)
	    {
	      yystate=YYFINAL;
	      state_push(yystate);
	      val_push(yyval);
	      if (yychar < 0)
		{
		  yychar = yylex();
		  if (yychar < 0) yychar = 0;
		}
	      if (yychar == 0)
                return;
	      continue;
	    }
	  // Goto through yygindex when yycheck confirms the state, otherwise the default yydgoto entry
	  // for the nonterminal.
	  if (((yyn=yygindex[yym])!=0)&&((yyn+=yystate)>=0)&&
	      (yyn<=YYTABLESIZE)&&(yycheck[yyn]==yystate))
	    yystate=yytable[yyn];
	  else
	    yystate=yydgoto[yym];
	  state_push(yystate);
	  val_push(yyval);
    }
  }
    
    /**
     * Set to 3 when recovery begins and lowered by one on each shift.
     */
    private int yyerrflag;
    private int yychar;
    private int statestk[] = new int[YYSTACKSIZE];
    private int stateptr;
    private int stateptrmax;
    private int statemax;
    private String  yytext;
    private int yyn;
    private int yym;
    private int yystate;
    /**
     * Text of the last token read, quoted in yyerror messages.
     */
    private String yys;

    //###############################################################
    // method: yyerror
    //###############################################################
    private void yyerror(String error) throws ParseException
    {
    	// line starts at 1 in compile and rises with each newline yylex skips.
    	throw new ParseException(error+" at line "+line+" near "+yys);
    }

    //###############################################################
    // method: yylex
    //###############################################################
    private int yylex() throws ParseException
    {
    	// Cleared on each call, so tokens that carry no value push null onto the value stack.
    	yylval=null;
    	String word = "";
    	int objectType = -1;
    	
    	// Each branch either sets objectType or breaks, so one call returns exactly one token.
    	while (objectType == -1)
    	{
    		while (charPos<source.length() && Character.isWhitespace(source.charAt(charPos))) if (source.charAt(charPos++)=='\n') line++;
    		
    		if (charPos>=source.length())
    		{
    			// End of the source is reported as token 0.
    			objectType = 0;
    		}
    		else if (Character.isDigit(source.charAt(charPos)) || source.charAt(charPos)=='.')
    		{
    			objectType = NUMBER;
    			
    			char ch = source.charAt(charPos);
    			// Digits, '.', 'e' and a sign directly after 'e' are taken: "1.5e-3" is read
    			// whole, while "2-3" stops after "2" and leaves '-' as an operator token.
    			while (Character.isDigit(ch) || ch=='.' || ch=='e' || ch=='+' || ch=='-')
    			{
    				// word is never empty here, because the first character accepted is a digit or
    				// '.'.
    				if ((ch=='-' || ch=='+') && !(word.charAt(word.length()-1)=='e')) break;
    				
    				word += ch;
    				charPos++;
    				if (charPos>=source.length()) break;
    				
    				ch = source.charAt(charPos);
    			}
    			
    			try
    			{
    				// Float.valueOf rejects malformed text such as "1.2.3", which is turned into a
    				// ParseException.
    				yylval = Float.valueOf(word);
    			} catch (NumberFormatException e)
    			{
    				objectType = YYERRCODE;
    				yyerror("Number presentation error, caused by "+e.getMessage());
    			}
    		}
    		else if (Character.isJavaIdentifierStart(source.charAt(charPos)))
    		{
    			word += source.charAt(charPos++);
    			while (charPos<source.length() && Character.isJavaIdentifierPart(source.charAt(charPos)))
    			{
    				word += source.charAt(charPos++);
    			}

    			// f, g and t come back as their char codes, the grammar's variable tokens; since
    			// the source is lowercased, "F" matches as well.
    			if (word.equals("f"))
    			{
    				objectType = 'f';
    			}
    			else if (word.equals("g"))
    			{
    				objectType = 'g';
    			}
    			else if (word.equals("t"))
    			{
    				objectType = 't';
    			}
    			else if (word.equals("pi"))
    			{
    				// pi becomes a number token carrying Math.PI as a float.
    				objectType = NUMBER;
    				yylval = new Float(Math.PI);
    			}
    			else
    			{
    				// Every other identifier becomes a NAME token whose value is the word, used by
    				// rule 14 as the called function.
    				objectType = NAME;
    				yylval = word;
    			}
    		}
    		else
    		{
    			// Any other character is its own token code, for example '+' gives 43.
    			objectType = source.charAt(charPos);
				word += source.charAt(charPos++);
				break;
    		}
    	}

           //charPos=next position to read
           //word=matched string
           //objectType=type of the object
           //yylval=object (number) value
    	yys = word;
    	return objectType;
    }
    
    private Object yyval;
    private Object yylval;
    private Object[] valstk;
    private int valptr;

	/**
	 * Per-rule tables indexed by rule number: yylhs gives the nonterminal a rule produces and
	 * yylen how many symbols it pops.
	 */
	private static final short yylhs[] = {                        -1,
    	    0,    1,    1,    1,    1,    1,    1,    1,    1,    1,
    	    1,    1,    1,    1,    3,    3,    2,    2,    2,
	};
	private static final short yylen[] = {                         2,
    	    1,    1,    1,    3,    3,    3,    3,    3,    3,    3,
    	    3,    2,    2,    4,    3,    1,    1,    1,    1,
	};
	/**
	 * Per-state default reduction; 0 means the lookahead must be consulted.
	 */
	private static final short yydefred[] = {
    	    0,    0,    2,    0,    0,    0,   17,   18,   19,    0,
    	    0,    3,    0,   12,   13,    0,    0,    0,    0,    0,
    	    0,    0,    0,    0,    0,    4,    0,    0,    0,    0,
    	    0,    0,    9,   14,    0,    0,
	};
	/**
	 * Default goto state per nonterminal, used when the yygindex lookup finds no entry.
	 */
	private static final short yydgoto[] = {                      9,
    	   10,   11,   24,
	};
	/**
	 * Per-state offsets into yytable; yysindex for shifts, yyrindex for reductions, with 0 meaning
	 * none.
	 */
	private static final short yysindex[] = {
    	  -40,  -38,    0,  -40,  -40,  -40,    0,    0,    0,    0,
    	  -14,    0,  -40,    0,    0,  -25,  -40,  -40,  -40,  -40,
    	  -40,  -40,  -40,  -14,   -9,    0,  -35,  -35,  -36,  -36,
    	  -90,  -90,    0,    0,  -40,  -14,
	};
	private static final short yyrindex[] = {
    	    0,    0,    0,    0,    0,    0,    0,    0,    0,    0,
    	   14,    0,    0,    0,    0,    0,    0,    0,    0,    0,
    	    0,    0,    0,   -4,    0,    0,   49,   57,   23,   34,
    	    1,    9,    0,    0,    0,   -3,
	};
	private static final short yygindex[] = {                     0,
    	  100,    0,    0,
	};
	/**
	 * Highest valid index in yytable and yycheck; offsets beyond it count as no entry.
	 */
	private static final int YYTABLESIZE=218;
	private static final short yytable[] = {
    	    5,    7,   12,    3,   22,    4,   20,   20,   18,    8,
    	   19,   21,   21,   16,    1,    0,   25,   20,   18,    0,
    	   19,    0,   21,    5,   16,    0,    0,    0,   20,   18,
    	    0,   19,   33,   21,    6,   34,    0,   16,   15,    7,
    	   16,   15,    7,    7,    7,    7,    7,    8,    7,   10,
    	    8,    8,    8,    8,    8,    0,    8,   11,   22,   22,
    	    0,    5,    6,    7,    5,    0,    5,    5,    5,   22,
    	    0,    0,    6,    0,    0,    6,    8,    6,    6,    6,
    	   22,    0,    0,    0,    0,    0,    0,   10,    0,    0,
    	   10,    0,    0,   10,    0,   11,    0,    0,   11,   17,
    	    0,   11,    0,   13,   14,   15,    0,    0,    0,    0,
    	   17,    0,   23,    0,    0,    0,   26,   27,   28,   29,
    	   30,   31,   32,    0,    0,    7,    0,    0,    0,    0,
    	    0,    0,    0,    8,   35,    0,    0,    0,    0,    0,
    	    0,    0,    0,    0,    0,    0,    0,    5,    0,    0,
    	    0,    0,    0,    0,    0,    0,    0,    0,    6,    0,
    	    0,    0,    0,    0,    0,    0,    0,    0,    0,    0,
    	    0,    0,    0,   10,    0,    0,    0,    0,    0,    0,
    	    0,   11,    0,    0,    0,    0,    0,    0,    0,    0,
    	    0,    0,    0,    0,    0,    0,    0,    0,    0,    0,
    	    0,    0,    0,    0,    0,    0,    0,    0,    0,    0,
    	    0,    0,    0,    0,    0,    0,    0,    1,    2,
    	};
	/**
	 * Confirms that an entry reached by offset belongs to the token or state being looked up.
	 */
	private static final short yycheck[] = {
        40,    0,   40,   43,   94,   45,   42,   42,   43,    0,
        45,   47,   47,   38,    0,   -1,   41,   42,   43,   -1,
        45,   -1,   47,    0,   38,   -1,   -1,   -1,   42,   43,
        -1,   45,   41,   47,    0,   44,   -1,   41,   41,   38,
        44,   44,   41,   42,   43,   44,   45,   38,   47,    0,
        41,   42,   43,   44,   45,   -1,   47,    0,   94,   94,
        -1,   38,  102,  103,   41,   -1,   43,   44,   45,   94,
        -1,   -1,   38,   -1,   -1,   41,  116,   43,   44,   45,
        94,   -1,   -1,   -1,   -1,   -1,   -1,   38,   -1,   -1,
        41,   -1,   -1,   44,   -1,   38,   -1,   -1,   41,  124,
        -1,   44,   -1,    3,    4,    5,   -1,   -1,   -1,   -1,
       124,   -1,   12,   -1,   -1,   -1,   16,   17,   18,   19,
        20,   21,   22,   -1,   -1,  124,   -1,   -1,   -1,   -1,
        -1,   -1,   -1,  124,   34,   -1,   -1,   -1,   -1,   -1,
        -1,   -1,   -1,   -1,   -1,   -1,   -1,  124,   -1,   -1,
        -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,  124,   -1,
        -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,
        -1,   -1,   -1,  124,   -1,   -1,   -1,   -1,   -1,   -1,
        -1,  124,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,
        -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,
        -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,   -1,
        -1,   -1,   -1,   -1,   -1,   -1,   -1,  257,  258,
	};
	/**
	 * State pushed when the start symbol is complete.
	 */
	private static final short YYFINAL=9;
	private static final short YYMAXTOKEN=260;

	//###############################################################
    // method: reduce : attempt to reduce a state by a given rule
    //###############################################################
    private void reduce(int yyn) throws ParseException
    	{

    	// par stays null for rules without a case of their own and becomes the rule's value.
    	Object par = null;

        switch(yyn) {
        	case 0:
			break;
    	
    	case 1:
    	{
    		// Rule 1 closes the whole expression: it emits the return, registers the
    		// body as frep and builds the class bytes.
    		code.name = "frep";
    		code.emitOperator(FunctionCode.RETURN_VALUE);
    		
            funcMap.put(code.name, code);
            // The class bytes are built during parsing, so byteCode is ready when yyparse returns.
            finalProcess();
    	}
        break;

    	case 2:
    	{
    		// Rule 2 takes the Float that yylex stored for a number token.
    		float d = ((Float)val_peek(0)).floatValue();
            code.emitLoad(d);
    	}
        break;

    	case 3:
    	{
    		// Rule 3 loads the variable whose index comes from rules 17 to 19: 0 for f, 1 for g, 2
    		// for t, matching the parameter order set in compile.
    		int p = ((Integer)val_peek(0)).intValue();
            code.emitLoadVariable(p);
    	}
        break;

    	case 5:
    		// Operands were emitted by earlier reductions, so operators follow them: "f+g" emits
    		// load f, load g, PLUS.
    		code.emitOperator(FunctionCode.PLUS);
    		break;

    	case 6:
    		code.emitOperator(FunctionCode.MINUS);
    		break;

    	case 7:
    		code.emitOperator(FunctionCode.MULTIPLY);
    		break;

    	case 8:
    		code.emitOperator(FunctionCode.DIVISION);
    		break;

    	case 9:
    		code.emitOperator(FunctionCode.POWER);
    		break;

    	case 10:
    		code.emitOperator(FunctionCode.INTERSECTION);
    		break;

    	case 11:
    		code.emitOperator(FunctionCode.UNION);
    		break;

    	case 13:
    		code.emitOperator(FunctionCode.NEGATIVE);
    		break;

    	case 14:
    	{
    		// Argument count at depth 1 and function name at depth 3 on the value stack.
    		int p = ((Integer)val_peek(1)).intValue();
			String s = (String)val_peek(3);
    		code.emitCall(s, p);
    	}
        break;

    	case 15:
    		// Rule 16 counts the first argument as 1 and rule 15 adds one per further argument, so
    		// "h(f,g,t)" gives 1, 2, then 3.
    		par = new Integer(((Integer)val_peek(2)).intValue() + 1);
    		break;

    	case 16:
    		par = new Integer(1);
    		break;

    	case 17:
    		// Variable indices: f is 0, g is 1, t is 2.
    		par = new Integer(0);
    		break;

    	case 18:
    		par = new Integer(1);
    		break;

    	case 19:
    		par = new Integer(2);
    		break;
        }
        
        // yyval is overwritten on every reduction, null unless one of rules 15 to 19 ran.
        yyval = par;
	}

	private void finalProcess() throws ParseException
	{
		// Constant pool entries shared by the wrapper and createClass.
		Map constantPool = new HashMap();

		//Add the wrapper for the compiled implicit function
		FunctionCode wrapper = new FunctionCode("calculate");
		// Same name compile later registers and loads.
		String className = CLASS_PREFIX+currentClassCounter;
		//Wrapper takes this, args and results; it calls frep with args[0..2]
		//and stores the returned value in results[0].
		wrapper.methodDescription = "([F[F)V"; 
		funcMap.put(wrapper.name, wrapper);
		wrapper.params.add("this");
		wrapper.params.add("args");
		wrapper.params.add("results");
		// Three locals: this, args and results.
		wrapper.localVarCount = 3;
		wrapper.maxStack = 7;
		
		ProcessorHelper.addMethod(constantPool, "M"+className+"|frep|(FFF)F");
		// Index of the frep method reference, split into high and low bytes for invokestatic;
		// index 300 gives 1 and 44.
		int index = ((Integer)constantPool.get("M"+className+"|frep|(FFF)F")).intValue();
	
		byte[] b = {	44, 3,				// aload_2, iconst_0
						43, 3, 48,			// aload_1, iconst_0, faload
						43, 4, 48,			// aload_1, iconst_1, faload
						43, 5, 48,			// aload_1, iconst_2, faload
						-72, (byte)(index>>8), (byte)(index & 0xFF),	// invokestatic frep
						81,					// fastore
						-79};				// return
		wrapper.byteCode = b;
		// funcMap now holds frep and calculate, and both go into the generated class.
		byteCode = ProcessorHelper.createClass(className, funcMap, constantPool);
	}

    /**
     * Filled only during compile and set back to null afterwards.
     */
    private Map funcMap = null;
    
    public void calculate(float[] arg, float[] result)
    {
    	// Maps arg[3] into the time span: start 2, end 4 and arg[3] 0.5 give t = 3.
    	tmpargs[2] = arg[3]*(endTime-startTime)+startTime;
    	if (children.length!=0)
    	{
	    	// The first child writes straight into result; each further child is then combined
	    	// component by component through the compiled function.
	    	children[0].calc(arg, result);
	    	for (int i=1; i<children.length; i++)
	    	{
	    		children[i].calc(arg, o);
	    		for (int j=0; j<result.length; j++)
		    	{
		    		tmpargs[0] = result[j];
		    		tmpargs[1] = o[j];
		    		compiled.calculate(tmpargs, tmpresult);
		    		result[j] = tmpresult[0];
		    	}
	    	}
    	}
    	else result[0] = -1;
    }
    
    
    public void compile(String source) throws ParseException
    {
		// Lowercasing makes the keywords f, g, t and pi case-insensitive.
		this.source = source.toLowerCase(Locale.ROOT);
        line=1;
        charPos=0;

        code = new FunctionCode("other");
        code.continuity = continuity;
        code.params.add("f");
		code.params.add("g");
		code.params.add("t");
        // Three locals for f, g and t, the only parameters of frep.
        code.localVarCount = 3;
        
        // Cleared first so a failed compile leaves no evaluator from an earlier source.
        byteCode = null;
        compiled = null;
        classLoader = null;
		
    	long memory;
		// Calls System.gc repeatedly until a pass no longer raises the reported free memory.
		do
		{
			memory = Runtime.getRuntime().freeMemory();
			System.gc();
		}
		while (memory<Runtime.getRuntime().freeMemory());
        
		// A new loader per compile whose parent is Evaluation's loader, so the generated class can
		// resolve Evaluation.
		classLoader = new MemoryClassLoader(Evaluation.class.getClassLoader());
    	
    	funcMap = new HashMap();
		yyparse();
        // byteCode was set by finalProcess during yyparse.
        classLoader.addClass(CLASS_PREFIX+currentClassCounter, byteCode);
        code = null;
        funcMap = null;
										
		// The class is instantiated through its no-argument constructor; any failure becomes a
		// ParseException.
		try {compiled = (Evaluation)classLoader.loadClass(CLASS_PREFIX+currentClassCounter).newInstance();}
		catch (Exception e) {throw new ParseException("Compiled class cannot be loaded, caused by "+e.toString());}
    }
    
	/**
	 * Returns number of outputs at the current node.
	 */
	public int getOutputCount()
	{
		// The output count follows the first child, 0 without children.
		return children.length==0?0:children[0].getOutputCount();
	}

	/**
	 * Returns the function type of current operator.
	 */
	public FunctionType getType()
	{
		return type;
	}

	/**
	 * Sets the extra parameters (eg., continuity).
	 */
	public void setParameters(float[] params)
	{
		// Only the first entry is used, and an empty array gives 0; the value reaches the code
		// only on the next compile.
		if (params.length>0)
			continuity = params[0];
		else
			continuity = 0;
	}

	/**
	 * Sets the time span of the current emitter.
	 */
	public void setTimeSpan(float startTime, float endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Calculate the color provided at the given position.
	 * @param input holds the uvw position and the time parameter respectively.
	 * @param output stores the color provided by the first child.
	 */
	public void calcColor(float[] input, float[] output)
	{
		if (children.length!=0)
			children[0].calcColor(input, output);
	}

	/**
	 * Calculates float output given the 3d position and time.
	 * @param input holds the uvw position and the time parameter respectively. 
	 * @param output stores calculated float values. An item per output.
	 * @param info additional information used to help calculation.
	 */
	public void calculate(float[] input, float[] output, NearestInfo info)
	{
		// Same time mapping as the two-array calculate.
		tmpargs[2] = input[3]*(endTime-startTime)+startTime;
		
		// Without children: output -1, no transform and a distance of 1e20.
		if (children.length==0) {output[0] = -1; info.transformMatrix=null; info.nearestDistance = 1e20f;}
		else
		{
			// For types other than IMPLICIT and PARAMETRIC the output is left unchanged.
			if (type == FunctionType.IMPLICIT)
			{
				children[0].calc(input, output, info);
				for (int i=1; i<children.length; i++)
				{
					children[i].calc(input, o, tmp);
					// Strict comparison, so on a tie the earlier child stays the nearest.
					if (tmp.nearestDistance<info.nearestDistance)
					{
						info.nearestDistance = tmp.nearestDistance;
						info.nearestProvider = tmp.nearestProvider;
						info.transformMatrix = tmp.transformMatrix;
					}
					for (int j=0; j<output.length; j++)
			    	{
			    		tmpargs[0] = output[j];
			    		tmpargs[1] = o[j];
			    		compiled.calculate(tmpargs, tmpresult);
			    		output[j] = tmpresult[0];
			    	}
				}
			}
			else if (type == FunctionType.PARAMETRIC)
			{
				// A parametric result is tied to the first child at distance 0 unless the distance
				// is already 0 or less.
				if (info.nearestDistance>0)
				{
					info.nearestDistance = 0;
					info.nearestProvider = children[0];
				}
				children[0].calc(input, output, info);
				for (int i=1; i<children.length; i++)
				{
					children[i].calc(input, o, tmp);
					for (int j=0; j<output.length; j++)
				    {
				   		tmpargs[0] = output[j];
				    	tmpargs[1] = o[j];
			    		compiled.calculate(tmpargs, tmpresult);
			    		output[j] = tmpresult[0];
			    	}
				}
			}
		}
	}

	/**
	 * Retrieves information about nearest provider. The information is stored in <em>info</em>.
	 */
	public void getNearest(float[] input, NearestInfo info)
	{
		if (children.length!=0)
		{
			// The first child fills info; for implicit types each later child replaces it when
			// strictly nearer.
			children[0].getNearest(input, info);
			if (type == FunctionType.IMPLICIT)
			{
				for (int i=1; i<children.length; i++)
				{
					children[i].getNearest(input, tmp);
					if (tmp.nearestDistance<info.nearestDistance)
					{
						info.nearestDistance = tmp.nearestDistance;
						info.nearestProvider = tmp.nearestProvider;
						info.transformMatrix = tmp.transformMatrix;
					}
				}
			}
		}
	}
    
    /**
     * Checks if the connection of given child is legal.
     * @return true if it is legal.
     */
    public boolean isValid(CalcProvider child)
    {
    	if (type==FunctionType.OTHER)
    	{
    		// The first child sets the type and sizes o; a child of type OTHER leaves the type
    		// OTHER, so the next child decides.
    		type = child.getFunctionType();
    		o = new float[child.getOutputCount()];
    	}
    	
    	// A child of another type returns false and leaves the type as it was.
    	return type == child.getFunctionType();
    }

    /**
     * Sets the children.
     */
	public void setChildren(CalcProvider[] children)
	{
		// Stored as given; an empty array makes the calculate methods write -1.
		this.children = children;
	}

}
