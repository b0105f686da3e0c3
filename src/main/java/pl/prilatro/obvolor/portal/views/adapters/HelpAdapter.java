/*
 * Lists six fixed help documents, each with an alias and a display title, and passes the alias to
 * the Listener when a row is clicked. setup runs update right after injection, so the list is full
 * before it is first shown. update clears the list before adding the entries, so repeated calls
 * never duplicate rows. Every row uses view type 2, and onBindViewHolder casts the holder to
 * ActionHolder.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean
public class HelpAdapter extends ListAdapter {

    class Item {

        /**
         * alias is what showDocument receives, and title is the text shown in the row.
         */
        private String alias, title;

        public Item(String alias, String title) {
            this.alias = alias;
            this.title = title;
        }

        public String getAlias() {
            return alias;
        }

        public String getTitle() {
            return title;
        }
    }

    public interface Listener {

        void showDocument(String alias);
    }

    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected EventBus bus;
    @RootContext
    protected Activity activity;
    @Bean
    protected Strings strings;

    protected Listener settingsListener;

    final List<Item> items = Lists.newArrayList();

    public void setSettingsListener(Listener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @AfterInject
    protected void setup() {
        update();
    }

    public void update() {
        items.clear();
        items.add(new Item("contact", "Kontakt"));
        items.add(new Item("how-it-works", "Jak to działa?"));
        items.add(new Item("faq", "Najczęściej zadawane pytania"));
        items.add(new Item("requirements", "Wymagania techniczne"));
        items.add(new Item("regulation", "Regulaminy"));
        items.add(new Item("policy", "Polityka prywatności"));
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The lookup throws IndexOutOfBoundsException for a position past the list, even though
        // the type is the same for every row.
        items.get(position);
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Item item = items.get(position);
        // The cast holds only if view type 2 produces an ActionHolder.
        ActionHolder actionHolder = (ActionHolder) holder;
        actionHolder.setText(item.getTitle());
        actionHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // settingsListener is read when the row is clicked, so it must be set before any
                // click; there is no null check.
                settingsListener.showDocument(item.getAlias());
            }
        });
        actionHolder.showArrow(false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
