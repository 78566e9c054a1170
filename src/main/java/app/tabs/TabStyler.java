/*
 * Keeps matching pairs of selected and normal icon resources for two tabs, and gives each existing
 * tab of a TabLayout the shared custom_tab view layout.
 */
package app.tabs;

import android.support.design.widget.TabLayout;

import angle.wings.photo.effects.R;

public class TabStyler {

            public static int[] selectedIcons = new int[] {R.drawable.ic_eraser_2_selected, R.drawable.ic_blur_selected};
            public static int[] normalIcons = new int[] {R.drawable.ic_eraser_2_normal, R.drawable.ic_blur_normal};

    public static void setupTabs(int[] normalIcons, int[] selectedIcons, TabLayout tabLayout) {
        // The loop runs once per entry in normalIcons, and getTabAt returns null for indexes past
        // the layout's tab count, so those indexes are skipped.
        for (int i = 0; i < normalIcons.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.custom_tab);
            }
        }
    }

}
