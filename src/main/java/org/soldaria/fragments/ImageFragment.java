/*
 * Displays a picture saved in the app's private files for one image page, and overlays views for
 * Telldus devices, groups, sensors and scenarios at positions stored in the database. Each
 * position is kept as a fraction of the image view's width and height, and is converted to
 * drag-area pixels whenever the image view's width changes. In edit mode, a long click starts a
 * drag: dropping on the image stores the new position, and dropping on the trash can deletes the
 * item. The context menu changes the picture or places a device or sensor at the last touched
 * point. Change callbacks from TelldusLiveService refresh or remove the matching overlay views
 * through a Handler.
 */
package org.soldaria.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.belveza.dragarea.DragArea;
import com.belveza.dragarea.DragEvent;
import com.belveza.dragarea.OnDragListener;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.soldaria.ContextMenuHandler;
import org.soldaria.FragmentRedrawable;
import org.soldaria.ImageLayoutItem;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.TelldusEntityChangeListener;
import org.soldaria.Typefaces;
import org.soldaria.Utils;
import org.soldaria.activities.ProgressViewer;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.dragndrop.DrawableDragShadowBuilder;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

public class ImageFragment extends SherlockFragment implements IdentifiableFragment, FragmentRedrawable, View.OnLongClickListener, TelldusEntityChangeListener {
    /**
     * Bundle keys for this fragment's arguments. ARG_ID identifies the pager page, while
     * ARG_IMAGE_PAGE_ID keys both the picture file and the database rows of the image layout.
     */
    protected static final String ARG_TITLE = "title";
    /**
     * Name of the bundle argument that specifies the fragment id
     */
    protected static final String ARG_ID = "pageId";
    /** Name of the bundle argument that specifies the image page id */
    protected static final String ARG_IMAGE_PAGE_ID = "imagePageId";

    /**
     * Request code passed to startActivityForResult for the gallery pick and matched again in
     * onActivityResult.
     */
    private static final int         SELECT_BACKGROUND    = 10;
    /**
     * Bundle keys for the drag payload: onLongClick writes them and both drop handlers read them
     * to find the view and its database row.
     */
    private static final String      TAG_IMAGE_ITEM       = "tagImageItem";
    private static final String      TAG_ITEM_ID          = "tagItemId";
    private static final String      TAG_ITEM_TYPE        = "tagItemType";
    /**
     * The picture of an image page is stored under this prefix followed by the image page id, e.g.
     * page 3 uses the private file "imagepage_3".
     */
    public static final String       FILE_PREFIX          = "imagepage_";
    private LinearLayout             mNoFloorPlanLayout;
    private LinearLayout             mLoadingLayout;
    private DragArea                 mDragArea;
    private ImageView                mTrashCan;
    private ImageView                mImageView;
    private Bitmap                   mBitmap;
    private WorkspaceActivity        mActivity;
    private ProgressViewer           mProgressViewer;
    /** Remember if we are in edit mode */
    private boolean                  mEditMode            = false;
    /**
     * Last point touched on the image view, in that view's pixels. The place-device and
     * place-sensor dialogs convert it to relative factors.
     */
    private Point                    mTouchPoint          = new Point(0, 0);
    /**
     * Tint shown while a drag hovers over the trash can.
     */
    private static final ColorFilter RED_COLOR_FILTER     = new PorterDuffColorFilter(android.graphics.Color.RED, PorterDuff.Mode.SRC_ATOP);
    /**
     * A fully transparent source drawn with SRC_ATOP leaves the trash can's own pixels as they
     * are, so this filter removes the red tint.
     */
    private static final ColorFilter NO_COLOR_FILTER      = new PorterDuffColorFilter(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
    private SoldaRiaData          mDb;
    /**
     * Capacity of one: loadViews puts a token here before reading the layout and polls it after
     * placing the views, so at most one load holds the slot at a time.
     */
    private LinkedBlockingQueue<Integer> mBlockingQueue      = new LinkedBlockingQueue<Integer>(1);
    private ViewGroup                mMotherOfAllViews;
    /**
     * Image view width used for the last loadViews. Reset to 0 in onCreateView so the first real
     * layout of a new view always triggers a load.
     */
    private int                      mWidthOfImageView;
    /**
     * Created in onCreateView, so it is bound to the thread that creates the view. The entity
     * change callbacks post their view work through it.
     */
    private Handler                  mHandler;

    /**
     * Stores all three values as fragment arguments rather than fields, so they are still
     * available when the fragment is recreated from saved state.
     */
    public static ImageFragment newInstance(int id, String title, int imagePageId) {
        ImageFragment f = new ImageFragment();

        // Supply the title and id as an argument.
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_IMAGE_PAGE_ID, imagePageId);

        f.setArguments(args);

        return f;
    }

    @Override
    public int getPageId() {
        return getArguments().getInt(ARG_ID);
    }

    public void setTouchPoint(int x, int y) {
        // Replaced rather than mutated, so a Point captured earlier keeps its values.
        mTouchPoint = new Point(x, y);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmap is null when no picture file could be read, or when loading has not finished
        // yet.
        if (null != mBitmap) {
            mBitmap.recycle();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts require the hosting activity to be a ProgressViewer and a WorkspaceActivity;
        // otherwise attaching throws ClassCastException.
        mProgressViewer = (ProgressViewer) activity;
        mDb = new SoldaRiaData(getActivity());
        mActivity = (WorkspaceActivity) getActivity();
        // Registered for the whole attached lifetime and removed again in onDetach. Callbacks can
        // therefore arrive before onCreateView has built the views, which is why the handlers
        // check mDragArea for null.
        TelldusLiveService.addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TelldusLiveService.removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("soldaria", "ImageFragment id " + getArguments().getInt(ARG_IMAGE_PAGE_ID) + " with title " + getArguments().getString(ARG_TITLE));
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for the
        // edit-mode toggles.
        setHasOptionsMenu(true);
        mHandler = new Handler();
        // Forces the global layout listener below to run loadViews once for this new view
        // hierarchy.
        mWidthOfImageView = 0;
        mMotherOfAllViews = (ViewGroup) inflater.inflate(R.layout.fragment_image, null);
        Typefaces.setInAppTypeface(mActivity, (TextView) mMotherOfAllViews.findViewById(R.id.txtNoImage));
        Typefaces.setInAppTypeface(mActivity, (TextView) mMotherOfAllViews.findViewById(R.id.txtNoImageDescr));
        mLoadingLayout = (LinearLayout) mMotherOfAllViews.findViewById(R.id.layoutLoading);
        mNoFloorPlanLayout = (LinearLayout) mMotherOfAllViews.findViewById(R.id.layoutNotLoaded);
        mImageView = (ImageView) mMotherOfAllViews.findViewById(R.id.housePlanningImage);
        View contextView = mMotherOfAllViews.findViewById(R.id.contextView);
        // Starts the asynchronous picture load before the listeners are attached. The listener
        // callbacks only run later, on the main thread.
        loadImage();
        mTrashCan = (ImageView) mMotherOfAllViews.findViewById(R.id.trashCan);

        mDragArea = (DragArea) mMotherOfAllViews.findViewById(R.id.planningView);
        // Listener for the trash can: it appears when a drag starts, turns red while the drag is
        // over it, and deletes the dropped item.
        mDragArea.addDragListener(mTrashCan, new OnDragListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onDrag(View view, DragEvent event) {
                switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Shown here and hidden again by the drop and the drag end.
                    mTrashCan.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DROP:
                    // Item dropped on the trash can: remove it from the layout
                    mTrashCan.setColorFilter(NO_COLOR_FILTER);
                    // Payload built in onLongClick: the view's string tag plus its item type and
                    // entity id.
                    Bundle data = event.getBundle();
                    String tag = data.getString(TAG_IMAGE_ITEM);
                    Integer itemType = data.getInt(TAG_ITEM_TYPE);
                    Integer itemId = data.getInt(TAG_ITEM_ID);
                    View v = mDragArea.findViewWithTag(tag);
                    // The view and its database row are removed together, so the item does not
                    // come back on the next loadViews.
                    mDragArea.removeView(v);
                    mDb.removeEntityFromImageLayout(getArguments().getInt(ARG_IMAGE_PAGE_ID), itemType, itemId);
                    mTrashCan.setVisibility(View.GONE);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    mTrashCan.setColorFilter(NO_COLOR_FILTER);
                    mTrashCan.setVisibility(View.GONE);
                    break;
                // Red tint signals that releasing here will delete the item.
                case DragEvent.ACTION_DRAG_ENTERED:
                    mTrashCan.setColorFilter(RED_COLOR_FILTER);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    mTrashCan.setColorFilter(NO_COLOR_FILTER);
                    break;
                default:
                    break;
                }
            }
        });
        // The menu is only inflated in edit mode. Outside edit mode the menu stays empty, so the
        // long press opens no menu.
        contextView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (mEditMode) {
                    Log.d("soldaria", "Show context menu for point: " + mTouchPoint.x + ", " + mTouchPoint.y);
                    new MenuInflater(getActivity()).inflate(R.menu.image_context_menu, menu);
                } else {
                    Log.d("soldaria", "Not in edit mode");
                }
            }
        });

        // Listener for the image itself. It handles dropping an item onto a new spot and blocks
        // the view pager from swiping away during a drag.
        mDragArea.addDragListener(mImageView, new OnDragListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onDrag(View view, final DragEvent dragEvent) {
                switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Stops the view pager from intercepting touches; the drag end below gives
                    // interception back.
                    mActivity.disallowViewPagerInterception(true);
                    break;
                case DragEvent.ACTION_DROP:
                    // Item dropped on the image: store its new position and move it there
                    Bundle data = dragEvent.getBundle();
                    String tag = data.getString(TAG_IMAGE_ITEM);
                    Integer itemType = data.getInt(TAG_ITEM_TYPE);
                    Integer itemId = data.getInt(TAG_ITEM_ID);

                    // The tag may no longer match any view, for example if an entity-removed
                    // callback took the view out during the drag.
                    final View v = mDragArea.findViewWithTag(tag);
                    if (null != v) {
                        // The stored position is relative to the image size, so it stays valid
                        // when the image view is later laid out at a different width.
                        float[] xyFactors = translateToRelativeFactors(dragEvent.getX(), dragEvent.getY());
                        mDb.setImageItemCoordinates(getArguments().getInt(ARG_IMAGE_PAGE_ID), itemType, itemId, xyFactors[0], xyFactors[1]);
                        // Only the on-screen move is posted to the UI thread; the database write
                        // above happens in the listener's own call.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                moveView(v, dragEvent.getX(), dragEvent.getY());
                            }
                        });
                    }

                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    mActivity.disallowViewPagerInterception(false);
                    break;
                default:
                    break;
                }
            }
        });
        // Since width and height of widgets in a relative layout cannot be obtained in onCreate,
        // we have to add a global layout listener to get widths and heights, and setup the layout
        // based on that
        Log.d("soldaria", "onCreateView: Width: " + mDragArea.getWidth());
        // Records each touch so that a following long press knows where the user pressed.
        // Returning false leaves the event to the long-click and context-menu handling.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setTouchPoint((int) event.getX(), (int) event.getY());
                float[] relxy = translateToRelativeFactors((int) event.getX(), (int) event.getY());
                Log.d("soldaria", ((int) event.getX()) + ", " + ((int) event.getY()) + " -> " + relxy[0] + ", " + relxy[1]);
                return false;
            }
        });
        // Layout passes happen repeatedly; this listener reacts only when the image view has a
        // real width (more than 1 pixel) that differs from the width last used. It then re-places
        // all items, because their pixel positions depend on the image size.
        mDragArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            /**
             * Only reload the views when the width of the image view has changed since we get repeated layout events
             */
            @Override
            public void onGlobalLayout() {
                if (mImageView.getWidth() > 1 && mImageView.getWidth() != mWidthOfImageView) {
                    Log.d("soldaria", "mDragArea width: " + mDragArea.getWidth() + ", mImageView width: " + mImageView.getWidth());
                    mWidthOfImageView = mImageView.getWidth();
                    loadViews();
                }
            }
        });
        return mMotherOfAllViews;
    }

    private void loadImage() {
        // Reads and decodes the picture off the main thread and then toggles the three states of
        // the page: loading, no picture, or picture shown.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                // Detaches the old bitmap from the view before doInBackground may recycle it, so
                // the view never draws a recycled bitmap.
                mImageView.setImageBitmap(null);
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                // The fragment may already be detached when the task runs; in that case no file is
                // read and the page shows the no-picture state.
                if (null != getActivity()) {
                    File pathName = getActivity().getFileStreamPath(FILE_PREFIX + getArguments().getInt(ARG_IMAGE_PAGE_ID));
                    Log.d("soldaria", "Loading image " + pathName.getAbsolutePath());
                    // A missing or unreadable file yields a null bitmap, and the no-picture layout
                    // is shown.
                    if (pathName.canRead()) {
                        if (mBitmap != null) {
                            mBitmap.recycle();
                        }
                        bitmap = BitmapFactory.decodeFile(pathName.getAbsolutePath());
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                // Stores the new bitmap, possibly null, so that onDestroy and the next load
                // recycle the right one.
                mBitmap = bm;
                mLoadingLayout.setVisibility(View.GONE);
                mImageView.setImageBitmap(bm);
                if (null != bm) {
                    mNoFloorPlanLayout.setVisibility(View.GONE);
                } else {
                    mNoFloorPlanLayout.setVisibility(View.VISIBLE);
                }
                mImageView.invalidate();
            }
        }.execute();
    }

    /**
     * Loads all mapped items on view at appropriate places
     */
    private void loadViews() {
        // Balanced by decrementProgressors in onPostExecute once the items have been placed.
        mProgressViewer.incrementProgressors();
        new AsyncTask<Void, Void, List<ImageLayoutItem>>() {
            @Override
            protected List<ImageLayoutItem> doInBackground(Void... params) {
                // Stays null if the wait for the slot is interrupted; onPostExecute then does
                // nothing.
                List<ImageLayoutItem> list = null;
                try {
                    // Block any consecutive call for up to 20 seconds; released when the items have been placed
                    mBlockingQueue.offer(1, 20, TimeUnit.SECONDS);
                    // Reading continues even if the 20-second offer timed out without getting the
                    // slot.
                    list = mDb.getItemsForImagePage(getArguments().getInt(ARG_IMAGE_PAGE_ID));
                } catch (InterruptedException e) {
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<ImageLayoutItem> items) {
                if (null != items) {
                    // Keeps the first five children of the drag area and removes every view after
                    // them. The five views from the fragment layout must therefore stay first, and
                    // overlay items are always added after them.
                    mDragArea.removeViews(5, mDragArea.getChildCount() - 5);
                    for (ImageLayoutItem item : items) {
                        // Each item is placed by its own task, so the views may appear in any
                        // order after this loop has returned.
                        placeEntity(item);
                    }
                    // Frees the single slot so a waiting or later loadViews can go on.
                    mBlockingQueue.poll();
                    mProgressViewer.decrementProgressors();
                }
            }
        }.execute();
    }

    /**
     * The margins with TOP gravity place the view at the point. The zero-length animation clears
     * any translation, which would otherwise be added to the margins. The cast requires the view
     * to carry FrameLayout.LayoutParams.
     */
    private void moveView(View v, float x, float y) {
        ViewPropertyAnimator.animate(v).setDuration(0).translationX(0).translationY(0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        p.leftMargin = (int) x;
        p.topMargin = (int) y;
        p.gravity = Gravity.TOP;
        v.setLayoutParams(p);
        mDragArea.invalidate();
    }

    /**
     * Converts stored fractions of the image view's size into a point in the drag area's pixels,
     * making up for the image view's offset inside the drag area. Example: image view at screen
     * (20, 150) with size 400x300, drag area at (0, 100), factors 0.5 and 0.5: relative 200 and
     * 150, result (20+200-0, 150+150-100) = (220, 200). Values are truncated to int.
     */
    private int[] translateToAbsoluteCoordinates(float xFactor, float yFactor) {
        int[] xy = new int[2];
        int[] imageViewLocation = new int[2];
        int[] dragAreaLocation = new int[2];
        mImageView.getLocationOnScreen(imageViewLocation);
        mDragArea.getLocationOnScreen(dragAreaLocation);
        int relativeX = (int) (mImageView.getWidth() * xFactor);
        int relativeY = (int) (mImageView.getHeight() * yFactor);
        xy[0] = imageViewLocation[0] + relativeX - dragAreaLocation[0];
        xy[1] = imageViewLocation[1] + relativeY - dragAreaLocation[1];
        return xy;
    }

    /**
     * Inverse of translateToAbsoluteCoordinates: takes a point in drag-area pixels and returns its
     * position as fractions of the image view's width and height. With the same layout, (220, 200)
     * gives (0+220-20)/400 = 0.5 and (100+200-150)/300 = 0.5. Values outside 0..1 mean the point
     * lies outside the image. With a zero width or height, float division gives Infinity or NaN
     * instead of throwing.
     */
    private float[] translateToRelativeFactors(int x, int y) {
        float[] xyFactors = new float[2];
        int[] imageViewLocation = new int[2];
        int[] dragAreaLocation = new int[2];
        mImageView.getLocationOnScreen(imageViewLocation);
        mDragArea.getLocationOnScreen(dragAreaLocation);
        int relativeX = dragAreaLocation[0] + x - imageViewLocation[0];
        int relativeY = dragAreaLocation[1] + y - imageViewLocation[1];
        xyFactors[0] = relativeX / (float) mImageView.getWidth();
        xyFactors[1] = relativeY / (float) mImageView.getHeight();
        return xyFactors;
    }

    /**
     * Starts a drag and drop operation for the item layout of the clicked view when in edit mode
     */
    @Override
    public boolean onLongClick(View v) {
        // Outside edit mode it returns false, so the long click goes on to the entity's own
        // handling.
        if (mEditMode) {
            View view = v;
            // Long clicks can come from any child of an item; this walks up to the root view with
            // id itemLayout, which carries the tags set in placeEntity.
            while (R.id.itemLayout != view.getId()) {
                if (null == view.getParent()) {
                    /** This "should" never happen but you never know! :) */
                    Log.e("soldaria", "Expected view to be part of an item layout but didn't find top view in hierarchy.");
                    return false;
                }
                try {
                    view = (View) view.getParent();
                } catch (ClassCastException e) {
                    Log.e("soldaria", "Expected view to be part of an item layout but didn't find top view in hierarchy.");
                }
            }
            // The tag string is what the drop handlers use with findViewWithTag. The type and id
            // select the database row.
            Bundle data = new Bundle();
            data.putString(TAG_IMAGE_ITEM, (String) view.getTag());
            data.putInt(TAG_ITEM_TYPE, (Integer) view.getTag(R.id.tagItemType));
            data.putInt(TAG_ITEM_ID, (Integer) view.getTag(R.id.tagItemId));

            // The drag shadow shows the item view together with the translucent dot anchored at
            // (0, 0). The item view itself stays in place until a drop moves it.
            Drawable translucentDot = getActivity().getResources().getDrawable(R.drawable.translucent_dot);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
            Log.d("soldaria", "leftMargin: " + p.leftMargin + ", topMargin: " + p.topMargin);
            mDragArea.startDrag(data, new DrawableDragShadowBuilder(view, translucentDot, new Point(0, 0)));

            return true;
        } else {
            return false;
        }
    }

    /**
     * Or not really place but fetch view and view it, connect it with the appropriate values.. what ever!
     * 
     * @param item
     */
    public void placeEntity(final ImageLayoutItem item) {
        // Inflates and sets up the entity's view on a background thread, then adds it to the drag
        // area on the main thread. It can be called from loadViews for stored items, or directly
        // after the user adds a new item.
        new AsyncTask<Void, Void, Boolean>() {
            LinearLayout.LayoutParams params = null;
            View itemLayout = null;
            int[] xy;

            @Override
            protected void onPreExecute() {
                /* View cannot be used twice so clean up after last view if any */
                View v = mDragArea.findViewWithTag(makeTag(item.getEntity().getItemTypeId(), item.getEntity().getId()));
                // Removes an earlier view for the same entity, so the tag stays unique and
                // findViewWithTag finds only one view.
                if (null != v) {
                    mDragArea.removeView(v);
                }
            }

            @Override
            protected Boolean doInBackground(Void... p) {
                boolean placed = false;
                // getActivity is used without a null check, so this task expects the fragment to
                // still be attached when it runs.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                int layoutId = item.getEntity().getItemLayoutId(prefs);
                // A layout id of 0 means the entity has no view for the current preferences;
                // nothing is added and onPostExecute skips it.
                if (0 == layoutId) {
                    placed = false;
                } else {
                    // Tags the new view three ways: a "type:id" string for lookups, and the raw
                    // type and id used by setEditModeOnEntity and the drag payload.
                    itemLayout = inflater.inflate(item.getEntity().getItemLayoutId(prefs), null);
                    itemLayout.setTag(makeTag(item.getEntity().getItemTypeId(), item.getEntity().getId()));
                    itemLayout.setTag(R.id.tagItemType, item.getEntity().getItemTypeId());
                    itemLayout.setTag(R.id.tagItemId, item.getEntity().getId());

                    // Passing this fragment gives the entity's view access to the fragment as its
                    // listener.
                    item.getEntity().setView(getActivity(), prefs, mProgressViewer, itemLayout, ImageFragment.this);

                    // The entityName child is optional in an item layout, hence the null check.
                    if (!item.isShowTitle()) {
                        View entityName = itemLayout.findViewById(R.id.entityName);
                        if (null != entityName) {
                            entityName.setVisibility(View.GONE);
                        }
                    }
                    if (item.isUseBackground()) {
                        itemLayout.setBackgroundColor(item.getBackgroundColor());
                    }

                    // Must make width and height wrap_content, else all space between item and upper left will be taken
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    itemLayout.setLayoutParams(params);
                    // Computed here from the image view's current location and size; moveView in
                    // onPostExecute applies the result.
                    xy = translateToAbsoluteCoordinates(item.getXFactor(), item.getYFactor());
                    placed = true;
                }
                return placed;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                if (ok) {
                    mDragArea.addView(itemLayout, params);
                    moveView(itemLayout, xy[0], xy[1]);
                    // Applies the current mode, so an item placed while editing can be dragged at
                    // once.
                    setEditModeOnEntity(itemLayout, mEditMode);
                }
            }

        }.execute();
    }

    @Override
    public String toString() {
        return getArguments().getString(ARG_TITLE);
    }

    @Override
    public void onRedraw() {
    }

    /**
     * Looks up the file path of a picked gallery item by querying its MediaStore DATA column and
     * reading the first row.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity's lifecycle instead of closing it here.
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        getActivity().startManagingCursor(cursor);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled; a cancelled gallery pick does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case SELECT_BACKGROUND: {
                // A null path, for example for content that has no file behind it, only shows a
                // toast and keeps the current picture.
                final String selectedImagePath = getPath(data.getData());
                if (null == selectedImagePath) {
                    Toast.makeText(getActivity(), R.string.could_not_load_image, Toast.LENGTH_SHORT).show();
                } else {
                    // Shows the loading state until loadImage's onPostExecute hides it again.
                    mNoFloorPlanLayout.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Copies the picked file into private storage, so the page keeps
                                // its picture even if the original is moved or deleted.
                                // MODE_PRIVATE overwrites the previous picture of this page.
                                FileOutputStream fos = getActivity().openFileOutput(FILE_PREFIX + getArguments().getInt(ARG_IMAGE_PAGE_ID), Context.MODE_PRIVATE);
                                Log.d("soldaria", "ImagePage " + getArguments().getInt(ARG_IMAGE_PAGE_ID) + " with title " + getArguments().getString(ARG_TITLE) + ", Image: "
                                    + selectedImagePath);
                                try {
                                    FileInputStream fis = new FileInputStream(selectedImagePath);
                                    try {
                                        byte[] buff = new byte[1024];
                                        int len;
                                        // read returns -1 at end of stream, which ends the loop.
                                        // Each pass writes only the bytes actually read, at most
                                        // 1024.
                                        while (0 < (len = fis.read(buff))) {
                                            fos.write(buff, 0, len);
                                        }
                                    } finally {
                                        fis.close();
                                    }
                                } finally {
                                    fos.close();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        // Runs even if the copy threw an exception, so loadImage shows whatever
                        // the file holds at that point.
                        @Override
                        protected void onPostExecute(Void result) {
                            loadImage();
                        }
                    }.execute();
                    Log.d("soldaria", "Chose " + selectedImagePath);
                }
            }
            break;
            }
        }
    }

    /**
     * Will only handle events if it is the current page in the view pager
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Context menu selections are offered to every fragment of the activity until one returns
        // true. Only the page currently shown by the activity acts on them.
        if (!mActivity.isFragmentActive(this)) {
            handled = false;
        } else {
            switch (item.getItemId()) {
            case R.id.menu_change_background:
                // The result comes back through onActivityResult with this request code.
                Intent getImageFromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(getImageFromGalleryIntent, SELECT_BACKGROUND);

                handled = true;
                break;
            case R.id.menu_place_device: {
                // Opens a dialog listing the devices, with options to show the name and use a
                // background. The item is added at the last touched point.
                final Dialog dialog = new Dialog(getActivity());

                dialog.setTitle(R.string.choose_device);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_place_entity);
                List<MatrixEntity> devices = new ArrayList<MatrixEntity>();
                // If the device list cannot be fetched, a toast is shown and the break leaves the
                // switch before the dialog is shown.
                try {
                    devices.addAll(TelldusLiveService.getDevices(mDb));
                } catch (StringedException e) {
                    Utils.handleExceptionToastOnMainThread(getActivity(), e);
                    handled = false;
                    break;
                }
                final Spinner spinner = (Spinner) dialog.findViewById(R.id.dialogSpinner);
                final ArrayAdapter<MatrixEntity> adapter = new ArrayAdapter<MatrixEntity>(getActivity(), android.R.layout.simple_spinner_item, devices);
                final CheckBox showName = (CheckBox) dialog.findViewById(R.id.chkShowName);
                final CheckBox useBackground = (CheckBox) dialog.findViewById(R.id.chkUseBackground);
                final Integer backgroundColor = null;
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                ((Button) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ((Button) dialog.findViewById(R.id.btnPlace)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative position means nothing is selected, for example when the list
                        // is empty. The dialog just closes.
                        if (0 > spinner.getSelectedItemPosition()) {
                            dialog.dismiss();
                        } else {
                        MatrixEntity device = adapter.getItem(spinner.getSelectedItemPosition());
                        // The new item goes where the user last touched before opening the context
                        // menu.
                        float[] xyFactors = translateToRelativeFactors(mTouchPoint.x, mTouchPoint.y);
                        ImageLayoutItem item = new ImageLayoutItem(device, xyFactors[0], xyFactors[1], showName.isChecked(), useBackground.isChecked(), backgroundColor);
                        // The view is only placed if the database accepted the new row, so the
                        // screen and the stored layout stay in step.
                        if (mDb.addEntityToImageLayout(getArguments().getInt(ARG_IMAGE_PAGE_ID), item)) {
                            placeEntity(item);
                        }
                        dialog.dismiss();
                        }
                    }
                });
                dialog.show();
                handled = true;
                break;
            }
            case R.id.menu_place_sensor: {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle(R.string.choose_sensor);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_place_entity);
                Collection<MatrixEntity> sensors = null;
                try {
                    sensors = TelldusLiveService.getSensors();
                } catch (StringedException e) {
                    Utils.handleExceptionToastOnMainThread(getActivity(), e);
                    handled = false;
                    break;
                }
                // Same flow as the device dialog, but over a Collection of sensors, which is first
                // copied to an array for the adapter.
                final MatrixEntity[] sensorArray = sensors.toArray(new MatrixEntity[sensors.size()]);
                final Spinner spinner = (Spinner) dialog.findViewById(R.id.dialogSpinner);
                final ArrayAdapter<MatrixEntity> adapter = new ArrayAdapter<MatrixEntity>(getActivity(), android.R.layout.simple_spinner_item, sensorArray);
                final CheckBox showName = (CheckBox) dialog.findViewById(R.id.chkShowName);
                final CheckBox useBackground = (CheckBox) dialog.findViewById(R.id.chkUseBackground);
                final Integer backgroundColor = null;
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                ((Button) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ((Button) dialog.findViewById(R.id.btnPlace)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (0 > spinner.getSelectedItemPosition()) {
                            dialog.dismiss();
                            return;
                        }
                        MatrixEntity sensor = adapter.getItem(spinner.getSelectedItemPosition());
                        float[] xyFactors = translateToRelativeFactors(mTouchPoint.x, mTouchPoint.y);
                        ImageLayoutItem item = new ImageLayoutItem(sensor, xyFactors[0], xyFactors[1], showName.isChecked(), useBackground.isChecked(), backgroundColor);
                        if (mDb.addEntityToImageLayout(getArguments().getInt(ARG_IMAGE_PAGE_ID), item)) {
                            placeEntity(item);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                handled = true;
                break;
            }
            default:
                // Other menu entries are handed to ContextMenuHandler, which decides whether they
                // are handled.
                handled = ContextMenuHandler.onContextItemSelected(item, getSherlockActivity(), mProgressViewer, mDb);
            }
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuItem enable = menu.findItem(R.id.pageEditModeEnable);
        com.actionbarsherlock.view.MenuItem disable = menu.findItem(R.id.pageEditModeDisable);

        // Only one of the two toggles is visible, always the one that switches away from the
        // current mode.
        if (mEditMode) {
            enable.setVisible(false);
            disable.setVisible(true);
        } else {
            enable.setVisible(true);
            disable.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.pageEditModeEnable:
            // Only children that carry both item tags are entity views; the layout's own views
            // lack those tags and are skipped.
            for (int i = 0; i < mDragArea.getChildCount(); i++) {
                View child = mDragArea.getChildAt(i);
                if (null != child.getTag(R.id.tagItemId) && null != child.getTag(R.id.tagItemType)) {
                    setEditModeOnEntity(child, true);
                }
            }
            mEditMode = true;
            // The foreground drawable marks the whole drag area as being in edit mode.
            mDragArea.setForeground(getActivity().getResources().getDrawable(R.drawable.edit_mode_drawable));
            Log.d("soldaria", "Entering edit mode");
            // Calls onPrepareOptionsMenu again so the enable and disable toggles swap.
            mActivity.invalidateOptionsMenu();
            break;
        case R.id.pageEditModeDisable:
            for (int i = 0; i < mDragArea.getChildCount(); i++) {
                View child = mDragArea.getChildAt(i);
                if (null != child.getTag(R.id.tagItemId) && null != child.getTag(R.id.tagItemType)) {
                    setEditModeOnEntity(child, false);
                }
            }
            mEditMode = false;
            mDragArea.setForeground(null);
            Log.d("soldaria", "Exiting edit mode");
            mActivity.invalidateOptionsMenu();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Will only target the correct item type and enable or disable long click listeners
     * @param view
     * @param editMode - true will enable and false will disable listeners
     * @return true if entity was supported, and false otherwise
     */
    private boolean setEditModeOnEntity(View view, boolean editMode) {
        boolean handled;
        // The view must carry an Integer item-type tag: unboxing a missing tag throws
        // NullPointerException. Callers guarantee it by checking the tag or by having set it in
        // placeEntity.
        switch ((Integer) view.getTag(R.id.tagItemType)) {
        case R.id.device:
            try {
                // Device and sensor lookups can throw StringedException, which becomes a toast and
                // a false result. Group and scenario lookups are read through mDb and are not
                // caught here.
                Device device = TelldusLiveService.getDevice((Integer) view.getTag(R.id.tagItemId));
                if (editMode) {
                    // Registers this fragment as the long-click listener, so onLongClick can start
                    // a drag of the item.
                    device.setLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), this, view);
                } else {
                    device.removeLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), view);
                }
                handled = true;
            } catch (StringedException e) {
                Utils.handleExceptionToastOnMainThread(getActivity(), e);
                handled = false;
            }
            break;
        case R.id.group: {
            Group group = TelldusLiveService.getGroup(mDb, (Integer) view.getTag(R.id.tagItemId));
            if (editMode) {
                group.setLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), this, view);
            } else {
                group.removeLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), view);
            }
            handled = true;
            break;
        }
        case R.id.item_type_sensor: {
            try {
                Sensor sensor = TelldusLiveService.getSensor((Integer) view.getTag(R.id.tagItemId));
                if (editMode) {
                    sensor.setLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), this, view);
                } else {
                    sensor.removeLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), view);
                }
                handled = true;
            } catch (StringedException e) {
                Utils.handleExceptionToastOnMainThread(getActivity(), e);
                handled = false;
            }
            break;
        }
        case R.id.item_type_scenario: {
            Scenario scenario = TelldusLiveService.getScenario(mDb, (Integer) view.getTag(R.id.tagItemId));
            if (editMode) {
                scenario.setLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), this, view);
            } else {
                scenario.removeLongClickListener(PreferenceManager.getDefaultSharedPreferences(getActivity()), view);
            }
            handled = true;
            break;
        }
        // Unknown item types are left alone and reported as unsupported.
        default:
            /** Entity type is not supported */
            handled = false;
            break;
        }
        return handled;
    }

    @Override
    public void onSensorAdded(Sensor sensor) {
        /* Nothing needs to be done here since sensor isn't in the image layout yet */
    }

    @Override
    public void onSensorUpdated(Sensor sensor) {
        onEntityUpdated(sensor);
    }

    @Override
    public void onSensorRemoved(Sensor sensor) {
        onEntityRemoved(sensor.getItemTypeId(), sensor.getId());
    }

    @Override
    public void onAllSensors(Collection<MatrixEntity> sensors) {
        // Only entities that have a view on this page are changed; onEntityUpdated ignores the
        // rest.
        for (MatrixEntity entity : sensors) {
            onEntityUpdated(entity);
        }
    }

    @Override
    public void onDeviceAdded(Device device) {
        /* Nothing needs to be done here since device isn't in the image layout yet */
    }

    @Override
    public void onDeviceUpdated(Device device) {
        onEntityUpdated(device);
    }

    @Override
    public void onDeviceRemoved(Device device) {
        onEntityRemoved(device.getItemTypeId(), device.getId());
    }

    @Override
    public void onAllDevices(Collection<MatrixEntity> devices) {
        for (MatrixEntity entity : devices) {
            onEntityUpdated(entity);
        }
    }

    @Override
    public void onGroupUpdated(Group group) {
        onEntityUpdated(group);
    }

    @Override
    public void onGroupRemoved(int groupId) {
        onEntityRemoved(R.id.group, groupId);
    }

    /**
     * When a group, device or sensor is update, these fields should be updated in the corresponding view also
     * @param entity
     */
    private void onEntityUpdated(final MatrixEntity entity) {
        // Null before onCreateView, since the listener is registered in onAttach.
        if (null != mDragArea) {
            final View v = mDragArea.findViewWithTag(makeTag(entity.getItemTypeId(), entity.getId()));
            if (null != v) {
                // Posting moves the view work onto the Handler's thread, the one that created the
                // view.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached between posting and running, so
                        // there is then no activity to build the view with.
                        if (null != getActivity()) {
                            entity.setView(getActivity(), PreferenceManager.getDefaultSharedPreferences(getActivity()), mProgressViewer, v);
                        }
                    }
                });
            }
        }
    }

    /**
     * Need to remove the entity properly if a group, sensor or device has been removed
     * 
     * @param itemTypeId
     * @param entityId
     */
    private void onEntityRemoved(final int itemTypeId, final int entityId) {
        if (null != mDragArea) {
            final View v = mDragArea.findViewWithTag(makeTag(itemTypeId, entityId));
            if (null != v) {
                // Removes both the view and the stored row, so the item does not come back on the
                // next loadViews.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDragArea.removeView(v);
                        mDb.removeEntityFromImageLayout(getArguments().getInt(ARG_IMAGE_PAGE_ID), itemTypeId, entityId);
                    }
                });
            }
        }
    }

    /**
     * Builds the tag that identifies the view of an entity in the image layout from its type and id
     * 
     * @param itemTypeId
     * @param itemId
     * @return the tag
     */
    private static String makeTag(int itemTypeId, int itemId) {
        // For item type 5 and entity id 12 the tag is "5:12". Type and id together keep tags
        // unique across entity kinds that share ids.
        return itemTypeId + ":" + itemId;
    }

    @Override
    public void onScenarioUpdated(Scenario scenario) {
        onEntityUpdated(scenario);
    }

    @Override
    public void onScenarioRemoved(int scenarioId) {
        onEntityRemoved(R.id.item_type_scenario, scenarioId);
    }

}
