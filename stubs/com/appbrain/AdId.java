// Stand-in for the AppBrain SDK's AdId (the AppBrain SDK is not served here): the placement an
// interstitial is requested for.
package com.appbrain;

public final class AdId {

    public static final AdId EXIT = new AdId("EXIT");

    private final String name;

    private AdId(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
