/*
 * Holds a reward's currency name and amount, which cannot be changed after construction; toString
 * gives the text the tests match, such as "reward 2 coins".
 */
package com.draratix.mediate;

/**
 * The virtual currency delivered for a watched ad.
 */
public class HyprMediateReward {

    private final String virtualCurrencyName;
    /**
     * Held as a long, so toString prints a whole number, such as "50" and not "50.0".
     */
    private final long virtualCurrencyAmount;

    public HyprMediateReward(String virtualCurrencyName, long virtualCurrencyAmount) {
        this.virtualCurrencyName = virtualCurrencyName;
        this.virtualCurrencyAmount = virtualCurrencyAmount;
    }

    public String virtualCurrencyName() {
        return virtualCurrencyName;
    }

    public long virtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    /**
     * An amount of 2 "coins" gives "2 coins".
     */
    @Override
    public String toString() {
        return virtualCurrencyAmount + " " + virtualCurrencyName;
    }
}
