/*
 * Lists one day of a channel's programs, with a "previous day" row at position 0 and a "next day"
 * row after the last program. Adapter positions 1..size map to program indices 0..size-1. A
 * ProgramProvider supplies the programs, day labels, selection and loading state, and receives
 * program clicks and day navigation. Each program row is styled by comparing its since and till
 * with the time from CurrentTimeProvider, and by whether the provider reports that row as
 * selected. setProgramProvider must be called before the RecyclerView queries the adapter.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean
public class ChannelProgramAdapterTab extends RecyclerView.Adapter {

    @RootContext
    protected Activity activity;

    @Bean
    protected ProgramDetailsManager programDetailsManager;

    @Bean
    protected CurrentTimeProvider timeProvider;

    @Bean
    protected ToastUtils toastUtils;

    private ProgramProvider programProvider;

    public void setProgramProvider(ProgramProvider programProvider) {
        this.programProvider = programProvider;
    }

    @Override
    public int getItemCount() {
        // While loading, the list is empty, including both day buttons. Otherwise two rows frame
        // the programs, e.g. 10 programs give 12 rows: 0 previous, 1-10 programs, 11 next.
        return programProvider.isLoading() ? 0 : (programProvider.size() + 2);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the ItemType ordinal, which onCreateViewHolder turns back into the
        // enum.
        return getItemType(position).ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // The int received here is the view type from getItemViewType, not a position, so values()
        // maps it back to an ItemType. Both button kinds share one layout and holder class, and
        // their direction is set at bind time.
        switch (ItemType.values()[position]) {
            case Program:
                return new ParentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_program_item_tab, viewGroup, false));
            case PrevButton:
            case NextButton:
                return new NextButtonViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_program_next, viewGroup, false));
            default:
                throw new RuntimeException("unsupported item type (ordinal " + position + ")");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemType(position)) {
            case Program:
                // Subtract one for the previous-day row, e.g. adapter position 1 is program 0.
                final int i = position - 1;
                ParentViewHolder vh = (ParentViewHolder)holder;
                EpgProgram epgProgram = programProvider.getProgram(i);
                vh.setEpgProgram(epgProgram);

                vh.getTitle().setText(epgProgram.getTitle());
                vh.getTime().setText(formatTime(epgProgram.getSince()));

                double since = epgProgram.getSince().getTime();
                double till = epgProgram.getTill().getTime();
                double nowMillis = timeProvider.currentTimeMillis();

                boolean current = since <= nowMillis && till > nowMillis;
                // A program counts as past only once its end is strictly before now; this picks
                // the time colour for unselected rows.
                boolean past = till < nowMillis;
                // The provider's selection flag for this program index drives every styling branch
                // below.
                boolean collapsed = programProvider.isSelected(i);



                // Icons are made INVISIBLE rather than GONE so they keep their layout space in
                // both states.
                if (collapsed) {
                    vh.getCatchupAvail().setVisibility(View.INVISIBLE);
                    vh.getRecordAvail().setVisibility(View.INVISIBLE);
                    vh.getTitle().setMaxLines(5);
                } else {
                    vh.getCatchupAvail().setVisibility(epgProgram.isCatchupAvailable() ? View.VISIBLE : View.INVISIBLE);
                    vh.getRecordAvail().setVisibility(isRecordingAvailable(epgProgram) ? View.VISIBLE : View.INVISIBLE);
                    vh.getTitle().setMaxLines(1);
                }

                vh.getBackground().setBackgroundResource(collapsed ? R.drawable.light_bkg : R.drawable.dark_bkg);
                // Selected rows use the expanded time colour. Other rows use the past or not-past
                // colour depending on whether the program has ended.
                vh.getTime().setTextColor(activity.getResources().getColor(collapsed ? R.color.program_row_time_expanded : ( past ? R.color.program_row_time_past : R.color.program_row_time_not_past)));
                vh.getTitle().setTextColor(activity.getResources().getColor(collapsed ? R.color.program_row_title_expanded : R.color.program_row_title));
                vh.itemView.setClickable(true);

                break;
            case PrevButton:
                NextButtonViewHolder prev = (NextButtonViewHolder)holder;
                // An empty or null label hides the clickable area, but the row still takes its
                // position. Both branches set visibility because holders are reused.
                if (TextUtils.isEmpty(programProvider.getPrevDayLabel())) {
                    prev.getClickable().setVisibility(View.GONE);
                } else {
                    prev.getClickable().setVisibility(View.VISIBLE);
                    prev.getLeft().setVisibility(View.VISIBLE);
                    prev.getRight().setVisibility(View.INVISIBLE);
                    // Tells onClick to call showPrevDay for this holder.
                    prev.next = false;
                    prev.getTitle().setText(programProvider.getPrevDayLabel());
                }
                break;
            case NextButton:
                NextButtonViewHolder next = (NextButtonViewHolder)holder;
                if (TextUtils.isEmpty(programProvider.getNextDayLabel())) {
                    next.getClickable().setVisibility(View.GONE);
                } else {
                    next.getClickable().setVisibility(View.VISIBLE);
                    next.getRight().setVisibility(View.VISIBLE);
                    next.getLeft().setVisibility(View.INVISIBLE);
                    // Tells onClick to call showNextDay for this holder.
                    next.next = true;
                    next.getTitle().setText(programProvider.getNextDayLabel());
                }
                break;
        }

    }

    /**
     * Details already loaded by ProgramDetailsManager take precedence over the flag carried by the
     * EPG entry itself.
     */
    private boolean isRecordingAvailable(EpgProgram epgProgram) {
        if (programDetailsManager.isLoaded(epgProgram.getId()))
            return programDetailsManager.get(epgProgram.getId()).isRecordingAvailable();
        else
            return epgProgram.isRecordingAvailable();
    }

    /**
     * Maps adapter positions to row kinds. With 3 programs: 0 is PrevButton, 1-3 are Program, 4 is
     * NextButton, and 5 or more throws. It does not consult isLoading.
     */
    public ItemType getItemType(int position) {
        if (position == 0) {
            return ItemType.PrevButton;
        } else if (position <= programProvider.size()) {
            return ItemType.Program;
        } else if (position == programProvider.size() + 1) {
            return ItemType.NextButton;
        } else
            throw new RuntimeException("no view type for position " + position + ", channels " + programProvider.size());
    }

    /**
     * Ordinals double as RecyclerView view types, so getItemViewType and onCreateViewHolder both
     * depend on this order.
     */
    public enum ItemType {
        Program,
        NextButton,
        PrevButton
    }

    /**
     * Positions in getProgram and isSelected are program indices starting at 0, without the
     * previous-day row.
     */
    public interface ProgramProvider {
        int size();
        EpgProgram getProgram(int position);
        void programClicked(EpgProgram program);
        void showNextDay();
        void showPrevDay();
        String getPrevDayLabel();
        String getNextDayLabel();
        boolean isSelected(int position);
        boolean isLoading();
    }

    /**
     * Holds one program row and reports the program last bound to it when its background is
     * clicked.
     */
    public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View background;
        private final TextView time;
        private final TextView title;
        private final View catchupAvail;
        private final View recordAvail;

        private EpgProgram epgProgram;

        public View getBackground() {
            return background;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getTime() {
            return time;
        }

        public View getCatchupAvail() {
            return catchupAvail;
        }

        public View getRecordAvail() {
            return recordAvail;
        }

        public EpgProgram getEpgProgram() {
            return epgProgram;
        }

        public void setEpgProgram(EpgProgram epgProgram) {
            this.epgProgram = epgProgram;
        }

        public ParentViewHolder(View v) {
            super(v);

            this.background = v.findViewById(R.id.background);
            this.time = (TextView)v.findViewById(R.id.time);
            this.title = (TextView)v.findViewById(R.id.title);
            this.catchupAvail  = v.findViewById(R.id.catchupAvail);
            this.recordAvail = v.findViewById(R.id.recordAvail);

            // The listener sits on the background view, so the click area is the background, not
            // the whole item.
            background.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            programProvider.programClicked(getEpgProgram());
        }
    }

    private void log(String s) {
        Timber.i("CHANPA " + s);
    }

    public class NextButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Set on every bind with a label and read by onClick to choose the day direction.
         */
        boolean next;

        private final TextView title;
        private final View clickable;
        private final View left;
        private final View right;

        public NextButtonViewHolder(View v) {
            super(v);

            this.title = (TextView)v.findViewById(R.id.title);
            this.clickable = v.findViewById(R.id.clickable);
            this.clickable.setOnClickListener(this);
            this.left = v.findViewById(R.id.left);
            this.right = v.findViewById(R.id.right);

        }

        public TextView getTitle() {
            return title;
        }

        public View getClickable() {
            return clickable;
        }

        public View getLeft() {
            return left;
        }

        public View getRight() {
            return right;
        }

        @Override
        public void onClick(View view) {
            if (next) {
                programProvider.showNextDay();
            } else {
                programProvider.showPrevDay();
            }
        }

    }

    /**
     * Shared formatter producing 24-hour hours and minutes, e.g. a start at 21:05 shows as
     * "21:05".
     */
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    private String formatTime(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Scans programs in order and returns the program index, not the adapter position, of the
     * first one whose span contains now, or -1 if none does. Both ends are inclusive here, so at
     * exactly 11:00 with programs 10:00-11:00 and 11:00-12:00 it returns the first.
     */
    public int getCurrentPosition() {
        double nowMillis = timeProvider.currentTimeMillis();

        for (int i = 0; i < programProvider.size(); i++) {
            EpgProgram epgProgram = programProvider.getProgram(i);

            double since = epgProgram.getSince().getTime();
            double till = epgProgram.getTill().getTime();

            boolean current = since <= nowMillis && till >= nowMillis;

            if (current) {
                return i;
            }
        }

        return -1;
    }

}
