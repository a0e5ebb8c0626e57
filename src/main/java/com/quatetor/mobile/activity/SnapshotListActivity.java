/*
 * Shows the photos of one album from a directory passed in the intent, as a list grouped by day.
 * onCreate binds the views, registers messageHandler with MessageDispatcher and checks media
 * permission. When permission is held, MediaLibraryLoader fills albumMap, and a dispatcher message
 * with code 4398 then sets the title and builds list mode through showViewMode. Building a mode
 * converts the album's photos into ConnectionConfig rows and copies the album into
 * AppState.images. A photo tap is debounced and opens PhotoPlayActivity at that photo's index.
 */
package com.quatetor.mobile.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetor.mobile.adapter.VideoListAdapter;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.Permissions;
import com.quatetor.mobile.component.StickyListView;
import com.quatetor.mobile.util.MediaLibraryLoader;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.ConnectionConfig;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import pub.devrel.easypermissions.EasyPermissions;

public class SnapshotListActivity extends BaseActivity
        implements VideoListAdapter.VideoItemListener, View.OnClickListener {

    /**
     * Rows for grid mode: one per photo, all with flag 0.
     */
    private List<ConnectionConfig> gridItems = new ArrayList<ConnectionConfig>();
    /**
     * Rows for list mode: day headers mixed in with photo rows.
     */
    private List<ConnectionConfig> listItems = new ArrayList<ConnectionConfig>();
    private VideoListAdapter gridAdapter;
    private VideoListAdapter listAdapter;

    private ImageView backButton;
    private ImageView modeToggleButton;
    private TextView titleView;
    private TextView retryButton;
    private GridView photoGridView;
    private StickyListView stickyListView;
    private LinearLayout emptyView;
    private LinearLayout listEmptyView;
    private TextView emptyHintView;
    private LinearLayout chartLayout;
    private String albumName;
    /**
     * Filled by MediaLibraryLoader and keyed by album name. The entry for albumName must exist
     * before any view-mode or title code runs.
     */
    LinkedHashMap<String, MediaLibrary> albumMap = new LinkedHashMap<String, MediaLibrary>();
    /**
     * Used only as a set of dates that already have a header while list rows are built.
     */
    LinkedHashMap<String, String> dateHeaderMap = new LinkedHashMap<String, String>();

    /**
     * Holds a drawable id as the mode marker. The grid icon means list mode is showing, and the
     * toggle then switches to grid.
     */
    private int viewMode;
    /**
     * Photo index passed to the player as photo_index.
     */
    private int selectedPhotoIndex;
    private String lastAlbumName;
    private SimpleDateFormat dateFormat;
    String dirPath = "";
    int itemCount = 0;

    private Handler handler = null;
    /**
     * Set by verifyStoragePermissions; checkPhotosAvailable shows the empty view while it is
     * false.
     */
    private boolean storageGranted;

    /**
     * Wall-clock time of the last photo tap that was accepted, used for the one-second debounce.
     */
    private long lastItemClickTime = 0;
    private long currentClickTime = 0;

    /**
     * Mode 0 shows the grid and mode 1 the sticky list. Nothing is built when permission is
     * missing or the album is empty.
     */
    private void showViewMode(int mode){
        if (!checkPhotosAvailable()) {
            return;
        }

        if (mode == 0) {
            // chart
            chartLayout.setVisibility(View.VISIBLE);
            stickyListView.setVisibility(View.GONE);

            if (gridAdapter != null && albumName.equals(lastAlbumName)){
                return;
            }

            gridItems.clear();

            // The album entry's count is used as the item count, so it must not exceed
            // albums.size().
            int count = albumMap.get(albumName).count;

            // Reads the first count photos of the album in stored order.
            for (int i = 0; i < count; i++) {
                MediaLibrary.Album album = albumMap.get(albumName).albums.get(i);
                ConnectionConfig info = new ConnectionConfig(0, null);
                info.setImage(album, album.size, 0);
                gridItems.add(info);
            }
            // The first build creates the adapter and copies the album to the shared list. Later
            // builds only pass the new rows to the adapter.
            if (gridAdapter == null) {
                gridAdapter = new VideoListAdapter(this, gridItems, R.layout.item_photo_chart);
                gridAdapter.setViewType(0);
                gridAdapter.setListener(this);
                photoGridView.setAdapter(gridAdapter);
                copyAlbumToShared(albumName);
            } else {
                gridAdapter.setVideos(gridItems);
            }
        } else if (mode == 1) {
            // list
            chartLayout.setVisibility(View.GONE);
            stickyListView.setVisibility(View.VISIBLE);

            if (listAdapter != null && albumName.equals(lastAlbumName)){
                return;
            }
            // The photo viewer indexes the shared page list, so it holds this album in list mode too.
            copyAlbumToShared(albumName);

            // Each day gets a header row (type 1) before its first photo. A photo carries flag 1
            // when it is the last of its day, else 0. index is a running index over photos only,
            // with headers excluded. For dates A, A, B this gives: header A, photo 0 (flag 0),
            // photo 1 (flag 1), header B, photo 2 (flag 1).
            dateHeaderMap.clear();
            listItems.clear();

            int count = albumMap.get(albumName).count;
            int index = 0;
            for (int i = 0; i < count; i++) {
                MediaLibrary.Album a = albumMap.get(albumName).albums.get(i);
                String date = dateFormat.format(a.dateAdded);
                // The header check covers every date seen so far, so dates A, B, A give only
                // headers A and B. The third photo, though on day A, sits under header B.
                if (!dateHeaderMap.containsKey(date)) {
                    dateHeaderMap.put(date, date);
                    listItems.add(new ConnectionConfig(1, date));
                }

                // The last photo always gets flag 1. Any other photo gets 1 only when the next
                // photo's formatted date differs.
                if (i == count - 1) {
                    // last
                    ConnectionConfig info = new ConnectionConfig(0, null);
                    info.setImage(a, a.size, 1);
                    info.index = index++;
                    listItems.add(info);
                } else {
                    MediaLibrary.Album b = albumMap.get(albumName).albums.get(i + 1);
                    if (date.equals(dateFormat.format(b.dateAdded))) {
                        ConnectionConfig info = new ConnectionConfig(0, null);
                        info.setImage(a, a.size, 0);
                        info.index = index++;
                        listItems.add(info);
                    } else {
                        // next is not same day
                        ConnectionConfig info = new ConnectionConfig(0, null);
                        info.setImage(a, a.size, 1);
                        info.index = index++;
                        listItems.add(info);
                    }
                }
            }

            if(listAdapter == null) {
                listAdapter = new VideoListAdapter(this, listItems, R.layout.item_snapshot_list);
                listAdapter.setViewType(1);
                listAdapter.setListener(this);
                stickyListView.setAdapter(listAdapter);
                stickyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Logger.logError("sticky_listview_photo_list   onItemClick");
                        // A row's position counts the day headers; a photo row opens its photo
                        // index, as the row's own click does, and a header opens nothing.
                        ConnectionConfig item = (ConnectionConfig) parent.getItemAtPosition(position);
                        if (item != null && item.viewType == 0) {
                            onVideoClick(item.index);
                        }
                    }
                });
            }else{
                listAdapter.setVideos(listItems);
            }
        }
    }

    private void updateTitle() {
        // The title reads "displayName(count)" and then the list mode is built.
        titleView.setText(albumMap.get(albumName).displayName + "(" + albumMap.get(albumName).count + ")");
        showViewMode(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snapshot_list);
        // The directory the loader reads. May be null if the extra is missing.
        dirPath = getIntent().getStringExtra("dir_path");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are formatted in GMT+0, so day boundaries for the headers follow UTC, not local
        // time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        bindViews();
        setupDefaults();
        // The handler must be registered before permission is checked, because loading may post
        // its result message.
        MessageDispatcher.getInstance().register(
                MessageDispatcher.getInstance().registerCaller(2),
                messageHandler);
        // Without permission, this finishes the activity at once.
        verifyStoragePermissions();
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.title_textView);
        modeToggleButton = (ImageView) findViewById(R.id.image_change_mode);
        emptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
        listEmptyView = (LinearLayout) findViewById(R.id.list_empty_view);
        retryButton = (TextView) findViewById(R.id.list_retry);
        emptyHintView = (TextView) findViewById(R.id.empty_file_hint_view);

        // Retrying checks permission again and reloads when it is granted.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyStoragePermissions();
            }
        });
        chartLayout = (LinearLayout) findViewById(R.id.ll_photo_chart);
        photoGridView = (GridView) findViewById(R.id.photo_chart_gridView);
        stickyListView = (StickyListView) findViewById(R.id.sticky_listview_photo_list);
        stickyListView.setShadowVisible(false);
        stickyListView.setFastScrollAlwaysVisible(false);

        backButton.setOnClickListener(this);
        modeToggleButton.setOnClickListener(this);
        // The mode toggle starts hidden, so list mode is the only mode shown unless the toggle is
        // made visible.
        modeToggleButton.setVisibility(View.GONE);
    }

    /**
     * Both failure cases show the empty view and hide the retry button. Only the empty-album case
     * also shows the list-empty view with the no-photo text.
     */
    private boolean checkPhotosAvailable(){
        if (!storageGranted) {
            stickyListView.setVisibility(View.GONE);
            chartLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.GONE);
            return false;
        }else if (albumMap.get(albumName).count == 0) {
            stickyListView.setVisibility(View.GONE);
            chartLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            listEmptyView.setVisibility(View.VISIBLE);
            emptyHintView.setText(R.string.image_nophoto);
            return false;
        }
        emptyView.setVisibility(View.GONE);
        return true;
    }

    /**
     * The default album is the "all" entry, and the title shows a count of 0 until loading
     * finishes.
     */
    private void setupDefaults() {
        albumName = getText(R.string.swtch_all).toString();
        viewMode = R.drawable.icon_mode_grid;
        modeToggleButton.setImageResource(R.drawable.icon_mode_grid);
        titleView.setText(albumName + "(0)");
        chartLayout.setVisibility(View.VISIBLE);
        stickyListView.setVisibility(View.GONE);
    }

    /**
     * A tap less than 1000 ms after the last accepted one is ignored.
     */
    private void openPhotoAt(int position) {
        currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastItemClickTime < 1000) {
            return;
        }
        lastItemClickTime = currentClickTime;
        selectedPhotoIndex = position;
        startPhotoPlayActivity();
    }

    /**
     * The shared image list is cleared and refilled with this album's photos.
     */
    private void copyAlbumToShared(String name) {
        // Copies every photo in the album, which may be more than the count the rows use.
        List<MediaLibrary.Album> albums = albumMap.get(name).albums;
        AppState.images.clear();
        for (int i = 0; i < albums.size(); i++) {
            AppState.images.add(albums.get(i));
        }
    }

    /**
     * play_type 1 is passed alongside the photo index.
     */
    private void startPhotoPlayActivity() {
        Intent intent = new Intent(this, PhotoPlayActivity.class);
        intent.putExtra("photo_index", selectedPhotoIndex);
        intent.putExtra("play_type", 1);
        startActivity(intent);
    }

    /**
     * Runs the activity's side of dispatcher messages after the base handler has processed them.
     */
    ActivityHandler messageHandler = new ActivityHandler(this) {
        @Override
        public void dispatchMessage(Message msg, int code) {
            super.dispatchMessage(msg, code);
            switch (code) {
                // 4398 rebuilds the title and list mode, and 4399 shows the no-permission message
                // and the empty state.
                case 4398:
                    updateTitle();
                    break;
                case 4399:
                    showMessageResource(R.string.haveno_permission);
                    checkPhotosAvailable();
                    break;
            }
        }
    };

    @Override
    public void onVideoClick(int position) {
        openPhotoAt(position);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_back) {
            finish();
        } else if (viewId == R.id.image_change_mode) {
            // The icon is set to the mode the next tap will switch to.
            if (viewMode == R.drawable.icon_mode_list) {
                showViewMode(1);
                viewMode = R.drawable.icon_mode_grid;
                modeToggleButton.setImageResource(R.drawable.icon_mode_grid);
            } else {
                showViewMode(0);
                viewMode = R.drawable.icon_mode_list;
                modeToggleButton.setImageResource(R.drawable.icon_mode_list);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the dispatcher from delivering messages to this activity after it is
        // destroyed.
        MessageDispatcher.getInstance().unregister(messageHandler);
    }

    /**
     * Android 13 and later check the media set, older versions the storage set.
     */
    public void verifyStoragePermissions() {
        String[] permissions;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = Permissions.MEDIA_PERMISSIONS; // for android 13
        } else {
            permissions = Permissions.STORAGE_PERMISSIONS;
        }
        // This check never prompts. Missing permission just closes the screen.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            storageGranted = false;
            finish();
        } else {
            Logger.logError("We have permission so try again");
            storageGranted = true;
            // Fills albumMap for dirPath; the title and rows are built later, when message 4398
            // arrives.
            MediaLibraryLoader.loadImagesInDir(this, dirPath, albumMap);
        }
    }
}
