/* Stand-in for the maker's player library (com.prilatro.obvolor.player.controller, not served by any
 * registry): the player's on-screen controls. ObvoLorPlayer anchors it over the video: it inflates
 * layout_2 (set by the subclass) and calls initControllerView, which looks up, by id name in the app's
 * resources, title, pause, time_current, time, mediacontroller_progress (SeekBar), live, quality and
 * quality_list (ViewGroup); any of them may be left out. It shows the title and the player's position
 * and duration, pauses and resumes, seeks (progressChanged), jumps to the live edge (OnSeekLive) and
 * lists the qualities (rows inflated from qualityItemView, a TextView, coloured selectedColor /
 * notSelectedColor). The ActionListener hears the bitrate of the quality in use. */
package com.prilatro.obvolor.player.controller;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class StyledMediaController extends FrameLayout {

    public interface OnSeekLive {
        void seekLive();
    }

    public interface ActionListener {
        /** The quality in use changed, whether the player chose it or the user picked it from the list. */
        void onBitrateChanged(int bitrate);
    }

    /** How ObvoLorPlayer hears of a quality picked from the list. */
    public interface OnQualitySelected {
        void onQualitySelected(int bitrate);
    }

    private static final int DEFAULT_TIMEOUT_MS = 3000;
    private static final int REFRESH_MS = 500;

    protected int layout_2;
    protected int qualityItemView;
    protected int selectedColor;
    protected int notSelectedColor;

    private MediaController.MediaPlayerControl player;
    private OnSeekLive onSeekLive;
    private ActionListener actionListener;
    private OnQualitySelected onQualitySelected;

    private TextView title;
    private View pause;
    private TextView currentTime;
    private TextView endTime;
    private SeekBar progress;
    private View live;
    private View quality;
    private ViewGroup qualityList;

    private boolean active;
    private boolean dragging;
    private boolean liveStream;
    private int[] bitrates = new int[0];
    private int selectedBitrate;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (isShowing()) {
                postDelayed(this, REFRESH_MS);
            }
        }
    };

    public StyledMediaController(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    /** Inflates layout_2 into this view and puts it over the bottom of the anchor, hidden. */
    public void setAnchorView(ViewGroup anchor) {
        removeAllViews();
        View controls = LayoutInflater.from(getContext()).inflate(layout_2, this, false);
        addView(controls);
        initControllerView(controls);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setVisibility(GONE);
    }

    protected void initControllerView(View v) {
        title = find(v, "title");
        pause = find(v, "pause");
        currentTime = find(v, "time_current");
        endTime = find(v, "time");
        progress = find(v, "mediacontroller_progress");
        live = find(v, "live");
        quality = find(v, "quality");
        qualityList = find(v, "quality_list");

        if (pause != null) {
            pause.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.start();
                    }
                    show();
                }
            });
        }
        if (live != null) {
            live.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onSeekLive != null) {
                        onSeekLive.seekLive();
                    }
                    show();
                }
            });
        }
        if (quality != null) {
            quality.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (qualityList != null) {
                        boolean open = qualityList.getVisibility() != VISIBLE;
                        fillQualityList();
                        qualityList.setVisibility(open ? VISIBLE : GONE);
                        show(open ? 0 : DEFAULT_TIMEOUT_MS);
                    }
                }
            });
        }
        if (qualityList != null) {
            qualityList.setVisibility(GONE);
        }
        if (progress != null) {
            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    if (fromUser && currentTime != null) {
                        currentTime.setText(format(value));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    dragging = true;
                    show(0);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    dragging = false;
                    progressChanged(seekBar.getProgress());
                    show();
                }
            });
        }
        updateEnabled();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(View v, String idName) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id == 0 ? null : (T) v.findViewById(id);
    }

    public void setTitle(String text) {
        if (title != null) {
            title.setText(text);
        }
    }

    public void setOnSeekLive(OnSeekLive onSeekLive) {
        this.onSeekLive = onSeekLive;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /** Playback runs: the controls start to work. */
    public void setActive() {
        active = true;
        updateEnabled();
        refresh();
    }

    /** The user scrubbed to time (ms, on the controller's time line). */
    protected void progressChanged(int time) {
        player.seekTo(time);
    }

    public void show() {
        show(DEFAULT_TIMEOUT_MS);
    }

    /** Shows the controls for timeout ms (0: until hidden). */
    public void show(int timeout) {
        setVisibility(VISIBLE);
        removeCallbacks(hide);
        removeCallbacks(refresh);
        post(refresh);
        if (timeout > 0) {
            postDelayed(hide, timeout);
        }
    }

    public void hide() {
        removeCallbacks(hide);
        removeCallbacks(refresh);
        if (qualityList != null) {
            qualityList.setVisibility(GONE);
        }
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Set by the player: a live stream shows the live button. */
    public void setLive(boolean liveStream) {
        this.liveStream = liveStream;
        updateEnabled();
    }

    /** Set by the player: the qualities (bitrates) it can play and the one in use. */
    public void setQualities(int[] bitrates, int selectedBitrate, OnQualitySelected onQualitySelected) {
        this.bitrates = bitrates;
        this.onQualitySelected = onQualitySelected;
        boolean changed = this.selectedBitrate != selectedBitrate;
        this.selectedBitrate = selectedBitrate;
        if (quality instanceof TextView) {
            ((TextView) quality).setText(formatBitrate(selectedBitrate));
        }
        updateEnabled();
        if (changed && actionListener != null) {
            actionListener.onBitrateChanged(selectedBitrate);
        }
    }

    private void fillQualityList() {
        qualityList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final int bitrate : bitrates) {
            TextView row = (TextView) inflater.inflate(qualityItemView, qualityList, false);
            row.setText(formatBitrate(bitrate));
            row.setTextColor(getResources().getColor(bitrate == selectedBitrate ? selectedColor : notSelectedColor));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    qualityList.setVisibility(GONE);
                    onQualitySelected.onQualitySelected(bitrate);
                    show();
                }
            });
            qualityList.addView(row);
        }
    }

    private void updateEnabled() {
        if (pause != null) {
            pause.setEnabled(active);
        }
        if (progress != null) {
            progress.setEnabled(active);
        }
        if (live != null) {
            live.setVisibility(liveStream ? VISIBLE : GONE);
        }
        if (quality != null) {
            quality.setVisibility(bitrates.length > 1 ? VISIBLE : GONE);
        }
    }

    private void refresh() {
        if (player == null || dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (progress != null) {
            progress.setMax(Math.max(duration, 0));
            progress.setProgress(position);
        }
        if (currentTime != null) {
            currentTime.setText(format(position));
        }
        if (endTime != null) {
            endTime.setText(format(duration));
        }
        if (pause instanceof ImageView) {
            ((ImageView) pause).setImageResource(player.isPlaying()
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    private static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String formatBitrate(int bitrate) {
        return (bitrate / 1000) + " kbps";
    }
}
