/*
 * Runs the generated lexer and parser over a file, hands the parse tree to ProgramBuilder, then
 * reads the builder's classes list to print a one-line summary per member. A ParseFailure from
 * building ends the run with its message on standard error and exit status 1.
 */
package unnamed;

import cd.ir.Ast;

import java.io.IOException;
import java.util.StringJoiner;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Example caller: builds the classes of the source file named by the first argument and prints
 * each class with its fields and methods.
 */
public final class Example {
    public static void main(final String[] args) throws IOException {
        // Reads the whole file named by args[0]; program() parses from the grammar's program rule.
        final ProgramParser parser = new ProgramParser(new CommonTokenStream(new ProgramLexer(CharStreams.fromFileName(args[0]))));
        final ProgramBuilder builder = new ProgramBuilder();
        try {
            builder.visit(parser.program());
        } catch (final ParseFailure e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

        for (final Ast.ClassDecl c : builder.classes) {
            System.out.println("class " + c.name + " extends " + c.superClass);
            for (final Ast.MemberDecl member : c.members) {
                if (member instanceof Ast.VarDecl) {
                    final Ast.VarDecl field = (Ast.VarDecl) member;
                    System.out.println("  field " + field.type + " " + field.name);
                } else {
                    // Every member here is either a VarDecl or a MethodDecl, the only MemberDecl
                    // subclasses in Ast.
                    final Ast.MethodDecl method = (Ast.MethodDecl) member;
                    final StringJoiner params = new StringJoiner(", ");
                    for (final TypedName p : method.params)
                        params.add(p.type + " " + p.name);
                    System.out.println("  method " + method.returnType + " " + method.name + "(" + params + "): "
                            + method.decls.list.size() + " locals, " + method.body.list.size() + " statements");
                }
            }
        }
    }
}
