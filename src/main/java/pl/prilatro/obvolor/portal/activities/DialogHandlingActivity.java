package pl.prilatro.obvolor.portal.activities;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

import pl.prilatro.obvolor.portal.fragments.ChangeSsoClientIdDialog;
import pl.prilatro.obvolor.portal.fragments.ChangeSsoUrlDialog;
import pl.prilatro.obvolor.portal.fragments.ChangeUriDialog;
import pl.prilatro.obvolor.portal.network.MmRestClient;
import pl.prilatro.obvolor.portal.network.RestClient;

@EActivity
public abstract class DialogHandlingActivity extends BaseActivity implements
        ChangeUriDialog.UriDialogListener,
        ChangeSsoUrlDialog.SsoUrlDialogListener,
        ChangeSsoClientIdDialog.SsoClientIdDialogListener {

    @Bean
    protected RestClient restClient;

    @Bean
    protected MmRestClient mmRestClient;


    @Override
    public boolean setFullApiUrl(String newUrl) {
        String url;
        String credentials;

        try {
            Uri uri = Uri.parse(newUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            credentials = uri.getEncodedUserInfo();
            log("PORT: " + uri.getPort());
            // getPort() is -1 when no port is written, so only an explicit port is kept.
            if (uri.getPort() > 0)
                host += ":" + uri.getPort();
            String path = uri.getPath();
            url = new Uri.Builder().scheme(scheme)
                    .authority(host)
                    .path(path)
                    .build()
                    .toString();
            try {
                // Uri.Builder percent-encodes the authority and path, and decoding turns them back
                // into readable text before they are stored.
                url = URLDecoder.decode(url, "UTF8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            dropHistory();
            restClient.setNewApiUrl(url, credentials);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String makeFullUrl(String url, String credentials) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (uri.getPort() > 0)
            host += ":" + uri.getPort();
        String path = uri.getPath();
        String ret;
        if (TextUtils.isEmpty(credentials))
            ret = new Uri.Builder().scheme(scheme)
                    .authority(host)
                    .path(path)
                    .build()
                    .toString();
        else
            ret = new Uri.Builder().scheme(scheme)
                    .authority(credentials + "@" + host)
                    .path(path)
                    .build()
                    .toString();

        try {
            ret = URLDecoder.decode(ret, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String getFullDefaultApiUrl() {
        return makeFullUrl(restClient.getDefaultApiUrl(), restClient.getDefaultApiCredentials());
    }

    @Override
    public String getFullApiUrl() {
        return makeFullUrl(restClient.getApiUrl(), restClient.getApiCredentials());
    }

    @Override
    public String getFullSsoApiUrl() {
        return mmRestClient.getApiUrl();
    }

    @Override
    public String getFullDefaultSsoApiUrl() {
        return mmRestClient.getDefaultApiUrl();
    }

    @Override
    public boolean setFullSsoApiUrl(String newUrl) {
        String url;
        String credentials;

        try {
            Uri uri = Uri.parse(newUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            credentials = uri.getEncodedUserInfo();
            log("PORT: " + uri.getPort());
            if (uri.getPort() > 0)
                host += ":" + uri.getPort();
            String path = uri.getPath();
            url = new Uri.Builder().scheme(scheme)
                    .authority(host)
                    .path(path)
                    .build()
                    .toString();
            try {
                url = URLDecoder.decode(url, "UTF8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }

            dropHistory();
            mmRestClient.setNewApiUrl(url, credentials);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getSsoClientId() {
        return mmRestClient.getSsoClientId();
    }

    @Override
    public String getDefaultSsoClientId() {
        return mmRestClient.getDefaultSsoClientId();
    }

    @Override
    public boolean setSsoClientId(String newUrl) {
        mmRestClient.setSsoClientId(newUrl);
        return true;
    }
}
