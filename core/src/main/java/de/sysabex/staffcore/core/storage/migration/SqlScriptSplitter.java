package de.sysabex.staffcore.core.storage.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a migration script into single statements, because JDBC executes one statement per call.
 *
 * <p>Statements end at a {@code ;} outside quotes ({@code '...'}, {@code "..."}, {@code `...`})
 * and comments ({@code -- ...} to the end of the line, {@code /* ... *}{@code /}). Comments are
 * dropped, and so are statements that are empty after that, since executing an empty string
 * fails. Trigger bodies with inner semicolons and MySQL's DELIMITER are not supported.
 */
final class SqlScriptSplitter {

    private SqlScriptSplitter() {
    }

    static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int length = script.length();
        int i = 0;
        while (i < length) {
            char c = script.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // A doubled quote ('it''s') closes and reopens the literal, which keeps it whole.
                int end = script.indexOf(c, i + 1);
                end = end < 0 ? length : end + 1;
                current.append(script, i, end);
                i = end;
            } else if (c == '-' && i + 1 < length && script.charAt(i + 1) == '-') {
                int end = script.indexOf('\n', i);
                i = end < 0 ? length : end;
            } else if (c == '/' && i + 1 < length && script.charAt(i + 1) == '*') {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
                // keeps "a/*x*/b" from becoming "ab"
                current.append(' ');
            } else if (c == ';') {
                add(statements, current);
                i++;
            } else {
                current.append(c);
                i++;
            }
        }
        add(statements, current);
        return statements;
    }

    private static void add(List<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            statements.add(statement);
        }
        current.setLength(0);
    }
}
