/*
 * Callbacks that the activity hosting the pages implements: login and logout, pay outcome, order
 * results, showing a pay dialog, and switching between the full-screen layout and the bottom bar.
 */
package com.bravano.vvportal.webapp.activity;

import order.OrderResult;
import pay.PayType;

/**
 * How pages reach the activity that hosts them.
 */
public interface WebAppCallback {
    void onLoginSuccess();

    void showBottomBarAgain();

    void onPaySuccess();

    void onPayCancel();

    void showFullScreenLayout();

    void onLogout();

    void onOrderResult(OrderResult orderResult);

    void showPayDialog(PayType payType, String payInfo);

    void onWebPageClosed();

    void onOpenWebView();
}
