package edu.evvonia.sce.fx3d.processor;

import edu.evvonia.sce.fx3d.FunctionType;
import edu.evvonia.sce.fx3d.ParseException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles the script form of a definition, a small C-like language, into one FunctionCode per
 * script function, and builds them into a class with ProcessorHelper.createClass, as the
 * analytical parsers do. processor.geometry.script, processor.color.script and TransScriptParser
 * share it.
 * <p>
 * A script is a list of functions such as <code>float f(float a, float b) { ... }</code>. The
 * statements are declarations (<code>float a, b = 1, c[n];</code>, scalars start at 0),
 * expressions, if/else, while, do/while, for, break, continue, return and blocks. Expressions have
 * numbers, pi, variables, array elements, = += -= *= /= ^= &amp;= |=, ++ and --, + - * / ^,
 * &amp; and | (intersection and union with the continuity), unary - and !, comparisons, &amp;&amp;,
 * || and calls; red, green and blue hold the colour that patternvalue set. Like the analytical
 * forms, the source is lowercased first.
 */
public final class ScriptCompiler {
    private static final String[] KEYWORDS = {"float", "if", "else", "while", "do", "for", "break",
        "continue", "return"};

    private static final String[] COLORS = {"red", "green", "blue"};

    private static final String[] ASSIGN = {"=", "+=", "-=", "*=", "/=", "^=", "&=", "|="};

    private static final int[] ASSIGN_OPS = {FunctionCode.EQUAL, FunctionCode.PLUS_EQUAL,
        FunctionCode.MINUS_EQUAL, FunctionCode.MULTIPLY_EQUAL, FunctionCode.DIVISION_EQUAL,
        FunctionCode.POWER_EQUAL, FunctionCode.INTERSECTION_EQUAL, FunctionCode.UNION_EQUAL};

    /**
     * Binary operators by precedence, loosest first, all left-associative. As in the analytical
     * forms, &amp; and | share a level below + and -, and ^ binds looser than a unary minus, so
     * -2^2 is 4.
     */
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!="},
        {"<", ">", "<=", ">="}, {"|", "&"}, {"+", "-"}, {"*", "/"}, {"^"}};

    private static final int[][] LEVEL_OPS = {{FunctionCode.OR}, {FunctionCode.AND},
        {FunctionCode.EQUAL_EQUAL, FunctionCode.NOT_EQUAL},
        {FunctionCode.LESS, FunctionCode.GREATER, FunctionCode.LESS_EQUAL,
            FunctionCode.GREATER_EQUAL}, {FunctionCode.UNION, FunctionCode.INTERSECTION},
        {FunctionCode.PLUS, FunctionCode.MINUS}, {FunctionCode.MULTIPLY, FunctionCode.DIVISION},
        {FunctionCode.POWER}};

    /** White space, numbers, names, two-character operators, or any other character. */
    private static final Pattern TOKEN = Pattern.compile("\\s+"
            + "|[0-9.]+(e[-+]?[0-9]+)?|[a-z_][a-z0-9_]*|\\+\\+|--|&&|\\|\\||[-+*/^&|=!<>]=|.");

    /** Token texts, with the line of each; the last one is "" for the end of the source. */
    private final List tokens = new ArrayList();

    private final List lines = new ArrayList();

    private int pos = 0;

    private final float continuity;

    /** The functions parsed so far, by name. */
    private final Map functions = new HashMap();

    /** The enclosing loops, innermost first, collecting their break and continue jumps. */
    private final LinkedList loops = new LinkedList();

    private FunctionCode code;

    /**
     * Parses a script. Its &amp; and | use the given continuity.
     *
     * @throws ParseException naming the line of a syntax error, an unknown variable or a wrong
     *                        argument count of a predefined function.
     */
    public ScriptCompiler(String source, float continuity) throws ParseException {
        this.continuity = continuity;
        tokenize(source.toLowerCase(Locale.ROOT));
        while (!peek("")) {
            function();
        }
    }

    public boolean defines(String name) {
        return functions.containsKey(name);
    }

    /**
     * IMPLICIT when the script defines frep, PARAMETRIC when it defines one of the given
     * parametric functions.
     */
    public FunctionType entryType(String[] parametric) throws ParseException {
        boolean hasParametric = false;
        for (int i = 0; i < parametric.length; i++) {
            hasParametric |= defines(parametric[i]);
        }
        if (defines("frep") && hasParametric) {
            throw new ParseException("Mixed parametric and F-Rep");
        }
        if (!defines("frep") && !hasParametric) {
            throw new ParseException("Neither frep nor a parametric function is defined");
        }
        return hasParametric ? FunctionType.PARAMETRIC : FunctionType.IMPLICIT;
    }

    /**
     * Builds and loads the class. Its calculate(args, results) sets results[i] to entries[i]
     * called with args[0] to args[arity - 1], or to 0 when the script does not define entries[i].
     */
    public Evaluation build(String[] entries, int arity) throws ParseException {
        String className = "ScriptFunctions";
        Map constantPool = new HashMap();
        FunctionCode wrapper = new FunctionCode("calculate");
        wrapper.methodDescription = "([F[F)V";
        wrapper.params.add("this");
        wrapper.params.add("args");
        wrapper.params.add("results");
        wrapper.localVarCount = 3;
        // results and an index, the arguments read so far, then args and an index
        wrapper.maxStack = arity + 3;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        for (int i = 0; i < entries.length; i++) {
            byteOut.write(0x2c); // aload_2
            byteOut.write(3 + i); // iconst_i
            FunctionCode entry = (FunctionCode) functions.get(entries[i]);
            if (entry == null) {
                byteOut.write(0x0b); // fconst_0
            } else {
                if (entry.params.size() != arity) {
                    throw new ParseException("Function '" + entries[i] + "' must take " + arity
                            + " arguments");
                }
                char[] floats = new char[arity];
                Arrays.fill(floats, 'F');
                String method = "M" + className + "|" + entries[i] + "|(" + new String(floats) + ")F";
                ProcessorHelper.addMethod(constantPool, method);
                int index = ProcessorHelper.getConstantIndex(constantPool, method);
                for (int j = 0; j < arity; j++) {
                    byteOut.write(0x2b); // aload_1
                    byteOut.write(3 + j); // iconst_j
                    byteOut.write(0x30); // faload
                }
                byteOut.write(0xb8); // invokestatic
                byteOut.write(index >> 8);
                byteOut.write(index & 0xff);
            }
            byteOut.write(0x51); // fastore
        }
        byteOut.write(0xb1); // return
        wrapper.byteCode = byteOut.toByteArray();
        Map all = new HashMap(functions);
        all.put(wrapper.name, wrapper);
        MemoryClassLoader classLoader = new MemoryClassLoader(Evaluation.class.getClassLoader());
        classLoader.addClass(className, ProcessorHelper.createClass(className, all, constantPool));
        try {
            return (Evaluation) classLoader.loadClass(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new ParseException("Compiled class cannot be loaded, caused by " + e.toString());
        }
    }

    //###############################################################
    // lexer
    //###############################################################

    private void tokenize(String source) {
        Matcher matcher = TOKEN.matcher(source);
        int line = 1;
        // TOKEN ends with '.', so each match starts where the last one ended
        while (matcher.find()) {
            String token = matcher.group();
            if (!Character.isWhitespace(token.charAt(0))) {
                tokens.add(token);
                lines.add(line);
            }
            for (int i = 0; i < token.length(); i++) {
                line += token.charAt(i) == '\n' ? 1 : 0;
            }
        }
        tokens.add("");
        lines.add(line);
    }

    //###############################################################
    // parser: each method emits the code of what it reads into code
    //###############################################################

    private String text(int index) {
        return (String) tokens.get(Math.min(index, tokens.size() - 1));
    }

    private int line() {
        return ((Integer) lines.get(Math.min(pos, lines.size() - 1))).intValue();
    }

    private boolean peek(String token) {
        return text(pos).equals(token);
    }

    private boolean accept(String token) {
        if (peek(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) throws ParseException {
        if (!accept(token)) {
            throw syntaxError();
        }
    }

    private ParseException syntaxError() {
        return error("Syntax error", line(), text(pos).length() == 0 ? "end" : "'" + text(pos) + "'");
    }

    private static ParseException error(String message, int line) {
        return new ParseException(message + " at line " + line);
    }

    private static ParseException error(String message, int line, String near) {
        return new ParseException(message + " at line " + line + " near " + near);
    }

    private static boolean isName(String token) {
        return token.length() > 0 && Character.isJavaIdentifierStart(token.charAt(0))
                && !Arrays.asList(KEYWORDS).contains(token);
    }

    private String name() throws ParseException {
        if (!isName(text(pos)) || peek("pi")) {
            throw syntaxError();
        }
        return text(pos++);
    }

    /** The label of the next operation. */
    private int here() {
        return code.getOperationSize();
    }

    /** Emits a jump whose target is filled later, and returns the chain of its target slot. */
    private List jump(int op) {
        code.emitJump(op, 0);
        List chain = new ArrayList();
        chain.add(code.getOperationSize() - 1);
        return chain;
    }

    private void function() throws ParseException {
        expect("float");
        String name = name();
        code = new FunctionCode(name);
        code.continuity = continuity;
        functions.put(name, code);
        expect("(");
        if (!peek(")")) {
            do {
                expect("float");
                String param = name();
                code.variables.put(param, new FunctionCode.Variable(code.localVarCount++, 0));
                code.params.add(param);
            } while (accept(","));
        }
        expect(")");
        if (!peek("{")) {
            throw syntaxError();
        }
        statement();
        // a function that ends without return returns 0
        code.emitLoad(0);
        code.emitOperator(FunctionCode.RETURN_VALUE);
    }

    private void statement() throws ParseException {
        if (accept("{")) {
            Map outer = new HashMap(code.variables);
            while (!accept("}")) {
                if (peek("")) {
                    throw syntaxError();
                }
                statement();
            }
            code.variables.clear();
            code.variables.putAll(outer);
        } else if (accept("float")) {
            declarations();
            expect(";");
        } else if (accept("if")) {
            FunctionCode.ParserObject branch = new FunctionCode.ParserObject();
            condition();
            branch.nextChain.addAll(jump(FunctionCode.JUMPZERO));
            statement();
            if (accept("else")) {
                List end = jump(FunctionCode.JUMP);
                code.fillChain(branch.nextChain, here());
                statement();
                code.fillChain(end, here());
            } else {
                code.fillChain(branch.nextChain, here());
            }
        } else if (accept("while")) {
            FunctionCode.ParserObject loop = new FunctionCode.ParserObject();
            int start = here();
            condition();
            loop.breakChain.addAll(jump(FunctionCode.JUMPZERO));
            loopBody(loop);
            code.emitJump(FunctionCode.JUMP, start);
            endLoop(loop, start);
        } else if (accept("do")) {
            FunctionCode.ParserObject loop = new FunctionCode.ParserObject();
            int start = here();
            loopBody(loop);
            int next = here();
            expect("while");
            condition();
            code.emitJump(FunctionCode.JUMPNONZERO, start);
            expect(";");
            endLoop(loop, next);
        } else if (accept("for")) {
            forLoop();
        } else if (peek("break") || peek("continue")) {
            if (loops.isEmpty()) {
                throw error("'" + text(pos) + "' outside a loop", line());
            }
            FunctionCode.ParserObject loop = (FunctionCode.ParserObject) loops.getFirst();
            boolean isBreak = text(pos++).equals("break");
            (isBreak ? loop.breakChain : loop.loopChain).addAll(jump(FunctionCode.JUMP));
            expect(";");
        } else if (accept("return")) {
            expression();
            code.emitOperator(FunctionCode.RETURN_VALUE);
            expect(";");
        } else if (!accept(";")) {
            expression();
            code.emitOperator(FunctionCode.POP);
            expect(";");
        }
    }

    private void forLoop() throws ParseException {
        FunctionCode.ParserObject loop = new FunctionCode.ParserObject();
        Map outer = new HashMap(code.variables);
        expect("(");
        if (accept("float")) {
            declarations();
        } else if (!peek(";")) {
            expression();
            code.emitOperator(FunctionCode.POP);
        }
        expect(";");
        int test = here();
        if (!peek(";")) {
            expression();
            loop.breakChain.addAll(jump(FunctionCode.JUMPZERO));
        }
        expect(";");
        List body = jump(FunctionCode.JUMP);
        int step = here();
        if (!peek(")")) {
            expression();
            code.emitOperator(FunctionCode.POP);
        }
        expect(")");
        code.emitJump(FunctionCode.JUMP, test);
        code.fillChain(body, here());
        loopBody(loop);
        code.emitJump(FunctionCode.JUMP, step);
        endLoop(loop, step);
        code.variables.clear();
        code.variables.putAll(outer);
    }

    private void loopBody(FunctionCode.ParserObject loop) throws ParseException {
        loops.addFirst(loop);
        statement();
        loops.removeFirst();
    }

    /** Points the loop's continue jumps at next and its break jumps past the loop. */
    private void endLoop(FunctionCode.ParserObject loop, int next) {
        code.fillChain(loop.loopChain, next);
        code.fillChain(loop.breakChain, here());
    }

    private void condition() throws ParseException {
        expect("(");
        expression();
        expect(")");
    }

    private void declarations() throws ParseException {
        do {
            String name = name();
            if (accept("[")) {
                expression();
                expect("]");
                // length 1 marks an array
                code.variables.put(name, new FunctionCode.Variable(code.localVarCount, 1));
                code.emitSaveVariable(FunctionCode.NEWARRAY, code.localVarCount++);
            } else {
                if (accept("=")) {
                    assignment();
                } else {
                    code.emitLoad(0);
                }
                code.variables.put(name, new FunctionCode.Variable(code.localVarCount, 0));
                code.emitSaveVariable(FunctionCode.EQUAL, code.localVarCount++);
                code.emitOperator(FunctionCode.POP);
            }
        } while (accept(","));
    }

    private void expression() throws ParseException {
        assignment();
    }

    private void assignment() throws ParseException {
        int end = lvalueEnd();
        int op = end < 0 ? -1 : Arrays.asList(ASSIGN).indexOf(text(end));
        if (op < 0) {
            binary(0);
            return;
        }
        int slot = lvalue();
        pos++;
        assignment();
        code.emitSaveVariable(ASSIGN_OPS[op], slot);
    }

    /**
     * When a variable or array element starts at the current token, the index of the token after
     * it; else -1.
     */
    private int lvalueEnd() {
        if (!isName(text(pos)) || text(pos + 1).equals("(")) {
            return -1;
        }
        if (!text(pos + 1).equals("[")) {
            return pos + 1;
        }
        int depth = 0;
        for (int i = pos + 1; text(i).length() > 0; i++) {
            depth += text(i).equals("[") ? 1 : text(i).equals("]") ? -1 : 0;
            if (depth == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    private FunctionCode.Variable variable(String name, int line) throws ParseException {
        FunctionCode.Variable variable = (FunctionCode.Variable) code.variables.get(name);
        int color = Arrays.asList(COLORS).indexOf(name);
        if (variable == null && color >= 0) {
            // red, green and blue are the variables -1, -2 and -3
            variable = new FunctionCode.Variable(-1 - color, 0);
        }
        if (variable == null) {
            throw error("Unknown variable '" + name + "'", line);
        }
        return variable;
    }

    /**
     * Reads a variable or an array element. For an element, emits its array and index and
     * returns null; else returns the variable.
     */
    private FunctionCode.Variable access() throws ParseException {
        int line = line();
        String name = name();
        FunctionCode.Variable variable = variable(name, line);
        if (accept("[")) {
            expression();
            expect("]");
            code.emitLoadArrayIndex(variable.position);
            return null;
        }
        return variable;
    }

    /**
     * Reads a variable or array element that is written: its slot, or -4 for an element, as
     * -1 to -3 are the colours.
     */
    private int lvalue() throws ParseException {
        FunctionCode.Variable variable = access();
        return variable == null ? -4 : variable.position;
    }

    private void binary(int level) throws ParseException {
        if (level == LEVELS.length) {
            unary();
            return;
        }
        binary(level + 1);
        for (int op; (op = Arrays.asList(LEVELS[level]).indexOf(text(pos))) >= 0; ) {
            pos++;
            binary(level + 1);
            code.emitOperator(LEVEL_OPS[level][op]);
        }
    }

    private void unary() throws ParseException {
        if (accept("-")) {
            unary();
            code.emitOperator(FunctionCode.NEGATIVE);
        } else if (accept("!")) {
            unary();
            code.emitOperator(FunctionCode.NOT);
        } else if (accept("+")) {
            unary();
        } else if (peek("++") || peek("--")) {
            int op = text(pos++).equals("++") ? FunctionCode.LEFT_PP : FunctionCode.LEFT_MM;
            code.emitSaveVariable(op, lvalue());
        } else {
            primary();
        }
    }

    private void primary() throws ParseException {
        int line = line();
        String token = text(pos);
        int end = lvalueEnd();
        if (end >= 0 && (text(end).equals("++") || text(end).equals("--"))) {
            int slot = lvalue();
            int op = text(pos++).equals("++") ? FunctionCode.RIGHT_PP : FunctionCode.RIGHT_MM;
            code.emitSaveVariable(op, slot);
        } else if (accept("(")) {
            expression();
            expect(")");
        } else if (token.length() > 0 && (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.')) {
            try {
                code.emitLoad(Float.parseFloat(token));
            } catch (NumberFormatException e) {
                throw syntaxError();
            }
            pos++;
        } else if (accept("pi")) {
            code.emitLoad((float) Math.PI);
        } else if (isName(token) && text(pos + 1).equals("(")) {
            pos += 2;
            call(token, line);
        } else {
            FunctionCode.Variable variable = access();
            if (variable == null) {
                code.emitOperator(FunctionCode.LOADARRAY);
            } else {
                code.emitLoadVariable(variable.position);
            }
        }
    }

    private void call(String name, int line) throws ParseException {
        int count = 0;
        if (!accept(")")) {
            do {
                expression();
                count++;
            } while (accept(","));
            expect(")");
        }
        if (!code.emitCall(name, count)) {
            throw error("Function '" + name + "' takes "
                    + ProcessorHelper.FUNCARGS[ProcessorHelper.findFunc(name)]
                    + " arguments", line);
        }
    }
}
