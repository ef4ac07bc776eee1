package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The table and gantt tabs of a report page.
 */
public class TableReportTabsModel {

    @SerializedName("tabs")
    private ArrayList<TableReportTab> tableReportTabs;

    public ArrayList<TableReportTab> getTableReportTabs() {
        return tableReportTabs;
    }

    public static class TableReportTab {
        private String type;
        private String title;
        private String url;
        private String method;
        private String jsondata;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        public String getJsondata() {
            return jsondata;
        }
    }
}
