/*
 * Lists the banners in a horizontal RecyclerView, each row inflated from the banner layout and
 * loaded with the phone image URL whatever the device. Like NewsFragment, it reloads the manager
 * on first run. While resumed, it redraws the whole list on resume and on each
 * BannersManager.Changed event. The adapter belongs to the fragment instance and outlives its
 * views, so it is detached in onDestroyView.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BannersManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

@EFragment(R.layout.fragment_news_tab)
public class NewsFragmentTab extends BaseFragment {

    @ViewById
    protected RecyclerView recyclerView;

    @Bean
    protected BannersManager bannersManager;

    @Bean
    protected EventBus bus;

    /**
     * Created once per fragment instance, so it survives view recreation; a RecyclerView holds it
     * only between setup and onDestroyView.
     */
    private final SectionsPagerAdapter adapter = new SectionsPagerAdapter();

    @AfterViews
    protected void setup() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        if (isFirstRun()) {
            // Only when isFirstRun() is true; later setups show the banners the manager already
            // has.
            bannersManager.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();
    }

    private void update() {
        // Full refresh with no per-item diff; count and each visible banner are read again from
        // bannersManager.
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(BannersManager.Changed e) {
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        // Detaching before the view is torn down drops the link between this long-lived adapter
        // and the old RecyclerView.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    public class SectionsPagerAdapter extends RecyclerView.Adapter<SectionsPagerAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup group, int viewType) {
            return new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.banner, group, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            // Rows are recycled, so the placeholder must be shown again on every bind before the
            // new image arrives.
            holder.placeholder.setVisibility(View.VISIBLE);
            ImageLoaderBridge.get().load(holder.image, bannersManager.getBanner(position).getPhoneUrl(), ImageLoaderBridge.Options.NO_FIT, new ImageLoaderBridge.ImageLoadedCallback() {
                @Override
                public void onSuccess() {
                    holder.placeholder.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // A failed load also hides the placeholder, so a row never stays stuck on it.
                    onSuccess();
                }
            });
        }

        @Override
        public int getItemCount() {
            return bannersManager.getCount();
        }

        /**
         * Looks up the two child views once per inflated row, so binding needs no findViewById
         * calls.
         */
        class Holder extends RecyclerView.ViewHolder {

            private final View placeholder;
            private final ImageView image;

            public Holder(View itemView) {
                super(itemView);
                placeholder = itemView.findViewById(R.id.placeholder);
                image = (ImageView) itemView.findViewById(R.id.image);
            }
        }
    }
}
