/*
 * A list of Platform objects that answers membership by platform name. The four constants are the
 * names checked by the containsX helpers, which all go through the overridden contains.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.ArrayList;

public class Platforms extends ArrayList<Platform> {

    public static final String IOS = "IOS";
    public static final String BROWSER = "BROWSER";
    public static final String SAMSUNG_STV = "SAMSUNG_STV";
    public static final String ANDROID = "ANDROID";

    public boolean containsIos() {
        return this.contains(IOS);
    }

    public boolean containsBrowser() {
        return this.contains(BROWSER);
    }

    public boolean containsSamsungTv() {
        return this.contains(SAMSUNG_STV);
    }

    public boolean containsAndroid() {
        return this.contains(ANDROID);
    }

    /**
     * A String argument is matched against each element's getName, so contains("IOS") is true if
     * any platform is named IOS. Any other argument falls back to ArrayList's equals-based check.
     */
    public boolean contains(Object object) {
        if (object instanceof String) {
            for (Platform platform : this) {
                if (object.equals(platform.getName())) {
                    return true;
                }
            }
            return false;
        }
        return super.contains(object);
    }
}
