/* Stand-in for HtmlTextView (org.sufficientlysecure.htmltextview, not served by any registry):
 * a TextView that shows an HTML string as styled text; LocalImageGetter supplies <img> images
 * from the app's drawables, named by the src attribute. */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtmlFromString(String html, LocalImageGetter imageGetter) {
        imageGetter.context = getContext();
        setText(Html.fromHtml(html, imageGetter, null));
    }

    public static class LocalImageGetter implements Html.ImageGetter {

        private Context context;

        @Override
        public Drawable getDrawable(String source) {
            int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
            if (id == 0) {
                return null;
            }
            Drawable drawable = context.getResources().getDrawable(id);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }
}
