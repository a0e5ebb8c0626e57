/*
 * Shows the images in AppState.images as full-screen pages and keeps a remote media session in
 * step with the page shown. setupPager builds a ViewPager whose pages are zoomable TouchImageViews
 * filled with Glide bitmaps, scaled down by computeScaledSize. Selecting a page waits 200 ms on
 * playHandler, so only the last page of a quick run of swipes reaches playPosition and
 * startMedia2. The rotate buttons turn a separate copy of the shown image, held in currentBitmap,
 * and report the turn to RemoteControl. Zoom changes go out as sensor data, and messages from
 * MessageDispatcher either set the zoom or end the activity and wake threads waiting on shared
 * lock objects.
 */
package com.quatetor.mobile.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.gyf.immersionbar.ImmersionBar;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.AppState;
import com.torsavel.mobile.component.photo.TouchImageView;
import com.quatetor.mobile.util.AndroidUtils;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.common.ConfirmWaiter;
import app.bus.RemoteControl;

/**
 * Implements the TouchImageView listener so that zoom changes on the shown page reach
 * onZoomStateChanged through setupImageView.
 */
public class PhotoPlayActivity extends BaseActivity implements TouchImageView.OnTouchImageViewListener {
    
    /**
     * TAG定义
     */
    private static final String logTag = PhotoPlayActivity.class.getSimpleName();
    
    private ViewPager viewPager;

    private ImageView backButton;
    private ImageView rotateLeftButton;
    private ImageView rotateRightButton;
    
    /**
     * The page ViewPager last reported as primary, or null before the first layout; the rotate
     * buttons and remote zoom act on it.
     */
    private TouchImageView currentImageView;
    /**
     * Unrotated bitmap of the shown image, used as the rotation source; null while a newly
     * selected page's copy is still loading, which keeps the rotate buttons idle.
     */
    private Bitmap currentBitmap = null;
    /**
     * Total turn in degrees since the page was shown, changed in steps of 90 with no wrap, so it
     * can reach -180 or 270.
     */
    private  int rotation = 0;

    /**
     * Fills scaledSize with a width and height that fit inside 2160 by 3840 and keep the aspect
     * ratio; it reads only the file header because inJustDecodeBounds makes decodeFile return no
     * pixels. scaledSize must have at least two entries.
     */
    public static void computeScaledSize(String imgPath, int[] scaledSize){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);  
        int realWidth = opts.outWidth;
        int realHeight= opts.outHeight;
        
        int maxWidth = 2160;
        int maxHeight = 3840;
        
        if(realWidth > maxWidth || realHeight > maxHeight){
            // The larger ratio wins so both sides fit: a 3840 by 2160 image gives ratios 1.78 and
            // 0.56, so it divides by 1.78 and yields 2160 by 1215; the int cast truncates, so no
            // side ends up above its limit.
            float scaleRatio = Math.max((float)realWidth/maxWidth, (float)realHeight/maxHeight); // 缩小比例
            scaledSize[0] = (int)(realWidth/scaleRatio);
            scaledSize[1] = (int)(realHeight/scaleRatio);
        }else{
          scaledSize[0] = realWidth;
          scaledSize[1] = realHeight;
        }
    }
    
    /**
     * Called only when a page first becomes primary, so the zoom starts reset and zoom reports
     * come back to this activity.
     */
    private void setupImageView(TouchImageView imageView) {
        if (imageView != null) {
            imageView.resetZoom();
            imageView.setEnableSuperMin(true);
            imageView.setOnTouchImageViewListener(this);
        }
    }

    /**
     * Builds the pager for AppState.images and opens it on clickedPosition; viewPager must already
     * be bound.
     */
    private void setupPager(ViewPager jViewPager, int clickedPosition) {
        int[] scaledSize = new int[2];
        // Loads the first page's rotation copy here because the page listener is attached only
        // after setCurrentItem, so onPageSelected does not run for the opening page.
        computeScaledSize(AppState.images.get(clickedPosition).path, scaledSize);
        Glide.with(PhotoPlayActivity.this)
                .asBitmap().load(AppState.images.get(clickedPosition).path).override(scaledSize[0], scaledSize[1]).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable  Transition<? super Bitmap> transition) {
                currentBitmap = resource;
            }
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
        
        jViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return AppState.images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a new view that also serves as the key object, which
                // isViewFromObject relies on.
                final TouchImageView current = new TouchImageView(PhotoPlayActivity.this);
                container.addView(current);
                Log.d(logTag, "instantiateItem --- " + position + ", imagePath = " + AppState.images.get(position).path);
                
                // 设置Glide加载的图片的大小
                // 先获取图片的大小
                int[] scaledSize = new int[2];
                // Every page is decoded at the capped size, and skipMemoryCache keeps these page
                // bitmaps out of Glide's memory cache.
                computeScaledSize(AppState.images.get(position).path, scaledSize);
                // 加载缩小后的图片
                Glide.with(PhotoPlayActivity.this)
                        .asBitmap().skipMemoryCache(true).load(AppState.images.get(position).path)
                    .override(scaledSize[0], scaledSize[1]).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable  Transition<? super Bitmap> transition) {
                    current.setImageBitmap(resource);
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
                
                return current;
            }
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Resets the zoom before the view leaves the container.
                TouchImageView current = (TouchImageView) object;
                if (current != null) {
                    current.resetZoom();
                }
                container.removeView(current);
            }

            @Override
            public boolean isViewFromObject(View v, Object o) {
                // Pages are keyed by their own view, so a match is plain identity.
                return v == o;
            }

            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                // Keeps currentImageView pointing at the shown page, which the rotate buttons,
                // remote zoom messages and zoom reports all act on.
                // ViewPager calls this on every layout pass: only a newly shown page is reset, so a
                // zoom survives the relayout that the page's image load causes. A new page starts
                // unturned.
                prePosition = position;
                if (currentImageView != object) {
                    currentImageView = ((TouchImageView) object);
                    setupImageView(currentImageView);
                    rotation = 0;
                }
            }
        });
        // Must run before the listener is set, so opening on clickedPosition does not schedule a
        // second playback; onCreate starts that one itself.
        jViewPager.setCurrentItem(clickedPosition);
        jViewPager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Class of pager changing listener.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (positionOffset > 0) {
            } else if (positionOffset == 0) {
            }
        }

        /**
         * Warns on too fast swipes and schedules playback of the selected page.
         *
         * @param position
         */
        @Override
        public void onPageSelected(int position) {
            // The gap is measured from lastPlayTime, which advances only on a slow enough
            // selection: with selections at 0, 150 and 300 ms after it, 150 shows the warning and
            // leaves lastPlayTime alone, and 300 passes and becomes the new mark.
            long tempPlayTime = System.currentTimeMillis();
            if ((tempPlayTime - lastPlayTime) < 200) { // 滑动太快了
                Log.e("photo_debug", "滑动太快了, (tempPlayTime - lastPlayTime)=" + (tempPlayTime - lastPlayTime));
                AndroidUtils.showToast(PhotoPlayActivity.this, R.string.slide_too_fast);
            } else {
                lastPlayTime = tempPlayTime;
            }
            
            Message message = Message.obtain();
            message.what = WHAT_READY_TO_PLAY;
            message.arg1 = position;
            // Dropping any pending message before queuing a new one means only a page that stays
            // selected for 200 ms is played.
            playHandler.removeMessages(WHAT_READY_TO_PLAY);
            playHandler.sendMessageDelayed(message, 200);
            
            // 重新加载当前页的图片，供旋转使用
            currentBitmap = null;
            int[] scaledSize = new int[2];
            computeScaledSize(AppState.images.get(position).path, scaledSize);
            Glide.with(PhotoPlayActivity.this)
                    .asBitmap().load(AppState.images.get(position).path).override(scaledSize[0], scaledSize[1]).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable  Transition<? super Bitmap> transition) {
                    // A load can finish after the user has swiped on; the check keeps a stale
                    // bitmap out of currentBitmap.
                    if (viewPager.getCurrentItem() == position) {
                        currentBitmap = resource;
                    }
                }
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
            
        }
        
    }
    
    /**
     * Message code shared by onPageSelected, playHandler and the calls that cancel pending
     * playback.
     */
    final private int WHAT_READY_TO_PLAY = 100;
    /**
     * Runs on playHandler once the 200 ms wait ends; it records the position and starts remote
     * media for the page only when playType is 0, or shows a toast when the page has no path.
     */
    private void playPosition(int position) {
        Log.e("photo_debug", "onPageSelected() position=" + position);
        tempPosition = position;
        selectedFlag = 0;
        Log.e("photo_debug", "onPageSelected() ok position=" + position);
        String path = AppState.images.get(position).path;
        if (path != null) {
            String title = AppState.images.get(position).displayName;
            prePosition = position;
            if (playType == 0) {
                RemoteControl.getInstance().startMedia2(3, path);
            }
        } else {
            this.showToastResource(R.string.photo_illegal);
        }
    }
    
    /**
     * Sends the scroll position and zoom of the shown page to RemoteControl; the receiving side of
     * message 4108 reads the same three values.
     */
    @Override
    public void onZoomStateChanged() {
        if (currentImageView != null) {
            float cur = currentImageView.getCurrentZoom();
            float percentX = currentImageView.getScrollPosition().x;
            float percentY = currentImageView.getScrollPosition().y;
            RemoteControl.getInstance().sendSensorData(percentX, percentY, cur);
        }
    }

    /**
     * member variable defintion.
     */
    private String currentPath = null;
    /**
     * From the play_type extra; 0 lets page changes start remote media.
     */
    private int playType = 0;
    /**
     * From the photo_index extra, defaulting to 0; it must be a valid index into AppState.images.
     */
    private int clickedPosition = 0;
    /**
     * Set by setPrimaryItem and playPosition; read only in a log line.
     */
    private int prePosition = 0;
    /**
     * Set by playPosition and read only in a log line.
     */
    private int tempPosition = 0;
    private int selectedFlag = 0;
    /**
     * Time of the last selection that was not flagged as too fast; starts at 0, so the first
     * selection always passes.
     */
    private long lastPlayTime = 0l;
    
    /**
     * bindViews must come before setupPager because it assigns viewPager. The clicked image is
     * sent to startMedia2 here directly, since no page selection event fires for it, and the
     * callback registered at the end is removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.black).statusBarAlpha(0.3f).barAlpha(0.3f).statusBarDarkFont(true).autoDarkModeEnable(true).autoStatusBarDarkModeEnable(true, 0.2f).fitsSystemWindows(true).statusBarColorTransform(R.color.black)
            .init();
        setContentView(R.layout.activity_photo_play);
        bindViews();

        /**
         * Read the clicked position and the play type from the intent.
         */
        clickedPosition = getIntent().getIntExtra("photo_index", 0);
        playType = getIntent().getIntExtra("play_type", 0);
        currentPath = AppState.images.get(clickedPosition).path;
        setupPager(viewPager, clickedPosition);
        Log.e(logTag, "PhotoPlayActivity.onCreate() clicked_position=" + clickedPosition + ", path=" + currentPath);
        if (currentPath != null && playType == 0) {
            RemoteControl.getInstance().startMedia2(3, currentPath);
        }
        
        
        /**
         * register Message receiver with Caller Tag.
         */
        MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageCallback);
    }
    
    /**
     * Created with no looper argument, so it handles messages on the thread that builds the
     * activity; it only turns the delayed message into a playPosition call.
     */
    Handler playHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHAT_READY_TO_PLAY) {
                Log.e("photo_debug", "deal WHAT_READY_TO_PLAY, postion=" + msg.arg1);
                playPosition(msg.arg1);
            }
        }
    };
    
    /**
     * Looks up the header views and wires the back button and both rotate buttons.
     */
    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        backButton = (ImageView) findViewById(R.id.iv_back);
        rotateLeftButton = (ImageView) findViewById(R.id.rotate_left);
        rotateRightButton = (ImageView) findViewById(R.id.rotate_right);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoPlayActivity.this.onBackPressed();
            }
        });
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click turns the unrotated currentBitmap by the whole running total, not the
                // last rotated result: two right clicks give rotation 180, and one createBitmap
                // call turns the source by 180. The zoom is reset first so the new bitmap starts
                // unzoomed.
                if (currentImageView != null && currentBitmap != null) {
                    currentImageView.resetZoom();
                    rotation = rotation - 90;
                    Matrix mat = new Matrix();
                    mat.setRotate(rotation);
                    int bmpWidth = currentBitmap.getWidth();
                    int bmpHeight = currentBitmap.getHeight();
                    Bitmap rotatedBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, bmpWidth, bmpHeight, mat, true);
                    currentImageView.setImageBitmap(rotatedBitmap);
                    // Sends the running total, which can be negative or beyond 270, as is.
                    RemoteControl.getInstance().setPhotoRotation(rotation);
                }
            }
        });
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the left button with +90 per click; rotation returns to 0 when another
                // page becomes primary.
                if (currentImageView != null && currentBitmap != null) {
                    currentImageView.resetZoom();
                    rotation = rotation + 90;
                    Matrix mat = new Matrix();
                    mat.setRotate(rotation);
                    int bmpWidth = currentBitmap.getWidth();
                    int bmpHeight = currentBitmap.getHeight();
                    Bitmap rotatedBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, bmpWidth, bmpHeight, mat, true);
                    currentImageView.setImageBitmap(rotatedBitmap);
                    RemoteControl.getInstance().setPhotoRotation(rotation);
                }
            }
        });
    }

    /**
     * Stop playing view when back pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels a selection still in its 200 ms wait so it cannot start media after this screen
        // has closed; stopMedia2 then ends the remote session.
        playHandler.removeMessages(WHAT_READY_TO_PLAY);
        Log.e("photo_debug", "onBackPressed() call stopMedia()");
        AppState.isForeground = true;
        RemoteControl.getInstance().stopMedia2();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int currentOrientation = getResources().getConfiguration().orientation;

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles messages dispatched to this activity.
     */
    ActivityHandler messageCallback = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int uid) {
            // Messages are told apart by uid, not by msg.what.
            super.dispatchMessage(msg, uid);
            switch (uid) {
                // The case the log labels REQUEST_TIMEOUT: stops remote media only when
                // getMirrorStatus2 reports 4 or 10, drops pending playback and finishes. It then
                // sets StatusHolder's level to 1 and wakes one thread waiting on it; notify needs
                // the monitor, which the synchronized block provides.
                case 4098:
                    Log.e("photo_debug", logTag + " handleMessages() case What.REQUEST_TIMEOUT");
                    showToastResource(R.string.per_timeout);
                    int mirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
                    if (mirrorStatus == 4 || mirrorStatus == 10) {
                        RemoteControl.getInstance().stopMedia2();
                    }
                    playHandler.removeMessages(WHAT_READY_TO_PLAY);
                    PhotoPlayActivity.this.finish();

                    synchronized (StatusHolder.getInstance()) {
                        Log.e(logTag, logTag + " handleMessages() case What.REQUEST_TIMEOUT");
                        StatusHolder.getInstance().setLevel(1);
                        StatusHolder.getInstance().notify();
                    }
                    break;
                // The case logged as STOP_PHOTO does the same shutdown as the timeout case but
                // shows a different toast and wakes no waiting thread.
                case 4118:
                    Log.e("photo_debug", logTag + " handleMessages() case What.STOP_PHOTO");
                    showToastResource(R.string.per_reject);

                    int mirrorStatus1 = RemoteControl.getInstance().getMirrorStatus2();
                    if (mirrorStatus1 == 4 || mirrorStatus1 == 10) {
                        RemoteControl.getInstance().stopMedia2();
                    }
                    playHandler.removeMessages(WHAT_READY_TO_PLAY);
                    PhotoPlayActivity.this.finish();
                    break;
                // Finishes the activity, sets ConfirmWaiter to 1 and wakes one waiting thread;
                // arg1 values 5 and 6 each pick an explanatory message, and other values show
                // none.
                case 4298:
                    Log.e("photo_debug", logTag + " handleMessages() case What.STOP_MOVIE");
                    playHandler.removeMessages(WHAT_READY_TO_PLAY);
                    PhotoPlayActivity.this.finish();

                    synchronized (ConfirmWaiter.getInstance()) {
                        Log.e(logTag, logTag + " handleMessages() case What.START_MOVIE");
                        ConfirmWaiter.getInstance().setValue(1);
                        ConfirmWaiter.getInstance().notify();
                    }
                    if (msg.arg1 == 5) {
                        showMessage(getString(R.string.lockmode_playing));
                    } else if (msg.arg1 == 6) {
                        showMessage(getString(R.string.masterpapa_playing));
                    }
                    break;
                // Only releases a thread waiting on ConfirmWaiter, using the same handoff as the
                // case above.
                case 4297:
                    Log.e("photo_debug", logTag + " handleMessages() case What.START_MOVIE"
                            + ", prePosition=" + prePosition + "; tempPosition=" + tempPosition);
                    synchronized (ConfirmWaiter.getInstance()) {
                        Log.e(logTag, logTag + " handleMessages() case What.START_MOVIE");
                        ConfirmWaiter.getInstance().setValue(1);
                        ConfirmWaiter.getInstance().notify();
                    }
                    break;
                case 4301:
                    showToastResource(R.string.video_name_too_long);
                    break;
                case 4108:
                    // msg.obj must be a float[] of at least three entries: [0] and [1] are the
                    // position and [2] is the zoom, the same order onZoomStateChanged sends.
                    float[] params = (float[]) msg.obj;
                    // The page may not be set yet, so the zoom is applied only when a shown page
                    // exists.
                    if (currentImageView != null) {
                        currentImageView.setZoom(params[2], params[0], params[1]);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no dispatched message reaches a destroyed
        // activity.
        MessageDispatcher.getInstance().unregister(messageCallback);
        Log.e(logTag, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(logTag, "onPause");
        // Stores true when this screen pauses; onResume stores false.
        AppState.isForeground = true;
    }

    @Override
    protected void onResume() {
        // Set to false before super.onResume runs, so it is already in place when the lock below
        // is released.
        AppState.isForeground = false;
        Log.e(logTag, "PhotoPlayActivity.onResume() enter.");
        super.onResume();

        // Each resume sets ConfirmWaiter to 1 and wakes one waiting thread, the same handoff the
        // dispatcher cases use.
        synchronized (ConfirmWaiter.getInstance()) {
            Log.e(logTag, "PhotoPlayActivity.onResume() release PlayLockObject");
            ConfirmWaiter.getInstance().setValue(1);
            ConfirmWaiter.getInstance().notify();
        }
        Log.e(logTag, "PhotoPlayActivity.onResume() exit.");
    }

    @Override
    protected void onStop() {
        Log.e(logTag, "onStop");
        super.onStop();
    }
}
