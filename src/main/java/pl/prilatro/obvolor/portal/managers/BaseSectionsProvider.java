/*
 * Holds an ordered list of sections and an id-keyed map of the same sections. A subclass supplies
 * getSectionsInBkg, which runs off the UI thread, and the result is applied back on the UI thread.
 * reload sets the loading flag, notifies the subclass and starts the fetch; updateSections or
 * onLoadError later clears that flag. A parent-control event on the bus marks the data dirty, and
 * a finished load that sees the dirty flag starts one more reload, so a change during a fetch is
 * not lost.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.Section;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public abstract class BaseSectionsProvider {

    /**
     * True from reload until the fetch result or error is applied on the UI thread; reload ignores
     * calls while it is set.
     */
    protected boolean loading;

    private final List<Section> sections = Lists.newArrayList();

    private final Map<Integer, Section> sectionMap = Maps.newHashMap();

    @Bean
    protected ErrorManager errorManager;

    @Bean
    protected Strings strings;

    /**
     * Set by a parent-control change and cleared when a load starts; while a load runs it waits,
     * and updateSections reads it again to start a follow-up reload.
     */
    private boolean dirty;

    public boolean isLoading() {
        return loading;
    }

    public int countSections() {
        return sections.size();
    }

    /**
     * Indexes by list position, so only 0..countSections()-1 is valid; a position kept from before
     * a reload can throw IndexOutOfBoundsException.
     */
    public int countSectionProducts(int sectionPosition) {
        return sections.get(sectionPosition).countProducts();
    }

    public int getSectionId(int groupIndex) {
        return sections.get(groupIndex).getId();
    }

    public void reload() {
        if (loading) return; // we don't need to load if we are loading already
        // A load started now fetches data newer than any parent-control change so far.
        dirty = false;
        loading = true;
        notifyChanged();
        loadInBackground();
    }

    protected abstract void notifyChanged();

    /**
     * Empties the data without touching loading, so a load already in flight refills the lists
     * when it completes; with no sections, the next loadIfNeeded reloads.
     */
    public void reset() {
        sections.clear();
        sectionMap.clear();
        notifyChanged();
    }

    /**
     * An empty server result also leaves the count at zero, so each such call starts another
     * fetch.
     */
    public void loadIfNeeded() {
        if (countSections() == 0)
            reload();
    }

    /**
     * Requires an id present in sectionMap (see hasSectionWithId); an unknown id gives a null
     * lookup and a NullPointerException.
     */
    public int countSectionProductsById(int sectionId) {
        return sectionMap.get(sectionId).countProducts();
    }

    /**
     * Returns the product at position inside the section with that id, not a count; the same
     * missing-id rule applies, and position must lie within that section's product list.
     */
    public Product countSectionProductsById(int sectionId, int position) {
        return sectionMap.get(sectionId).getProducts().get(position);
    }

    public String getSectionTitleById(int sectionId) {
        return sectionMap.get(sectionId).getName();
    }

    public Section getSectionById(int sectionId) {
        return sectionMap.get(sectionId);
    }

    /**
     * Runs on a background thread through AndroidAnnotations; the fetched list goes to
     * updateSections and an ApiException goes to onLoadError, both of which run on the UI thread.
     */
    @Background
    protected void loadInBackground() {
        try {
            updateSections(getSectionsInBkg());
        } catch (ApiException e) {
            onLoadError(e);
        }
    }

    @UiThread
    protected void onLoadError(ApiException e) {
        loading = false;
        notifyChanged();
        // The retry callback calls reload, which can start again only because loading was cleared
        // just above.
        errorManager.onError(this, e, strings.get(R.string.cant_load_data),
                new ErrorManager.ErrorRetry() {
                    @Override
                    public void retry() {
                        reload();
                    }
                });
    }

    protected abstract List<Section> getSectionsInBkg();

    @UiThread
    protected void updateSections(List<Section> sections) {
        loading = false;

        // Replaces rather than merges: old sections are dropped before the new ones are added, and
        // the map is rebuilt from the same list; with duplicate ids both stay in the list while
        // the map keeps the later one.
        this.sections.clear();
        this.sections.addAll(sections);

        sectionMap.clear();
        for (Section section : sections) {
            sectionMap.put(section.getId(), section);
        }

        Timber.i("Have list: " + countSections());
        notifyChanged();
        // Example: a parent-control event arrives mid-fetch, so onEvent sets dirty but
        // reloadIfDirty returns because loading is true; loading is false by now, so the dirty
        // flag triggers one more reload.
        reloadIfDirty();
    }

    public boolean hasSectionWithId(int sectionId) {
        return sectionMap.containsKey(sectionId);
    }

    /**
     * Registration waits until injection because bus is an injected field and is null before then.
     */
    @AfterInject
    protected void setup() {
        bus.register(this);
    }

    @Bean
    protected EventBus bus;

    /**
     * With no sections yet, nothing reloads now; the flag stays set until a later reload clears
     * it.
     */
    @Subscribe
    public void onEvent(ParentPinManager.ParentCtrlStateChanged msg) {
        Timber.i("PAPIMA unlocked " + this);
        dirty = true;

        if (countSections() > 0)
            reloadIfDirty();
    }

    public void reloadIfDirty() {
        Timber.i("PAPIMA reloadIfDirty ");
        if (!dirty || loading) return;
        dirty = false;
        reload();
    }

    @RootContext
    protected Context context;

    @Bean
    protected RestClient client;
}
