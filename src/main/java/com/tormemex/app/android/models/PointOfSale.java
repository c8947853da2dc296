/*
 * A plain data object for a ticket point of sale: its name, address, city, one phone number and a
 * map position.
 */
package com.tormemex.app.android.models;

/**
 * A ticket point of sale.
 */
public class PointOfSale {
    /**
     * The id is boxed, so it can be null when unset.
     */
    private Integer id;
    private String name;
    private String address;
    private String city;
    private String phone1;
    /**
     * The position uses primitives, so an unset position reads as 0, 0 and never as null.
     */
    private double lat;
    private double lng;

    public PointOfSale() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getPhone1() {
        return phone1;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
