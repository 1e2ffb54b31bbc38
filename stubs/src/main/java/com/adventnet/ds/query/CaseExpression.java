/*
 * Stand-in for the host's CaseExpression: CASE WHEN criteria THEN value ... ELSE value END,
 * usable as a column (and summed with summation()).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {
    final List<Object[]> whens = new ArrayList<>();
    Object elseValue;

    public CaseExpression(String columnAlias) {
        this.kind = Kind.CASE;
        this.columnAlias = columnAlias;
        this.columnName = columnAlias;
    }

    public CaseExpression addWhen(Criteria criteria, Object value) {
        whens.add(new Object[] {criteria, value});
        return this;
    }

    public CaseExpression elseVal(Object value) {
        this.elseValue = value;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (Object[] w : whens) {
            sb.append(" WHEN ").append(w[0]).append(" THEN ").append(w[1]);
        }
        return sb.append(" ELSE ").append(elseValue).append(" END").toString();
    }
}
