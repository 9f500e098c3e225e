/*
 * Wraps the result of one report execution. The constructor reads the table headers from
 * reportResult.tables, and getTablesData later fetches the rows of every table in a single batch
 * request and stores them on the matching Table. Row answers cell lookups by column. Tables must
 * stay in constructor order, because response entry i is written to tables.get(i).
 */
package com.syvozo.gmobile.wialon.resources;

import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.util.SimpleCallback;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report {

    /**
     * The full execution result, including any fields the caller added before construction;
     * Resources reads reportLayer from it.
     */
    public final JSONObject json;
    /**
     * Filled once in the constructor, in server order; the positions here are the tableIndex
     * values sent by getTablesData.
     */
    public final List<Table> tables;

    public Report(JSONObject report, int wialonType) {
        this.json = report;
        tables = new ArrayList<>();
        JSONObject reportResult = report.optJSONObject("reportResult");
        // Without reportResult or its tables array, the table list stays empty and getTablesData
        // then sends an empty batch.
        if (reportResult == null) return;
        JSONArray tbls = reportResult.optJSONArray("tables");
        if (tbls == null) return;
        for (int i = 0; i < tbls.length(); i++) {
            tables.add(new Table(tbls.optJSONObject(i), wialonType));
        }
    }

    public void getTablesData(final SimpleCallback callback) {
        JSONArray batch = new JSONArray();

        for (int i = 0; i < tables.size(); i++) {

            Table t = tables.get(i);

            JSONObject tablesBatch = new JSONObject();

            try {
                JSONObject params = new JSONObject();
                // Each request asks for rows from 0 up to the numberOfRows read from that table's
                // header.
                params.put("tableIndex", i)
                        .put("indexFrom", 0).put("indexTo", t.numberOfRows);

                tablesBatch.put("svc", "report/get_result_rows");
                tablesBatch.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            batch.put(tablesBatch);
        }

        Session.getCurrentSession().wialonApiClient.batch(batch, new JsonCallback() {
            @Override
            public void onSuccess(JSONArray data) {
                // Entry i answers request i. A non-array entry or a non-object row stops with
                // error 10, and tables already filled earlier in this loop keep their new rows.
                for (int i = 0; i < data.length(); i++) {
                    JSONArray rows = data.optJSONArray(i);
                    if (rows == null) {
                        callback.onError(10);
                        return;
                    }

                    Table table = tables.get(i);

                    List<Row> r = new ArrayList<>();

                    for (int j = 0; j < rows.length(); j++) {
                        JSONObject rowData = rows.optJSONObject(j);
                        if (rowData == null) {
                            callback.onError(10);
                            return;
                        }
                        r.add(new Row(rowData));
                    }

                    // The list is replaced rather than appended to, so a second call fetches the
                    // rows again.
                    table.rows = r;
                }

                // Reached only when every entry parsed.
                callback.onSuccess();
            }

            @Override
            public boolean onError(int error) {
                // Passes the client's error code and return value straight through.
                return callback.onError(error);
            }
        });
    }

    public class Row {

        public final JSONArray cells;

        Row(JSONObject rowData) {
            // A row without "c" gets an empty array, so cell lookups return defaults instead of
            // failing.
            JSONArray jsonArray = rowData.optJSONArray("c");
            if (jsonArray == null) {
                cells = new JSONArray();
            } else {
                cells = jsonArray;
            }
        }

        /**
         * For cells that are objects: returns null when the cell at col is missing or is not an
         * object, and an empty string when the object lacks key.
         */
        public String getCellValue(int col, String key) {
            JSONObject jo = cells.optJSONObject(col);
            String val = null;
            if (jo != null) val = jo.optString(key);
            return val;
        }

        public String getCellValue(int col) {
            // For plain cells; an object cell comes back as its JSON text, and a missing column as
            // an empty string.
            return cells.optString(col);
        }
    }

    public class Table {
        public final String name;
        public final int numberOfRows;
        /**
         * Empty until getTablesData succeeds.
         */
        public List<Row> rows;

        /**
         * Keys are "name"/"rows" for local and "nm"/"r" for pro. Any other type throws
         * AssertionError.
         */
        Table(JSONObject table, int wialonType) {
            switch (wialonType) {
                case Session.WIALON_TYPE_LOCAL:
                    name = Util.getString(table, "name");
                    numberOfRows = table.optInt("rows");
                    break;
                case Session.WIALON_TYPE_PRO:
                    name = Util.getString(table, "nm");
                    numberOfRows = table.optInt("r");
                    break;
                default:
                    throw new AssertionError();
            }
            rows = new ArrayList<>();
        }
    }
}
