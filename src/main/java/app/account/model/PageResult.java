/*
 * Holds a page number, total count and item list; the list starts empty and is filled through the
 * list getItems returns.
 */
package app.account.model;

import java.util.ArrayList;
import java.util.List;

public class PageResult<T> {
    private int page = 0;
    private int total = 0;
    private List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
