package com.calvodex.adssp.server.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A list shown a page at a time, kept in the session between the pages. A search narrows the
 * list until it is cleared; the page is then chosen within what the search left. The navigation
 * follows the product's tables: RECORDS_PER_PAGE, PAGE_NAVIGATION (from 1), START_COUNT,
 * END_COUNT and TOTAL_COUNT.
 */
public class PaginatedList<T> implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_PAGE_SIZE = 25;

	private final List<T> allItems;
	private List<T> items;
	private int pageSize;
	private int currentPage = 1;

	public PaginatedList(List<T> items)
	{
		this(items, DEFAULT_PAGE_SIZE);
	}

	public PaginatedList(List<T> items, int pageSize)
	{
		this.allItems = new ArrayList<T>(items);
		this.items = this.allItems;
		this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
	}

	/** Keeps the texts that contain the search text, ignoring case. */
	public void searchList(String searchText)
	{
		List<T> found = new ArrayList<T>();
		String text = searchText.toLowerCase();
		for (T item : allItems) {
			if (item != null && item.toString().toLowerCase().contains(text)) {
				found.add(item);
			}
		}
		setItems(found);
	}

	/**
	 * Keeps the entries (maps) that match every given value: a number must be equal, a text must
	 * be contained, ignoring case. Null and empty values do not narrow the search.
	 */
	public void searchList(Map searchDetails)
	{
		List<T> found = new ArrayList<T>();
		for (T item : allItems) {
			if (item instanceof Map && matches((Map) item, searchDetails)) {
				found.add(item);
			}
		}
		setItems(found);
	}

	private static boolean matches(Map item, Map searchDetails)
	{
		for (Object key : searchDetails.keySet()) {
			Object wanted = searchDetails.get(key);
			if (wanted == null || JSONObject.NULL.equals(wanted) || wanted.toString().trim().isEmpty()) {
				continue;
			}
			Object value = item.get(key);
			if (value == null) {
				return false;
			}
			if (wanted instanceof Number || value instanceof Number) {
				if (!value.toString().equals(wanted.toString())) {
					return false;
				}
			} else if (!value.toString().toLowerCase().contains(wanted.toString().toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	/** Shows the whole list again. */
	public void clearSearch()
	{
		setItems(allItems);
	}

	private void setItems(List<T> newItems)
	{
		items = newItems;
		currentPage = 1;
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	/** The entries of the current page. */
	public List<T> getListForCurrentPage()
	{
		int start = (currentPage - 1) * pageSize;
		return new ArrayList<T>(items.subList(Math.min(start, items.size()), Math.min(start + pageSize, items.size())));
	}

	private int getPageCount()
	{
		return Math.max(1, (items.size() + pageSize - 1) / pageSize);
	}

	/**
	 * Moves the list to the page the request asks for: NAVIGATION_PARAMS (an object or its text)
	 * with RECORDS_PER_PAGE and PAGE_NAVIGATION, or PAGE_SIZE and PAGE_NUMBER. A page beyond the
	 * last (or -1) shows the last page; none asked for keeps the current page.
	 */
	public static void doPaginate(PaginatedList list, JSONObject requestObject)
	{
		JSONObject navigation = requestObject.optJSONObject("NAVIGATION_PARAMS");
		if (navigation == null && requestObject.optString("NAVIGATION_PARAMS", "").trim().startsWith("{")) {
			navigation = new JSONObject(requestObject.optString("NAVIGATION_PARAMS"));
		}
		if (navigation == null) {
			navigation = new JSONObject();
		}
		int pageSize = navigation.optInt("RECORDS_PER_PAGE", requestObject.optInt("PAGE_SIZE", list.pageSize));
		if (pageSize > 0) {
			list.pageSize = pageSize;
		}
		int page = navigation.optInt("PAGE_NAVIGATION", requestObject.optInt("PAGE_NUMBER", list.currentPage));
		int pageCount = list.getPageCount();
		list.currentPage = page == -1 || page > pageCount ? pageCount : Math.max(1, page);
	}

	/** The navigation of the current page, as the tables show it. */
	public static JSONObject getNavigationParams(PaginatedList list)
	{
		int total = list.items.size();
		int start = (list.currentPage - 1) * list.pageSize;
		JSONObject navigation = new JSONObject();
		navigation.put("RECORDS_PER_PAGE", list.pageSize);
		navigation.put("PAGE_NAVIGATION", list.currentPage);
		navigation.put("START_COUNT", total == 0 ? 0 : start + 1);
		navigation.put("END_COUNT", Math.min(start + list.pageSize, total));
		navigation.put("TOTAL_COUNT", total);
		return navigation;
	}
}
