/*
 * Stateless TabLayoutMediator strategy, shared as a single instance: for each tab the mediator
 * creates, it passes the tab and its position to MainActivityScrollable.dispatchTabIcon.
 */
package com.velvavik.activities;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class ScrollableTabConfigurator implements TabLayoutMediator.TabConfigurationStrategy {

    public static final ScrollableTabConfigurator instance = new ScrollableTabConfigurator();

    private ScrollableTabConfigurator() {}

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int i) {
        MainActivityScrollable.dispatchTabIcon(tab, i);
    }
}
