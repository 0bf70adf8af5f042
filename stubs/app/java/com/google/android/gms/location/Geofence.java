/*
 * Stand-in for Google Play services (location): the real client only talks over IPC to the Play
 * services app of a phone, which does not exist here. Only the members the plugins call; the work
 * is done with the platform LocationManager, and answers come on the main looper.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /**
     * Only enter and exit are watched; the expiration and loitering delay are kept as given.
     */
    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int loiteringDelay;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            this.expirationDuration = expirationDuration;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds without checks, where Play services throws when the request id, region,
         * transition types or expiration is unset.
         */
        public Geofence build() {
            return new Circle(this);
        }
    }

    final class Circle implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final int transitionTypes;

        private Circle(Builder builder) {
            requestId = builder.requestId;
            latitude = builder.latitude;
            longitude = builder.longitude;
            radius = builder.radius;
            transitionTypes = builder.transitionTypes;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
