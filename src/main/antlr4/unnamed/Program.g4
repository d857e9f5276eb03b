grammar Program;

// Token types: 29 'null' (which ProgramBuilder reads by number), 38 PrimitiveType, 39 Decimal,
// 40 Hex, 41 Boolean, 42 Ident. ANTLR numbers the quoted literals first, in the order that they
// first appear below, so 'null' must stay the 29th and the lexer rules keep their order.

program
    : classDecl+ EOF
    ;

classDecl
    : 'class' name=Ident ('extends' superClass=Ident)? '{' (varDecl | methodDecl)* '}'
    ;

varDecl
    : typeSpec names+=Ident (',' names+=Ident)* ';'
    ;

methodDecl
    : heading=methodHeading '{' varDecl* stmt* '}'
    ;

methodHeading
    : (returnType=typeSpec | 'void') name=Ident '(' formalParamList? ')'
    ;

formalParamList
    : typeSpec Ident (',' typeSpec Ident)*
    ;

typeSpec
    : PrimitiveType    #Type
    | referenceType    #Type
    ;

referenceType
    : Ident
    | arrayType
    ;

arrayType
    : (Ident | PrimitiveType) '[' ']'
    ;

stmt
    : assignStmt
    | methodCallStmt
    | ifStmt
    | whileStmt
    | returnStmt
    | writeStmt
    ;

stmtBlock
    : '{' stmt* '}'
    ;

assignStmt
    : identAccess '=' assignRhs ';'
    ;

assignRhs
    : expr
    | newExpr
    | readExpr
    ;

newExpr
    : 'new' type=Ident '(' ')'
    | 'new' type=(Ident | PrimitiveType) '[' expr ']'
    ;

readExpr
    : keyword='read' '(' ')'
    ;

// Alternatives before the binary operators bind tighter; the binary levels go tightest first.
// A parenthesised name before '+' or '-' is read as a parenthesised expression, not a cast.
expr
    : '(' expr ')'                                  #Paren
    | '(' referenceType ')' expr                    #Cast
    | op=('+' | '-' | '!') expr                     #UnaryOp
    | expr op=('*' | '/' | '%') expr                #BinaryOp
    | expr op=('+' | '-') expr                      #BinaryOp
    | expr op=('<' | '>' | '<=' | '>=') expr        #BinaryOp
    | expr op=('==' | '!=') expr                    #BinaryOp
    | expr op='&&' expr                             #BinaryOp
    | expr op='||' expr                             #BinaryOp
    | value=(Decimal | Hex | Boolean | 'null')      #Literal
    | identAccess                                   #Access
    ;

identAccess
    : Ident                                             #Var
    | 'this'                                            #ThisRef
    | identAccess '.' Ident                             #FieldAccess
    | identAccess '[' expr ']'                          #ArrayIndex
    | Ident '(' actualParamList? ')'                    #LocalMethodCall
    | identAccess '.' Ident '(' actualParamList? ')'    #MethodCallExpr
    ;

actualParamList
    : expr (',' expr)*
    ;

methodCallStmt
    : (receiver '.')? Ident '(' actualParamList? ')' ';'
    ;

receiver
    : identAccess
    ;

ifStmt
    : 'if' '(' expr ')' thenPart=stmtBlock ('else' elsePart=stmtBlock)?
    ;

whileStmt
    : 'while' '(' expr ')' stmtBlock
    ;

returnStmt
    : 'return' expr? ';'
    ;

writeStmt
    : keyword='write' '(' expr ')' ';'
    | keyword='writeln' '(' ')' ';'
    ;

PrimitiveType : 'int' | 'boolean' ;
Decimal       : [0-9]+ ;
Hex           : '0' [xX] [0-9a-fA-F]+ ;
Boolean       : 'true' | 'false' ;
Ident         : [a-zA-Z_] [a-zA-Z0-9_]* ;

WS            : [ \t\r\n]+ -> skip ;
LineComment   : '//' ~[\r\n]* -> skip ;
BlockComment  : '/*' .*? '*/' -> skip ;
