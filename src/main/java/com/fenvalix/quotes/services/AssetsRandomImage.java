/*
 * Picks a random file from a folder of the app's bundled assets, using a context that must be set
 * first.
 */
package com.fenvalix.quotes.services;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AssetsRandomImage {
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getRandomFile(String dir) throws IOException {
        List<String> files = Arrays.asList(context.getAssets().list
                (dir));
        // An empty folder makes nextInt throw IllegalArgumentException.
        int item = new Random().nextInt(files.size());
        // For example, "img" and "a.png" give "img/a.png".
        return dir + "/" + files.get(item);
    }
}
