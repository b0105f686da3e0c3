/*
 * Loads the banner list from the API in the background and keeps only banners that have a URL for
 * the current device type, tablet or phone. Each reload gets a new request id, and results or
 * errors carrying an older id are dropped, so only the latest request changes the list. Changes
 * are announced by posting Changed on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.BooleanRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Banner;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EBean(scope = EBean.Scope.Singleton)
public class BannersManager {
  final List<Banner> banners = Lists.newArrayList();
  @Bean protected EventBus bus;
  @BooleanRes(R.bool.md_is_tablet) protected boolean isTablet;
  @Bean protected RestClient client;
  @Bean protected MmLoginManager loginManager;

  private boolean loading;
  /**
   * Bumped by each reload, and a result is applied only while its id still matches. Example: two
   * quick reloads leave it at 2, so a late response for request 1 is ignored.
   */
  private int requestId = 0;

  public boolean isLoading() {
    return loading;
  }

  public void reload() {
    loading = true;
    notifyChanged();
    loadInBkg(++requestId);
  }

  @Background protected void loadInBkg(int requestId) {
    try {
      update(requestId, client.getApi().getBanners());
    }
    catch (ApiException e) {
      error(requestId, e);
    }
  }

  @UiThread protected void error(int requestId, ApiException e) {
    if (this.requestId != requestId) return;
    loading = false;
    notifyChanged();
  }

  @UiThread protected void update(int requestId, List<Banner> banners) {
    if (this.requestId != requestId) return;
    this.banners.clear();

    // A banner with both URLs is kept on either device type, and one with neither is dropped.
    for (Banner b : banners) {
      if (isTablet && b.hasTabletUrl()) {
        this.banners.add(b);
      }
      else if (!isTablet && b.hasPhoneUrl()) {
        this.banners.add(b);
      }
    }
    loading = false;
    notifyChanged();
  }

  public Banner getBanner(int position) {
    return banners.get(position);
  }

  public int getCount() {
    return banners.size();
  }

  public class Changed {
  }

  @SupposeUiThread protected void notifyChanged() {
    bus.post(new Changed());
  }

  public boolean hasBanners() {
    return !banners.isEmpty();
  }
}
