// Stand-in for AMap's RegeocodeAddress (com.amap.api.services.geocoder): the place found for a point; not the vendor's code.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String formatAddress;
    private final String district;

    RegeocodeAddress(String formatAddress, String district) {
        this.formatAddress = formatAddress;
        this.district = district;
    }

    /** District, street address and place name in one line, e.g. 福田区福中三路1号深圳市民中心. */
    public String getFormatAddress() {
        return formatAddress;
    }

    public String getDistrict() {
        return district;
    }
}
