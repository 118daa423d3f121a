package com.alranix.ufo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import alranix.ufo.sdk.UfoClient;

import com.alranix.ufo.adapter.ImageViewPagerAdapter;
import com.alranix.ufo.util.ActivityCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the saved pictures, each zoomable, opened at the one whose Uri is the intent's data.
 */
public class ImageViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.getInstance().addActivity(this);

		List<String> imagePaths = new ArrayList<String>();
		List<File> files = UfoClient.getInstance().listPictures();
		// With no list, the pager is simply empty.
		if (files != null) {
			for (File file : files) {
				imagePaths.add(Uri.fromFile(file).toString());
			}
		}

		ViewPager pager = new ViewPager(this);
		// Null options: the loader's default options from App apply.
		pager.setAdapter(new ImageViewPagerAdapter(this, imagePaths, null));
		// The match is on the string form of the Uri, so the intent's data has to be built with
		// Uri.fromFile as well.
		Uri data = getIntent().getData();
		if (data != null) {
			// indexOf gives -1 for an unknown Uri. That is clamped to 0, so the first picture
			// opens.
			pager.setCurrentItem(Math.max(0, imagePaths.indexOf(data.toString())));
		}
		setContentView(pager);
	}
}
