/*
 * A LinearLayout holding five tab views whose ids are listed in TAB_IDS. After inflation it routes
 * each tab's click to one listener, passing the tab's view id. The selectTab methods mark exactly
 * one of the five as selected. PageTab is a plain value holding one tab's page id, name, show type
 * and url.
 */
package com.bravano.vvportal.webapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.tongjidx.aJs7UK4.R;

/**
 * The bottom bar: five tabs, btn_one to btn_five, of which one is selected.
 */
public class webAppBottomBar extends LinearLayout {
    /**
     * Order runs from tab one to tab five; each id must exist as a child, or findViewById returns
     * null and the calls on it throw.
     */
    private static final int[] TAB_IDS = {R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four, R.id.btn_five};

    public interface BottomBarClickListener {
        void onBottomBarClick(int id);
    }

    public static class PageTab {
        public final int pageId;
        public final String pageName;
        public final int pageShowType;
        public final String url;

        public PageTab(int pageId, String pageName, int pageShowType, String url) {
            this.pageId = pageId;
            this.pageName = pageName;
            this.pageShowType = pageShowType;
            this.url = url;
        }
    }

    private BottomBarClickListener listener;

    public webAppBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Done here because the child tabs exist only once inflation has finished.
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(v -> {
                // Clicks made before a listener is set, or after it is set to null, are dropped.
                if (listener != null) {
                    listener.onBottomBarClick(v.getId());
                }
            });
        }
    }

    public void setOnBottomBarClickListener(BottomBarClickListener listener) {
        this.listener = listener;
    }

    public void selectTabOne() {
        selectTab(R.id.btn_one);
    }

    public void selectTabTwo() {
        selectTab(R.id.btn_two);
    }

    public void selectTabThree() {
        selectTab(R.id.btn_three);
    }

    public void selectTabFour() {
        selectTab(R.id.btn_four);
    }

    public void selectTabFive() {
        selectTab(R.id.btn_five);
    }

    private void selectTab(int selectedId) {
        for (int id : TAB_IDS) {
            View tab = findViewById(id);
            // Every other tab is set unselected, so the previous selection is cleared; for
            // example, selectTabThree leaves only btn_three selected.
            tab.setSelected(id == selectedId);
        }
    }
}
