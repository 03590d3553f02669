/*
 * Runs the app headless in four steps. First it registers canned HTTP responses, all built from
 * one bundled WAV. Next it fixes every media source at 30 seconds. Then it starts the chosen
 * activity and lets the AppHost run for 50 ticks. Last it draws the decor view into a bitmap and
 * saves it as a PNG, then prints the screen title and every visible text in depth-first order. The
 * canned responses and the media info are set before the activity starts, so they are already in
 * place when the screen first asks for them.
 */
package com.mivorio.dev905094.app1036326;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (see README): runs the app in Robolectric from the launcher, or from the
 * screen named by -Dscreen, writes target/screen.png of its window and prints the texts it shows.
 * Like the tests, it serves what the remote tracks point at on this machine, and gives Robolectric's
 * MediaPlayer the media info it needs to play a source (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Rule
    public LocalServer server = new LocalServer();

    @Test
    public void start() throws Exception {
        byte[] tone;
        // The bundled tone's bytes become the body for both audio paths, so any track or stream
        // URL gets playable data.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio596250/playlist_1036326_905094_596250/track_1.wav")) {
            tone = in.readAllBytes();
        }
        server.serve("/audio/", "audio/wav", 200, tone);
        server.serve("/live/stream", "audio/mpeg", 200, tone);
        // Status line in the comma format that TrackInfoTasksTest checks: 3 current listeners,
        // status 1, peak 7, max 100, unique 2, bitrate 128, and the title Evening Show.
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,7,100,2,128,Evening Show</body></html>".getBytes(StandardCharsets.UTF_8));
        // M3U body with two entries whose paths point under /audio/, where the tone is served.
        server.serve("/playlists/", "audio/x-mpegurl", 200, ("#EXTM3U\n#EXTINF:1,Mivorio - First Tone\n/audio/feed_1.wav\n"
                + "#EXTINF:1,Second Tone\n/audio/feed_2.wav\n").getBytes(StandardCharsets.UTF_8));
        // Every source reports a 30000 ms duration and a preparation delay of 0, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Defaults to Activity000. -Dscreen takes a simple class name from this package; an
        // unknown name throws ClassNotFoundException, and a non-Activity class throws
        // ClassCastException.
        String screen = System.getProperty("screen", "Activity000");
        Class<? extends Activity> type = Class.forName(Start.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        // One-element array, so the lambda can change a counter it captures.
        int[] ticks = {0};
        // The condition becomes true on its 50th check, which bounds how long the host runs.
        host.pump(() -> ++ticks[0] == 50);
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, which is set only after setup() and visible().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path: the target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getTitle());
        printTexts(root);
        System.out.println("Wrote target/screen.png");
    }

    /**
     * Prints depth-first in child order. An INVISIBLE or GONE view is skipped together with its
     * whole subtree, and so is an empty TextView's text. Buttons are TextViews, so their labels
     * print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
