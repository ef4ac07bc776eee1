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

    /**
     * A tab: its type ("table" or "gantt"; none is a table), its title and its request.
     */
    public static class TableReportTab extends UrlMethodJsonDataModel {
        private String type;
        private String title;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }
    }
}
