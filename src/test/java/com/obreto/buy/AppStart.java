package com.obreto.buy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import shop.ShopServer;

/**
 * The start command (see README): runs the app as its users do, with Robolectric as its host.
 * Starts the shop server stand-in and points the app at it, launches MainActivity, lets it settle,
 * prints the texts on screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = BuyApplication.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("== shop server stand-in: " + ShopServer.shared().base());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        App.settle(80);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : App.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        File png = new File("target/start.png");
        App.screenshot(activity, png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
