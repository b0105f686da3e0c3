/*
 * Base RecyclerView adapter for settings-style lists. Subclasses report view type codes and bind
 * rows, while onCreateViewHolder here turns the seven built-in codes into a holder over the
 * matching layout. Each holder looks its views up once with findViewById and offers setters for
 * text, visibility and click listeners, so binding code never searches the layout again.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.CheckBox;
import carbon.widget.TextView;

import pl.prilatro.obvolor.portal.R;

/**
 * Declared abstract without onBindViewHolder or getItemCount, so each subclass supplies both and
 * must cast the holder to the class its view type creates here.
 */
public abstract class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_INFO = 1;
    protected static final int TYPE_ACTION = 2;
    protected static final int TYPE_BUTTON = 3;
    protected static final int TYPE_CHECKBOX = 4;
    protected static final int TYPE_TEXT = 5;
    protected static final int TYPE_HEADER_BUTTON = 6;

    /**
     * Lies far above the built-in codes 0 to 6, and onCreateViewHolder here throws for it. A
     * subclass using codes from this value upward must override onCreateViewHolder and call up to
     * it for the built-in ones.
     */
    protected static final int TYPE_USER = 5000;

    /**
     * Passing parent with attachToRoot false lets the root's layout params resolve against the
     * list but leaves attaching to RecyclerView, which would fail if the view already had a
     * parent.
     */
    protected View inflate(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderHolder(inflate(parent, R.layout.list_header));
            case TYPE_INFO:
                return new InfoHolder(inflate(parent, R.layout.listitem_info));
            case TYPE_ACTION:
                return new ActionHolder(inflate(parent, R.layout.listitem_action));
            case TYPE_BUTTON:
                return new ButtonHolder(inflate(parent, R.layout.listitem_button));
            case TYPE_CHECKBOX:
                return new CheckboxHolder(inflate(parent, R.layout.listitem_checkbox));
            case TYPE_TEXT:
                return new TextHolder(inflate(parent, R.layout.listitem_text));
            case TYPE_HEADER_BUTTON:
                return new HeaderActionHolder(inflate(parent, R.layout.list_header_button));
        }

        // Reached for any code not matched above, for example 7 or TYPE_USER.
        throw new RuntimeException("unknown view type: " + viewType);
    }

    /**
     * Shared base for rows that may draw a divider. HeaderHolder does not extend it, so plain
     * headers have no showLine.
     */
    class ListItemHolder extends RecyclerView.ViewHolder {
        public ListItemHolder(View itemView) {
            super(itemView);
        }

        public void showLine(boolean show) {
            View line = itemView.findViewById(R.id.line);
            // Layouts without a view of id line are allowed, and the call then does nothing.
            if (line == null)
                return;

            line.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        private final TextView text;

        public HeaderHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }

        public void setText(int textId) {
            text.setText(textId);
        }
    }

    /**
     * The click listener goes on the button only, so taps on the header text are not handled.
     */
    class HeaderActionHolder extends ListItemHolder {
        private final TextView text;
        private final TextView button;

        public HeaderActionHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            button = (TextView) itemView.findViewById(R.id.button);
        }

        public void setText(String headerText, int buttonText) {
            text.setText(headerText);
            button.setText(buttonText);
        }

        public void setText(int headerText, int buttonText) {
            text.setText(headerText);
            button.setText(buttonText);
        }

        public void showButton(boolean show) {
            button.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            button.setOnClickListener(listener);
        }
    }

    /**
     * Two-part row of key and value; unlike the button rows, the listener here covers the whole
     * row.
     */
    class InfoHolder extends ListItemHolder {
        private final TextView key;
        private final TextView value;

        public InfoHolder(View itemView) {
            super(itemView);

            key = (TextView) itemView.findViewById(R.id.key);
            value = (TextView) itemView.findViewById(R.id.value);
        }

        public void setText(int keyId, CharSequence valueText) {
            key.setText(keyId);
            value.setText(valueText);
        }

        public void setText(String keyText, String valueText) {
            key.setText(keyText);
            value.setText(valueText);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * Same views as HeaderActionHolder but built from a list item layout. getText exposes the text
     * view for callers that need more than setText.
     */
    class ButtonHolder extends ListItemHolder {
        private final TextView text;
        private final TextView button;

        public TextView getText() {
            return text;
        }

        public ButtonHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            button = (TextView) itemView.findViewById(R.id.button);
        }

        public void setText(String textString, int buttonText) {
            text.setText(textString);
            button.setText(buttonText);
        }

        public void setText(int textText, int buttonText) {
            text.setText(textText);
            button.setText(buttonText);
        }

        /**
         * GONE takes the button out of layout, not just out of sight.
         */
        public void showButton(boolean visible) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            button.setOnClickListener(listener);
        }
    }

    /**
     * view is the same object as itemView, so the whole row is the click target.
     */
    class ActionHolder extends ListItemHolder {
        private final View view;
        private final TextView text;
        private final View arrow;

        public ActionHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.text = (TextView) itemView.findViewById(R.id.text);
            this.arrow = itemView.findViewById(R.id.arrow);
        }

        public void setText(int textId) {
            this.text.setText(textId);
        }

        public void setText(String text) {
            this.text.setText(text);
        }

        public void setOnClickListener(View.OnClickListener clicker) {
            this.view.setOnClickListener(clicker);
            // A null listener also disables the text, hides the arrow and clears clickable, so a
            // row without an action looks and behaves inert; a listener restores all three.
            // setClickable runs after setOnClickListener because setting a listener on a View
            // makes it clickable again.
            if(clicker == null) {
                showArrow(false);
                text.setEnabled(false);
                view.setClickable(false);
            }
            else {
                showArrow(true);
                text.setEnabled(true);
                view.setClickable(true);
            }
        }

        public void showArrow(boolean show) {
            this.arrow.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Single text row whose listener spans the whole item.
     */
    class TextHolder extends ListItemHolder {
        private final TextView text;

        public TextHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }

        public void setText(String textString) {
            text.setText(textString);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * The label is set on the carbon CheckBox itself, and setChecked goes through its
     * setCheckedImmediate rather than setChecked. No listener setter is offered here.
     */
    class CheckboxHolder extends ListItemHolder {
        private final CheckBox checkBox;

        public CheckboxHolder(View itemView) {
            super(itemView);

            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        public void setText(String text) {
            this.checkBox.setText(text);
        }

        public void setText(int textId) {
            this.checkBox.setText(textId);
        }

        public void setChecked(boolean checked) {
            this.checkBox.setCheckedImmediate(checked);
        }
    }
}
