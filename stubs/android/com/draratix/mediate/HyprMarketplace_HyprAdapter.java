/*
 * Stand-in for the marketplace ad provider's adapter. The marketplace ad service is not rebuilt
 * here: this adapter serves the test-mode video ad, as HyprMediate_HyprAdapter does, so that a
 * "HyprMarketplace" provider entry loads by name, re-initializes on a configuration reload and
 * shows an ad.
 */
package com.draratix.mediate;

public class HyprMarketplace_HyprAdapter extends HyprMediate_HyprAdapter {
}
