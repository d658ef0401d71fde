// Stands in for xUtils 2's Selector: the bean class to read and one where condition, its value kept as an SQL parameter.
package com.lidroid.xutils.db.sqlite;

public class Selector {
    private final Class<?> entityType;
    private String where;
    private String[] whereArgs = new String[0];

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String columnName, String op, Object value) {
        where = "\"" + columnName + "\" " + op + " ?";
        whereArgs = new String[]{String.valueOf(value)};
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The where clause with a ? for the value, or null for every row. */
    public String getWhere() {
        return where;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }
}
