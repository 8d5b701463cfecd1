/*
 * Reads the expanded view's private mTitles array and each tool's protected getImageId by
 * reflection, pairing title i with grid child i. It draws the decor views into PNG files in
 * target/.
 */
package com.sonyericsson.advancedwidget;

import android.graphics.Bitmap;
import android.view.View;

import com.sonyericsson.advancedwidget.powertools.PowerToolsActivity;
import com.sonyericsson.advancedwidget.powertools.tools.ToolButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The start: the host puts both widgets on its home screen and taps the Power Tools, which open;
 * this prints each tool's title and state and writes a PNG of each screen into target/.
 * Run with: mvn -B test -Dtest=PowerToolsExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerToolsExample {

    @Test
    public void run() throws Exception {
        Host host = new Host().start();
        save(host.home.getWindow().getDecorView(), "home.png");
        PowerToolsActivity activity = host.open();

        View expanded = Host.expandedView(activity);
        Field titles = expanded.getClass().getDeclaredField("mTitles");
        titles.setAccessible(true);
        // Looked up on ToolButton, where it is declared; invoke still runs each subclass's
        // override.
        Method imageId = ToolButton.class.getDeclaredMethod("getImageId");
        imageId.setAccessible(true);
        String[] names = (String[])titles.get(expanded);
        for (int i = 0; i < names.length; i++) {
            // Needs the grid to hold at least as many tools as there are titles, in the same
            // order.
            int id = (Integer)imageId.invoke(Host.tool(activity, i));
            System.out.println(names[i] + ": " + activity.getResources().getResourceEntryName(id));
        }
        save(activity.getWindow().getDecorView(), "tools.png");
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Host.draw(view);
        // The target directory must already exist, which a Maven build provides. The quality of
        // 100 is ignored for PNG.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
