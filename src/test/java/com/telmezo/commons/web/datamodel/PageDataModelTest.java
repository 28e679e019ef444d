/*
 * JUnit tests for PageDataModel over a 23-row fixture with 10-row pages. They cover walking rows
 * as a data table does, the page cache, cached row access that never loads, reset emptying page
 * lists already handed out, refusal of setWrappedData, and the sort and filter arguments passed to
 * load. Rows records the first row of every load call, so the tests can count page fetches.
 */
package com.telmezo.commons.web.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PageDataModelTest {

    static class Row implements Data {
        final int id;

        Row(int id) {
            this.id = id;
        }
    }

    /** Cuts its pages from 23 rows, sorted descending on a "desc" order, and counts its loads. */
    static class Rows extends PageDataModel<Row> {
        final List<Row> rows = new ArrayList<>();
        final List<Integer> loads = new ArrayList<>();
        Map<String, SortOrder> sortOrderMap;
        Map<String, Object> filters;

        Rows() {
            // The tests rely on 23 rows and 10-row pages, giving pages that start at 0, 10 and 20.
            super(23, 10);
            for (int i = 0; i < 23; i++) {
                rows.add(new Row(i));
            }
        }

        @Override
        protected List<Row> load(int startRow, int pageSize) {
            // The two-argument load delegates with null sort and filter, so both paths are
            // recorded in loads.
            return load(startRow, pageSize, null, null);
        }

        @Override
        protected List<Row> load(int first, int pageSize, Map<String, SortOrder> sortOrderMap,
                Map<String, Object> filters) {
            this.sortOrderMap = sortOrderMap;
            this.filters = filters;
            loads.add(first);
            List<Row> sorted = new ArrayList<>(rows);
            // Only a desc order on the id key reverses the rows; any other order leaves them
            // ascending.
            if (sortOrderMap != null && "desc".equals(sortOrderMap.get("id").getOrderName())) {
                Collections.reverse(sorted);
            }
            // The subList view is copied so that clearing the returned page never touches rows;
            // the last page, from 20, is cut by Math.min(30, 23) to 3 rows.
            return new ArrayList<>(sorted.subList(first, Math.min(first + pageSize, sorted.size())));
        }
    }

    /** Walks the rows as a JSF data table does and returns their ids. */
    private static List<Integer> walk(Rows model) {
        List<Integer> ids = new ArrayList<>();
        // The walk stops at the first index reported unavailable, so the number of ids is the row
        // count the model reports.
        for (int i = 0; ; i++) {
            model.setRowIndex(i);
            if (!model.isRowAvailable()) {
                return ids;
            }
            ids.add(model.getRowData().id);
        }
    }

    @Test
    public void servesEveryRowLoadingEachPageOnceWithTheCache() {
        Rows model = new Rows();
        List<Integer> ids = walk(model);
        assertEquals(23, ids.size());
        for (int i = 0; i < 23; i++) {
            assertEquals(i, (int) ids.get(i));
        }
        // With the cache, 23 row reads cost three loads, one per page.
        assertEquals(Arrays.asList(0, 10, 20), model.loads);

        Rows uncached = new Rows();
        uncached.setPageCache(false);
        assertEquals(ids, walk(uncached));
        // Without the cache, the same rows come back but some pages are loaded more than once.
        assertTrue(uncached.loads.size() > 3);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rowPastTheCountIsNotAvailable() {
        Rows model = new Rows();
        walk(model);
        // Index 23 is one past the last row: it is reported unavailable, and getRowData then
        // throws IllegalArgumentException.
        model.setRowIndex(23);
        assertFalse(model.isRowAvailable());
        model.getRowData();
    }

    @Test
    public void cachedRowDataNeverLoads() {
        Rows model = new Rows();
        model.setRowIndex(5);
        // Before any page is loaded, cached access returns null instead of loading.
        assertNull(model.getCachedRowData());
        assertTrue(model.loads.isEmpty());

        walk(model);
        model.setRowIndex(15);
        // After the walk, row 15 comes from the cached page of rows 10 to 19 without a fourth
        // load.
        assertEquals(15, model.getCachedRowData().id);
        assertEquals(3, model.loads.size());
    }

    @Test
    public void resetEmptiesTheListsHandedOut() {
        Rows model = new Rows();
        model.setRowIndex(0);
        model.getRowData();
        List<Row> page = model.getWrappedData();
        assertEquals(10, page.size());
        // The page list returned earlier by getWrappedData is emptied in place, so callers still
        // holding it see no rows.
        model.reset(10);
        assertTrue(page.isEmpty());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void wrappedDataIsRefused() {
        new Rows().setWrappedData(new ArrayList<Row>());
    }

    @Test
    public void sortedAndFilteredFetch() {
        Rows model = new Rows();
        model.setPageCache(false);
        Map<String, Object> filters = Collections.<String, Object>singletonMap("id", 3);
        // The sort field and order arrive at load as a one-entry map, and the filters arrive as
        // the same instance; descending order puts row 22 first.
        PageData<Row> page = model.fetchPage(0, 10, "id", SortOrder.DESCENDING, filters);
        assertEquals(Collections.singletonMap("id", SortOrder.DESCENDING), model.sortOrderMap);
        assertSame(filters, model.filters);
        assertEquals(22, page.getData().get(0).id);

        // A null sort field means no sort map reaches load even though an order is given, so the
        // rows come back ascending.
        page = model.fetchPage(0, 10, null, SortOrder.ASCENDING, filters);
        assertNull(model.sortOrderMap);
        assertEquals(0, page.getData().get(0).id);
    }
}
