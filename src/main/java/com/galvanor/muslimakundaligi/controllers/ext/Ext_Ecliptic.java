package com.galvanor.muslimakundaligi.controllers.ext;

/**
 * Constructors are package-private; the no-argument one leaves every field 0, the two-argument one
 * leaves EarthDis 0.
 */
public class Ext_Ecliptic {
    Ext_Ecliptic() {
    }

    Ext_Ecliptic(double appSunLong, double β) {
        this.appSunLong = appSunLong;
        this.β = β;
    }

    Ext_Ecliptic(double appSunLong, double β, double earthDis) {
        this.appSunLong = appSunLong;
        this.β = β;
        EarthDis = earthDis;
    }

    public double appSunLong; // Apparent Sun Longitude is the position where we
    // would see the Sun against the stars at a given moment when taking into
    // account factors like Annual Aberration and relativistic deflection
    public double  β ; // ecliptic latitude
    public double  EarthDis; // earth distance
}
