package pl.prilatro.obvolor.portal;

/**
 * The permission name is the application id plus a fixed suffix, so it has to follow any change of
 * application id.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.multimediago.permission.C2D_MESSAGE";
    }
}
