/*
 * Holds one store's position, identifier, chain name and radius as a serializable value. The
 * setters each return the same instance, so they can be chained. Until set, the coordinates are
 * 0.0 and the id is -1. toString renders all four fields in a compact brace-delimited form for
 * logs.
 */
package com.nortafen.m2m.internal.data;

import java.io.Serializable;

public class StoreLocation implements Serializable {
    /**
     * Fixed serial version so that copies stored inside serialized location state still read back
     * after compatible edits to this class.
     */
    private static final long serialVersionUID = 20170822144212L;
    private static final double locationEpsilon = 0.000001;
    private Double longitude = 0.0;
    private Double latitude = 0.0;

    /**
     * -1 marks a store whose id has not been set yet.
     */
    private long locationId = -1;

    private String chainName = null;

    private int radius = 0;

    @Override
    public boolean equals (Object other) {
        boolean matches = false;
        if (other == null || !(other instanceof UserLocation)) {
            return false;
        }

        UserLocation oloc = (UserLocation) other;
        Double aLongitude = oloc.getLongitude();
        Double aLatitude = oloc.getLatitude();

        if (longitude != null && Math.abs(aLongitude - longitude) < locationEpsilon) {
            if (latitude != null && Math.abs(aLatitude - latitude) < locationEpsilon) {
                matches = true;
            }
        }
        return matches;
    };

    /**
     * A fresh object prints as
     * storeLocation:{locationId:-1,chainName:"null",latLon:"0.0,0.0",radius:0}, with latitude
     * written before longitude.
     */
    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();
        sb.append("storeLocation:{")
          .append("locationId:").append(locationId)
          .append(",chainName:\"").append(chainName)
          .append("\",latLon:\"").append(latitude).append(",").append(longitude)
          .append("\",radius:").append(radius)
          .append("}");
        return sb.toString();
    }

    /**
     * Takes a boxed Long and unboxes it into the primitive field, so passing null throws
     * NullPointerException instead of leaving the id at -1.
     */
    public StoreLocation setLocationId (Long inLocationId) {
        locationId = inLocationId;
        return this;
    }

    public long getLocationId () {
        return locationId;
    }

    public int getRadius () { return radius; };

    public StoreLocation setRadius (int inRadius) {
        radius = inRadius;
        return this;
    };


    public String getChainName () { return chainName; };

    public StoreLocation setChainName (String inChainName) {
        chainName = inChainName;
        return this;
    };

    public Double getLongitude() {
        return longitude;
    }

    public StoreLocation setLongitude(Double inLongitude) {
        longitude = inLongitude;
        return this;
    }

    public Double getLatitude() {
        return latitude;
    }

    public StoreLocation setLatitude(Double inLatitude) {
        latitude = inLatitude;
        return this;
    }
}
