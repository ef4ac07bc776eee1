/*
 * Gson target for the data object of a card list response, as held in
 * ApiResponseCardListSource.data. Each field binds to the JSON key in its SerializedName, so a key
 * absent from the response leaves that field null. Lists of cards and of input widgets use
 * LinkedList; the other lists use ArrayList.
 */
package me.twig.twigme.providers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedList;

import me.twig.twigme.models.CalendarDayViewModel;
import me.twig.twigme.models.CardAttachmentModel;
import me.twig.twigme.models.CardCommentModel;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.CustomThemeModel;
import me.twig.twigme.models.Filters;
import me.twig.twigme.models.HorizontalTopFilterModel;
import me.twig.twigme.models.SearchFilterSortModel;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.models.UrlMethodJsonDataModel;

public class CardListDataSource {

    /**
     * Filled from the JSON key upFrontTopFilter; the Java name differs from the key.
     */
    @SerializedName("upFrontTopFilter")
    public ArrayList<HorizontalTopFilterModel> horizontalFilterArr;

    @SerializedName("filters")
    public Filters filters;

    @SerializedName("searchAndFilter")
    public SearchFilterSortModel searchAndFilter;

    @SerializedName("elements")
    public LinkedList<CardModel> elements;

    @SerializedName("actions")
    public LinkedList<InputWidgetDataSource> actions;

    @SerializedName("floating_buttons")
    public LinkedList<InputWidgetDataSource> floating_buttons;

    @SerializedName("custom_theme")
    public CustomThemeModel custom_theme;

    @SerializedName("table")
    public TableReportTabsModel table;

    @SerializedName("comments")
    public CardCommentModel comments;

    @SerializedName("attachments")
    public CardAttachmentModel attachments;

    @SerializedName("apis")
    public ArrayList<UrlMethodJsonDataModel> apis;

    /**
     * Bound to the JSON key dayViewLongPressActions.
     */
    @SerializedName("dayViewLongPressActions")
    public CalendarDayViewModel calendarDayViewActions;

}
