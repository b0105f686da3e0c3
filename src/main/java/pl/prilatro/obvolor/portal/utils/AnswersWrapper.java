/*
 * Singleton that forwards custom analytics events to Answers. If Answers throws
 * IllegalStateException, the event is dropped, so callers need no guard of their own.
 */
package pl.prilatro.obvolor.portal.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersWrapper {
    private static final AnswersWrapper instance = new AnswersWrapper();

    public static AnswersWrapper getInstance() {
        return instance;
    }

    private AnswersWrapper() {
    }

    public void logCustom(CustomEvent ev) {
        try {
            Answers.getInstance().logCustom(ev);
        } catch (IllegalStateException ignored) {
        }
    }
}
