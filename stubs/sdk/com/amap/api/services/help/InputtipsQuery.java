// Stand-in for AMap's InputtipsQuery (com.amap.api.services.help); not the vendor's code.
package com.amap.api.services.help;

public class InputtipsQuery {
    private final String keyword;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    /** The place table covers one city, so this changes nothing here. */
    public void setCityLimit(boolean cityLimit) {
    }
}
