/*
 * Declares the stored session and connection settings as accessor methods. With unique scope they
 * live in one preferences file named after this interface, and PreferencesManager_ supplies the
 * typed fields.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.Set;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value=SharedPref.Scope.UNIQUE)
public interface PreferencesManager {


    public String login();

    public String password();

    public String token();

    public Set<String> role();

    public String bokUid();

    public String bokUidPub();

    public String deviceId();

    public int userId();

    public String apiUrl();

    public String apiSsoUrl();

    public String apiCredentials();

    public String apiSsoCredentials();

    public String ssoClientId();

    /**
     * When never written, offline reads false and loggedOut reads true, so a fresh install starts
     * online and logged out.
     */
    @DefaultBoolean(value = false)
    public boolean offline();

    @DefaultBoolean(value = true)
    public boolean loggedOut();

}
