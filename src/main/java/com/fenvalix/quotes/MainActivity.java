/*
 * Shows quotes in a ViewPager that has a single PageFragment page, and sends button presses to
 * that page through a map of live fragments that the adapter keeps up to date. Next and previous
 * move a shared quote index. Save and share first make sure the app has storage write permission,
 * and replay the action once it is granted. When the launching intent has the "screens" flag, a
 * repeating AsyncTask captures the whole screen, posts it as base64 JSON to a URL, and steps
 * through cursor positions gathered from the quotes database until none remain.
 */
package com.fenvalix.quotes;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenvalix.quotes.models.QuoteDao;
import com.fenvalix.quotes.models.QuotesDb;
import com.yandex.metrica.YandexMetrica;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    private static final String LOG_TAG = "fenvalix";
    static final String TAG = "myLogs";

    static final int PAGE_COUNT = 1;

    public static final int START_POSITION = 0;

    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * Maps a pager index to the fragment that is live there. instantiateItem fills it and
     * destroyItem clears it, so a lookup for a page that is not live returns null.
     */
    private HashMap<Integer, PageFragment> pageFragmentHashMap = new HashMap<Integer, PageFragment>();

    /**
     * Shared index handed to updateQuote. It starts at 0 and each next or previous press changes
     * it by exactly one.
     */
    private int quotePosition = 0;

    /**
     * Static stack of cursor positions that the capture loop consumes. Because pop takes from the
     * top, the rows read last from the database are shown first.
     */
    private static Stack<Integer> screensPositions = new Stack<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setupListeners();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        FragmentManager fm = getSupportFragmentManager();
        pager = findViewById(R.id.pager);
        pager.setOffscreenPageLimit(PAGE_COUNT);
        pagerAdapter = new MyFragmentPagerAdapter(fm);
        pager.setAdapter(pagerAdapter);
        // The adapter reports one item, so ViewPager clamps the requested index 1 to 0, the only
        // page.
        pager.setCurrentItem(PAGE_COUNT);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected, position = " + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // Positions are read once per creation, before the optional capture run below starts
        // popping them.
        screensPositions = screenMakerPrepare();

        // Capture mode runs only when the launching intent carries the boolean extra "screens" set
        // to true; the default is false.
        if (getIntent().getBooleanExtra("screens", false)) {
            new ScreenAsync().execute();
        }
    }

    private void setupListeners() {

    }

    /**
     * Reports an analytics event, increments the shared index, and asks the fragment at the
     * pager's current index to show that quote.
     */
    public void onNext(View v) {

        YandexMetrica.reportEvent("next");

        quotePosition ++;
        PageFragment pageFragment = pageFragmentHashMap.get(pager.getCurrentItem());
        pageFragment.updateQuote(quotePosition);

    }

    /**
     * Same as onNext but decrements the index.
     */
    public void onPrev(View v) {
        YandexMetrica.reportEvent("prev");

        quotePosition --;
        PageFragment pageFragment = pageFragmentHashMap.get(pager.getCurrentItem());
        pageFragment.updateQuote(quotePosition);
    }

    /**
     * Save path: when permission is not yet granted it stops here, and onRequestPermissionsResult
     * replays the save with request code 0.
     */
    public void onScreenCapture(View v) {
        YandexMetrica.reportEvent("screen save");

        if (!checkWritePermission(0)) {
            return;
        }

        PageFragment pageFragment = pageFragmentHashMap.get(pager.getCurrentItem());
        if (pageFragment != null) {
            pageFragment.onScreenCapture(v);
        }

    }

    /**
     * Share path: when permission is not yet granted it stops here, and the result callback
     * replays the share with request code 1.
     */
    public void onSharePicture(View v) {
        YandexMetrica.reportEvent("screen share");

        if (!checkWritePermission(1)) {
            return;
        }

        PageFragment pageFragment = pageFragmentHashMap.get(pager.getCurrentItem());
        if (pageFragment != null) {
            pageFragment.onSharePicture(v);
        }
    }

    /**
     * Returns true only if write permission is already granted. Otherwise it starts a request
     * tagged with requestCode and returns false.
     */
    private boolean checkWritePermission(int requestCode) {

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Any value other than PERMISSION_GRANTED triggers a request. The request is
        // asynchronous, so the capture waits for the answer in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }

        return true;
    }

    /**
     * Request code 0 is a save and 1 a share; either runs once the permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one permission is ever requested, so grantResults[0] is its answer. An empty array
        // means the request was cancelled.
        PageFragment pageFragment = pageFragmentHashMap.get(pager.getCurrentItem());
        if (pageFragment == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (requestCode == 0) {
            // The pager stands in as the View argument because the clicked view is not kept.
            pageFragment.onScreenCapture(pager);
        } else if (requestCode == 1) {
            pageFragment.onSharePicture(pager);
        }
    }

    /**
     * FragmentPagerAdapter keeps its fragments in the FragmentManager. Overriding instantiateItem
     * and destroyItem is how the activity learns which fragment sits at each index.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return PageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment restored by the FragmentManager instead of a new one
            // from getItem, so recording it here covers both cases.
            final PageFragment fragment = (PageFragment) super.instantiateItem(container, position);
            pageFragmentHashMap.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            pageFragmentHashMap.remove(position);
            super.destroyItem(container, position, view);
        }


    }

    /**
     * Captures the root layout by building its drawing cache and passing that cache to
     * Bitmap.createBitmap. It also reports an analytics event.
     */
    private Bitmap screenShotsAll() {

        YandexMetrica.reportEvent("screen all (develop)");

        View root = findViewById(R.id.root);

        root.invalidate();

        root.setDrawingCacheEnabled(true);
        root.buildDrawingCache(true);

        root.invalidate();

        Bitmap bitmap = Bitmap.createBitmap(root.getDrawingCache());

        return bitmap;
    }




    private void screenUpdateLoop() {

        final Bitmap bitmap = screenShotsAll();

        int position = pager.getCurrentItem();
        final PageFragment pageFragment = pageFragmentHashMap.get(position);
        QuoteDao quoteDao = pageFragment.getQuoteDao();

        final QuoteWithBitmap quoteWithBitmap = new QuoteWithBitmap(quoteDao, bitmap);

        final MainActivity activity = this;

        new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(2500);

                    sendScreen(quoteWithBitmap);

                } catch (InterruptedException | JSONException e) {
                    e.printStackTrace();
                }

                System.gc();

                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        screenUpdateLoop();

                        Integer screenPosition = screensPositions.pop();
                        pageFragment.updateQuote(screenPosition);

                    }
                });
            }
        }).start();


    }

    /**
     * Compresses the bitmap to JPEG at quality 100, base64-encodes it, and POSTs the JSON object
     * {"title", "image"}. The network I/O blocks, so it is called from SendQuoteToServer's
     * background thread. An IOException is caught and printed, while a JSONException is passed to
     * the caller.
     */
    private void sendScreen(QuoteWithBitmap quoteWithBitmap) throws JSONException {

        Bitmap bitmap = quoteWithBitmap.getBitmap();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] imageBytes = baos.toByteArray();

        // The bitmap is recycled straight after compression, so a QuoteWithBitmap cannot be sent a
        // second time.
        bitmap.recycle();

        // NO_WRAP keeps the base64 text on one line, with no newlines inside the JSON string
        // value.
        String imageString = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

        String urlString = "http://10.0.2.2:9090/screens";
        // A "screens_url" intent extra replaces the built-in target URL.
        if (getIntent().hasExtra("screens_url")) {
            urlString = getIntent().getStringExtra("screens_url");
        }

        String title = quoteWithBitmap.getQuoteDao().getTitle();

        JSONObject data = new JSONObject();

        data.put("title", title);
        data.put("image", imageString);

        try {
            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestProperty("Content-Type", "application/json");

                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Getting the output stream opens the connection, so the connect() call below has
                // no further effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(data.toString());

                writer.flush();
                writer.close();
                os.close();


                conn.connect();

                // Reading the response message waits for the server's status line, which completes
                // the request. The response body is not read.
                conn.getResponseMessage();


            } finally {
                conn.disconnect();
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * The check below compares against ITERATION_COUNT + 3 = 6 after incrementing, so a title's
     * 1st through 5th rows pass.
     */
    private static final int ITERATION_COUNT = 3;

    // Collects cursor positions, keeping at most five quotes per title.
    private Stack<Integer> screenMakerPrepare() {

        HashMap<String, Integer> iterationCounts = new HashMap<String, Integer>();

        Stack<Integer> positions = new Stack<Integer>();

        QuotesDb quotesDb = new QuotesDb(this);
        Cursor cursor = quotesDb.getQuotes();

        while(cursor.moveToNext()){

            int position = cursor.getPosition();

            // Column 2 of the quotes cursor is the grouping key. For example, a title that appears
            // on 7 rows has its first 5 row positions pushed and the last 2 skipped.
            String title = cursor.getString(2);

            if (iterationCounts.get(title) == null) {
                iterationCounts.put(title, 0);
            }

            Integer iterationsCount = iterationCounts.get(title);

            iterationsCount += 1;

            iterationCounts.put(title, iterationsCount);


            if (iterationsCount < (ITERATION_COUNT + 3)) {
                positions.push(position);
            }

        }

        // The cursor is closed here after the full pass; only the collected integer positions are
        // kept.
        cursor.close();

        return positions;
    }



    /**
     * Runs sendScreen on a background thread and uses only the first argument.
     */
    private class SendQuoteToServer extends AsyncTask<QuoteWithBitmap, Void, Void> {

        @Override
        protected Void doInBackground(QuoteWithBitmap... params) {

            QuoteWithBitmap quoteWithBitmap = params[0];

            try {
                sendScreen(quoteWithBitmap);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * Waits 700 ms in the background, then on the UI thread captures, uploads, shows the next
     * stored position, and after another 700 ms starts a fresh ScreenAsync; it stops once no
     * position is left.
     */
    private class ScreenAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d(LOG_TAG, "doInBackground before pause");

            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.d(LOG_TAG, "doInBackground after pause");

            return null;
        }

        /**
         * Runs on the UI thread, so capturing views and updating the fragment are allowed here. It
         * captures and sends the page on screen before switching it. Example with stack [a, b], b
         * on top: pass 1 sends the starting quote and shows b, pass 2 sends b and shows a, pass 3
         * sends a and finds the stack empty.
         */
        @Override
        protected void onPostExecute(Void ignore) {

            Bitmap bitmap = screenShotsAll();

            int position = pager.getCurrentItem();
            // No null check here: the loop assumes the current page's fragment is in the map.
            final PageFragment pageFragment = pageFragmentHashMap.get(position);
            QuoteDao quoteDao = pageFragment.getQuoteDao();

            QuoteWithBitmap quoteWithBitmap =  new QuoteWithBitmap(quoteDao, bitmap);

            SendQuoteToServer sendQuoteToServer = new SendQuoteToServer();
            sendQuoteToServer.execute(quoteWithBitmap);

            // The last kept position has been sent: nothing is left to show.
            if (screensPositions.isEmpty()) {
                return;
            }

            Integer screenPosition = screensPositions.pop();

            Log.d(LOG_TAG, "onPostExecute super call");

            super.onPostExecute(ignore);

            pageFragment.updateQuote(screenPosition);

            Log.d(LOG_TAG, "onPostExecute prepare " + screenPosition);

            // A plain thread sleeps 700 ms and then starts the next ScreenAsync, whose
            // doInBackground waits another 700 ms, so captures are about 1.4 s apart plus the time
            // the work takes.
            new Thread(new Runnable() {
                public void run() {

                    try {

                        Thread.sleep(700);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ScreenAsync screenAsync = new ScreenAsync();
                    screenAsync.execute();


                }
            }).start();

        }
    }


    /**
     * Pairs the quote on screen with its captured bitmap so both reach SendQuoteToServer as one
     * AsyncTask parameter.
     */
    private class QuoteWithBitmap {

        private Bitmap bitmap;
        private QuoteDao quoteDao;

        public QuoteWithBitmap(QuoteDao quoteDao, Bitmap bitmap) {
            this.quoteDao = quoteDao;
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public QuoteDao getQuoteDao() {
            return quoteDao;
        }

    }
}
