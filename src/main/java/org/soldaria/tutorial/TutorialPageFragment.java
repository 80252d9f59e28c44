/*
 * Shows one tutorial page as an image fetched over HTTP. newInstance stores a title and a page
 * name. onCreateView starts a background task that joins the base URL and the page name, then
 * downloads and decodes the image off the main thread. When it finishes, the task hides the
 * progress bar and shows the result. toString returns the title for list display.
 */
package org.soldaria.tutorial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.soldaria.R;

public class TutorialPageFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String PAGE_NAME = "pagename";

    private static final String URI_BASE_PATH = "http://tutorial-host.example/tutorial/";

    public static TutorialPageFragment newInstance(String title, String pageName) {

        TutorialPageFragment f = new TutorialPageFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(PAGE_NAME, pageName);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.tutorial_page, null);

        final ImageView imageView = (ImageView)layout.findViewById(R.id.tutorialImageView);
        final ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progressBar);
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so only the
        // latter touches views.
        final AsyncTask<String, Void, Bitmap> fetchTutorialPages = new AsyncTask<String, Void, Bitmap>() {
            protected Bitmap doInBackground(String... params) {
                return loadTutorialPage(params[0]);
            }

            protected void onPostExecute(Bitmap result) {
                // result is null when the download or decode failed; the progress bar is hidden
                // anyway and an empty image view is shown.
                imageView.setImageBitmap(result);
                progressBar.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        };
        fetchTutorialPages.execute(URI_BASE_PATH + getArguments().getString(PAGE_NAME));

        return layout;
    }

    @Override
    public String toString() {
        return getArguments().getString(ARG_TITLE);
    }

    /**
     * Returns null for a malformed URL or for an IOException while connecting or reading.
     * BitmapFactory.decodeStream also returns null when the bytes are not a decodable image.
     */
    private static Bitmap loadTutorialPage(String strPageUrl) {

        Bitmap bitmap = null;

        URL pageUrl;
        try {
            pageUrl = new URL(strPageUrl);
        } catch (MalformedURLException e) {
            return bitmap;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) pageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (IOException e) {

        }
        return bitmap;
    }

}
