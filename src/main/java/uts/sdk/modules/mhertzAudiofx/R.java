package uts.sdk.modules.mhertzAudiofx;

public final class R {
    private R() {}
}
