package com.icesoft.push;

/**
 * The product and version of this push server, as announced to the other nodes.
 */
public class ProductInfo {

    public static final String PRODUCT = "Enterprise Push Server";
    public static final String PRIMARY = "1";
    public static final String SECONDARY = "0";
    public static final String TERTIARY = "0";
    public static final String RELEASE_TYPE = "";
    public static final String BUILD_NO = "1";
    public static final String REVISION = "1";

    /**
     * For example "Enterprise Push Server 1.0.0 (build 1, revision 1)"; the release type follows
     * the version after a space when it is not empty.
     */
    public String toString() {
        return PRODUCT + " " + PRIMARY + "." + SECONDARY + "." + TERTIARY
                + (RELEASE_TYPE.length() == 0 ? "" : " " + RELEASE_TYPE)
                + " (build " + BUILD_NO + ", revision " + REVISION + ")";
    }
}
