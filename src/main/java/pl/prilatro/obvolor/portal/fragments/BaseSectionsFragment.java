/*
 * Shows a vertical list of section child fragments supplied by an abstract provider, and rebuilds
 * them each time the fragment resumes. onResume registers on the event bus and calls update.
 * update sets the loading view from the provider's state, removes every existing SectionFragment
 * child, then adds one SectionFragment per provider section in index order, each tagged by its
 * section id. activate asks the provider to reload, and moreClicked follows a section's app URL
 * through the action helper. Subclasses supply the provider through getProvider.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BaseSectionsProvider;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EFragment
public abstract class BaseSectionsFragment extends BaseFragment implements Activable,
        SectionFragment.SectionProviderHolder {

    /**
     * Prefixed onto a section id to form each child fragment's tag; for example, section id 7
     * gives "section_tag_7".
     */
    private static final String SECTION_TAG_PREFIX = "section_tag_";

    @Bean
    protected ActionHelper actionHelper;

    @Bean
    protected EventBus bus;

    @ViewById
    protected LinearLayout sections;
    @ViewById
    protected View loading;

    @Override
    abstract public BaseSectionsProvider getProvider();

    protected void log(String s) {
        Timber.i("HOME: " + s);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while resumed, because onPause unregisters, so bus events reach
        // this fragment only between resume and pause.
        bus.register(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    protected void update() {
        log("update");
        loading.setVisibility(getProvider().isLoading() ? View.VISIBLE : View.GONE);
        FragmentManager fragmentManager = getChildFragmentManager();
        List<android.support.v4.app.Fragment> oldFragments = fragmentManager.getFragments();
        // getFragments can return null when there are no child fragments, so the removal pass is
        // skipped in that case.
        if (oldFragments != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (android.support.v4.app.Fragment f : oldFragments) {
                if (f instanceof SectionFragment) {
                    log("remove section fragment");
                    transaction.remove(f);
                }
            }
            // commitAllowingStateLoss lets update run even after state was saved, and
            // executePendingTransactions applies the removals at once so the old sections are gone
            // before new ones are added to the same container.
            transaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }

        // Each section gets its own transaction that is executed immediately, so the sections are
        // added to R.id.sections in provider index order.
        for (int i = 0; i < getProvider().countSections(); i++) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            int sectionId = getProvider().getSectionId(i);
            String tag = SECTION_TAG_PREFIX + sectionId;
            log("adding fragment: " + tag);
            transaction.add(R.id.sections,
                            SectionFragment_.builder()
                                    .sectionId(sectionId)
                                    .sectionTag(tag).build(), tag);
            transaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }

    }

    @Override
    public void activate() {
        log("activate " + this);
        getProvider().reload();
    }

    @Override
    public void moreClicked(int sectionId) {
        // Only ids the provider still holds are followed; any other id is silently ignored.
        if (!getProvider().hasSectionWithId(sectionId)) {
            return;
        }
        actionHelper.follow(getProvider().getSectionById(sectionId).getUrlApp());
    }
}
