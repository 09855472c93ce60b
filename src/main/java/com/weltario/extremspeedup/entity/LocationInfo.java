/*
 * Serializable value holder for one location record: address, city, coordinates, a long time value
 * and an int type. Fields are set only through the full constructor and read back only through
 * toString.
 */
package com.weltario.extremspeedup.entity;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    private String address; //地址
    private String city; //城市
    private double longitude; //经度
    private double latitude; //纬度
    private long   time; //时间
    private int type;

    /**
     * Leaves both strings null and all numbers zero, so toString then prints address='null' and
     * longitude=0.0.
     */
    public LocationInfo() {
    }

    public LocationInfo(String address, String city, double longitude, double latitude, long time, int type) {
        this.address = address;
        this.city = city;
        this.longitude = longitude;
        this.latitude = latitude;
        this.time = time;
        this.type = type;
    }

    @Override
    public String toString() {
        return "LocationInfo{" +
                "address='" + address + '\'' +
                ", city='" + city + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", time=" + time +
                ", type=" + type +
                '}';
    }
}
