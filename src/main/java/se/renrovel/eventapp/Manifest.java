package se.renrovel.eventapp;

/** Permission entries for the application. */
public final class Manifest {
    /**
     * Names carry the se.renrovel.openart prefix, not this class's own package name.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "se.renrovel.openart.permission.C2D_MESSAGE";

        public static final String MAPS_RECEIVE = "se.renrovel.openart.permission.MAPS_RECEIVE";

        public static final String UA_DATA = "se.renrovel.openart.permission.UA_DATA";
    }
}
