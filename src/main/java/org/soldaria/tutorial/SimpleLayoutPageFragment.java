/*
 * Fills a fixed tutorial page layout with text and images chosen by the caller. newInstance stores
 * the title and four resource-id arrays in the fragment arguments. onCreateView reads the arrays
 * back and pairs them by index: each listed text view gets its string and typeface, each listed
 * image view gets its drawable, and each of those views is made visible. toString returns the
 * title, so lists that render the fragment as text show its page name.
 */
package org.soldaria.tutorial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.soldaria.R;
import org.soldaria.Typefaces;

public class SimpleLayoutPageFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String TEXT_LAYOUTS = "textLayouts";
    private static final String STRING_IDS = "stringIds";
    private static final String IMAGE_LAYOUTS = "imageLayouts";
    private static final String DRAWABLES = "drawables";

    private static final String URI_BASE_PATH = "http://tutorial-host.example/images/";

    /**
     * The arrays are parallel: stringIds[i] goes into view textLayouts[i], and drawables[i] into
     * view imageLayouts[i]. Each second array must be at least as long as its partner, or
     * onCreateView throws ArrayIndexOutOfBoundsException. Passing empty arrays shows no text or no
     * image.
     */
    public static SimpleLayoutPageFragment newInstance(String title, int[] textLayouts, int[] stringIds, int[] imageLayouts, int[] drawables) {

        SimpleLayoutPageFragment f = new SimpleLayoutPageFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putIntArray(TEXT_LAYOUTS, textLayouts);
        args.putIntArray(STRING_IDS, stringIds);
        args.putIntArray(IMAGE_LAYOUTS, imageLayouts);
        args.putIntArray(DRAWABLES, drawables);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.tutorial_page_simple_layout, null);

        // Arguments only exist when the fragment was built by newInstance; a plain constructor
        // leaves getArguments() null, and this line throws.
        int[] textLayouts = getArguments().getIntArray(TEXT_LAYOUTS);
        int[] stringIds = getArguments().getIntArray(STRING_IDS);
        for (int i=0; i < textLayouts.length; i++) {
            TextView textView = (TextView) layout.findViewById(textLayouts[i]);
            textView.setText(getActivity().getString(stringIds[i]));
            Typefaces.setInAppTypeface(getActivity(), textView);
            textView.setVisibility(View.VISIBLE);
        }

        int[] imageLayouts = getArguments().getIntArray(IMAGE_LAYOUTS);
        int[] drawables = getArguments().getIntArray(DRAWABLES);
        for (int i=0; i < imageLayouts.length; i++) {
            // A zero drawable id skips that slot and leaves the image view as the layout declares
            // it. For example, imageLayouts {image1} with drawables {0} shows no image.
            if (drawables[i] != 0) {
                ImageView imageView = (ImageView) layout.findViewById(imageLayouts[i]);
                imageView.setImageDrawable(getActivity().getResources().getDrawable(drawables[i]));
                imageView.setVisibility(View.VISIBLE);
            }
        }

        return layout;
    }

    @Override
    public String toString() {
        return getArguments().getString(ARG_TITLE);
    }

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
        } catch (IOException e) {

        }
        return bitmap;
    }

}
