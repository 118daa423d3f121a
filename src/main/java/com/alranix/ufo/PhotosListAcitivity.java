/*
 * Shows either the recorded videos or the pictures from UfoClient in a grid, chosen by the "type"
 * extra. The files list is shared with PicGridAdapter: loadFiles refills it in place, and
 * refreshList hands it to the adapter again. Tapping a cell opens a video in an outside viewer or
 * a picture in ImageViewerActivity, and a RESULT_OK reply reloads the grid. Deletion starts from
 * the adapter's callback and waits for a confirm dialog. Both the back key and the back icon hand
 * RESULT_OK to the caller.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;

import alranix.ufo.sdk.UfoClient;

import com.apextoyscn.racedrone.R;
import com.alranix.ufo.adapter.PicGridAdapter;
import com.alranix.ufo.util.ActivityCollector;
import com.alranix.ufo.util.AppUtils;
import com.alranix.ufo.view.ConnectDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosListAcitivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PicGridAdapter.DeleteListener {
	/**
	 * 1 lists videos; any other value, including the default 0 from onCreate, lists pictures.
	 */
	int type;
	int screenWidth;
	int screenHeight;

	GridView gridView = null;
	/**
	 * The adapter is given this same list object, so it is changed in place rather than replaced.
	 */
	List<File> files = new ArrayList<File>();
	ConnectDialog dialog;
	PicGridAdapter adapter;

	private void loadFiles() {
		List<File> listed;
		if (type == 1) {
			listed = UfoClient.getInstance().listVideos();
		} else {
			listed = UfoClient.getInstance().listPictures();
		}

		// A null listing keeps the old contents, so on the first load the grid stays empty.
		if (listed != null) {
			files.clear();
			files.addAll(listed);
		}
	}

	private void initViews() {
		findViewById(R.id.iv_back_icon_photolist).setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.v_grid_photolist);
		// Spacing scales at 50 px per 640 px of screen height, e.g. 1280 px gives 100 px.
		// Multiplying before dividing keeps integer division from dropping to zero on small
		// heights.
		gridView.setVerticalSpacing(screenHeight * 50 / 640);
		gridView.setOnItemClickListener(this);

		adapter = new PicGridAdapter(this, files, this);
		gridView.setAdapter(adapter);
	}

	private void deleteFile(final File file) {
		// The entry leaves the grid's list even if the file itself can't be deleted.
		files.remove(file);
		file.delete();

		String imgPath = file.getAbsolutePath();

		// a video also has a thumbnail image next to it; remove that too
		if (!imgPath.contains(AppUtils.imageExtension)) {
			// The last four characters are cut off and the image extension is appended, e.g. a
			// path ending in ".avi" loses ".avi" and gains imageExtension, naming the thumbnail.
			String png = imgPath
					.substring(0,
							imgPath.length()
									- 4)
					+ AppUtils.imageExtension;
			File pngFile = new File(png);
			pngFile.delete();
		}
		// Called after the list changes so the grid redraws without the removed cell.
		adapter.notifyDataSetChanged();
	}

	private void refreshList() {
		loadFiles();
		adapter.setFiles(files);
	}

	private void finishWithResult() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onDelete(final File file) {
		// A second delete tap is dropped while a dialog is open, so only one file waits for
		// confirmation.
		if (dialog != null && dialog.isShowing()) {
			return;
		}

		// The first listener only closes the dialog; the second also deletes the captured file,
		// which is the one whose delete was tapped.
		dialog = ConnectDialog.createFromResource(PhotosListAcitivity.this,
				R.string.delete_tip, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						deleteFile(file);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			refreshList();
		}
	}

	@Override
	public void onBackPressed() {
		// Result is set before super finishes the activity, since finish() hands on the result
		// code it has then, so the caller sees RESULT_OK.
		finishWithResult();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back_icon_photolist:
			finishWithResult();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.photolist);

		ActivityCollector.getInstance().addActivity(this);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Read before loadFiles, which branches on it; loadFiles runs before initViews so the
		// adapter gets the filled list.
		type = getIntent().getIntExtra("type", 0);

		loadFiles();
		initViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final String filePath = files.get(position).getAbsolutePath();
		Intent intent;

		if (!filePath.contains(AppUtils.imageExtension)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "video/*");
		} else {
			intent = new Intent(PhotosListAcitivity.this,
					ImageViewerActivity.class);
			intent.setDataAndType(Uri.fromFile(new File(filePath)),
					"image/*");
		}

		// The request code is 0, and onActivityResult does not check it.
		startActivityForResult(intent, 0);
	}
}
