/*
 * Presents a lazily loaded, paged data set to JSF as a DataModel. Subclasses supply rows through
 * the load methods, and the model fetches pageSize rows starting at a requested index. With
 * pageCache on, which is the default, fetched pages are kept in a list and reused whenever a row
 * falls inside their range. JSF calls setRowIndex, then isRowAvailable and getRowData. rowCount
 * bounds every index check, and reset returns the model to an empty state.
 */
package com.telmezo.commons.web.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.model.DataModel;

public abstract class PageDataModel<T extends Data> extends DataModel {

    private int pageSize;
    private int rowIndex;
    private PageData<T> page;
    private boolean pageCache = true;
    private int rowCount;
    private List<PageData<T>> pageCacheList;
    /**
     * When true, the next caching fetchPage empties the cache before looking up its start row.
     */
    private boolean dirtyData;

    public PageDataModel() {
        super();
    }

    /**
     * rowIndex -1 means no row is selected; rowCount starts as totalSize.
     */
    public PageDataModel(int totalSize, int pageSize) {
        super();
        this.pageSize = pageSize;
        rowIndex = -1;
        page = null;
        rowCount = totalSize;
    }

    /**
     * Destroys each cached page, which clears its row list, then drops the cache. rowCount becomes
     * 0, so every index is out of range until setRowCount is called.
     */
    protected void reset(int pageSize) {
        rowIndex = -1;
        page = null;
        rowCount = 0;
        this.pageSize = pageSize;
        dirtyData = false;
        if (pageCacheList != null) {
            for (PageData<T> pageData : pageCacheList) {
                if (pageData != null) {
                    pageData.destroy();
                }
            }
            pageCacheList.clear();
        }
        pageCacheList = null;
    }

    public void setWrappedData(Object object) {
        throw new UnsupportedOperationException("setWrappedData");
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setRowIndex(int index) {
        this.rowIndex = index;

    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Returns the current page, or fetches one starting at rowIndex (row 0 when none is selected).
     * isRowAvailable calls this, so checking availability can trigger a load.
     */
    private PageData<T> getPage() {

        if (page != null) {
            return page;
        }
        int startRow = getRowIndex();
        if (startRow == -1) {
            startRow = 0;
        }
        page = fetchPage(startRow, pageSize);
        return page;
    }

    /**
     * Example with pageSize 10 and caching on: rowIndex 0 fetches rows 0-9, and rows 1-9 are
     * served from that page. rowIndex 10 lies past endRow, so a page starting at 10 is fetched.
     */
    public T getRowData() {
        if (rowIndex < 0) {
            throw new IllegalArgumentException("Invalid rowIndex for PageDataModel; not within page");
        }
        if (page == null) {
            page = fetchPage(rowIndex, pageSize);
        }
        // With caching on, this refetch returns the cached page that covers rowIndex, costing a
        // list scan rather than a load; with caching off it calls load again.
        if (rowIndex == page.getStartRow()) {
            page = fetchPage(rowIndex, pageSize);
        }
        int startRow = page.getStartRow();
        int nRows = page.getRows();
        int endRow = startRow + nRows;
        // This check runs after any fetch above, so an out-of-range index can still cause a load
        // before the exception.
        if (rowIndex >= rowCount) {
            throw new IllegalArgumentException("Invalid rowIndex");
        } else if (rowIndex >= startRow && rowIndex < endRow && page.getData() != null && page.getData().size() > rowIndex - startRow) {
            // row lies within the current page
        } else {
            // With caching on, the page returned may be an older one that merely covers rowIndex,
            // so its real start row is read again.
            page = fetchPage(rowIndex, pageSize);
            startRow = page.getStartRow();
        }
        // A null or too-short list from load makes this get throw.
        return page.getData().get(rowIndex - startRow);
    }

    /**
     * Like getRowData but never calls load: it uses the current page when that page covers
     * rowIndex, otherwise a cached page, and returns null when neither exists.
     */
    public T getCachedRowData() {
        if (rowIndex < 0) {
            throw new IllegalArgumentException("Invalid rowIndex for PageDataModel; not within page");
        }
        if (page == null) {
            page = getCachedPage(rowIndex);
        }
        if (page == null) {
            return null;
        }
        int startRow = page.getStartRow();
        int nRows = page.getRows();
        int endRow = startRow + nRows;
        if (rowIndex >= rowCount) {
            throw new IllegalArgumentException("Invalid rowIndex");
        } else if (rowIndex < startRow) {
            page = getCachedPage(rowIndex);
        } else if (rowIndex >= endRow) {
            page = getCachedPage(rowIndex);
        }
        if (page == null) {
            return null;
        }
        startRow = page.getStartRow();
        return page.getData().get(rowIndex - startRow);
    }

    /**
     * Requires a page to have been fetched already; before that, page is null here.
     */
    public List<T> getWrappedData() {
        return page.getData();
    }

    /**
     * Loads the current page as a side effect, yet the answer depends only on rowIndex lying
     * within 0 to rowCount-1, not on whether that page holds the row.
     */
    public boolean isRowAvailable() {
        PageData<T> page = getPage();
        if (page == null) {
            return false;
        }
        int rowIndex = getRowIndex();
        if (rowIndex < 0) {
            return false;
        }
        if (rowIndex >= rowCount) {
            return false;
        }
        return true;
    }

    public boolean isPageCache() {
        return pageCache;
    }

    public void setPageCache(boolean pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * All three fetchPage variants follow this flow: with caching, return any cached page covering
     * startRow or else load and cache a new one; without caching, load every time. A cached page
     * may start before startRow.
     */
    public PageData<T> fetchPage(int startRow, int pageSize) {
        if (pageCache) {
            if (pageCacheList == null) {
                pageCacheList = new ArrayList<>();
            } else if (dirtyData) {
                pageCacheList.clear();
                dirtyData = false;
            }
            PageData<T> pageData = getCachedPage(startRow);
            if (pageData == null) {
                pageData = new PageData<>(startRow,
                        load(startRow, pageSize));
                setCachedPage(pageData);
            }
            return pageData;
        } else {
            return new PageData<>(startRow,
                    load(startRow, pageSize));
        }
    }

    /**
     * The cache lookup keys on startRow only, so a page loaded under other sort or filter settings
     * is returned unchanged until reset discards the cache.
     */
    public PageData<T> fetchPage(int startRow, int pageSize, String sortField, SortOrder sortOrder, Map<String, Object> filters) {
        if (pageCache) {
            if (pageCacheList == null) {
                pageCacheList = new ArrayList<>();
            } else if (dirtyData) {
                pageCacheList.clear();
                dirtyData = false;
            }
            PageData<T> pageData = getCachedPage(startRow);
            if (pageData == null) {
                pageData = new PageData<>(startRow,
                        load(startRow, pageSize,sortField,sortOrder,filters));
                setCachedPage(pageData);
            }
            return pageData;
        } else {
            return new PageData<>(startRow,
                    load(startRow, pageSize,sortField,sortOrder,filters));
        }
    }

    public PageData<T> fetchPage(int startRow, int pageSize, Map<String, SortOrder> sortOrderMap, Map<String, Object> filters) {
        if (pageCache) {
            if (pageCacheList == null) {
                pageCacheList = new ArrayList<>();
            } else if (dirtyData) {
                pageCacheList.clear();
                dirtyData = false;
            }
            PageData<T> pageData = getCachedPage(startRow);
            if (pageData == null) {
                pageData = new PageData<>(startRow,
                        load(startRow, pageSize, sortOrderMap, filters));
                setCachedPage(pageData);
            }
            return pageData;
        } else {
            return new PageData<>(startRow,
                    load(startRow, pageSize, sortOrderMap, filters));
        }
    }

    /**
     * Linear scan for the first page whose range from start up to start+rows contains rowIndex; a
     * page with zero rows never matches, so an empty result is loaded again on each request.
     */
    private PageData<T> getCachedPage(int rowIndex) {
        if (pageCacheList == null) {
            return null;
        }
        for (int i = 0; i < pageCacheList.size(); i++) {
            PageData<T> pageData = pageCacheList.get(i);
            if (pageData != null
                    && rowIndex >= pageData.getStartRow()
                    && rowIndex < (pageData.getStartRow() + pageData.getRows())) {
                return pageData;
            }
        }
        return null;
    }

    /**
     * Replaces the page with the same start row or appends, keeping one page per start row; pages
     * with different starts can still overlap.
     */
    private void setCachedPage(PageData<T> pageData) {
        if (pageCacheList == null) {
            pageCacheList = new ArrayList<>();
        }
        for (int i = 0; i < pageCacheList.size(); i++) {
            PageData<T> cachedPageData = pageCacheList.get(i);
            if (cachedPageData != null
                    && cachedPageData.getStartRow() == pageData.getStartRow()) {
                pageCacheList.set(i, pageData);
                return;
            }
        }
        pageCacheList.add(pageData);
    }

    protected abstract List<T> load(int startRow, int pageSize);
    
    /**
     * Wraps a single sort field in a one-entry map; a null sortField passes a null map.
     */
    protected List<T> load(int first, int pageSize,String sortField,SortOrder sortOrder,Map<String,Object> filters){
        Map<String,SortOrder> sortOrderMap = null;
        if(sortField != null) {
            sortOrderMap = new HashMap<>();
            sortOrderMap.put(sortField,sortOrder);
        }
        return load(first, pageSize, sortOrderMap, filters);
    }
    
    /**
     * Receives an absolute start row and page size; a shorter or null list is accepted but narrows
     * the range that page covers.
     */
    protected abstract List<T> load(int first, int pageSize, Map<String,SortOrder> sortOrderMap,Map<String,Object> filters);
}
