/*
 * Only supplies the AudioState enum, whose Paused name AdsTest broadcasts.
 */
package net.mivorio.dev230101.app331790;

public final class AudioService {

    public enum AudioState {
        Paused
    }

    private AudioService() {
    }
}
