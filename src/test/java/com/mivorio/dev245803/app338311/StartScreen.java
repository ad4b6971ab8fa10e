/*
 * Launches each named screen class through Host, prints its title and the two text lines of each
 * row, and renders the decor view to a 480 by 800 PNG. The stub servers start first and stop in
 * finally. If their ports are taken, the run carries on using the servers already running and
 * leaves them running.
 */
package com.mivorio.dev245803.app338311;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mivorio.dev245803.app338311.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

/**
 * Starts the screens named by -Dscreens (all launcher screens by default) as the launcher would,
 * with the stubs/ servers running, prints each one's title and rows, and writes a picture of it
 * to target/screens/NAME.png. Run it with: mvn -B test -Dtest=StartScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        StubServers servers = null;
        try {
            // A BindException means the ports are in use, so servers stays null and finally does
            // not stop servers this run did not start.
            servers = StubServers.start(new File("stubs/files"), StubServers.STREAM_PORT, StubServers.FILE_PORT);
        } catch (BindException e) {
            System.out.println("The stubs/ servers are already running.");
        }
        try {
            // Names are simple class names in this test's package, separated by commas; for
            // example, -Dscreens=Radio56640 starts only that screen.
            for (String name : System.getProperty("screens", "Radio56639,Radio56640,Radio56641,YouTubeActivity").split(",")) {
                Host host = new Host();
                Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name)
                        .asSubclass(Activity.class));
                System.out.println(name + ": " + screen.getTitle());
                ListView list = (ListView) screen.findViewById(android.R.id.list);
                ListAdapter rows = list.getAdapter();
                // A screen without an adapter prints no rows.
                for (int i = 0; rows != null && i < rows.getCount(); i++) {
                    // Calling getView with no recycled view builds each row fresh, so rows beyond
                    // the visible ones are printed too.
                    System.out.println("  " + describe(rows.getView(i, null, list)));
                }
                picture(screen, new File("target/screens/" + name + ".png"));
            }
        } finally {
            if (servers != null) servers.stop();
        }
    }

    private static String describe(View row) {
        // Each row must use the two-line layout ids text1 and text2.
        return ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText() + " - "
                + ((android.widget.TextView) row.findViewById(android.R.id.text2)).getText();
    }

    private static void picture(Activity screen, File file) throws IOException {
        View root = screen.getWindow().getDecorView();
        // An exact measure and layout at 480 by 800 give the view a size to draw into, even
        // without a real window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screens if needed. Quality 100 makes no difference for lossless PNG.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  picture: " + file);
    }
}
