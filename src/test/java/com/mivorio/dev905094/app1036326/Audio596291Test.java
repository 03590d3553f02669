package com.mivorio.dev905094.app1036326;

/** The tests of Audio596226Test, run through Audio596291 and its own manager, arrays and track-info pieces. */
public class Audio596291Test extends Audio596226Test {
    {
        // Runs after Audio596226Test's field initializers, so these values replace whatever those
        // set before any @Before.
        screen = Audio596291.class;
        tracks = "|Ping|Gong|Remote Tone|Live Radio";
        firstDescription = "High ping";
    }

    @Override
    boolean infoShown() {
        return ((Audio596291) controller.get()).showingTrackInfo;
    }

    @Override
    PlaylistStatus status() {
        return Audio596291_PlaylistManager.readStatus(controller.get());
    }
}
