/*
 * Turns a parse tree of class declarations into Ast.ClassDecl nodes and appends them to classes in
 * the order the classes are visited. ProgramBuilder handles declarations and statements, and its
 * visit methods share the mutable lists members, localDecls and stmts. Statements that own a block
 * save the outer stmts list, swap in a fresh one, visit the block, then restore the outer list and
 * append the finished node to it. Expressions are built by separate ExprBuilder instances, each
 * holding a single result in expr that its visits overwrite, so callers read expr right after each
 * visit. Variable declarations collect in localDecls first and become class fields or method
 * locals depending on when they are flushed.
 */
package unnamed;

import cd.ir.Ast;
import cd.meta_hidden.Version;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Token;

import unnamed.ProgramParser.ActualParamListContext;
import unnamed.ProgramParser.ArrayIndexContext;
import unnamed.ProgramParser.AssignRhsContext;
import unnamed.ProgramParser.AssignStmtContext;
import unnamed.ProgramParser.BinaryOpContext;
import unnamed.ProgramParser.CastContext;
import unnamed.ProgramParser.ClassDeclContext;
import unnamed.ProgramParser.ExprContext;
import unnamed.ProgramParser.FieldAccessContext;
import unnamed.ProgramParser.FormalParamListContext;
import unnamed.ProgramParser.IdentAccessContext;
import unnamed.ProgramParser.IfStmtContext;
import unnamed.ProgramParser.LiteralContext;
import unnamed.ProgramParser.LocalMethodCallContext;
import unnamed.ProgramParser.MethodCallExprContext;
import unnamed.ProgramParser.MethodCallStmtContext;
import unnamed.ProgramParser.MethodDeclContext;
import unnamed.ProgramParser.MethodHeadingContext;
import unnamed.ProgramParser.NewExprContext;
import unnamed.ProgramParser.ReadExprContext;
import unnamed.ProgramParser.ReferenceTypeContext;
import unnamed.ProgramParser.ReturnStmtContext;
import unnamed.ProgramParser.StmtBlockContext;
import unnamed.ProgramParser.ThisRefContext;
import unnamed.ProgramParser.TypeContext;
import unnamed.ProgramParser.UnaryOpContext;
import unnamed.ProgramParser.VarContext;
import unnamed.ProgramParser.VarDeclContext;
import unnamed.ProgramParser.WhileStmtContext;
import unnamed.ProgramParser.WriteStmtContext;

/**
 * Use the visitor pattern to build {@link Ast.ClassDecl}s from a parse tree.
 * Uses the post-order traversal pattern: evaluates leaves first, places results
 * in {@code stmts}, {@code expr}, etc, and then combines.
 */
public final class ProgramBuilder extends ProgramBaseVisitor {
    /**
     * Finished classes, one per visited class declaration; this is the builder's output.
     */
    public List<Ast.ClassDecl> classes = new ArrayList<Ast.ClassDecl>();

    /**
     * Members of the class currently being built: fields flushed from localDecls plus each
     * finished method. It must be empty when a class starts.
     */
    private List<Ast.MemberDecl> members = new ArrayList<Ast.MemberDecl>();

    /** Local variables collected in current method */
    private List<Ast.VarDecl> localDecls = new ArrayList<Ast.VarDecl>();

    /** Statements collected in the current method or control structure */
    private List<Ast.Stmt> stmts = new ArrayList<Ast.Stmt>();

    /**
     * Pairs the i-th identifier token with the i-th type subtree, so "int a, Foo b" yields (int,
     * a) and (Foo, b). A null list, meaning a heading with no parameters, gives an empty list.
     */
    private List<TypedName> paramList(FormalParamListContext params) {
        final List<TypedName> r = new ArrayList<TypedName>();
        if(params == null)
            return r;
        
        // getTokens counts only direct child tokens of the parameter list, so identifiers nested
        // inside a reference type are not counted as parameter names.
        for(int i=0, l=params.getTokens(ProgramParser.Ident).size(); i<l; i++) {
            final String name = params.getToken(ProgramParser.Ident, i).getText();
            final TypeContext paramType = params.getRuleContext(TypeContext.class, i);
            // A primitive type token is used as written; otherwise the reference type is rendered
            // by typeName.
            final String type = paramType.getToken(ProgramParser.PrimitiveType, 0) != null ? paramType.getToken(ProgramParser.PrimitiveType, 0).getText() : typeName(paramType.getRuleContext(ReferenceTypeContext.class, 0));         
            r.add(new TypedName(type, name));
        }
        
        return r;
    }
    
    /**
     * Three shapes: a plain class name ("Foo"), an array of a class ("Foo[]"), or an array of a
     * primitive ("int[]").
     */
    private static String typeName(ReferenceTypeContext type) {
        if(type.getToken(ProgramParser.Ident, 0) != null)
            return type.getToken(ProgramParser.Ident, 0).getText();
        else if (type.arrayType().getToken(ProgramParser.Ident, 0) != null)
            return type.arrayType().getToken(ProgramParser.Ident, 0).getText() + "[]";
        else
            return type.arrayType().getToken(ProgramParser.PrimitiveType, 0).getText() + "[]";
    }
    
    @Override
    public final Object visitVarDecl(VarDeclContext s) {
        // getText joins the type's tokens without spaces, so an array type comes out as "int[]".
        // One VarDecl is added per declared name, so "int a, b" adds two entries with the same
        // type.
        final String type = s.getRuleContext(TypeContext.class, 0).getText();
        for(final Token v : s.names) {
            localDecls.add(new Ast.VarDecl(type, v.getText()));
        }
        return null;
    }
    
    @Override
    public final Object visitIfStmt(IfStmtContext s) {
        final ExprBuilder cond = new ExprBuilder();
        cond.visit(s.getRuleContext(ExprContext.class, 0));
        // Saved so that statements nested in the branches collect into their own lists instead of
        // the enclosing block.
        final List<Ast.Stmt> outerStmts = stmts;
        
        stmts = new ArrayList<Ast.Stmt>();
        visit(s.thenPart);
        final List<Ast.Stmt> thenStmts = stmts;
        
        final Ast.IfElse ifStmt;
        if(s.elsePart != null) {
            stmts = new ArrayList<Ast.Stmt>();
            visit(s.elsePart);
            final List<Ast.Stmt> elseStmts = stmts;
            ifStmt = new Ast.IfElse(cond.expr, new Ast.Seq(thenStmts), new Ast.Seq(elseStmts)); 
        } else {
            // Without an else part the else branch is an Ast.Nop rather than an empty sequence.
            ifStmt = new Ast.IfElse(cond.expr, new Ast.Seq(thenStmts), new Ast.Nop());
        }
                
        // Restoring before adding puts the if node into the enclosing block, after any statements
        // that came before it.
        stmts = outerStmts; 
        stmts.add(ifStmt);
        
        return null;
    }
        
    @Override
    public final Object visitMethodCallStmt(final MethodCallStmtContext s) {
        final ExprBuilder receiver = new ExprBuilder();
        Ast.Expr receiverExpr;
        // A call written without a receiver gets an explicit ThisRef receiver.
        if(s.receiver() != null) {
            receiver.visit(s.receiver());
            receiverExpr = receiver.expr;
        } else 
            receiverExpr = new Ast.ThisRef();
        
        final String methodName = s.getToken(ProgramParser.Ident, 0).getText();
        // argList saves and restores expr on the receiver builder, so building the arguments
        // leaves the receiver expression intact.
        final List<Ast.Expr> args = receiver.argList(s.getRuleContext(ActualParamListContext.class, 0));
        final Ast.MethodCallExpr expr = new Ast.MethodCallExpr(receiverExpr, methodName, args);
        stmts.add(new Ast.MethodCall(expr));
        
        return null;
    }
    
    @Override
    public final Object visitReturnStmt(final ReturnStmtContext s) {
        final ExprBuilder expr = new ExprBuilder();
        // For a bare "return" nothing is visited, so expr.expr stays null and the ReturnStmt
        // carries a null value.
        if(s.expr() != null) {
            expr.visit(s.expr());
        }
        
        stmts.add(new Ast.ReturnStmt(expr.expr));
        
        return null;
    }
    
    @Override
    public final Object visitWriteStmt(final WriteStmtContext s) {
        Ast.Stmt stmt = null;
        switch(s.keyword.getText()) {
        case "write": 
            final ExprBuilder arg = new ExprBuilder();
            arg.visit(s.getRuleContext(ExprContext.class, 0));
            stmt = new Ast.BuiltInWrite(arg.expr);
            break;
        case "writeln": 
            stmt = new Ast.BuiltInWriteln();
            break;
        }
        stmts.add(stmt);
        
        return null;
    }
    
    @Override
    public final Object visitClassDecl(final ClassDeclContext s) {
        if (VersionCheck.matches(Version.CD_HW_PARSER, Version.CD_HW_PARSER_SOL)) {
            throw new UnimplementedException();
        } else {
            // Both lists must have been cleared by the previous class, or its fields or methods
            // would leak into this one.
            assert members.isEmpty();
            assert localDecls.isEmpty();

            visitChildren(s);

            // Variables declared after the last method, or in a class with no methods, are still
            // pending here and become fields.
            members.addAll(localDecls);
            localDecls.clear();
            // A class without an explicit superclass extends "Object".
            final String superName = s.superClass != null ? s.superClass.getText() : "Object";
            final Ast.ClassDecl decl = new Ast.ClassDecl(s.name.getText(), superName, members);
            members.clear();
            
            classes.add(decl);
        }
        return null;
    }
    
    @Override
    public final Object visitWhileStmt(final WhileStmtContext s) {
        final ExprBuilder cond = new ExprBuilder();
        cond.visit(s.getRuleContext(ExprContext.class, 0));
        
        // Same save, swap and restore as visitIfStmt, so the loop body gets its own statement
        // list.
        final List<Ast.Stmt> outerStmts = stmts;
        stmts = new ArrayList<Ast.Stmt>();
        visit(s.getRuleContext(StmtBlockContext.class, 0));
        final List<Ast.Stmt> bodyStmts = stmts;

        stmts = outerStmts;
        stmts.add(new Ast.WhileLoop(cond.expr, new Ast.Seq(bodyStmts)));
        return null;
    }
    
    @Override
    public final Object visitAssignStmt(final AssignStmtContext s) {
        // Target and value use separate builders, so building the right side cannot overwrite the
        // target expression.
        final ExprBuilder dest = new ExprBuilder(); 
        dest.visit(s.getRuleContext(IdentAccessContext.class, 0));
        final Ast.Expr destExpr = dest.expr;
        
        final ExprBuilder src = new ExprBuilder();
        src.visit(s.getRuleContext(AssignRhsContext.class, 0));
        final Ast.Expr srcExpr = src.expr;
        stmts.add(new Ast.Assign(destExpr, srcExpr));

        return null;
    }
    
    @Override
    public final Object visitMethodDecl(final MethodDeclContext s) {
        // Variables declared in the class before this method are fields; flushing them first
        // leaves localDecls empty to receive this method's locals.
        members.addAll(localDecls);
        localDecls.clear();
        
        assert stmts.isEmpty();
        // Visiting the body fills localDecls with the method's locals and stmts with its
        // statements through the visit methods above.
        visitChildren(s);
        
        // A heading with no return type is treated as "void".
        final String returnType = s.heading.returnType != null ? s.heading.returnType.getText() : "void";
        final String name = s.heading.name.getText();
        final List<TypedName> params = paramList(s.getRuleContext(MethodHeadingContext.class, 0).getRuleContext(FormalParamListContext.class, 0));
            
        final Ast.MethodDecl decl = new Ast.MethodDecl(returnType, name, params, new Ast.Seq(localDecls), new Ast.Seq(stmts));
        members.add(decl);
        localDecls.clear();
        // Both lists are cleared so the next method, or the class-level fields that follow, start
        // empty.
        stmts.clear();

        return null;
    }

    /**
     * Builds one expression tree per visit and leaves it in expr. Compound visits copy each
     * child's result into a local before visiting the next child, because every child visit
     * replaces expr.
     */
    final class ExprBuilder extends ProgramBaseVisitor {
        /**
         * Stays null until a visit sets it, for example when an optional expression is absent.
         */
        public Ast.Expr expr = null;

        /** Constants */
        private Void constant(final LiteralContext s) {
            final String t = s.value.getText();
            
            try {
                // The token type picks the constant kind; a value that Integer.valueOf rejects is
                // turned into a ParseFailure below.
                switch (s.value.getType()) {
                case 29: 
                    expr = new Ast.NullConst();
                    break;
                case ProgramParser.Hex: 
                    // The two-character prefix is dropped and the rest is read in base 16. A value
                    // above Integer.MAX_VALUE such as "0xFFFFFFFF" throws NumberFormatException
                    // and becomes an "Illegal constant" failure.
                    expr = new Ast.IntConst(Integer.valueOf(t.substring(2), 16));
                    break;
                case ProgramParser.Decimal: 
                    // A decimal value such as "2147483648" is too large for an int and is reported
                    // the same way.
                    expr = new Ast.IntConst(Integer.valueOf(t, 10));
                    break;
                case ProgramParser.Boolean: 
                    expr = new Ast.BooleanConst(t.equals("true"));
                    break;
                }
            } catch (final NumberFormatException e) {
                // Illegal integer value we can't represent
                throw new ParseFailure(-1, "Illegal constant: " + t);
            }
            return null;
        }

        List<Ast.Expr> argList(ActualParamListContext s) {
            final List<Ast.Expr> args = new ArrayList<Ast.Expr>();
            if(s == null)
                return args;
            
            // Each argument visit overwrites expr, so the caller's partial result is saved here
            // and put back afterwards.
            final Ast.Expr savedExpr = expr;
            
            for(ExprContext arg : s.getRuleContexts(ExprContext.class)) {
                visit(arg);
                args.add(expr);
            }
            
            expr = savedExpr;
            return args;
        }

        @Override
        public final Object visitFieldAccess(final FieldAccessContext s) {
            // The object expression is built first, then wrapped in a Field node that names the
            // accessed field.
            visit(s.getRuleContext(IdentAccessContext.class, 0));
            expr = new Ast.Field(expr, s.getToken(ProgramParser.Ident, 0).getText());
            
            return null;
        }

        @Override
        public final Object visitThisRef(final ThisRefContext s) {
            expr = new Ast.ThisRef();
                        
            return null;
        }

        @Override
        public final Object visitLocalMethodCall(final LocalMethodCallContext s) {
            // An unqualified call inside an expression gets ThisRef as its receiver, like the
            // statement form.
            final List<Ast.Expr> args = argList(s.getRuleContext(ActualParamListContext.class, 0));
            expr = new Ast.MethodCallExpr(new Ast.ThisRef(), s.getToken(ProgramParser.Ident, 0).getText(), args);
            
            return null;
        }

        @Override
        public final Object visitMethodCallExpr(final MethodCallExprContext s) {
            // The receiver is captured before the arguments are built; argList restores expr but
            // the local keeps the receiver explicit.
            visit(s.getRuleContext(IdentAccessContext.class, 0));
            Ast.Expr receiverExpr = expr;
            final List<Ast.Expr> args = argList(s.getRuleContext(ActualParamListContext.class, 0));
            expr = new Ast.MethodCallExpr(receiverExpr, s.getToken(ProgramParser.Ident, 0).getText(), args);
            
            return null;
        }

        @Override
        public final Object visitReadExpr(final ReadExprContext s) {
            // Only the "read" keyword sets expr here; for any other keyword expr keeps its
            // previous value.
            if(s.keyword.getText().equals("read"))
                expr = new Ast.BuiltInRead();
            
            return null;
        }

        @Override
        public final Object visitCast(final CastContext s) {
            // The target type is read from the reference type subtree, then the operand is built
            // and wrapped in a Cast node.
            final String type = typeName(s.getRuleContext(ReferenceTypeContext.class, 0));
            visit(s.getRuleContext(ExprContext.class, 0));
            expr = new Ast.Cast(expr, type);
            
            return null;
        }

        @Override
        public final Object visitLiteral(final LiteralContext s) {
            return constant(s);
        }

        @Override
        public final Object visitVar(final VarContext s) {
            expr = new Ast.Var(s.getToken(ProgramParser.Ident, 0).getText());

            return null;
        }

        @Override
        public final Object visitArrayIndex(final ArrayIndexContext s) {
            visit(s.getRuleContext(IdentAccessContext.class, 0));
            Ast.Expr array = expr;
            
            // The array expression was copied into a local first, because visiting the index
            // replaces expr.
            visit(s.getRuleContext(ExprContext.class, 0));
            Ast.Expr index = expr;
            
            expr = new Ast.Index(array, index);
            return null;
        }

        @Override
        public final Object visitUnaryOp(final UnaryOpContext s) {
            // Visiting the children builds the operand into expr, and the switch then wraps it;
            // "-x" becomes UnaryOp(U_MINUS, Var x).
            visitChildren(s);
            switch (s.op.getText()) {
            case "!":
                expr = new Ast.UnaryOp(Ast.UnaryOp.UOp.U_BOOL_NOT, expr);
                break;
            case "-":
                expr = new Ast.UnaryOp(Ast.UnaryOp.UOp.U_MINUS, expr);
                break;
            case "+":
                expr = new Ast.UnaryOp(Ast.UnaryOp.UOp.U_PLUS, expr);
                break;
            }
            return null;
        }

        @Override
        public final Object visitBinaryOp(final BinaryOpContext s) {
            // The left result is copied before the right side is visited, otherwise it would be
            // overwritten; "a < b" becomes BinaryOp(Var a, B_LESS_THAN, Var b).
            visit(s.expr(0));
            Ast.Expr lhs = expr;
            visit(s.expr(1));
            Ast.Expr rhs = expr;

            switch (s.op.getText()) {
            case "||":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_OR, rhs);
                break;
            case "&&":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_AND, rhs);
                break;
            case "==":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_EQUAL, rhs);
                break;
            case "!=":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_NOT_EQUAL, rhs);
                break;
            case "<":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_LESS_THAN, rhs);
                break;
            case ">":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_GREATER_THAN, rhs);
                break;
            case "<=":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_LESS_OR_EQUAL, rhs);
                break;
            case ">=":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_GREATER_OR_EQUAL, rhs);
                break;
            case "+":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_PLUS, rhs);
                break;
            case "-":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_MINUS, rhs);
                break;
            case "*":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_TIMES, rhs);
                break;
            case "/":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_DIV, rhs);
                break;
            case "%":
                expr = new Ast.BinaryOp(lhs, Ast.BinaryOp.BOp.B_MOD, rhs);
                break;                
            }
            
            return null;
        }

        @Override
        public final Object visitNewExpr(final NewExprContext s) {
            // Visiting the children builds the array size expression when there is one, so expr
            // holds it for the branch below.
            visitChildren(s);
            final String type = s.type.getText();
            // A size expression means an array allocation: "new int[n]" becomes NewArray("int[]",
            // Var n), while "new Foo()" becomes NewObject("Foo").
            if(s.getRuleContext(ExprContext.class, 0) != null)
                expr = new Ast.NewArray(type + "[]", expr);
            else
                expr = new Ast.NewObject(type);
     
            return null;
        }
    }
}
