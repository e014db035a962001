package com.raltarex.mobileaccessforandroid.model;

import java.util.ArrayList;
import java.util.List;

public class Pages {
    List<Page> pages;

    /**
     * Static, so handlers are shared by all instances until their screen removes them.
     */
    private static List<ChangeHandler> changeHandlers = new ArrayList<ChangeHandler>();
    public static void addChangeHandler(ChangeHandler changeHandler){
        changeHandlers.add(changeHandler);
    }
    public static void removeChangeHandler(ChangeHandler handler) {
        changeHandlers.remove(handler);
    }
    public static void notifyChange()
    {
        for ( ChangeHandler changeHandler : changeHandlers )
            changeHandler.onChange();
    }


    int defaultPage = 0;

    /**
     * Lazily creates pages 0, 1 and 2 with no cards when nothing has been parsed yet.
     */
    public List<Page> getPages() {
        if (pages == null) {
            pages = new ArrayList<Page>();
            {
                Page page = new Page();
                page.setPage(0);
                page.setDisplayName("All Apps");
                pages.add(page);
            }
            {
                Page page = new Page();
                page.setPage(1);
                page.setDisplayName("Favorites");
                pages.add(page);
            }
            {
                Page page = new Page();
                page.setPage(2);
                page.setDisplayName("Results");
                pages.add(page);
            }
        }
        return pages;
    }

    /**
     * Matches on the page number, not the list position; returns null when no page has that
     * number.
     */
    public Page getPage(int index) {
        for (Page page : getPages()) {
            if (page.getPage() == index) {
                return page;
            }
        }
        return null;
    }


    public int getDefaultPage() {
        return defaultPage;
    }


    /**
     * A null value only resets defaultPage and keeps the current pages. Otherwise the list becomes
     * a fresh "All Apps" page 0 followed by each other "~!~"-separated page in order; the saved
     * page 0, or a malformed piece, is not added again.
     */
    public void parse(String value) {
        defaultPage = 0;
        if (value == null) {
            return;
        }
        getPages().clear();
        {
            Page page = new Page();
            page.setPage(0);
            page.setDisplayName("All Apps");
            getPages().add(page);
        }
        String[] items = value.split("~!~");

        for (String s : items) {
            Page page = new Page();
            page.parse(s);
            if (page.getPage() == 0)
                continue;
            getPages().add(page);
            // Favorites becomes the default page only when it holds at least one card.
            if (page.getPage() == 1) {
                if (page.getCards().size() > 0) {
                    defaultPage = 1;
                }
            }
        }
    }


    @Override
    public String toString() {
        // Joins every page with "~!~", including page 0, which parse replaces with a fresh one.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < getPages().size(); i++) {
            if (i > 0) {
                result.append('~');
                result.append('!');
                result.append('~');
            }
            result.append(getPages().get(i).toString());
        }
        return result.toString();
    }
}
