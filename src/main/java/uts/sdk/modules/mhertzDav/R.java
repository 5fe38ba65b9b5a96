package uts.sdk.modules.mhertzDav;

public final class R {
    private R() {}
}
