/*
 * Callbacks through which BillingManager reports connection and purchase outcomes to the one
 * screen set as listener. After a successful connect it calls onPrizeUpdate first, then either
 * hideAdButtons or showConsentButton. A failure calls onBillingFailed.
 */
package com.zenrarix.virtualbeer.billing;

/**
 * Billing events for the screen that set itself as BillingManager's listener.
 */
public interface BillingListener {

    /** Remove-ads is owned when billing connects: the remove-ads and consent buttons go. */
    void hideAdButtons();

    /** The remove-ads price is known. */
    void onPrizeUpdate(String prize);

    /** A purchase of remove-ads completed; the screen may be paused. */
    void onAdsRemoved();

    void showRemoveAdsButton();

    /** Billing could not connect, or a purchase did not complete. */
    void onBillingFailed();

    void onAdsRemovedIfResumed();

    /** Remove-ads is not owned when billing connects: its button and the consent button show. */
    void showConsentButton();
}
