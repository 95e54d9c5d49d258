/*
 * Immutable value holding four location-request settings: proximity to the site, an update
 * interval in seconds, a priority and a smallest displacement. They are set once in the
 * constructor and read through getters. Equality and hashCode both use all four fields, so equal
 * instances hash alike.
 */
package com.radiusnetworks.flybuy.sdk.pickup.filter;

public final class LocationConfig {
    private final int proximityToSite;
    private final float intervalSeconds;
    private final int priority;
    private final float smallestDisplacement;

    public LocationConfig(int proximityToSite, float intervalSeconds, int priority, float smallestDisplacement) {
        this.proximityToSite = proximityToSite;
        this.intervalSeconds = intervalSeconds;
        this.priority = priority;
        this.smallestDisplacement = smallestDisplacement;
    }

    public final float getIntervalSeconds() {
        return this.intervalSeconds;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final int getProximityToSite() {
        return this.proximityToSite;
    }

    public final float getSmallestDisplacement() {
        return this.smallestDisplacement;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof LocationConfig) {
                LocationConfig that = (LocationConfig)other;
                // Float.compare counts NaN as equal to NaN and tells 0.0f apart from -0.0f. This
                // matches the floatToIntBits values used in hashCode, which keeps equals and
                // hashCode consistent.
                if (this.proximityToSite == that.proximityToSite && Float.compare(this.intervalSeconds, that.intervalSeconds) == 0 && this.priority == that.priority && Float.compare(this.smallestDisplacement, that.smallestDisplacement) == 0) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Each field is folded in with a multiplier of 31, so the hash depends on field order; the
        // int arithmetic may overflow and wrap, which is harmless here.
        int result = this.proximityToSite;
        result = result * 31 + Float.floatToIntBits(this.intervalSeconds);
        result = result * 31 + this.priority;
        result = result * 31 + Float.floatToIntBits(this.smallestDisplacement);
        return result;
    }

    @Override
    public String toString() {
        return "LocationFilter(proximityToSite=" + this.proximityToSite + ", intervalSeconds=" + this.intervalSeconds + ", priority=" + this.priority + ", smallestDisplacement=" + this.smallestDisplacement + ")";
    }
}
