/*
 * Media controller that uses this app's live layout, quality items and colours, and hides the
 * volume control. When a logo URL is given, it shows the channel logo and name in a separate
 * container in place of the standard title. initControllerView must run before setTitle, because
 * the container views are looked up there. The logo loads asynchronously, and either callback
 * reveals the name.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilatro.obvolor.player.controller.StyledMediaController;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

import timber.log.Timber;

public class MmGOStyledMediaController extends StyledMediaController {

    private View liveInfoContainer;
    private ImageView channelLogo;
    private TextView channelName;

    public MmGOStyledMediaController(Context context) {
        super(context);
        // Replaces the inherited layout, quality-item and colour resource fields with this app's
        // resources once the superclass constructor has run.
        layout_2 = R.layout.live_media_controller;
        qualityItemView = R.layout.item_video_quality;
        selectedColor = R.color.mmtv_selected;
        notSelectedColor = R.color.video_quality_text_not_selected;
    }

    @Override
    protected void initControllerView(View v) {
        super.initControllerView(v);
        liveInfoContainer = v.findViewById(R.id.live_info_container);
        channelLogo = (ImageView) v.findViewById(R.id.channel_logo);
        channelName = (TextView) v.findViewById(R.id.channel_name);
        v.findViewById(R.id.vol).setVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title) {
        // Plain titles go through the two-argument form with no logo, so the live info container
        // is hidden.
        setTitle(title, null);
    }

    public void setTitle(String name, String logoUrl) {
        // A null or empty URL falls back to the standard title only.
        if (TextUtils.isEmpty(logoUrl)) {
            liveInfoContainer.setVisibility(View.GONE);
            super.setTitle(name);
        } else {
            liveInfoContainer.setVisibility(View.VISIBLE);
            // Clears the superclass title so the name is not shown twice.
            super.setTitle("");
            channelName.setText(name);
            // With no logo drawable yet, the name stays invisible until the load finishes, so the
            // name and logo appear together. If an earlier logo is still shown, the name stays
            // visible.
            if (channelLogo.getDrawable() == null) {
                channelName.setVisibility(View.INVISIBLE);
            }
            else {
                channelName.setVisibility(View.VISIBLE);
            }
            Timber.i("LOAD logo " + channelName.getText());
            // Cancels any pending load on this ImageView so a late result for an older URL cannot
            // replace the new logo.
            ImageLoaderBridge.get().cancel(channelLogo);
            ImageLoaderBridge.get().load(channelLogo, logoUrl, ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
                @Override
                public void onSuccess() {
                    Timber.i("LOAD logo succ");
                    showName();
                }

                @Override
                public void onError() {
                    Timber.i("LOAD logo error");
                    // A failed load still reveals the name, just without a logo.
                    onSuccess();
                }
            });
        }
    }

    private void showName() {
        if (channelName != null) {
            channelName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
    }
}
