/*
 * Geofence value made of a name, an address, a [latitude, longitude] list, a radius and a disabled
 * flag. The two shorter constructors build an unnamed, disabled fence from either a list or
 * separate coordinates. isValid requires two coordinates and a radius within the degree bounds.
 * toString prints coordinates only for valid fences, and equals compares only valid fences, by
 * radius and coordinates.
 */
package com.cyrero.kidswatch.type;

import java.util.ArrayList;
import java.util.List;

public class FenceItem {
    public final static double RADIUS_BASE  = 200;
    public final static double RADIUS_MAX   = 1000;
    /**
     * isValid bounds the radius by this pair, so a radius of 0.005 is valid while 200 is not.
     */
    public final static double RADIUS_BASE_DEGREE  = 0.001;
    public final static double RADIUS_MAX_DEGREE   = 0.01;
    public String name;
    public List<Double> location;
    public String addr;
    public double radius;
    public boolean disabled;

    public FenceItem(String _name, List<Double> _location, String _addr, double _radius, boolean _disabled) {
        name = _name;
        // The list is stored as given, not copied.
        location = _location;
        addr = _addr;
        radius = _radius;
        disabled = _disabled;
    }

    public FenceItem(List<Double> _location, double _radius) {
        name = "";
        location = _location;
        addr = "";
        radius = _radius;
        disabled = true;
    }

    public FenceItem(double latitude, double longitude, double _radius) {
        name = "";
        location = new ArrayList<Double>(2);
        location.add(latitude);
        location.add(longitude);
        addr = "";
        radius = _radius;
        disabled = true;
    }

    public boolean isValid(){
        // Example: [22.5, 114.1] with radius 0.002 is valid. The same point with radius 0.02, or a
        // three-element list, is not.
        return (location!=null && location.size()==2 && radius >=RADIUS_BASE_DEGREE && radius<=RADIUS_MAX_DEGREE);
    }

    @Override
    public String toString() {
        StringBuilder fenceInfo = new StringBuilder();
        fenceInfo.append("Name:").append(name).append(", ");
        fenceInfo.append("Address:").append(addr).append(", ");
        // For an invalid fence only the name and address are printed.
        if (isValid()) {
            fenceInfo.append("Latitude:").append(location.get(0)).append(", ");
            fenceInfo.append("Longitude:").append(location.get(1)).append(", ");
            fenceInfo.append("Radius:").append(radius).append(", ");
        }
        return fenceInfo.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o==this)
            return true;
        if (o==null)
            return false;
        if (!(o instanceof FenceItem))
            return false;
        // Name, address and disabled are ignored. A fence that fails isValid equals only itself,
        // caught by the reference check above.
        FenceItem fenceItem = (FenceItem) o;
        //only care the location and radius
        return this.isValid() && fenceItem.isValid() && radius == fenceItem.radius && sameCoordinate(location.get(0), fenceItem.location.get(0)) && sameCoordinate(location.get(1), fenceItem.location.get(1));
    }

    // compares boxed coordinates by value, not by reference
    private static boolean sameCoordinate(Double first, Double second) {
        // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return first == null ? second == null : first.equals(second);
    }

}
