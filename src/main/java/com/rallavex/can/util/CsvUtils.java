/*
 * Serializes one list of cells as a CSV record and writes it to the given Writer, which the method
 * neither flushes nor closes.
 */
package com.rallavex.can.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * CSV 工具（RFC 4180）
 */
public class CsvUtils {

    private CsvUtils() {
    }

    /**
     * 写一行：含逗号、双引号或换行的单元格加双引号，内部双引号写两次；null 写空。
     */
    public static void writeRow(Writer w, List<String> cells) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            String cell = cells.get(i) == null ? "" : cells.get(i);
            // A carriage return triggers quoting as well as a line feed, so the cell x,"y" is
            // written as "x,""y""" and a null cell as nothing between the commas.
            if (cell.contains(",") || cell.contains("\"") || cell.contains("\r") || cell.contains("\n")) {
                sb.append('"').append(cell.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(cell);
            }
        }
        // Every record ends in CRLF, the last one included.
        sb.append("\r\n");
        w.write(sb.toString());
    }
}
