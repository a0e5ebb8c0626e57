/*
 * Lists the device's photos folder by folder, either as a grid or as a list grouped under day
 * headers, and opens PhotoPlayActivity when a photo is tapped. onCreate registers messageHandler
 * with MessageDispatcher and passes folderMap to MediaLibraryLoader.loadImages. Handler code 4398
 * then builds the folder popup, the title and the grid from that map. folderMap, currentFolder and
 * previousFolder are shared by every view method, and currentFolder must be a key of folderMap
 * before refreshView or checkEmpty run. AppState.images holds the current folder's albums, and
 * onVideoClick looks a tap up in it by index.
 */
package com.quatetor.mobile.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatetor.mobile.adapter.PhotoDirPopupWindow;
import com.quatetor.mobile.adapter.VideoListAdapter;
import com.quatetor.mobile.util.MediaLibraryLoader;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.component.StickyListView;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.bean.ConnectionConfig;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.StatusHolder;
import com.torsavel.mobile.component.net.WebServerManager;
import com.torsavel.mobile.utils.Logger;
import app.bus.RemoteControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * @description 图片列表
 * @className PhotosListActivity
 */
public class PhotosListActivity extends BaseActivity implements PhotoDirPopupWindow.PhotoDirListener, VideoListAdapter.VideoItemListener, View.OnClickListener {
	private final static String TAG = PhotosListActivity.class.getSimpleName();

	/**
	 * Grid adapter, created on the first grid build and refilled with setVideos after that.
	 */
	private VideoListAdapter photoAdapter;
	private ImageView backButton;
	private TextView titleTextView;
	/**
	 * Adapter for the day-grouped sticky list (view type 1), built the same way as the grid
	 * adapter.
	 */
	private VideoListAdapter videoAdapter;
	private PhotoDirPopupWindow folderPopup;
	private LinearLayout listEmptyView;
	private TextView retryButton;
	private GridView photoGridView;
	private TextView emptyFileHint;
	private LinearLayout documentEmptyView;
	private StickyListView listView;
	private ImageView modeButton;
	/**
	 * Rows for the grid, one ConnectionConfig of type 0 per photo.
	 */
	private List<ConnectionConfig> gridItems = new ArrayList<ConnectionConfig>();
	/**
	 * Rows for the list: type-1 date headers mixed with type-0 photo rows.
	 */
	private List<ConnectionConfig> listItems = new ArrayList<ConnectionConfig>();

	private SimpleDateFormat dateFormat;
	/**
	 * Keyed by folder name, because onDirSelected stores mediaLibrary.name in currentFolder.
	 * Insertion order sets the order of entries in the popup.
	 */
	LinkedHashMap<String, MediaLibrary> folderMap = new LinkedHashMap<String, MediaLibrary>();
	/**
	 * Used as a set of the day strings that already have a header during one list build.
	 */
	LinkedHashMap<String, String> dateKeys = new LinkedHashMap<String, String>();
	/**
	 * 0 is grid and 1 is list. The mode button toggles it, and onDirSelected reads it to pick
	 * which view to rebuild.
	 */
	int viewMode = 0;

	/**
	 * Position of the accepted tap, sent to PhotoPlayActivity as the "photo_index" extra.
	 */
	private int photoIndex;
	/**
	 * Assigned only in onDirSelected. Starts as null, so the first build in each mode never takes
	 * the early return.
	 */
	private String previousFolder;
	private String currentFolder;
	private String currentPath;
	/**
	 * Timestamps of the last accepted tap, used by onVideoClick to drop repeated taps.
	 */
	long lastClickTime = 0;
	private long lastPlayTime = 0;
	private long currentTime = 0;

	ActivityHandler messageHandler = new ActivityHandler(this) {
		@Override
		public void dispatchMessage(Message msg, int what) {
			super.dispatchMessage(msg, what);
			switch (what) {
				// Timeout path: stops the file server and sets the shared StatusHolder level to 1.
				// notify() wakes one thread waiting on that object, and it must run inside the
				// synchronized block or it throws IllegalMonitorStateException.
				case 4098:
					dismissLoadingDialog();
					WebServerManager.getInstance().stopFileServer(TAG + " case What.REQUEST_TIMEOUT");
					showToastResource(R.string.per_timeout);
					synchronized (StatusHolder.getInstance()) {
						Logger.logError(TAG, TAG + " handleMessages() case What.REQUEST_TIMEOUT");
						StatusHolder.getInstance().setLevel(1);
						StatusHolder.getInstance().notify();
					}
					break;
				case 4397:
					showLoadingDialog(getString(R.string.loading));
					break;
				// Loading has finished, so the popup, the title and the grid are built from
				// folderMap.
				case 4398:
					dismissLoadingDialog();
					showFolder();
					break;
				// checkEmpty shows the no-photo view when the current folder has zero entries.
				case 4399:
					showToastResource(R.string.haveno_permission);
					dismissLoadingDialog();
					checkEmpty();
					break;
				case 4297:
					// The viewer is already open (launchPlayerAt) and casts each photo itself.
					dismissLoadingDialog();
					break;
				// arg1 picks the message: 5 shows the lock-mode text and 6 the other one. Any
				// other value only closes the loading dialog.
				case 4298:
					dismissLoadingDialog();
					if (msg.arg1 == 5) {
						showMessage(getString(R.string.lockmode_playing));
					} else if (msg.arg1 == 6) {
						showMessage(getString(R.string.masterpapa_playing));
					}
					break;
				case 4229:
					showMessage(getString(R.string.lockmode_playing));
					break;
				case 4230:
					showMessage(getString(R.string.masterpapa_playing));
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Stops mirroring first when its status is 1 or 10. The extra comes from the photoIndex field,
	 * so callers set that field before calling (onVideoClick does).
	 */
	private void launchPlayerAt(int index) {
		//当前播放是播放手机的，如果已经投射或授权的那么关闭
		int currMirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
		if (1 == currMirrorStatus || 10 == currMirrorStatus) {
			RemoteControl.getInstance().stopTffMirror2();
			RemoteControl.getInstance().stopMediaProjection2();
		}
		Intent intent = new Intent(this, PhotoPlayActivity.class);
		intent.putExtra("photo_index", photoIndex);
		startActivity(intent);
	}

	/**
	 * Type 0 shows the grid and type 1 the sticky date list. An empty folder returns early with
	 * the empty view already shown. For the current folder, count is used as the photo count,
	 * so albums must hold at least that many entries.
	 */
	private void refreshView(int type) {
		// When the folder is empty, checkEmpty has already hidden both views, so nothing is built.
		if (!checkEmpty()) {
			return;
		}

		if (type == 0) {
			photoGridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			// Skips the rebuild when the adapter exists and the folder has not changed.
			// previousFolder only changes in onDirSelected, so after a folder switch each mode
			// toggle rebuilds its view again.
			if (photoAdapter != null && currentFolder.equals(previousFolder)) {
				return;
			} else {
				gridItems.clear();
				int size = folderMap.get(currentFolder).count;
				for (int i = 0; i < size; i++) {
					MediaLibrary.Album image = folderMap.get(currentFolder).albums.get(i);
					// Type 0 with no text marks a photo row. The third setImage argument is always
					// 0 here because the grid has no day grouping.
					ConnectionConfig item = new ConnectionConfig(0, null);
					item.setImage(image, image.size, 0);
					gridItems.add(item);
				}
				if (photoAdapter == null) {
					photoAdapter = new VideoListAdapter(this, gridItems, R.layout.item_photo_chart);
					photoAdapter.setViewType(0);
					photoAdapter.setListener(this);
					photoGridView.setAdapter(photoAdapter);
					// Fills AppState.images only on the first build. Later folder changes
					// refill it in onDirSelected.
					this.loadFolderPhotos(this.currentFolder);
				} else {
					photoAdapter.setVideos(gridItems);
				}
			}
		} else if (type == 1) {
			photoGridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (videoAdapter != null && currentFolder.equals(previousFolder)) {
				return;
			}
			// Cleared so headers are made fresh for the folder being shown.
			dateKeys.clear();
			listItems.clear();
			int size = folderMap.get(currentFolder).count;
			int index = 0;
			for (int i = 0; i < size; i++) {
				MediaLibrary.Album image = folderMap.get(currentFolder).albums.get(i);
				// The day string uses the resource pattern in GMT+0, so photos are grouped by UTC
				// day.
				String dateStr = dateFormat.format(image.dateAdded);
				// A day gets only its first header. If a day turns up again after another day, its
				// later photos follow the other day's rows without a new header.
				if (!dateKeys.containsKey(dateStr)) {
					dateKeys.put(dateStr, dateStr);
					listItems.add(new ConnectionConfig(1, dateStr));
				}
				// The third setImage argument is 1 for the last photo of a day and 0 otherwise.
				// index counts photos only and skips headers. Dates A, A, B give the rows header
				// A, photo 0, photo 1 (last), header B, photo 2 (last).
				if (i == (size - 1)) {
					ConnectionConfig item1 = new ConnectionConfig(0, null);
					item1.setImage(image, image.size, 1);
					item1.index = index++;
					listItems.add(item1);
				} else {
					// The next photo's day decides the flag: a different day makes this photo the
					// last of its day.
					MediaLibrary.Album nextItem = folderMap.get(currentFolder).albums.get(i + 1);
					String nextDataStr = dateFormat.format(nextItem.dateAdded);
					if (dateStr.equals(nextDataStr)) {
						ConnectionConfig item2 = new ConnectionConfig(0, null);
						item2.setImage(image, image.size, 0);
						item2.index = index++;
						listItems.add(item2);
					} else {
						ConnectionConfig item3 = new ConnectionConfig(0, null);
						item3.setImage(image, image.size, 1);
						item3.index = index++;
						listItems.add(item3);
					}
				}
			}
			if (videoAdapter == null) {
				videoAdapter = new VideoListAdapter(this, listItems, R.layout.item_video_list);
				videoAdapter.setViewType(1);
				videoAdapter.setListener(this);
				listView.setAdapter(videoAdapter);
			} else {
				videoAdapter.setVideos(listItems);
			}
		}
	}

	/**
	 * Runs on the load-finished message.
	 */
	private void showFolder() {
		createFolderPopup();
		// The title reads displayName followed by the photo count in brackets. The popup is
		// recreated on every load so it lists the current folders.
		titleTextView.setText(folderMap.get(currentFolder).displayName + "(" + folderMap.get(currentFolder).count + ")");
		refreshView(0);
	}

	/**
	 * Converts dp to pixels and truncates. For example, 22 dp at density 2.75 is 60.5, which
	 * becomes 60 px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_back);
		titleTextView = (TextView) findViewById(R.id.photo_title_textView);
		modeButton = (ImageView) findViewById(R.id.image_change_mode);
		documentEmptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);
		listEmptyView = (LinearLayout) findViewById(R.id.list_empty_view);
		retryButton = (TextView) findViewById(R.id.list_retry);
		emptyFileHint = (TextView) findViewById(R.id.empty_file_hint_view);

		// Retry hands the same folderMap to the loader again.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaLibraryLoader.loadImages(PhotosListActivity.this, folderMap);
			}
		});
		photoGridView = (GridView) findViewById(R.id.photo_gridview);

		listView = (StickyListView) findViewById(R.id.sticky_listview_photo_list);
		listView.setShadowVisible(false);
		listView.setFastScrollAlwaysVisible(false);

		backButton.setOnClickListener(this);
		titleTextView.setOnClickListener(this);
		modeButton.setOnClickListener(this);
		// setCompoundDrawables draws with the bounds already set, so the icon is given a 22 dp
		// square first.
		Drawable drawable = getResources().getDrawable(R.drawable.icon_photo_show_dir);
		drawable.setBounds(0, 0, dpToPx(22), dpToPx(22));
		titleTextView.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * Returns true when the current folder has photos. At zero it hides both views, shows the
	 * empty layout with the no-photo hint and hides the retry button.
	 */
	private boolean checkEmpty() {
		if (folderMap.get(currentFolder).count == 0) {
			listView.setVisibility(View.GONE);
			photoGridView.setVisibility(View.GONE);
			documentEmptyView.setVisibility(View.VISIBLE);
			retryButton.setVisibility(View.GONE);
			listEmptyView.setVisibility(View.VISIBLE);
			emptyFileHint.setText(R.string.image_nophoto);
			return false;
		}
		documentEmptyView.setVisibility(View.GONE);
		return true;
	}

	/**
	 * Wraps every folderMap value, in map order, into a new full-screen popup. On dismiss the
	 * window alpha goes back to fully opaque.
	 */
	private void createFolderPopup() {
		List<MediaLibrary> mediaLibraries = new ArrayList<MediaLibrary>();
		for (Map.Entry<String, MediaLibrary> entry : folderMap.entrySet()) {
			mediaLibraries.add(entry.getValue());
		}
		folderPopup = new PhotoDirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				mediaLibraries, LayoutInflater.from(this).inflate(R.layout.photo_popup, null));

		folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		folderPopup.setListener(this);
	}

	/**
	 * This string then serves as the folderMap key for later lookups. The title shows a count of 0
	 * until loading finishes.
	 */
	private void initAllFolder() {
		currentFolder = getText(R.string.swtch_all).toString();
		titleTextView.setText(currentFolder + "(0)");
		photoGridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Replaces the contents of the shared AppState.images with the folder's albums, in order.
	 * These are the entries onVideoClick indexes by tap position.
	 */
	private void loadFolderPhotos(String folder) {
		List<MediaLibrary.Album> arrayList = folderMap.get(folder).albums;
		AppState.images.clear();
		for (int i = 0; i < arrayList.size(); i++) {
			AppState.images.add(arrayList.get(i));
		}
	}
	
	/**
	 * Same as launchPlayerAt, but without stopping mirroring.
	 */
	private void launchPlayer() {
		Intent intent = new Intent(this, PhotoPlayActivity.class);
		intent.putExtra("photo_index", photoIndex);
		startActivity(intent);
	}

	@Override
	protected void onExtraDialogCommand() {
		// When pendingAction is 2, opens the viewer at the photoIndex stored by the last accepted
		// tap.
		if (AppConfig.pendingAction == 2) {
			launchPlayerAt(photoIndex);
		}
	}

	@Override
	public void onDirSelected(MediaLibrary mediaLibrary) {
		// The title updates even when the same folder is chosen again. The rebuild runs only when
		// the folder changes. The popup closes in every case.
		previousFolder = currentFolder;
		currentFolder = mediaLibrary.name;
		titleTextView.setText(mediaLibrary.displayName + "(" + mediaLibrary.count + ")");
		if (!currentFolder.equals(previousFolder)) {
			this.loadFolderPhotos(currentFolder);
			if (viewMode == 0) {
				refreshView(0);
			} else {
				refreshView(1);
			}
		}
		folderPopup.dismiss();
	}

	@Override
	public void onVideoClick(final int imageIndex) {
		//当前播放是播放手机的，如果已经投射或授权的那么关闭
		int currMirrorStatus = RemoteControl.getInstance().getMirrorStatus2();
		if (1 == currMirrorStatus ||  10 == currMirrorStatus) {
			RemoteControl.getInstance().stopTffMirror2();
			RemoteControl.getInstance().stopMediaProjection2();
			SystemClock.sleep(50);
		}
		currentTime = System.currentTimeMillis();
		long diffTime = currentTime - lastPlayTime;
		Log.e(TAG, TAG + " readyToPlay() enter. diffTime=" + diffTime);
		// Taps are dropped within 1000 ms of the last accepted play or 1500 ms of the last
		// accepted click. Both stamps move only when a tap is accepted. Example: taps at 0, 1200
		// and 1600 ms: the tap at 1200 passes the first check but fails the second, and the tap at
		// 1600 is accepted.
		if(currentTime - lastPlayTime < 1000) {
			return;
		}
		if (System.currentTimeMillis() - lastClickTime < 1500) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		photoIndex = imageIndex;
		lastPlayTime = currentTime;

		// imageIndex must address AppState.images, which holds the current folder's albums in
		// order.
		MediaLibrary.Album currentPhoto = AppState.images.get(imageIndex);
		currentPath = currentPhoto.uri;
		String fileName = currentPath.substring(7);
		// Only a result of 0 opens the viewer here. Otherwise onExtraDialogCommand can open it
		// later at the same photoIndex.
		int playMode = AppConfig.checkMirrorAuth(2);
		if (playMode == 0) {
			launchPlayerAt(imageIndex);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.iv_back) {
			finish();
		} else if (id == R.id.photo_title_textView) {
			// The popup opens only once folders exist.
			if (folderMap.size() > 0) {
				folderPopup.showAsDropDown(titleTextView, 0, 0);
			}
		} else if (id == R.id.image_change_mode) {
			// After each switch the button shows the icon of the other mode.
			if (viewMode == 0) {
				viewMode = 1;
				refreshView(1);
				modeButton.setImageResource(R.drawable.icon_mode_grid);
			} else {
				viewMode = 0;
				refreshView(0);
				modeButton.setImageResource(R.drawable.icon_mode_list);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_browser);
		// Pattern comes from resources and the time zone is fixed to GMT+0, so day headers do not
		// depend on the device zone.
		dateFormat = new SimpleDateFormat(getText(R.string.data_format_ymd).toString());
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		initViews();
		initAllFolder();
		// onDestroy unregisters this same handler.
		MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), messageHandler);
		MediaLibraryLoader.loadImages(this, folderMap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageDispatcher.getInstance().unregister(messageHandler);
	}
}
