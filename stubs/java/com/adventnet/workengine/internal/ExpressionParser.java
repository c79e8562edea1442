/*
 * Stand-in for the vendor workflow engine's expression grammar: the text of a rule such as
 * "ALOC>5&&ALOC!=0 && callCountThres > 10" parsed into comparisons of a template variable with a
 * number, joined by && and || (&& binds tighter; both group from the left, so "a && b && c" is
 * ((a && b) && c)); parentheses group.
 *
 *   expr       := and ( "||" and )*
 *   and        := primary ( "&&" primary )*
 *   primary    := "(" expr ")" | comparison
 *   comparison := variable relop number | number relop variable
 *   relop      := "<" | ">" | "<=" | ">=" | "==" | "=" | "!="
 */
package com.adventnet.workengine.internal;

import static com.adventnet.workengine.internal.WEConstants.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class ExpressionParser
{
    /** A node of a parsed boolean expression. */
    public abstract static class Node
    {
    }

    /** variable op constant; decimal tells whether the constant was written with a fraction or exponent. */
    public static final class Comparison extends Node
    {
        public final String variable;
        public final int operator;
        public final BigDecimal constant;
        public final boolean decimal;

        Comparison(String variable, int operator, BigDecimal constant, boolean decimal)
        {
            this.variable = variable;
            this.operator = operator;
            this.constant = constant;
            this.decimal = decimal;
        }
    }

    /** left op right, op being OP_AND or OP_OR. */
    public static final class Composed extends Node
    {
        public final Node left;
        public final int operator;
        public final Node right;

        Composed(Node left, int operator, Node right)
        {
            this.left = left;
            this.operator = operator;
            this.right = right;
        }
    }

    private static final int IDENT = 1;
    private static final int NUMBER = 2;
    private static final int RELOP = 3;
    private static final int AND = 4;
    private static final int OR = 5;
    private static final int LPAREN = 6;
    private static final int RPAREN = 7;

    private static final class Token
    {
        final int kind;
        final String text;
        final int pos;

        Token(int kind, String text, int pos)
        {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }
    }

    private final String source;
    private final List<Token> tokens;
    private int at;

    private ExpressionParser(String source)
    {
        this.source = source;
        this.tokens = tokenize(source);
    }

    /** Parses a boolean expression; IllegalArgumentException when the text is not one. */
    public static Node parse(String text)
    {
        if (text == null || text.trim().length() == 0) {
            throw new IllegalArgumentException("Empty expression");
        }
        ExpressionParser p = new ExpressionParser(text);
        Node n = p.or();
        if (p.at < p.tokens.size()) {
            throw p.error("Unexpected '" + p.tokens.get(p.at).text + "'", p.tokens.get(p.at).pos);
        }
        return n;
    }

    /** True for an integer literal such as 12 or -3. */
    public static boolean isIntegerLiteral(String text)
    {
        return text != null && text.trim().matches("[+-]?\\d+");
    }

    /** True for a number with a fraction or exponent, such as 3.5 or 1.0E-4. */
    public static boolean isDecimalLiteral(String text)
    {
        return text != null && !isIntegerLiteral(text)
                && text.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }

    /** True for a template variable name. */
    public static boolean isIdentifier(String text)
    {
        return text != null && text.trim().matches("[A-Za-z_][A-Za-z0-9_.]*");
    }

    /** The code of a relational operator symbol. */
    public static int relationalCode(String symbol)
    {
        switch (symbol) {
            case "<": return OP_LESS_THAN;
            case ">": return OP_GREATER_THAN;
            case "<=": return OP_LESS_EQUAL;
            case ">=": return OP_GREATER_EQUAL;
            case "=":
            case "==": return OP_EQUAL;
            case "!=":
            case "<>": return OP_NOT_EQUAL;
            default: throw new IllegalArgumentException("Unknown relational operator " + symbol);
        }
    }

    /** The symbol of a relational operator code; IllegalArgumentException for an unknown code. */
    public static String relationalSymbol(int code)
    {
        switch (code) {
            case OP_EQUAL: return "==";
            case OP_LESS_THAN: return "<";
            case OP_GREATER_THAN: return ">";
            case OP_LESS_EQUAL: return "<=";
            case OP_GREATER_EQUAL: return ">=";
            case OP_NOT_EQUAL: return "!=";
            default: throw new IllegalArgumentException("Unknown relational operator code " + code);
        }
    }

    /** The operator that gives the same result with the operands swapped (a < b is b > a). */
    private static int mirrored(int code)
    {
        switch (code) {
            case OP_LESS_THAN: return OP_GREATER_THAN;
            case OP_GREATER_THAN: return OP_LESS_THAN;
            case OP_LESS_EQUAL: return OP_GREATER_EQUAL;
            case OP_GREATER_EQUAL: return OP_LESS_EQUAL;
            default: return code;
        }
    }

    // ---------------------------------------------------------------- grammar

    private Node or()
    {
        Node left = and();
        while (peek(OR)) {
            at++;
            left = new Composed(left, OP_OR, and());
        }
        return left;
    }

    private Node and()
    {
        Node left = primary();
        while (peek(AND)) {
            at++;
            left = new Composed(left, OP_AND, primary());
        }
        return left;
    }

    private Node primary()
    {
        if (peek(LPAREN)) {
            at++;
            Node n = or();
            expect(RPAREN, "')'");
            return n;
        }
        Token first = next("a variable or a number");
        Token op = expect(RELOP, "a relational operator");
        Token second = next("a variable or a number");
        if (first.kind == IDENT && second.kind == NUMBER) {
            return comparison(first.text, relationalCode(op.text), second.text);
        }
        if (first.kind == NUMBER && second.kind == IDENT) {
            return comparison(second.text, mirrored(relationalCode(op.text)), first.text);
        }
        throw error("A comparison needs one variable and one number", first.pos);
    }

    private static Comparison comparison(String variable, int op, String number)
    {
        boolean decimal = !isIntegerLiteral(number);
        BigDecimal value = new BigDecimal(number.startsWith("+") ? number.substring(1) : number);
        if (!decimal && (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0
                || value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0)) {
            decimal = true;
        }
        return new Comparison(variable, op, value, decimal);
    }

    private boolean peek(int kind)
    {
        return at < tokens.size() && tokens.get(at).kind == kind;
    }

    private Token next(String what)
    {
        if (at >= tokens.size()) {
            throw error("Expected " + what + " at the end", source.length());
        }
        Token t = tokens.get(at++);
        if (t.kind != IDENT && t.kind != NUMBER) {
            throw error("Expected " + what + " but found '" + t.text + "'", t.pos);
        }
        return t;
    }

    private Token expect(int kind, String what)
    {
        if (at >= tokens.size()) {
            throw error("Expected " + what + " at the end", source.length());
        }
        Token t = tokens.get(at);
        if (t.kind != kind) {
            throw error("Expected " + what + " but found '" + t.text + "'", t.pos);
        }
        at++;
        return t;
    }

    private IllegalArgumentException error(String message, int pos)
    {
        return new IllegalArgumentException(message + " at position " + pos + " of the expression \"" + source + "\"");
    }

    // ---------------------------------------------------------------- tokens

    private List<Token> tokenize(String s)
    {
        List<Token> out = new ArrayList<Token>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Token(IDENT, s.substring(start, i), start));
                continue;
            }
            boolean signedNumber = (c == '-' || c == '+') && i + 1 < n
                    && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '.')
                    && (out.isEmpty() || out.get(out.size() - 1).kind == RELOP);
            if (Character.isDigit(c) || c == '.' || signedNumber) {
                i++;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (s.charAt(j) == '+' || s.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(s.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(s.charAt(i))) {
                            i++;
                        }
                    }
                }
                String num = s.substring(start, i);
                if (!isIntegerLiteral(num) && !isDecimalLiteral(num)) {
                    throw error("Bad number '" + num + "'", start);
                }
                out.add(new Token(NUMBER, num, start));
                continue;
            }
            String two = i + 1 < n ? s.substring(i, i + 2) : "";
            if (two.equals("&&")) {
                out.add(new Token(AND, two, start));
                i += 2;
            } else if (two.equals("||")) {
                out.add(new Token(OR, two, start));
                i += 2;
            } else if (two.equals("<=") || two.equals(">=") || two.equals("==") || two.equals("!=")
                    || two.equals("<>")) {
                out.add(new Token(RELOP, two, start));
                i += 2;
            } else if (c == '<' || c == '>' || c == '=') {
                out.add(new Token(RELOP, String.valueOf(c), start));
                i++;
            } else if (c == '(') {
                out.add(new Token(LPAREN, "(", start));
                i++;
            } else if (c == ')') {
                out.add(new Token(RPAREN, ")", start));
                i++;
            } else {
                throw error("Unexpected character '" + c + "'", start);
            }
        }
        return out;
    }
}
