/*
 * Builds an SQL CASE expression that maps each added equality condition to its position, numbered
 * from 0, with the ELSE branch taking the next number. For example, addCase("FORMAT","Pdf"), then
 * addCase("FORMAT","Epub2"), then build() yields "CASE  WHEN FORMAT = 'Pdf' THEN 0 WHEN FORMAT =
 * 'Epub2' THEN 1 ELSE 2 END".
 */
package com.solrirel.etextbooks2.library.storage;

public class SQLCaseStatementBuilder {
    private StringBuilder builder = new StringBuilder("CASE ");
    private int number;
    private boolean builded;

    public SQLCaseStatementBuilder addCase(String columnName, String fieldValue) {
        checkIfChangeAllowed();

        builder.append(" WHEN ")
                .append(columnName)
                .append(" = '")
                .append(escapeLiteral(fieldValue))
                .append("' THEN ")
                .append(number++);

        return this;
    }

    public SQLCaseStatementBuilder addComplexCase(String firstColumnName, String firstFieldValue,
                                           String secondColumnName, String secondFieldValue) {
        checkIfChangeAllowed();

        builder.append(" WHEN ")
                .append(firstColumnName)
                .append(" = '")
                .append(escapeLiteral(firstFieldValue))
                .append("' AND ")
                .append(secondColumnName)
                .append(" = '")
                .append(escapeLiteral(secondFieldValue))
                .append("' THEN ")
                .append(number++);
        return this;
    }

    private static String escapeLiteral(String value) {
        // Doubles single quotes so a value stays inside its literal. A null value becomes the text
        // null through String.valueOf.
        return String.valueOf(value).replace("'", "''");
    }

    private void checkIfChangeAllowed() {
        if (builded) {
            throw new IllegalStateException("You can`t add new statements after build was called");
        }
    }

    /**
     * Appends ELSE only on the first call. Later calls return the same string, and any addCase
     * after this throws.
     */
    public String build() {
        if (!builded) {
            builder.append(" ELSE ")
            .append(number++)
            .append(" END");
        }
        builded = true;
        return builder.toString();
    }
}
