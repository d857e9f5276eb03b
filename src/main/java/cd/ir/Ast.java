/*
 * Each node kind is a holder of final fields that a walker picks apart with instanceof and casts,
 * as Example does for MemberDecl. Stmt, Expr and MemberDecl group the kinds, so a field typed Stmt
 * or Expr accepts any node of that group. Unlike ClassDecl and Seq, MethodDecl.params and
 * MethodCallExpr.args keep the very list they are passed, so later changes to that list show in
 * the node.
 */
package cd.ir;

import java.util.ArrayList;
import java.util.List;

import unnamed.TypedName;

/**
 * The abstract syntax tree that ProgramBuilder builds: one nested class per kind of node, each
 * keeping what its constructor is given.
 */
public abstract class Ast {

    /**
     * Root of every node that yields a value; MethodCallExpr is one, so a call used for its result
     * nests directly inside other expressions.
     */
    public static abstract class Expr extends Ast {
    }

    public static abstract class Stmt extends Ast {
    }

    /** A field or a method of a class. */
    public static abstract class MemberDecl extends Ast {
    }

    public static class ClassDecl extends Ast {
        public final String name;
        /**
         * Name of the parent class; the tests expect Object here when the source has no extends
         * clause.
         */
        public final String superClass;
        /**
         * Fields and methods interleaved in source order, so int a, b; gives two VarDecl entries
         * ahead of any method written after it.
         */
        public final List<MemberDecl> members;

        /** Copies members: the builder clears its list for the next class. */
        public ClassDecl(String name, String superClass, List<MemberDecl> members) {
            this.name = name;
            this.superClass = superClass;
            this.members = new ArrayList<MemberDecl>(members);
        }
    }

    public static class VarDecl extends MemberDecl {
        public final String type;
        public final String name;

        public VarDecl(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    public static class MethodDecl extends MemberDecl {
        public final String returnType;
        public final String name;
        /**
         * Kept as the passed list rather than copied, unlike decls and body; empty for a method
         * with no parameters.
         */
        public final List<TypedName> params;
        /**
         * Locals as one VarDecl per declared name, so B[] j, k; yields two entries, both of type
         * B[].
         */
        public final Seq decls;
        public final Seq body;

        public MethodDecl(String returnType, String name, List<TypedName> params, Seq decls, Seq body) {
            this.returnType = returnType;
            this.name = name;
            this.params = params;
            this.decls = decls;
            this.body = body;
        }
    }

    // Statements

    public static class Seq extends Stmt {
        /**
         * Typed List<Ast> rather than List<Stmt> so the same class can hold the VarDecl locals of
         * MethodDecl.decls.
         */
        public final List<Ast> list;

        /** Copies list: the builder clears its lists for the next method. */
        public Seq(List<? extends Ast> list) {
            this.list = new ArrayList<Ast>(list);
        }
    }

    /**
     * The tests expect Nop as the otherwise branch of an if written without else.
     */
    public static class Nop extends Stmt {
    }

    public static class IfElse extends Stmt {
        public final Expr condition;
        /**
         * A braced block arrives here as a Seq, even when it holds a single statement.
         */
        public final Stmt then;
        public final Stmt otherwise;

        public IfElse(Expr condition, Stmt then, Stmt otherwise) {
            this.condition = condition;
            this.then = then;
            this.otherwise = otherwise;
        }
    }

    public static class WhileLoop extends Stmt {
        public final Expr condition;
        public final Stmt body;

        public WhileLoop(Expr condition, Stmt body) {
            this.condition = condition;
            this.body = body;
        }
    }

    public static class Assign extends Stmt {
        /**
         * The target: a Var, Field or Index in the tests; right may be any expression, including
         * BuiltInRead.
         */
        public final Expr left;
        public final Expr right;

        public Assign(Expr left, Expr right) {
            this.left = left;
            this.right = right;
        }
    }

    public static class MethodCall extends Stmt {
        public final MethodCallExpr call;

        public MethodCall(MethodCallExpr call) {
            this.call = call;
        }
    }

    public static class ReturnStmt extends Stmt {
        /** null when the return has no value */
        public final Expr arg;

        public ReturnStmt(Expr arg) {
            this.arg = arg;
        }
    }

    public static class BuiltInWrite extends Stmt {
        public final Expr arg;

        public BuiltInWrite(Expr arg) {
            this.arg = arg;
        }
    }

    public static class BuiltInWriteln extends Stmt {
    }

    // Expressions

    public static class IntConst extends Expr {
        /**
         * Already decoded from decimal or hexadecimal text, so 0x1F arrives as 31; text above
         * Integer.MAX_VALUE makes the build throw ParseFailure instead.
         */
        public final int value;

        public IntConst(int value) {
            this.value = value;
        }
    }

    public static class BooleanConst extends Expr {
        public final boolean value;

        public BooleanConst(boolean value) {
            this.value = value;
        }
    }

    public static class NullConst extends Expr {
    }

    public static class Var extends Expr {
        public final String name;

        public Var(String name) {
            this.name = name;
        }
    }

    public static class Field extends Expr {
        /**
         * The object whose field is read; this.f gives a ThisRef receiver, and o.p.m() gives
         * Field(Var(o), p) as the call's receiver.
         */
        public final Expr receiver;
        public final String name;

        public Field(Expr receiver, String name) {
            this.receiver = receiver;
            this.name = name;
        }
    }

    public static class Index extends Expr {
        public final Expr array;
        public final Expr index;

        public Index(Expr array, Expr index) {
            this.array = array;
            this.index = index;
        }
    }

    public static class ThisRef extends Expr {
    }

    public static class MethodCallExpr extends Expr {
        /**
         * A call written without a receiver, such as m(), gets ThisRef here in the tests.
         */
        public final Expr receiver;
        public final String methodName;
        public final List<Expr> args;

        public MethodCallExpr(Expr receiver, String methodName, List<Expr> args) {
            this.receiver = receiver;
            this.methodName = methodName;
            this.args = args;
        }
    }

    public static class Cast extends Expr {
        public final Expr arg;
        public final String typeName;

        public Cast(Expr arg, String typeName) {
            this.arg = arg;
            this.typeName = typeName;
        }
    }

    public static class UnaryOp extends Expr {
        public enum UOp { U_PLUS, U_MINUS, U_BOOL_NOT }

        public final UOp operator;
        public final Expr arg;

        public UnaryOp(UOp operator, Expr arg) {
            this.operator = operator;
            this.arg = arg;
        }
    }

    public static class BinaryOp extends Expr {
        /**
         * Only the operator kind; precedence and left-to-right grouping are fixed by how the nodes
         * nest, so a - b - c arrives as BinaryOp(BinaryOp(a, B_MINUS, b), B_MINUS, c).
         */
        public enum BOp {
            B_TIMES, B_DIV, B_MOD, B_PLUS, B_MINUS, B_AND, B_OR, B_EQUAL, B_NOT_EQUAL,
            B_LESS_THAN, B_LESS_OR_EQUAL, B_GREATER_THAN, B_GREATER_OR_EQUAL
        }

        public final Expr left;
        public final BOp operator;
        public final Expr right;

        public BinaryOp(Expr left, BOp operator, Expr right) {
            this.left = left;
            this.operator = operator;
            this.right = right;
        }
    }

    public static class NewObject extends Expr {
        public final String typeName;

        public NewObject(String typeName) {
            this.typeName = typeName;
        }
    }

    public static class NewArray extends Expr {
        /**
         * The full array type including its brackets, so new int[n] gives int[] with size Var(n).
         */
        public final String typeName;
        public final Expr size;

        public NewArray(String typeName, Expr size) {
            this.typeName = typeName;
            this.size = size;
        }
    }

    public static class BuiltInRead extends Expr {
    }
}
