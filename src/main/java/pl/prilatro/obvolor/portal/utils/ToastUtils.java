/*
 * Shows short messages and dialogs. One Toast is created after injection and reused by the display
 * methods, so a new message replaces the text and duration of the one already on screen. Dialogs
 * are built on the context the caller passes in, not on the injected one.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;

@EBean(scope = EBean.Scope.Singleton)
public class ToastUtils {
    @RootContext
    protected Context context;
    protected Toast toast;

    @AfterInject
    void setup() {
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public void dev(String s) {
    }

    public void displayShort(String s) {
        toast.setText(s);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    public void displayShort(int textId) {
        toast.setText(textId);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Uses a separate Toast each time, so later calls to the shared one cannot overwrite this
     * message.
     */
    public void displayShortAndKeep(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    public void displayLong(String s) {
        toast.setText(s);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public void showErrorDialog(Context context, String errorHtmlMessage) {
        showErrorDialog(context, Html.fromHtml(errorHtmlMessage));
    }

    /**
     * The resource string is passed on to the HTML overload, so any markup in it is rendered.
     */
    public void showErrorDialog(Context context, int errorRes) {
        showErrorDialog(context, context.getString(errorRes));
    }

    public void showErrorDialog(Context context, Spanned content) {
        new MaterialDialog.Builder(context).content(content).positiveText("ok").show();
    }

    /**
     * Only the positive button runs the caller's callback; no callback is attached to the negative
     * button.
     */
    public void showOfflineExitDialog(Context context, MaterialDialog.SingleButtonCallback caller) {
        new MaterialDialog.Builder(context)
                .title("Tryb offline")
                .content("Czy chcesz wyjść z aplikacji?")
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(caller)
                .show();
    }
}
