/*
 * Shows one catalog section as a horizontal product list with a title and a "more" button. Section
 * data comes from a BaseSectionsProvider reached through a SectionProviderHolder, which is either
 * the parent fragment or the activity. The fragment also serves the adapter's items through get
 * and size. Resume registers on the bus and refreshes; a SectionsProvider.Changed event refreshes
 * the title and redraws the list. Product clicks go to ActionHelper, and "more" goes to the
 * holder's moreClicked.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import carbon.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.BaseSectionsProvider;
import pl.prilatro.obvolor.portal.managers.SectionsProvider;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter;

@EFragment(R.layout.fragment_section)
public class SectionFragment extends BaseFragment implements CatalogAdapter.ProductClickListener {

  @Bean
  protected EventBus bus;
  @ViewById
  protected TextView title;

  @Bean
  protected CatalogAdapter adapter;
  private LinearLayoutManager layoutManager;

  @FragmentArg
  protected int sectionId;
  @FragmentArg
  protected String sectionTag;

  @Bean
  protected ActionHelper actionHelper;

  @ViewById
  protected RecyclerView products;

  @ViewById
  protected View more;

  @AfterViews
  protected void setup() {
    products.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    products.setLayoutManager(layoutManager);
    // The fragment is the adapter's listener and item source, so the adapter reads products
    // through get and size below.
    adapter.setProductClickListener(this);
    products.setAdapter(adapter);
  }

  @Override
  public void onResume() {
    super.onResume();
    bus.register(this);
    update();
  }

  private void update() {
    // For an unknown section it only asks for a reload and leaves the title and more button
    // unchanged; onSectionsChanged sets them once the section arrives.
    if (getSectionsProvider().hasSectionWithId(sectionId)) {
      title.setText(getSectionsProvider().getSectionTitleById(sectionId));
      more.setVisibility(getSectionsProvider().getSectionById(sectionId).hasMobileUrl()
          ? View.VISIBLE
          : View.GONE);
    } else {
      // do not update, wait for data
      getSectionsProvider().reload();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    bus.unregister(this);
  }

  @Override
  public void productClicked(Product product) {
    actionHelper.onClicked(product);
  }

  @Override
  public Product get(int position) {
    return getSectionsProvider().countSectionProductsById(sectionId, position);
  }

  @Override
  public int size() {
    if (!getSectionsProvider().hasSectionWithId(sectionId)) {
      return 0;
    }
    return getSectionsProvider().countSectionProductsById(sectionId);
  }

  @Subscribe
  public void onSectionsChanged(SectionsProvider.Changed event) {
    // The title and more button are set too once the section is known; an unknown section asks
    // for no second reload here.
    if (getSectionsProvider().hasSectionWithId(sectionId)) {
      update();
    }
    // Called in every case so the list picks up the current size, including zero while the section
    // is unknown.
    adapter.notifyDataSetChanged();
  }

  @Click
  protected void more() {
    getProvider().moreClicked(sectionId);
  }

  /**
   * Host contract: the holder handles "more" for a section id and supplies the sections provider.
   */
  public interface SectionProviderHolder {
    void moreClicked(int sectionId);

    BaseSectionsProvider getProvider();
  }

  /**
   * The parent fragment is checked before the activity. With neither, it throws, so every provider
   * call here needs such a host. The lookup repeats on each call and is not cached.
   */
  private SectionProviderHolder getProvider() {
    if (getParentFragment() instanceof SectionProviderHolder) {
      return (SectionProviderHolder) getParentFragment();
    }
    if (getActivity() instanceof SectionProviderHolder) {
      return (SectionProviderHolder) getActivity();
    }
    throw new RuntimeException("parent must implement SectionProviderHolder iface");
  }

  protected BaseSectionsProvider getSectionsProvider() {
    return getProvider().getProvider();
  }
}
