package com.evvador.database;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a SELECT statement piece by piece. Tables are comma-joined after FROM, the joins follow
 * every table in the order they were added, the WHERE conditions are joined with AND.
 */
public class RequestManager {

    private final String action;
    private final List<String> columns = new ArrayList<>();
    private final List<String> tables = new ArrayList<>();
    private final List<String> joins = new ArrayList<>();
    private final List<String> wheres = new ArrayList<>();
    private String groupBy = null;
    private String orderBy = null;

    public RequestManager(String action) {
        this.action = action;
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    public void addTable(String table) {
        tables.add(table);
    }

    /**
     * Each call appends one more join clause (for example "LEFT JOIN rubrics r ON ...").
     */
    public void setLeftJoin(String join) {
        joins.add(join);
    }

    public void addWhere(String where) {
        wheres.add(where);
    }

    public void setGroupBy(String groupBy) {
        this.groupBy = groupBy;
    }

    public void setOrderby(String orderBy) {
        this.orderBy = orderBy;
    }

    public String buildQuery() {
        StringBuilder query = new StringBuilder(" " + action + " ");
        query.append(TextUtils.join(", ", columns));
        query.append(" FROM ").append(TextUtils.join(", ", tables));
        for (String join : joins)
            query.append(" ").append(join).append(" ");
        if (!wheres.isEmpty())
            query.append(" WHERE ").append(TextUtils.join(" AND ", wheres));
        if (groupBy != null && !groupBy.isEmpty())
            query.append(" GROUP BY ").append(groupBy);
        if (orderBy != null && !orderBy.isEmpty())
            query.append(" ORDER BY ").append(orderBy);
        return query.toString();
    }
}
