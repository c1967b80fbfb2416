package it.zenleza.aslmilano1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import aslserver.AslServer;

/**
 * The app's start command (README): runs MainActivity under Robolectric with the ASL server
 * stand-in, accepts the EULA as a user would, prints the texts on screen and saves a screenshot
 * to target/avvio.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AvvioApp {
    @Test
    public void avvia() throws Exception {
        AppTestSupport.startServer();
        try {
            MainActivity activity = AppTestSupport.startAndAcceptEula();
            View root = activity.getWindow().getDecorView();
            for (String text : AppTestSupport.texts(root))
                System.out.println(text);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/avvio.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/avvio.png");
        } finally {
            AslServer.stop();
        }
    }
}
