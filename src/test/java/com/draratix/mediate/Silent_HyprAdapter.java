package com.draratix.mediate;

/**
 * An adapter that never answers canShowAd, loaded by the provider name "Silent".
 */
public class Silent_HyprAdapter extends HyprMediate_HyprAdapter {

    @Override
    public void canShowAd(HyprMediate.CanShowAdCallback receiver) {
    }
}
