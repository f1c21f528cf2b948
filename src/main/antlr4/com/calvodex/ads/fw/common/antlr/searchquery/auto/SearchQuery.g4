/*
 * A log search query, for example
 *   HOSTNAME = web01 AND (MESSAGE contains "logon failed" OR USERNAME not contains admin) error
 * Terms are joined by AND, OR (an adjacent term joins as the search joins it) and NOT, and
 * grouped by brackets. A condition compares a field with a value, quoted or not; "=" and "!="
 * also take a bracketed list of values. Any other word or quoted text (free text, Lucene
 * FIELD:value terms) stands as it is. Keywords are matched in any case.
 */
grammar SearchQuery;

query
    : orExpression? EOF
    ;

orExpression
    : andExpression (OR andExpression)*
    ;

andExpression
    : notExpression (AND? notExpression)*
    ;

notExpression
    : NOT notExpression
    | primary
    ;

primary
    : LPAREN orExpression RPAREN
    | condition
    | term
    ;

condition
    : field comparator value
    | field (EQ | NEQ) LPAREN listValue* RPAREN
    ;

field
    : WORD
    ;

comparator
    : EQ
    | NEQ
    | GT
    | GE
    | LT
    | LE
    | CONTAINS
    | NOT CONTAINS
    | NOT_CONTAINS
    ;

value
    : quotedValue
    | unQuotedValue
    ;

quotedValue
    : QUOTED
    ;

unQuotedValue
    : WORD
    ;

listValue
    : WORD
    | QUOTED
    | OR
    ;

term
    : WORD
    | QUOTED
    ;

LPAREN       : '(' ;
RPAREN       : ')' ;
NEQ          : '!=' ;
GE           : '>=' ;
LE           : '<=' ;
EQ           : '=' ;
GT           : '>' ;
LT           : '<' ;
AND          : [aA][nN][dD] ;
OR           : [oO][rR] ;
NOT          : [nN][oO][tT] ;
CONTAINS     : [cC][oO][nN][tT][aA][iI][nN][sS] ;
NOT_CONTAINS : '!' [cC][oO][nN][tT][aA][iI][nN][sS] ;
QUOTED       : '"' ( '\\' . | ~["\\] )* '"' ;
WORD         : ( ~[ \t\r\n\f()"=<>!] | '!' {_input.LA(1) != '='}? )+ ;
WS           : [ \t\r\n\f]+ -> skip ;
