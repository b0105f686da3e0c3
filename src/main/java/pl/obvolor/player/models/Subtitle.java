package pl.obvolor.player.models;

public class Subtitle {
    protected String label;

    protected String language;

    protected String url;

    public String getLanguage() {
        return language;
    }

    /**
     * Protocol-relative URLs (starting with "//") get an "http:" prefix; null and any other URL
     * come back unchanged.
     */
    public String getUrl() {
        if (url != null && url.startsWith("//"))
            return "http:" + url;
        else
            return url;
    }

    public String getLabel() {
        return label;
    }
}
