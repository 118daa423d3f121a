/*
 * Shows the two help images in a swipeable pager that VideoActivity can also advance remotely. In
 * onCreate the page views are built first, then the pager, adapter and indicator are wired to
 * them, and the handler is registered with VideoActivity.setHandler. Each message fakes a
 * one-screen drag to the next page. A message that arrives on the last page clears
 * VideoActivity.inHelp and returns to VideoActivity through ActivityCollector. When the last page
 * is selected, the begin button appears; it starts VideoActivity and finishes this screen.
 */
package com.alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apextoyscn.racedrone.R;
import com.alranix.ufo.util.ActivityCollector;
import com.alranix.ufo.view.ReccBannerIndicator;

import java.util.ArrayList;
import java.util.List;

public class BriefHelpActivity extends Activity {
	/**
	 * Full display width in pixels, used as the fake-drag distance so that one drag covers exactly
	 * one page.
	 */
	private int screenWidth;
	private ViewPager pager;
	private ReccBannerIndicator indicator;// 指示器
	private List<View> pageViews;// 图片的集合
	private ImageView beginButton;// 开始的按钮
	/**
	 * Index of the visible page, updated only by onPageSelected. The handler compares it with the
	 * last index to decide whether to page forward or leave.
	 */
	private int currentPage = 0;
	/**
	 * Each drawable becomes one page, in array order. With length 2, index 1 is the last page.
	 */
	private static int[] helpImages = { R.drawable.rd_help_info01, R.drawable.rd_help_info02 };

	private void initViews() {
		beginButton = (ImageView) findViewById(R.id.iv_begin);
		beginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(BriefHelpActivity.this, VideoActivity.class);
				startActivity(intent);
				finish();
			}
		});
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(new BriefHelpPageListener());
		// The adapter holds the same pageViews list, so createPages must have filled it before
		// this call.
		pager.setAdapter(new BriefHelpPagerAdapter(pageViews));
		indicator = (ReccBannerIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
	}

	private void createPages() {
		pageViews = new ArrayList<View>();
		int count = helpImages.length;
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			imageView.setImageResource(helpImages[i]);
			pageViews.add(imageView);
		}
	}

	/**
	 * Dragging by -screenWidth moves the content one page to the left, so when the drag ends the
	 * pager settles on the next page and onPageSelected updates currentPage.
	 */
	private void scrollToNextPage() {
		pager.beginFakeDrag();
		pager.fakeDragBy(-screenWidth);
		pager.endFakeDrag();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_brief_help);
		// The activity is registered with ActivityCollector, which the handler later uses to get
		// back to VideoActivity.
		ActivityCollector.getInstance().addActivity(this);
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		screenWidth = outMetrics.widthPixels;
		// createPages has to run before initViews because the adapter is built from pageViews.
		createPages();
		initViews();
		VideoActivity.setHandler(handler);
	}

	/**
	 * The handler reacts to every message the same way and never reads msg.what. With two pages,
	 * the first message at currentPage 0 scrolls (0 < 1), and the next message at page 1 leaves
	 * the help screen.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (currentPage < helpImages.length - 1) {
				scrollToNextPage();
			} else {
				// inHelp is cleared before switching back, so VideoActivity no longer treats help
				// as open.
				VideoActivity.inHelp = false;
				ActivityCollector.getInstance().backTo(VideoActivity.class);
			}
		}
	};

	/**
	 * Pages are built once and reused. instantiateItem returns the page view itself as the key, so
	 * isViewFromObject can compare by identity.
	 */
	public class BriefHelpPagerAdapter extends PagerAdapter {
		private List<View> pages;

		public BriefHelpPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached from the container; it stays in the list and can be added
			// again when the page returns.
			container.removeView(pages.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class BriefHelpPageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			indicator.setCurrentPosition(position);
			currentPage = position;

			// The begin button is only ever made visible here and nothing hides it again, so after
			// the last page has been reached it stays shown.
			if (position == helpImages.length - 1) {
				beginButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
