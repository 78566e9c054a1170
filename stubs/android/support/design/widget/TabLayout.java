/*
 * Stand-in for the design library's TabLayout: a row whose children in the layout are its tabs.
 * A click on a tab selects it and tells the listeners (d_2: a reselected, b unselected, c
 * selected).
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    private final List<g> tabs = new ArrayList<>();
    private final List<d_2> listeners = new ArrayList<>();
    private g selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final g tab = new g(this, getChildAt(i), i);
            tabs.add(tab);
            tab.view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(tab);
                }
            });
        }
        if (!tabs.isEmpty()) {
            selected = tabs.get(0);
        }
    }

    void select(g tab) {
        g old = selected;
        selected = tab;
        for (d_2 listener : new ArrayList<>(listeners)) {
            if (old == tab) {
                listener.a(tab);
            } else {
                if (old != null) {
                    listener.b(old);
                }
                listener.c(tab);
            }
        }
    }

    public Tab getTabAt(int index) {
        return b(index);
    }

    public g b(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void a(d_2 listener) {
        listeners.add(listener);
    }

    public static class Tab {
        final TabLayout parent;
        final View view;
        private final int position;

        Tab(TabLayout parent, View view, int position) {
            this.parent = parent;
            this.view = view;
            this.position = position;
        }

        /** Puts the layout in the tab. */
        public Tab setCustomView(int layoutId) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                group.removeAllViews();
                LayoutInflater.from(view.getContext()).inflate(layoutId, group, true);
            }
            return this;
        }

        /** Sets the icon. */
        public Tab b(int iconResId) {
            View icon = view.findViewById(android.R.id.icon);
            if (icon instanceof ImageView) {
                ((ImageView) icon).setImageResource(iconResId);
            }
            return this;
        }

        /** The position. */
        public int c() {
            return position;
        }

        /** Selects the tab, as a click on it does. */
        public void select() {
            parent.select((g) this);
        }
    }

    /** The tab under its shrunk name. */
    public static class g extends Tab {
        g(TabLayout parent, View view, int position) {
            super(parent, view, position);
        }
    }

    /** The selection listener under its shrunk name. */
    public interface d_2 {
        void a(g tab);

        void b(g tab);

        void c(g tab);
    }
}
