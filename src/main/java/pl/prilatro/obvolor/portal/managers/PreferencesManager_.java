/*
 * Backs the settings declared in PreferencesManager with a private SharedPreferences file called
 * "PreferencesManager". Each reader method returns a typed field bound to one key and its default.
 * edit() returns an editor whose methods return fields bound to the same keys; each setter returns
 * the editor, so several writes can be chained and stored together with apply(). The key strings
 * in the reader and editor methods must stay identical, or a value written under one name is never
 * read back.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;
import org.androidannotations.api.sharedpreferences.StringSetPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringSetPrefField;

public final class PreferencesManager_
    extends SharedPreferencesHelper
{


    public PreferencesManager_(Context context) {
        // MODE_PRIVATE limits the file to this app. Every instance opens the same file name, so
        // separate instances see the same values.
        super(context.getSharedPreferences("PreferencesManager", Context.MODE_PRIVATE));
    }

    /**
     * Each call makes a new editor. Writes through it are stored only once apply() is called at
     * the end of the chain.
     */
    public PreferencesManagerEditor_ edit() {
        return new PreferencesManagerEditor_(getSharedPreferences());
    }

    public StringPrefField login() {
        // A read returns the stored string, or the given default when the key has never been
        // written. Password, token and the other string settings below follow the same rule.
        return stringField("login", "");
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public StringPrefField token() {
        return stringField("token", "");
    }

    public StringSetPrefField role() {
        // An empty set is the default, so a stored empty role set and one never written look the
        // same to readers.
        return stringSetField("role", new HashSet<String>(0));
    }

    public StringPrefField bokUid() {
        return stringField("bokUid", "");
    }

    public StringPrefField bokUidPub() {
        return stringField("bokUidPub", "");
    }

    public StringPrefField deviceId() {
        return stringField("deviceId", "");
    }

    public IntPrefField userId() {
        // Zero is returned until a user id is stored.
        return intField("userId", 0);
    }

    public StringPrefField apiUrl() {
        return stringField("apiUrl", "");
    }

    public StringPrefField apiSsoUrl() {
        return stringField("apiSsoUrl", "");
    }

    public StringPrefField apiCredentials() {
        return stringField("apiCredentials", "");
    }

    public StringPrefField apiSsoCredentials() {
        return stringField("apiSsoCredentials", "");
    }

    public StringPrefField ssoClientId() {
        return stringField("ssoClientId", "");
    }

    public BooleanPrefField offline() {
        return booleanField("offline", false);
    }

    public BooleanPrefField loggedOut() {
        // Defaults to true, so with nothing saved the user counts as logged out.
        return booleanField("loggedOut", true);
    }

    /**
     * Collects writes against the same preferences. Each method's put returns this editor, so
     * writes chain, for example edit().login().put(name).token().put(t).apply().
     */
    public static final class PreferencesManagerEditor_
        extends EditorHelper<PreferencesManagerEditor_>
    {


        PreferencesManagerEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<PreferencesManagerEditor_> login() {
            return stringField("login");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> password() {
            return stringField("password");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> token() {
            return stringField("token");
        }

        public StringSetPrefEditorField<PreferencesManagerEditor_> role() {
            // Putting a set replaces the whole stored set; there is no per-element add.
            return stringSetField("role");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> bokUid() {
            return stringField("bokUid");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> bokUidPub() {
            return stringField("bokUidPub");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> deviceId() {
            return stringField("deviceId");
        }

        public IntPrefEditorField<PreferencesManagerEditor_> userId() {
            return intField("userId");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> apiUrl() {
            return stringField("apiUrl");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> apiSsoUrl() {
            return stringField("apiSsoUrl");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> apiCredentials() {
            return stringField("apiCredentials");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> apiSsoCredentials() {
            return stringField("apiSsoCredentials");
        }

        public StringPrefEditorField<PreferencesManagerEditor_> ssoClientId() {
            return stringField("ssoClientId");
        }

        public BooleanPrefEditorField<PreferencesManagerEditor_> offline() {
            return booleanField("offline");
        }

        public BooleanPrefEditorField<PreferencesManagerEditor_> loggedOut() {
            return booleanField("loggedOut");
        }

    }

}
