/*
 * One loaded page: the absolute index of its first row plus its rows, with a null list counting as
 * zero rows.
 */
package com.telmezo.commons.web.datamodel;

import java.util.List;

public class PageData<T> {

    private int startRow;
    private List<T> data;

    public PageData(int startRow, List<T> data) {
        this.startRow = startRow;
        this.data = data;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getRows() {
        return data != null ? data.size() : 0;
    }

    public List<T> getData() {
        return data;
    }
    
    /**
     * Clears the list in place, so anyone holding that same list also sees it empty.
     */
    protected void destroy(){
        startRow = 0;
        if(data != null){
            data.clear();
        }
    }
}
