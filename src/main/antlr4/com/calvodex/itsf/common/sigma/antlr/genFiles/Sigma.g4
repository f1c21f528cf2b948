/*
 * Condition of a Sigma rule, for example
 *   selection and not 1 of filter* | count() > 5
 * An expression combines detection identifiers with and/or/not, "1 of" and "all of" (a trailing
 * '*' is dropped, so the identifier names the prefix to match) and brackets; "and" binds tighter
 * than "or". The optional part after '|' is the threshold: its number is the occurrence count.
 * Keywords are matched in any case.
 */
grammar Sigma;

condition
    : expression (PIPE thresholdExpression)?
    ;

thresholdExpression
    : COUNT COMPARATOR NUMBER
    ;

expression
    : IDENTIFIER                                                        # getIdentifier
    | ONE_OF expression                                                 # oneOfExpression
    | ALL_OF expression                                                 # allOfExpression
    | LPAREN expression RPAREN                                          # bracketExpression
    | NOT LPAREN expression RPAREN                                      # bracketNotExpression
    | NOT ONE_OF expression                                             # notOneOfExpression
    | NOT ALL_OF expression                                             # notAllOfExpression
    | NOT IDENTIFIER                                                    # notExpression
    | expression {_input.LA(1) == AND}? operator expression             # operatorExpression
    | expression operator expression                                    # operatorExpression
    ;

operator
    : AND
    | OR
    ;

PIPE        : '|' ;
LPAREN      : '(' ;
RPAREN      : ')' ;
COMPARATOR  : '>=' | '<=' | '>' | '<' | '==' | '=' ;
AND         : [aA][nN][dD] ;
OR          : [oO][rR] ;
NOT         : [nN][oO][tT] ;
ONE_OF      : '1' [ \t]+ [oO][fF] ;
ALL_OF      : [aA][lL][lL] [ \t]+ [oO][fF] ;
COUNT       : [cC][oO][uU][nN][tT] [ \t]* '(' ~[)]* ')' ;
NUMBER      : [0-9]+ ;
IDENTIFIER  : [a-zA-Z_] [a-zA-Z0-9_.\-]* ;
WILDCARD    : '*' -> skip ;
WS          : [ \t\r\n]+ -> skip ;
