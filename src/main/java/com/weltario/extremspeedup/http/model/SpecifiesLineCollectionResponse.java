/*
 * Holds one saved line together with the continent, country and region it belongs to (each as an
 * id, a name and an abbreviation), a server type and three spare string fields. The
 * fifteen-argument constructor is the only way to fill it, and every getter returns the stored
 * value unchanged. reserve_field1 is the one field that can be changed after construction.
 */
package com.weltario.extremspeedup.http.model;

/**
 * 线路收藏 (line_collection 表的一行)
 */
public class SpecifiesLineCollectionResponse {
    private int lines_id;
    private String lines_name;
    private int continents_id;
    private String continents_name;
    private String continents_abbr;
    private int countries_id;
    private String countries_name;
    private String countries_abbr;
    private int regions_id;
    private String regions_name;
    private String regions_abbr;
    /**
     * Stored and returned as given; no value of it is checked or interpreted here.
     */
    private int server_type;
    private String reserve_field1;
    private String reserve_field2;
    private String reserve_field3;

    /**
     * Arguments are positional and many share a type: there are several int ids and many Strings.
     * Swapping two neighbours such as countries_name and countries_abbr still compiles, so callers
     * must pass values in exactly the declared field order.
     */
    public SpecifiesLineCollectionResponse(int lines_id, String lines_name, int continents_id, String continents_name, String continents_abbr, int countries_id, String countries_name, String countries_abbr, int regions_id, String regions_name, String regions_abbr, int server_type, String reserve_field1, String reserve_field2, String reserve_field3) {
        this.lines_id = lines_id;
        this.lines_name = lines_name;
        this.continents_id = continents_id;
        this.continents_name = continents_name;
        this.continents_abbr = continents_abbr;
        this.countries_id = countries_id;
        this.countries_name = countries_name;
        this.countries_abbr = countries_abbr;
        this.regions_id = regions_id;
        this.regions_name = regions_name;
        this.regions_abbr = regions_abbr;
        this.server_type = server_type;
        this.reserve_field1 = reserve_field1;
        this.reserve_field2 = reserve_field2;
        this.reserve_field3 = reserve_field3;
    }

    public int getLines_id() {
        return lines_id;
    }

    public String getLines_name() {
        return lines_name;
    }

    public int getContinents_id() {
        return continents_id;
    }

    public String getContinents_name() {
        return continents_name;
    }

    public String getContinents_abbr() {
        return continents_abbr;
    }

    public int getCountries_id() {
        return countries_id;
    }

    public String getCountries_name() {
        return countries_name;
    }

    public String getCountries_abbr() {
        return countries_abbr;
    }

    public int getRegions_id() {
        return regions_id;
    }

    public String getRegions_name() {
        return regions_name;
    }

    public String getRegions_abbr() {
        return regions_abbr;
    }

    public int getServer_type() {
        return server_type;
    }

    public String getReserve_field1() {
        return reserve_field1;
    }

    /**
     * The only setter in the class, so callers can rewrite only reserve_field1 after construction;
     * every other field keeps what the constructor stored.
     */
    public void setReserve_field1(String reserve_field1) {
        this.reserve_field1 = reserve_field1;
    }

    public String getReserve_field2() {
        return reserve_field2;
    }

    public String getReserve_field3() {
        return reserve_field3;
    }
}
