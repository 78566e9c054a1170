/*
 * Stand-in for the design library's TabLayout: a row whose children in the layout are its tabs.
 * A click on a tab selects it and tells the listeners.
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

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every child becomes a tab here, whatever its type. The design library's TabLayout builds
        // tabs from TabItem children or addTab and throws on other children.
        for (int i = 0; i < getChildCount(); i++) {
            final Tab tab = new Tab(this, getChildAt(i), i);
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

    void select(Tab tab) {
        Tab old = selected;
        selected = tab;
        // Only the field and the listeners change here. The library's TabLayout also marks the tab
        // views as selected.
        for (OnTabSelectedListener listener : new ArrayList<>(listeners)) {
            if (old == tab) {
                listener.onTabReselected(tab);
            } else {
                if (old != null) {
                    listener.onTabUnselected(old);
                }
                listener.onTabSelected(tab);
            }
        }
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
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

        public Tab setIcon(int iconResId) {
            View icon = view.findViewById(android.R.id.icon);
            // The icon is set only when the tab holds an ImageView with android.R.id.icon, and is
            // otherwise dropped. The library's Tab keeps the icon in every case.
            if (icon instanceof ImageView) {
                ((ImageView) icon).setImageResource(iconResId);
            }
            return this;
        }

        public int getPosition() {
            return position;
        }

        /** Selects the tab, as a click on it does. */
        public void select() {
            parent.select(this);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
