/*
 * Describes a promotional banner with a link, an optional in-app link and image lists per device,
 * and picks which link and which phone or tablet image to use. getImages and the Images getters
 * turn a missing object or list into an empty one, so the has*Url checks never see null. The
 * get*Url methods take the first cover and need a non-empty list.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.List;

public class Banner {
    private int id;
    private String name;
    private String url;
    private Images images;
    private String urlApp;

    public Banner() {
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlApp() {
        return urlApp;
    }

    /**
     * Puts the same url into one phone cover and one tablet cover, so both has*Url checks return
     * true; the url field itself is not assigned here.
     */
    public Banner(String url, String urlApp) {
        images = new Banner.Images();
        images.tablet = Lists.newArrayList();
        images.tablet.add(new Cover(url));
        images.phone = Lists.newArrayList();
        images.phone.add(new Cover(url));
        this.urlApp = urlApp;
    }

    /**
     * Prefers the in-app link. TextUtils.isEmpty treats null and "" alike, so either one falls
     * back to url.
     */
    public String getAppUrl() {
        if (!TextUtils.isEmpty(urlApp)) {
            return urlApp;
        }
        return url;
    }

    /**
     * A new Images has null lists, and its getters turn those into empty lists, so a banner
     * without images reports neither a phone nor a tablet image.
     */
    private Images getImages() {
        if (images != null) {
            return images;
        }
        return new Images();
    }


    /**
     * get(0) throws IndexOutOfBoundsException when there is no phone cover, so check hasPhoneUrl
     * first.
     */
    public String getPhoneUrl() {
        return getImages().getPhone().get(0).getMainUrl();
    }

    public String getTabletUrl() {
        return getImages().getTablet().get(0).getMainUrl();
    }

    public boolean hasTabletUrl() {
        return !getImages().getTablet().isEmpty();
    }

    public boolean hasPhoneUrl() {
        return !getImages().getPhone().isEmpty();
    }

    private class Images {
        List<Cover> tablet;
        List<Cover> pc;
        List<Cover> phone;

        List<Cover> getTablet() {
            if (tablet != null) {
                return tablet;
            }
            return Lists.newArrayList();
        }

        List<Cover> getPhone() {
            if (phone != null) {
                return phone;
            }
            return Lists.newArrayList();
        }
    }
}
