/*
 * Stand-in for the host's Criteria: a condition on columns (comparator codes in QueryConstants),
 * or an AND/OR of conditions. and/or give a new Criteria and leave both operands as they were.
 * new Criteria(String) parses a criteria text such as
 *   Table.COL > 5 AND (COL2 = 'x' OR COL3 IN (1, 2)) AND COL4 IS NOT NULL
 * into the same tree, so its values are bound as parameters too.
 * QuerySQL renders it for H2; matches() tests it in memory on DataObject rows.
 */
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

public class Criteria implements java.io.Serializable {
    /** Returned by a value lookup for a column the tested row does not have. */
    public static final Object NO_VALUE = new Object();

    // a condition
    Column column;
    Object value;
    int comparator;
    boolean caseSensitive = true;
    // or an AND / OR of conditions
    String operator;
    List<Criteria> parts;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    public Criteria(String criteriaText) {
        Criteria c = new TextParser(criteriaText).parse();
        this.column = c.column;
        this.value = c.value;
        this.comparator = c.comparator;
        this.caseSensitive = c.caseSensitive;
        this.operator = c.operator;
        this.parts = c.parts;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.operator = operator;
        this.parts = Collections.unmodifiableList(Arrays.asList(left, right));
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria("AND", this, other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria("OR", this, other);
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + parts.get(0) + " " + operator + " " + parts.get(1) + ")";
        }
        Object v = value != null && value.getClass().isArray() ? QuerySQL.toList(value) : value;
        return "(" + column + " <" + comparator + "> " + v + (caseSensitive ? "" : " ci") + ")";
    }

    /**
     * Tests the criteria in memory. valueOf(tableAlias, columnName) gives a row's value, or
     * NO_VALUE when the row has no such column.
     */
    public boolean matches(BiFunction<String, String, Object> valueOf) {
        if (operator != null) {
            boolean l = parts.get(0).matches(valueOf);
            if ("AND".equals(operator)) {
                return l && parts.get(1).matches(valueOf);
            }
            return l || parts.get(1).matches(valueOf);
        }
        Object actual = valueOf.apply(column.tableAlias, column.columnName);
        if (actual == NO_VALUE) {
            return false;
        }
        Object expected = value;
        if (expected instanceof Column && ((Column) expected).kind == Column.Kind.PLAIN) {
            expected = valueOf.apply(((Column) expected).tableAlias, ((Column) expected).columnName);
            if (expected == NO_VALUE) {
                return false;
            }
        }
        List<Object> list = expected != null && expected.getClass().isArray() ? QuerySQL.toList(expected) : null;
        switch (comparator) {
            case QueryConstants.EQUAL:
                return list != null ? in(actual, list) : same(actual, expected);
            case QueryConstants.NOT_EQUAL:
                return list != null ? !in(actual, list) : !same(actual, expected);
            case QueryConstants.IN:
                return in(actual, list == null ? Collections.singletonList(expected) : list);
            case QueryConstants.NOT_IN:
                return !in(actual, list == null ? Collections.singletonList(expected) : list);
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.CONTAINS: {
                if (actual == null || expected == null) {
                    return false;
                }
                String pattern = String.valueOf(expected);
                if (comparator == QueryConstants.CONTAINS) {
                    pattern = "*" + pattern + "*";
                }
                StringBuilder re = new StringBuilder("(?s)");
                for (String piece : pattern.split("\\*", -1)) {
                    re.append(java.util.regex.Pattern.quote(piece)).append(".*");
                }
                re.setLength(re.length() - 2);
                int flags = caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE;
                boolean m = java.util.regex.Pattern.compile(re.toString(), flags).matcher(String.valueOf(actual)).matches();
                return comparator == QueryConstants.NOT_LIKE ? !m : m;
            }
            case QueryConstants.BETWEEN:
                return actual != null && list != null && list.size() == 2 && list.get(0) != null && list.get(1) != null
                        && compare(actual, list.get(0)) >= 0 && compare(actual, list.get(1)) <= 0;
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && expected != null && compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && compare(actual, expected) < 0;
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    private boolean in(Object actual, List<Object> list) {
        for (Object o : list) {
            if (same(actual, o)) {
                return true;
            }
        }
        return false;
    }

    private boolean same(Object a, Object b) {
        if (!caseSensitive && a instanceof String && b instanceof String) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return QuerySQL.sameValue(a, b);
    }

    /** Orders two non-null values, converting numbers and numeric text. */
    private static int compare(Object a, Object b) {
        BigDecimal x = QuerySQL.toDecimal(a);
        BigDecimal y = QuerySQL.toDecimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Parser of criteria texts (recursive descent; identifiers as Table.COLUMN or COLUMN). */
    private static final class TextParser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private final String text;

        TextParser(String text) {
            this.text = text;
            int i = 0;
            while (i < text.length()) {
                char ch = text.charAt(i);
                if (Character.isWhitespace(ch)) {
                    i++;
                } else if (ch == '\'' || ch == '"') {
                    int j = i + 1;
                    StringBuilder sb = new StringBuilder().append(ch);
                    while (j < text.length()) {
                        if (text.charAt(j) == ch) {
                            if (j + 1 < text.length() && text.charAt(j + 1) == ch) {
                                sb.append(ch);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(text.charAt(j++));
                    }
                    tokens.add(sb.toString());
                    i = j + 1;
                } else if ("<>!=".indexOf(ch) >= 0) {
                    int j = i + 1;
                    while (j < text.length() && "<>=".indexOf(text.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else if ("(),".indexOf(ch) >= 0) {
                    tokens.add(String.valueOf(ch));
                    i++;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "()<>!=,'".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        Criteria parse() {
            Criteria c = or();
            if (pos != tokens.size()) {
                throw error();
            }
            return c;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Cannot parse criteria text at token " + pos + ": " + text);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String word) {
            if (word.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw error();
            }
        }

        private Criteria or() {
            Criteria c = and();
            while (accept("OR")) {
                c = c.or(and());
            }
            return c;
        }

        private Criteria and() {
            Criteria c = factor();
            while (accept("AND")) {
                c = c.and(factor());
            }
            return c;
        }

        private Criteria factor() {
            if (accept("(")) {
                Criteria c = or();
                expect(")");
                return c;
            }
            Column col = column();
            if (accept("IS")) {
                boolean not = accept("NOT");
                expect("NULL");
                return new Criteria(col, null, not ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL);
            }
            boolean not = accept("NOT");
            if (accept("IN")) {
                expect("(");
                List<Object> values = new ArrayList<>();
                do {
                    values.add(value());
                } while (accept(","));
                expect(")");
                return new Criteria(col, values.toArray(), not ? QueryConstants.NOT_IN : QueryConstants.IN);
            }
            if (accept("LIKE")) {
                return new Criteria(col, String.valueOf(value()).replace('%', '*'), not ? QueryConstants.NOT_LIKE : QueryConstants.LIKE);
            }
            if (not) {
                throw error();
            }
            if (accept("BETWEEN")) {
                Object low = value();
                expect("AND");
                return new Criteria(col, new Object[] {low, value()}, QueryConstants.BETWEEN);
            }
            String op = peek();
            pos++;
            int comparator;
            switch (op == null ? "" : op) {
                case "=": case "==": comparator = QueryConstants.EQUAL; break;
                case "!=": case "<>": comparator = QueryConstants.NOT_EQUAL; break;
                case ">": comparator = QueryConstants.GREATER_THAN; break;
                case ">=": comparator = QueryConstants.GREATER_EQUAL; break;
                case "<": comparator = QueryConstants.LESS_THAN; break;
                case "<=": comparator = QueryConstants.LESS_EQUAL; break;
                default: pos--; throw error();
            }
            return new Criteria(col, value(), comparator);
        }

        private Column column() {
            String t = peek();
            if (t == null || "(),".contains(t) || t.startsWith("'")) {
                throw error();
            }
            pos++;
            String name = t.startsWith("\"") ? t.substring(1) : t;
            int dot = name.lastIndexOf('.');
            return dot < 0 ? new Column(null, name) : new Column(name.substring(0, dot), name.substring(dot + 1));
        }

        private Object value() {
            String t = peek();
            if (t == null) {
                throw error();
            }
            if (t.startsWith("'")) {
                pos++;
                return t.substring(1);
            }
            String u = t.toUpperCase(Locale.ROOT);
            if (u.equals("NULL") || u.equals("TRUE") || u.equals("FALSE")) {
                pos++;
                return u.equals("NULL") ? null : Boolean.valueOf(u);
            }
            if (t.matches("[-+]?\\d+")) {
                pos++;
                return Long.valueOf(t);
            }
            if (t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                pos++;
                return Double.valueOf(t);
            }
            return column();
        }
    }
}
