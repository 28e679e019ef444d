/*
 * Sort directions that each carry an order name; UNSORTED has a null name, and setOrderName
 * changes the name for every user of that constant.
 */
package com.telmezo.commons.web.datamodel;

public enum SortOrder {
    ASCENDING("asc"),DESCENDING("desc"),UNSORTED;
    
    private String dir;
    
    private SortOrder(){
    }

    private SortOrder(String orderName) {
        this.dir = orderName;
    }

    public String getOrderName() {
        return dir;
    }

    public void setOrderName(String orderName) {
        this.dir = orderName;
    }
    
}
