/*
 * Shows a star for whether one product is a favourite, plus a progress placeholder while the
 * favourites manager is working on that product, and toggles the state on click. The id set
 * through setProductId decides what update() reads from the manager. update() also runs on manager
 * events from the event bus, and the view subscribes to that bus only while it is attached to a
 * window. The tint and the on/off star drawables come from the FavoriteButton styleable
 * attributes, and setup() applies the tint once the child views are bound.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.FavoritesManager;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EViewGroup(R.layout.favorite)
public class FavoriteButton extends RelativeLayout implements View.OnClickListener {

    @Bean
    protected FavoritesManager favoritesManager;
    @ViewById
    protected carbon.widget.ProgressBar favPlaceholder;
    @ViewById
    protected ImageView star;
    @Bean
    EventBus bus;

    /**
     * Null until setProductId is called; while it is null, update() does nothing and a click fails
     * the assertion in onClick.
     */
    protected Integer productId = null;

    /**
     * -1 means no tint was given, so setup() leaves the star's own colours.
     */
    private int starColor = -1;
    private int starImageOn = R.drawable.ic_favorite_on_36;
    private int starImageOff = R.drawable.ic_favorite_off_36;

    public Integer getProductId() {
        return productId;
    }

    public FavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Indices 0, 1 and 2 of the styleable are read as the tint colour, the off image and the
        // on image; missing attributes keep the defaults above.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FavoriteButton, 0, 0);
        if (a != null) {
            starColor = a.getColor(0, starColor);
            starImageOff = a.getResourceId(1, starImageOff);
            starImageOn = a.getResourceId(2, starImageOn);

            a.recycle();
        }
    }

    @AfterViews
    protected void setup() {
        favPlaceholder.setInAnimation(AnimUtils.Style.None);
        favPlaceholder.setOutAnimation(AnimUtils.Style.None);
        setOnClickListener(this);
        if (starColor != -1) {
            star.setTint(starColor);
        }
    }

    public void setProductId(int id) {
        setProductId(id, null);
    }

    protected void update() {
        if (productId == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the placeholder's space, so the star does not move when
        // an operation starts or ends.
        favPlaceholder.setVisibility(favoritesManager.isOperationInProgress(productId) ? View.VISIBLE : View.INVISIBLE);
        star.setImageResource(favoritesManager.isFavorite(productId) ? starImageOn : starImageOff);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bus.unregister(this);
    }

    @Subscribe
    public void onManagerStateChanged(FavoritesManager.StateChanged event) {
        update();
    }



    @Subscribe
    public void onManagerItemStateChanged(FavoritesManager.ItemStateChanged event) {
        if (productId != null) {
            // Item events for other products are ignored.
            if (event.getProductId() == productId) {
                update();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Assert.assertNotNull(productId);
        // The view is not redrawn here; the star changes when update() runs again, from a manager
        // event or from setProductId.
        favoritesManager.toggleState(productId);
    }


    public void setProductId(int productId, Boolean fav) {
        this.productId = productId;
        // A non-null fav is written into the manager before update(), so the star shows it at
        // once; null keeps whatever the manager already holds.
        if (fav != null) {
            favoritesManager.setFavorite(productId, fav);
        }
        update();
    }
}
