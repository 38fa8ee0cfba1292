package app.actions.events.audio;

/**
 * Posted when a clip played with a tag stops.
 */
public final class StopAudioEvent {
    private final String assetId;

    public StopAudioEvent(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetId() {
        return assetId;
    }
}
