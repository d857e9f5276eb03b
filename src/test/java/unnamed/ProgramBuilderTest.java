/*
 * Checks ProgramBuilder end to end: each test parses source text with the generated parser, builds
 * it, and compares a textual dump of the resulting nodes with an expected string. The dump is
 * produced by reflection over public fields, so adding, removing or reordering a node field
 * changes every expected string that mentions that node. body wraps statement text in a one-method
 * class so statement and expression tests can look at a single method's body.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cd.ir.Ast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.Test;

public class ProgramBuilderTest {

    /** Lexes, parses (failing on any syntax error) and builds, as a caller does. */
    private static List<Ast.ClassDecl> build(String source) {
        final ProgramParser parser = new ProgramParser(new CommonTokenStream(new ProgramLexer(CharStreams.fromString(source))));
        // Makes the first syntax error throw instead of being reported and recovered from, so
        // malformed test input fails the test rather than reaching the builder as a partial tree.
        parser.setErrorHandler(new BailErrorStrategy());
        final ProgramBuilder builder = new ProgramBuilder();
        builder.visit(parser.program());
        return builder.classes;
    }

    /** The body statements of one method holding the given source, each written out. */
    private static List<String> body(String statements) {
        // Relies on m being the only, hence first, member of the first class.
        final Ast.MethodDecl m = (Ast.MethodDecl) build("class A { void m() { " + statements + " } }").get(0).members.get(0);
        final List<String> r = new ArrayList<String>();
        for (final Ast s : m.body.list)
            r.add(dump(s));
        return r;
    }

    /** Writes a node out as Name(field, ...), from its public fields in declaration order. */
    private static String dump(Object o) {
        // Lists, such as Seq.list or params, print as bracketed dumps of their items.
        if (o instanceof List) {
            final List<String> items = new ArrayList<String>();
            for (final Object item : (List<?>) o)
                items.add(dump(item));
            return "[" + String.join(", ", items) + "]";
        }
        // Leaves such as String, int, boolean, enum constants and null print by String.valueOf, so
        // an absent return value shows as null.
        if (!(o instanceof Ast || o instanceof TypedName))
            return String.valueOf(o);
        final List<String> fields = new ArrayList<String>();
        try {
            // getFields also returns inherited public fields, but Ast and its group classes
            // declare none, so only the node's own fields appear.
            for (final Field f : o.getClass().getFields())
                fields.add(dump(f.get(o)));
        } catch (final IllegalAccessException e) {
            // getFields yields only public fields, so this is not expected; the AssertionError
            // fails the test.
            throw new AssertionError(e);
        }
        final String name = o.getClass().getSimpleName();
        // Fieldless nodes such as ThisRef, Nop and BuiltInRead print bare, without parentheses.
        return fields.isEmpty() ? name : name + "(" + String.join(", ", fields) + ")";
    }

    /**
     * Expects Object as the default superclass and fields split one per name, interleaved with
     * methods in the order written.
     */
    @Test
    public void classesKeepTheirSuperclassAndMembersInSourceOrder() {
        final List<Ast.ClassDecl> classes = build(
                "class A { int a, b; void m() { } B c; void n() { } int[] d; }\n"
                + "class B extends A { }");
        assertEquals("[ClassDecl(A, Object, [VarDecl(int, a), VarDecl(int, b), "
                + "MethodDecl(void, m, [], Seq([]), Seq([])), VarDecl(B, c), "
                + "MethodDecl(void, n, [], Seq([]), Seq([])), VarDecl(int[], d)]), "
                + "ClassDecl(B, A, [])]", dump(classes));
    }

    /**
     * Locals go to decls and statements to body, so an empty method has two empty Seq nodes.
     */
    @Test
    public void methodsHaveReturnTypeParametersLocalsAndBody() {
        final List<Ast.ClassDecl> classes = build(
                "class A { void m() { } int f(int x, B y, int[] z) { int i; B[] j, k; i = x; return i; } }");
        assertEquals("MethodDecl(void, m, [], Seq([]), Seq([]))", dump(classes.get(0).members.get(0)));
        assertEquals("MethodDecl(int, f, [TypedName(int, x), TypedName(B, y), TypedName(int[], z)], "
                + "Seq([VarDecl(int, i), VarDecl(B[], j), VarDecl(B[], k)]), "
                + "Seq([Assign(Var(i), Var(x)), ReturnStmt(Var(i))]))", dump(classes.get(0).members.get(1)));
    }

    /**
     * Covers every statement kind, including a call written without receiver getting ThisRef and
     * an else-less if getting Nop.
     */
    @Test
    public void statements() {
        assertEquals(Arrays.asList(
                "Assign(Var(x), Var(y))",
                "Assign(Field(ThisRef, f), IntConst(1))",
                "Assign(Index(Var(a), Var(i)), IntConst(2))",
                "Assign(Var(o), NewObject(Foo))",
                "Assign(Var(a), NewArray(int[], Var(n)))",
                "Assign(Var(b), NewArray(Foo[], Var(n)))",
                "Assign(Var(x), BuiltInRead)",
                "MethodCall(MethodCallExpr(Field(Var(o), p), m, [IntConst(1), Var(y)]))",
                "MethodCall(MethodCallExpr(ThisRef, m, []))",
                "IfElse(Var(c), Seq([BuiltInWrite(Var(x))]), Seq([BuiltInWriteln]))",
                "WhileLoop(Var(c), Seq([IfElse(Var(d), Seq([ReturnStmt(null)]), Nop), Assign(Var(x), IntConst(1))]))",
                "ReturnStmt(Var(x))"),
                body("x = y; this.f = 1; a[i] = 2; o = new Foo(); a = new int[n]; b = new Foo[n]; x = read();"
                        + " o.p.m(1, y); m();"
                        + " if (c) { write(x); } else { writeln(); }"
                        + " while (c) { if (d) { return; } x = 1; }"
                        + " return x;"));
    }

    /**
     * Traces decoding and grouping: 0x1F decodes to 1 * 16 + 15 = 31; unary operators bind
     * tightest, then *, +, <, ==, &&, with || loosest; equal-precedence operators group left, so a
     * % b % c is (a % b) % c; parentheses add no node.
     */
    @Test
    public void expressions() {
        assertEquals(Arrays.asList(
                "Assign(Var(x), IntConst(10))",
                "Assign(Var(x), IntConst(31))",
                "Assign(Var(x), BooleanConst(true))",
                "Assign(Var(x), BooleanConst(false))",
                "Assign(Var(x), NullConst)",
                "Assign(Var(x), ThisRef)",
                "Assign(Var(x), MethodCallExpr(Index(Field(Var(o), f), Var(i)), m, [Var(j), IntConst(2)]))",
                "Assign(Var(x), MethodCallExpr(ThisRef, g, [MethodCallExpr(ThisRef, h, [])]))",
                "Assign(Var(x), Cast(Var(y), Foo))",
                "Assign(Var(x), Cast(Var(y), int[]))",
                "Assign(Var(x), BinaryOp(UnaryOp(U_MINUS, Var(a)), B_TIMES, UnaryOp(U_PLUS, Var(b))))",
                "Assign(Var(x), UnaryOp(U_BOOL_NOT, Var(c)))",
                "Assign(Var(x), BinaryOp(Var(a), B_OR, BinaryOp(Var(b), B_AND, BinaryOp(Var(c), B_EQUAL, "
                        + "BinaryOp(Var(d), B_LESS_THAN, BinaryOp(Var(e), B_PLUS, BinaryOp(Var(f), B_TIMES, Var(g))))))))",
                "Assign(Var(x), BinaryOp(BinaryOp(BinaryOp(BinaryOp(BinaryOp(BinaryOp(Var(a), B_DIV, Var(b)), B_MINUS, "
                        + "Var(c)), B_GREATER_THAN, Var(d)), B_NOT_EQUAL, Var(e)), B_AND, Var(f)), B_OR, Var(g)))",
                "Assign(Var(x), BinaryOp(BinaryOp(Var(a), B_MOD, Var(b)), B_MOD, Var(c)))",
                "Assign(Var(x), BinaryOp(BinaryOp(Var(a), B_MINUS, Var(b)), B_MINUS, Var(c)))",
                "Assign(Var(x), BinaryOp(BinaryOp(Var(a), B_LESS_OR_EQUAL, Var(b)), B_EQUAL, "
                        + "BinaryOp(Var(c), B_GREATER_OR_EQUAL, Var(d))))",
                "Assign(Var(x), BinaryOp(BinaryOp(Var(a), B_PLUS, Var(b)), B_TIMES, Var(c)))",
                "Assign(Var(x), BinaryOp(Var(a), B_MINUS, Var(b)))"),
                body("x = 10; x = 0x1F; x = true; x = false; x = null; x = this;"
                        + " x = o.f[i].m(j, 2); x = g(h());"
                        + " x = (Foo) y; x = (int[]) y;"
                        + " x = -a * +b; x = !c;"
                        + " x = a || b && c == d < e + f * g;"
                        + " x = a / b - c > d != e && f || g;"
                        + " x = a % b % c; x = a - b - c; x = a <= b == c >= d;"
                        + " x = (a + b) * c; x = (a) - b;"));
    }

    /**
     * 2147483647 is Integer.MAX_VALUE in both bases; one more, as 2147483648 or 0x80000000, fails
     * even though the hex form fits in 32 bits as an unsigned pattern, and the message repeats the
     * constant's source text.
     */
    @Test
    public void integerConstantsOutOfRangeFail() {
        assertEquals(Arrays.asList("Assign(Var(x), IntConst(2147483647))", "Assign(Var(x), IntConst(2147483647))"),
                body("x = 2147483647; x = 0x7FFFFFFF;"));
        for (final String constant : new String[] { "2147483648", "0x80000000" }) {
            // The body call is wrapped in a lambda so assertThrows can run it and return the
            // thrown ParseFailure for checking.
            final ParseFailure e = assertThrows(ParseFailure.class, () -> body("x = " + constant + ";"));
            assertEquals("Illegal constant: " + constant, e.getMessage());
        }
    }
}
