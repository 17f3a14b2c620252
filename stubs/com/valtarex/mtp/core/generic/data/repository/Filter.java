/* Stand-in for the MTP platform's repository filter: a MongoDB-style query text. */
package com.valtarex.mtp.core.generic.data.repository;

public class Filter {

    private String query;

    public static Filter create(String query) {
        Filter filter = new Filter();
        filter.setQuery(query);
        return filter;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
