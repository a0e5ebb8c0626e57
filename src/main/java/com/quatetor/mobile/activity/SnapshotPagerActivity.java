/*
 * Fetches a snapshot from a remote source, saves it as a JPEG in the DCIM tff_snapshot folder, and
 * lets the user browse, check and delete saved snapshots with a ViewPager and a DiscreteScrollView
 * thumbnail strip. onCreate posts loadSnapshot, and the result arrives in snapListener as a hex
 * string. That string is decoded into snapBitmap and handed to the handler as message 100, where
 * saveImage writes the file and refreshData2 polls the media library until the folder grows. Both
 * the pager and the strip read the shared AppState.images list, which resetSourceImageList2 fills
 * from photoFolders, so that list must change before either adapter is notified. The handler
 * receives dispatcher messages only between onResume and onPause.
 */
package com.quatetor.mobile.activity;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bus.BusSubscriber;
import app.bus.RemoteControl;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quatetor.mobile.adapter.SnapshotViewAdapter;
import com.quatetor.mobile.common.AppState;
import com.quatetor.mobile.common.BaseActivity;
import com.quatetor.mobile.util.MediaLibraryLoader;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.ActivityHandler;
import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.MediaLibrary;
import com.torsavel.mobile.component.net.WebServerManager;
import com.torsavel.mobile.component.photo.TouchImageView;
import com.quatetor.mobile.util.StoragePaths;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class SnapshotPagerActivity extends BaseActivity
		          implements View.OnClickListener, TouchImageView.OnTouchImageViewListener {

	public static final String TAG = SnapshotPagerActivity.class.getSimpleName();

	/**
	 * Key into photoFolders for the folder on screen; showAllImages sets it to the localized text
	 * of R.string.swtch_all, so photoFolders needs an entry under that same text for the list to
	 * fill.
	 */
	private String curFloder;

	private final static String baseDir = StoragePaths.getRootPath();

	/**
	 * On KitKat and above this is root plus DCIM/ plus tff_snapshot. It is also the photoFolders
	 * key that the refresh and delete code look up, and the path handed to SnapshotListActivity.
	 */
	private final static String snapshotDir = StoragePaths.getRootPath() +
			 ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)? Environment.DIRECTORY_DCIM + File.separator : "")
			+ "tff_snapshot";

	private ViewPager viewPager = null;

	private ImageView backImage, refreshButton, checkButton, deleteButton;

	private LinearLayout emptyView;
	private TextView emptyFileHintView;
	private LinearLayout recyclerViewBg;
	private DiscreteScrollView horizontalList;
	private SnapshotViewAdapter thumbAdapter;

	private PagerAdapter pagerAdapter;
	private TouchImageView currentImageView;

	/**
	 * Id of the snapshot last delivered to snapListener; appended to snapIds only after a
	 * successful save.
	 */
	private int snapId = 0;
	/**
	 * Incremented on each refresh tap and passed to startSnapshot; onCreate resets it to 0.
	 */
	private int refreshCount = 0;
	/**
	 * Decoded image from the last delivery, or null when the hex was null, empty or not a
	 * decodable image; saveImage reads it.
	 */
	private Bitmap snapBitmap;
	private List<Integer> snapIds;
	private String fileName = "";

	/**
	 * Folder key to MediaLibrary, filled by MediaLibraryLoader.loadImagesInDir on resume and
	 * during each refresh poll; deletePhoto edits its album lists directly.
	 */
	LinkedHashMap<String, MediaLibrary > photoFolders = new LinkedHashMap<>();

	/**
	 * Stores the result in fields and posts message 100, so saving and all view work happen in the
	 * handler's dispatchMessage.
	 */
	private BusSubscriber snapListener = new BusSubscriber(){
		@Override
		public void onSnapshotReady(int sid, String byteStr) {
			// hexToBytes gives null for a null or empty string, and decodeByteArray gives null for
			// bytes it cannot decode, so either case leaves snapBitmap null.
			byte[] byteArr = hexToBytes(byteStr);
			Log.d(TAG, " snapPostListener get snapId = "+sid +", byteArr.length = " + (byteArr == null ? 0 : byteArr.length));
			snapId = sid;
			snapBitmap = (byteArr == null) ? null : BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);
			Log.d(TAG, " snapPostListener  call handler !!! ");
			handler.sendEmptyMessage(100);
		}
	};

	/**
	 * Binds the toolbar buttons to onClick; the thumbnail strip's background stays hidden until
	 * showAllImages shows it.
	 */
	private void initViews() {

		backImage = (ImageView)findViewById(R.id.back_image);
		refreshButton = (ImageView)findViewById(R.id.btn_refresh);
		checkButton = (ImageView)findViewById(R.id.btn_check);
		deleteButton = (ImageView)findViewById(R.id.btn_delete);


		viewPager = (ViewPager) findViewById(R.id.pager);
		emptyView = (LinearLayout) findViewById(R.id.document_list_empty_view);

		emptyFileHintView = (TextView) findViewById(R.id.empty_file_hint_view);
		recyclerViewBg = (LinearLayout) findViewById(R.id.layout_recycleview_bg);
		horizontalList = (DiscreteScrollView) findViewById(R.id.recyclerview_horizontal);



		emptyFileHintView.setText(R.string.image_nophoto);
		recyclerViewBg.setVisibility(View.GONE);

		backImage.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		checkButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

	}





	/**
	 * The list is rebuilt before setupPager and setupThumbList because both adapters read
	 * AppState.images. If curFloder has no entry, resetSourceImageList2 leaves the old list in
	 * place and the pages show that.
	 */
	private void showAllImages() {

		curFloder = getText(R.string.swtch_all).toString();
		resetSourceImageList2(curFloder);
		if (AppState.images.size() == 0) {
			viewPager.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}else {
			viewPager.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		setupPager(0);
		setupThumbList(0);
		recyclerViewBg.setVisibility(View.VISIBLE);
	}

	/*
	 * Saves the received snapshot bitmap into the snapshot folder and then
	 * waits for the media library to pick up the new file.
	 */
	private boolean saveImage() {

		Log.d(TAG, "saveImage start, Build.VERSION.SDK_INT  = " + android.os.Build.VERSION.SDK_INT);
		boolean ret = false;
		// A null bitmap shows a failure toast and returns false; handler case 100 then dismisses
		// the loading dialog.
		if(snapBitmap == null){
			ret = false;
			showToastResource(R.string.snapshot_download_failed);
			return ret;
		}

		// Second-resolution timestamp, so two saves within the same second get the same name.
		fileName = createTimestampName();
		String imageFileName = fileName+ ".jpg";
		String dirName = snapshotDir;
		// The R branch writes through MediaStore instead. This path is still used after the branch
		// for the scan broadcast and newSavePath.
		File file = new File(dirName, imageFileName);


		// On R and above the row is inserted with IS_PENDING 1 so the image stays hidden while
		// bytes are written. The later update sets it to 0 and clears DATE_EXPIRES to publish it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {

			Log.d(TAG, "Build.VERSION.SDK_INT  = " + android.os.Build.VERSION.SDK_INT);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.RELATIVE_PATH,
					Environment.DIRECTORY_DCIM
							+ File.separator + "tff_snapshot");
			values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);

			values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
			values.put(MediaStore.Images.Media.IS_PENDING, 1);

			final ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			try {
				try (OutputStream stream = resolver.openOutputStream(uri)) {
					Log.d(TAG, "start mSnapBitmap.compress to uri = " +uri);
					// A false return from compress becomes an IOException, caught below as a
					// failed save.
					if (!snapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
						throw new IOException("Failed to compress");
					}
				}
				// Cleared so the update touches only the pending flag and the expiry.
				values.clear();
				values.put(MediaStore.Images.Media.IS_PENDING, 0);
				values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
				resolver.update(uri, values, null, null);
				ret = true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "saveImage error!! IOException , uri = " + uri);
				ret = false;
			}


		} else {
			// Creates the snapshot directory when it is absent. The write below is attempted
			// either way, and its result is taken from this flag.
			boolean hasExist = new File(dirName).exists() ? true : new File(dirName).mkdirs() ? true : false;
			if (!hasExist) {
				Log.d(TAG, "create dir failed!! toDir = " + dirName);
			}

			FileOutputStream out = null;
			try {
				Log.d(TAG, "saveImage path = " + file.getAbsolutePath());
				out = new FileOutputStream(file);
				snapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				ret = hasExist;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret = false;
				Log.d(TAG, "saveImage error!! FileNotFoundException , path = " + file.getAbsolutePath());
			} finally {
				// Runs after both success and FileNotFoundException; out stays null when the
				// stream never opened.
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		// On success the snapId is recorded, the media scanner is told about the file, and
		// refreshData2 polls until the folder shows one more image.
		if (ret) {
			if(snapIds == null){
				snapIds = new ArrayList<Integer>();
			}

			snapIds.add(Integer.valueOf(snapId));

			// Below Q the file is also registered through insertImage; a missing file there is
			// only logged and does not change ret.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

				try {
					MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(),
							imageFileName, null);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.d(TAG, "saveImage insertImage  FileNotFoundException! ");
				}

			}else {
				final ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			}
			Uri uri = Uri.fromFile(file);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			// waitForFolderRefresh deletes this path if the folder never grows within its retries.
			newSavePath = file.getAbsolutePath();

			// refreshData2 opens its own loading dialog and dismisses it when polling ends, which
			// is why case 100 dismisses only on failure.
			refreshData2(true);
		} else {
			showToastResource(R.string.snapshot_download_failed);
		}

		return ret;
	}

	/**
	 * On KitKat and above it asks MediaScannerConnection to scan the external storage root and
	 * then the single file, with an empty completion callback. Older versions broadcast
	 * ACTION_MEDIA_MOUNTED for the root instead. deletePhoto calls it so the media library drops
	 * the removed file.
	 */
	public static void scanMedia(Context context, File file) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

			String[] paths = new String[]{ Environment.getExternalStorageDirectory().toString()};
			MediaScannerConnection.scanFile(context, paths ,null,null);

			MediaScannerConnection.scanFile(
					context,
					new String[]{file.getAbsolutePath()},
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) { }
					});

		} else {
			final Intent intent;
			intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory()));
			context.sendBroadcast(intent);
		}
	}


	/**
	 * Finds the MediaStore row whose DATA column equals the path and deletes it by content URI,
	 * succeeding only when exactly one row goes. If no row matches, it deletes the file directly
	 * and returns File.delete's result.
	 */
	private boolean deleteImageFile(String imagePath) {
		boolean ret = false;
		ContentResolver resolver = getContentResolver();

		Cursor cursor = MediaStore.Images.Media.query(resolver,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
				new String[]{imagePath},
				null);
		// The cursor is closed on both branches before any delete is attempted.
		if (null != cursor && cursor.moveToFirst()) {
			long image_id = cursor.getLong(0);
			cursor.close();
			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_id);
			Log.d(TAG, "--deleteImage--uri:" + uri);
			int deleteNum = getContentResolver().delete(uri, null, null);
			if (deleteNum != 1) {
				ret = false;
			}else {
				ret = true;
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
			File file = new File(imagePath);
			ret = file.delete();
		}
		Log.d(TAG, "--deleteImage--imgPath:" + imagePath + "--result:" + ret);
		return ret;
	}

	/**
	 * The position comes from the thumbnail strip's current item and indexes both curFloder's
	 * albums and AppState.images, which match while resetSourceImageList2 filled one from the
	 * other.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private void deletePhoto(int position) {

		// With nothing loaded or an empty folder the call returns without touching any list.
		if( photoFolders.size() == 0 ||
			photoFolders.get(curFloder) == null || photoFolders.get(curFloder).albums.size() == 0) {
			Log.d(TAG, " deletePosition  do nothing!!");
			return ;
		}

		Log.d(TAG, " deletePosition  position = " + position );

		final String targetFile = photoFolders.get(curFloder).albums.get(position).path;
		File file =  new File(targetFile);

		Log.d(TAG, " deletefile  filePath = " + targetFile);


		// A file already gone from disk skips the deletion but still has its entry removed from
		// the lists below.
		if(file.exists()){
			Log.d(TAG, " deletefile : " + file.getAbsolutePath());
			try{
				// The MediaStore delete comes first and file.delete is a second attempt; failure
				// is reported only when both left the file on disk. A RecoverableSecurityException
				// is shown as a failed delete.
				boolean removed = this.deleteImageFile(targetFile);
				file.delete();
				if (!removed && file.exists()) {
					showToastResource(R.string.delete_file_failed);
					return;
				}

			}catch(RecoverableSecurityException e){

				e.printStackTrace();
				showToastResource(R.string.delete_file_failed);
				return;
			}
			// Requests a rescan and then sleeps 200 ms on the main thread before the lists are
			// changed.
			scanMedia(this, file);
			SystemClock.sleep(200);
		}
		// The position indexes the current folder and the shared page list, which is its copy; the
		// snapshot folder holds the same entry elsewhere (or not at all), so it is removed by itself.
		MediaLibrary.Album deleted = photoFolders.get(curFloder).albums.remove(position);
		if (photoFolders.get(snapshotDir) != null) {
			photoFolders.get(snapshotDir).albums.remove(deleted);
		}
		AppState.images.remove(position);
		// Lowers the baseline that waitForFolderRefresh compares against, keeping it in step with
		// the removed entry.
		preCount -= 1;

		Log.d(TAG, "after deletefile : _preCount = " + preCount);

		// The empty view replaces the pager once the last image is gone.
		if(AppState.images.size() == 0){
			viewPager.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}else {
			viewPager.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
		// Both adapters read AppState.images, so both must be told after it shrinks.
		thumbAdapter.notifyItemRemoved(position);
		thumbAdapter.notifyDataSetChanged();
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Called for each primary page: zoom is reset, zooming below fit is allowed, and this activity
	 * receives zoom callbacks.
	 */
	private void setupImageView(final TouchImageView photoView) {
		if (photoView != null) {
			photoView.resetZoom();
			photoView.setEnableSuperMin(true);
			photoView.setOnTouchImageViewListener(this);
		}
	}

	/**
	 * Bound to this activity and registered with MessageDispatcher in onResume. The base dispatch
	 * runs before the switch. Each of cases 4398, 4225 and 4399 dismisses the loading dialog.
	 */
	ActivityHandler handler = new ActivityHandler(this) {

		@Override
		public void dispatchMessage(Message msg, int msgId) {
			super.dispatchMessage(msg, msgId);
			switch(msgId){

				case 4398:
					dismissLoadingDialog();
					showAllImages();
					break;
				case 4225:
					showMessageResource(R.string.snapshoot_not_allow);
					dismissLoadingDialog();
					break;
				case 4399:
					showToastResource(R.string.haveno_permission);
					dismissLoadingDialog();
					break;

				// snapshot received, save it
				case 100:
					// Only a failed save dismisses here; a successful one hands the dialog to the
					// refresh poll.
					if(!saveImage()){
						dismissLoadingDialog();
					}
					break;

				// page changed, sync the thumbnail strip
				case 200:
					// Reads the pager's current item when the delayed message runs, so the strip
					// follows the page that settled.
					horizontalList.smoothScrollToPosition(viewPager.getCurrentItem());
					break;
			}
		}
	};

	/**
	 * Shows the loading dialog before the request; the result comes back through snapListener.
	 */
	private void loadSnapshot() {
		showLoadingDialog(getString(R.string.loading));
		RemoteControl.getInstance().startSnapshot(refreshCount, snapListener);
	}

	/**
	 * Set when a page settles or becomes primary; only logged.
	 */
	int prePosition = 0;
	/**
	 * Clicks within 800 ms of the last accepted one are dropped. For example, taps at uptime 1000
	 * and 1500 ms accept only the first, and a tap at 1900 ms is accepted.
	 */
	long lastClickTime = 0;
	MediaScannerConnection mediaScannerConnection = null;
	/**
	 * Requires Q because deletePhoto is annotated for Q; refresh starts a new snapshot and check
	 * opens the list of snapshotDir.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	@Override
	public void onClick(View v) {
		if(SystemClock.uptimeMillis() - lastClickTime < 800){
			return ;
		}
		lastClickTime = SystemClock.uptimeMillis();
		int resId = v.getId();
		if(resId == R.id.btn_refresh) {
			refreshCount++;
			loadSnapshot();
		}
		else if(resId == R.id.btn_check)
			startActivity(new Intent(SnapshotPagerActivity.this, SnapshotListActivity.class).putExtra("dir_path", snapshotDir));
		else if(resId == R.id.btn_delete) {
			deletePhoto(horizontalList.getCurrentItem());
		}else if(resId == R.id.back_image)
			finish();


	}

	/**
	 * Page selection is debounced: each selection cancels any pending message 200 and posts a new
	 * one 80 ms later, so a fast swipe syncs the strip once.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_SETTLING){
				Log.d(TAG, " -- onPageScrollStateChanged -- state = " + state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Zero offset in both forms means the pager rests exactly on a page.
			if (positionOffset == 0 && positionOffsetPixels == 0){
				Log.d(TAG, " -- onPageScrolled -- position = " + position +" , prePosition = " + prePosition);
				prePosition = position;
			}
		}

		@Override
		public void onPageSelected(int position) {
			Log.i("debug_pager", "position="+position);
			handler.removeMessages(200);
			handler.sendEmptyMessageDelayed(200,80);
		}

	}

	/**
	 * The adapter and listener are created on the first call only; later calls refresh the
	 * existing adapter, and every call jumps to position.
	 */
	private void setupPager(int position) {

		if (pagerAdapter == null) {
			pagerAdapter = new PagerAdapter() {

				@Override
				public void destroyItem(ViewGroup container, int position,
				                        Object object) {
					TouchImageView obj = (TouchImageView) object;
					if (obj != null) {
						obj.resetZoom();
					}
					container.removeView(obj);
				}

				@Override
				public int getCount() {
					// The count is the shared list's size, so that list must be changed before
					// notifyDataSetChanged is called.
					return AppState.images.size();
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {

					Log.d(TAG, " -- instantiateItem -- position = " + position + ", mViewPager.getCurrentItem = " + viewPager.getCurrentItem());
					// Each page is a new TouchImageView. Glide decodes the file path as a bitmap
					// with its disk cache turned off and fills the view when ready.
					final TouchImageView imageView = new TouchImageView(SnapshotPagerActivity.this);
					container.addView(imageView);

					Glide.with(SnapshotPagerActivity.this)
							.asBitmap()
							.load(AppState.images.get(position).path)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(new SimpleTarget<Bitmap>() {
								@Override
								public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
									imageView.setImageBitmap(shrinkBitmap(bitmap));
								}
							});
					return imageView;
				}

				@Override
				public void setPrimaryItem(ViewGroup container, int position,
				                           Object object) {
					prePosition = position;
					currentImageView = (TouchImageView) object;
					setupImageView(currentImageView);
				}

				@Override
				public int getItemPosition(Object object) {
					// POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
					// pages, so a deleted entry leaves no stale view.
					return POSITION_NONE;
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {
					return (view == object);
				}

			};

			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(new PageChangeListener());
		} else {
			pagerAdapter.notifyDataSetChanged();
		}
		viewPager.setCurrentItem(position);

	}

	/**
	 * Caps size at 2160 by 3840 while keeping aspect ratio, drawing into a new bitmap even when no
	 * scaling is needed. For 4320 by 2160 the ratios are 2.0 and 0.5625; the larger, 2.0, gives
	 * 2160 by 1080. A 1080 by 1920 input is copied unchanged in size.
	 */
	public static Bitmap shrinkBitmap(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		int scaleWidth = 2160;
		int scaleHeight = 3840;
		int[] array = new int[2];
		if (width > scaleWidth || height > scaleHeight) {
			final float widthRatio = (float) width / scaleWidth;
			final float heightRatio = (float) height / scaleHeight;
			float ratio = Math.max(widthRatio, heightRatio);
			scaleWidth = (int) (width / ratio);
			scaleHeight = (int) (height / ratio);
			array[0] = scaleWidth;
			array[1] = scaleHeight;
		} else {
			array[0] = width;
			array[1] = height;
		}
		Bitmap outputBitmap = Bitmap.createBitmap(array[0], array[1], bitmap.getConfig());
		Canvas canvas = new Canvas(outputBitmap);
		canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0, array[0], array[1]), null);
		return outputBitmap;
	}

	/**
	 * Index of the character among the uppercase hex digits; a character not found gives -1.
	 */
	private static byte getByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Reads two characters per byte, high nibble first, after uppercasing so lowercase digits
	 * match. For example, "1a" becomes 1 << 4 | 10 = 26. An odd final character is ignored, and
	 * null or empty input returns null.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes;
		if(hex == null || hex.equals("")){
			return null;
		}
		hex = hex.toUpperCase();
		int byteLen = hex.length() / 2;
		char[] hexChars = hex.toCharArray();
		bytes = new byte[byteLen];
		for (int i = 0; i < byteLen; i++) {
			int pos = i * 2;
			bytes[i] = (byte) (getByte(hexChars[pos]) << 4 | getByte(hexChars[pos + 1]));
		}
		return bytes;
	}

	public String createTimestampName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		return sdf.format(curDate);
	}


	/**
	 * Snapshot-folder size taken before the save; polling waits for preCount + 1. loopCount counts
	 * polls and stops them at 8.
	 */
	int preCount = 0;
	int loopCount = 0;
	String newSavePath = "";
	/**
	 * Records the baseline, resets the counter, shows the dialog and starts polling with a count
	 * of 0, so the first pass always schedules a reload.
	 */
	private void refreshData2(final boolean isSaveSnapshot) {

		MediaLibrary mediaLibrary = photoFolders.get(snapshotDir);
		preCount = (mediaLibrary == null)? 0 : mediaLibrary.albums.size();
		loopCount = 0;
		Log.i(TAG, "refreshData() ThumbUtils _loop=" +loopCount+ ", _preCount=" + preCount + ", _newSavePath=" +newSavePath );

		showLoadingDialog(getString(R.string.loading));
		waitForFolderRefresh(loopCount++, 0, isSaveSnapshot);
	}

	/**
	 * Stops when _loop reaches 8 or a nonzero _count equals preCount + 1. Otherwise, after 300 ms
	 * it reloads snapshotDir, sleeps 500 ms on the main thread and checks the folder count. It
	 * either recurses with the next loopCount or shows the saved toast. Loops 0 to 7 each run one
	 * reload, so giving up takes about 8 × 800 ms = 6.4 s.
	 */
	private void waitForFolderRefresh(final int _loop, final int _count, final boolean isSaveSnapshot) {
		if(_loop == 8 || _count != 0 && _count == preCount + 1){
			dismissLoadingDialog();

			if(isSaveSnapshot){
				if(_loop < 8){
					Log.i(TAG, "refreshPhotoFloders() ThumbUtils toast save_file_success, loop=" +_loop);
					showToastResource(R.string.saved_str);

					MediaLibraryLoader.loadImagesInDir(this, snapshotDir, photoFolders);
					SystemClock.sleep(500);

				}else{

					// Polling ran out before the folder grew, so the file just saved is removed
					// through deleteImageFile.
					Log.i(TAG, "refreshPhotoFloders() ThumbUtils deleteImage _newSavePath=" + newSavePath);
					deleteImageFile(newSavePath);

				}
			}

		}else{

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					MediaLibraryLoader.loadImagesInDir(SnapshotPagerActivity.this, snapshotDir, photoFolders);
					SystemClock.sleep(500);
					MediaLibrary mediaLibrary2 = photoFolders.get(snapshotDir);
					// The folder's count field is the value compared with preCount here.
					int count2 = (mediaLibrary2 == null)? 0 : mediaLibrary2.count;
					if(count2 < preCount + 1){
						waitForFolderRefresh(loopCount++, count2, isSaveSnapshot);

					}else{
						showToastResource(R.string.saved_str);
						dismissLoadingDialog();
						MediaLibraryLoader.loadImagesInDir(SnapshotPagerActivity.this, snapshotDir, photoFolders);
						SystemClock.sleep(500);

					}

				}
			}, 300);

		}
	}

	/**
	 * The first snapshot request is posted 300 ms after the layout and views are set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, " --onCreate--");

		  setContentView(R.layout.activity_snapshot_pager);
		  refreshScreenMetrics();
		  initViews();
		  refreshCount = 0;
		 handler.postDelayed(new Runnable() {
					 @Override
					 public void run() {loadSnapshot();}
				 }, 300);
	}

	/**
	 * Copies the folder's albums into the shared AppState.images one element at a time through raw
	 * List casts. A missing folder only logs, leaving the list untouched.
	 */
	private void resetSourceImageList2(String cur){
		if(photoFolders == null || photoFolders.get(cur) == null){
			Log.e(TAG, "resetSourceImageList() failed, photoFloders == null || photoFloders.get(curFloder) == null");
			return;
		}

		List albums = photoFolders.get(cur).albums;

		AppState.images.clear();
		for (int i = 0; i < albums.size(); i++) {
			((List) AppState.images).add(albums.get(i));
		}
	}

	/**
	 * Builds a new thumbnail adapter over the shared list. Strip changes move the pager directly,
	 * and pager changes move the strip through message 200. A tap on a thumbnail smooth-scrolls
	 * the strip, which then moves the pager.
	 */
	private void setupThumbList(final int position) {

		thumbAdapter = new SnapshotViewAdapter(this, AppState.images);
		thumbAdapter.onAttachedToRecyclerView(horizontalList);

		horizontalList.setAdapter(thumbAdapter);
		horizontalList.setSlideOnFling(true);
		horizontalList.scrollToPosition(position);
		horizontalList.setItemTransitionTimeMillis(150);
		horizontalList.setItemTransformer(new ScaleTransformer.Builder()
				.setMinScale(0.8f)
				.build());

		horizontalList.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<SnapshotViewAdapter.ViewHolder>(){
			@Override
			public void onCurrentItemChanged(@Nullable SnapshotViewAdapter.ViewHolder item, int position) {
				viewPager.setCurrentItem(position);}
		});

		horizontalList.addScrollStateChangeListener(new DiscreteScrollView.ScrollStateChangeListener<SnapshotViewAdapter.ViewHolder>(){

			@Override
			public void onScrollStart(@NonNull SnapshotViewAdapter.ViewHolder currentItemHolder, int adapterPosition) {
			}

			@Override
			public void onScroll(float offset, int currentPosition, int newPosition, @Nullable SnapshotViewAdapter.ViewHolder currentHolder, @Nullable final SnapshotViewAdapter.ViewHolder newCurrent) {
				// Only positions inside the adapter's range are passed to the pager.
				if(newPosition >= 0 && newPosition < horizontalList.getAdapter().getItemCount()){
					viewPager.setCurrentItem(newPosition);
				}
			}

			@Override
			public void onScrollEnd(@NonNull SnapshotViewAdapter.ViewHolder currentItemHolder, int adapterPosition) {
			}
		});

		thumbAdapter.setOnItemClickListener(new SnapshotViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				horizontalList.smoothScrollToPosition(position);
			}
		});

	}

	private void refreshScreenMetrics(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		Point outSize = new Point();
		wm.getDefaultDisplay().getRealSize(outSize);

	}
	@Override
	public void onZoomStateChanged() {
		if (currentImageView != null) {
			float zoomScale = currentImageView.getCurrentZoom();
			float scrollX = currentImageView.getScrollPosition().x;
			float scrollY = currentImageView.getScrollPosition().y;
		}
	}

	/**
	 * Registers the handler with the dispatcher and reloads snapshotDir into photoFolders, picking
	 * up files that changed while the activity was paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MessageDispatcher.getInstance().register(MessageDispatcher.getInstance().registerCaller(2), handler);
		MediaLibraryLoader.loadImagesInDir(SnapshotPagerActivity.this, snapshotDir, photoFolders);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the snapshot web server when the activity is destroyed.
		WebServerManager.getInstance().stopSnapshotServer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Landscape adds full-screen and no-limits window flags and portrait clears both, before the
	 * base class handles the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		refreshScreenMetrics();
		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the handler so dispatcher messages stop reaching it while paused.
		MessageDispatcher.getInstance().unregister(handler);
	}
}
