/*
 * Shows one quote with its author over a background picked at random from the assets' backgrounds
 * folder, and can render that page to a JPEG. newInstance stores a position in the arguments.
 * onCreateView inflates the layout and passes that position to updateQuote, which reads the row
 * from QuotesDb, keeps it for getQuoteDao and fills the views. onScreenCapture and onSharePicture
 * both go through writePicture, which draws the inflated view, so all of these need onCreateView
 * to have run first.
 */
package com.fenvalix.quotes;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvalix.quotes.models.QuoteDao;
import com.fenvalix.quotes.models.QuotesDb;
import com.fenvalix.quotes.services.AssetsRandomImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PageFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the position that onCreateView reads back.
     */
    static final String ARGUMENT_POSITION = "position";

    /**
     * Root of the inflated layout. It is null until onCreateView, and both updateQuote and
     * writePicture dereference it.
     */
    private View view;

    /**
     * Row shown last, replaced on every updateQuote call; null before the first one.
     */
    private QuoteDao quoteDao;

    public static PageFragment newInstance(int position) {
        PageFragment pageFragment = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_POSITION, position);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_page, container, false);
        updateQuote(getArguments().getInt(ARGUMENT_POSITION));
        return view;
    }

    public QuoteDao getQuoteDao() {
        return quoteDao;
    }

    /**
     * Shows the row at this cursor position; a position past either end wraps around.
     */
    public void updateQuote(int position) {
        QuotesDb quotesDb = new QuotesDb(getActivity());
        Cursor cursor = quotesDb.getQuotes();
        int count = cursor.getCount();
        // Folds any int into 0..count-1. With 13 rows, -1 % 13 is -1, plus 13 is 12, so -1 shows
        // the last row, and 13 gives 0. An empty table makes count zero and the modulo throws
        // ArithmeticException.
        cursor.moveToPosition((position % count + count) % count);
        quoteDao = new QuoteDao(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        cursor.close();
        quotesDb.close();

        ((TextView) view.findViewById(R.id.quote)).setText(quoteDao.getQuote());
        ((TextView) view.findViewById(R.id.author)).setText(quoteDao.getAuthor());

        AssetsRandomImage assetsRandomImage = new AssetsRandomImage();
        assetsRandomImage.setContext(getActivity());
        try (InputStream in = getActivity().getAssets().open(assetsRandomImage.getRandomFile("backgrounds"))) {
            ((ImageView) view.findViewById(R.id.background)).setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // On failure the background keeps its previous image, while the text is already
            // updated.
            e.printStackTrace();
        }
    }

    public void onScreenCapture(View v) {
        try {
            File file = writePicture();
            Toast.makeText(getActivity(), file.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onSharePicture(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writePicture()));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (IOException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the page into a JPEG file in the public Pictures folder.
     */
    private File writePicture() throws IOException {
        // The bitmap takes the view's current size, so the view must be laid out; a zero width or
        // height makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The mkdirs result is not checked. If the folder cannot be made, opening the stream
        // throws FileNotFoundException, which both callers show in a toast.
        dir.mkdirs();
        // Named by the current millisecond, so two saves within the same millisecond write the
        // same file.
        File file = new File(dir, "quote_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
