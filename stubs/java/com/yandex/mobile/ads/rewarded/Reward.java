// Stand-in for the Yandex Mobile Ads SDK: written from this project's callers, not the real library.
package com.yandex.mobile.ads.rewarded;

public final class Reward {
    private final int amount;
    private final String type;

    public Reward(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Reward(amount=" + amount + ", type=" + type + ")";
    }
}
