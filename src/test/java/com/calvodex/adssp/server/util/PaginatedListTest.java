/*
 * Drives PaginatedList through its static doPaginate and getNavigationParams with JSON request
 * parameters, checking search filtering, page moves and the counts the views receive. A search of
 * strings is a case-insensitive substring match. A search of Hashtables needs every given key to
 * match, and an empty value puts no limit on its key.
 */
package com.calvodex.adssp.server.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The paged lists of the technician and CSV enrollment views: search, page choice and navigation. */
public class PaginatedListTest {

    @Test
    public void searchNarrowsAndPagesFollow() {
        PaginatedList<String> list = new PaginatedList<String>(Arrays.asList("alice", "bob", "Alicia", "carol", "malice"), 2);
        // ALI keeps alice, Alicia and malice. With a page size of 2 that makes two pages, and
        // PAGE_NAVIGATION 2 shows the second, which holds only malice, so the start, end and total
        // counts are all 3.
        list.searchList("ALI");
        PaginatedList.doPaginate(list, new JSONObject().put("NAVIGATION_PARAMS", "{\"PAGE_NAVIGATION\":2}"));
        assertEquals(Arrays.asList("malice"), list.getListForCurrentPage());
        JSONObject navigation = PaginatedList.getNavigationParams(list);
        assertEquals(3, navigation.getInt("START_COUNT"));
        assertEquals(3, navigation.getInt("END_COUNT"));
        assertEquals(3, navigation.getInt("TOTAL_COUNT"));

        // A page of -1 leaves the current page at 2, and clearing the search goes back to page 1
        // of the full list.
        PaginatedList.doPaginate(list, new JSONObject().put("PAGE_NUMBER", -1));
        assertEquals(2, list.getCurrentPage());
        list.clearSearch();
        assertEquals(1, list.getCurrentPage());
        // Page 9 of five items in pages of two lands on the last page, 3, which holds malice.
        PaginatedList.doPaginate(list, new JSONObject().put("PAGE_NUMBER", 9));
        assertEquals(Arrays.asList("malice"), list.getListForCurrentPage());
        assertEquals(5, PaginatedList.getNavigationParams(list).getInt("TOTAL_COUNT"));
    }

    @Test
    public void entriesMatchEveryGivenValue() {
        List<Hashtable> technicians = Arrays.asList(technician("Ann", 10L, "corp.test"), technician("Andy", 1L, "corp.test"), technician("Anna", 10L, "lab.test"));
        PaginatedList<Hashtable> list = new PaginatedList<Hashtable>(technicians, 10);
        Hashtable search = new Hashtable();
        search.put("NAME", "an");
        search.put("ADMP_ROLE_ID", 10L);
        // NAME an and role 10 match Ann and Anna but not Andy, whose role is 1.
        search.put("DOMAINNAME", "");
        list.searchList(search);
        assertEquals(2, list.getListForCurrentPage().size());
        // LAB matches lab.test regardless of case, leaving only Anna.
        search.put("DOMAINNAME", "LAB");
        list.searchList(search);
        assertEquals("Anna", list.getListForCurrentPage().get(0).get("NAME"));
    }

    private static Hashtable technician(String name, Long roleId, String domain) {
        Hashtable technician = new Hashtable();
        technician.put("NAME", name);
        technician.put("ADMP_ROLE_ID", roleId);
        technician.put("DOMAINNAME", domain);
        return technician;
    }
}
