/*
 * Shows the help images in a pager with a page indicator and a back button that finishes the
 * screen. onCreate fills the page list, wires the pager, adapter and indicator to it, and
 * registers the handler with VideoActivity.setHandler. Any message from VideoActivity advances one
 * page by a fake drag. A message on the last page clears VideoActivity.inHelp and returns to
 * VideoActivity through ActivityCollector. onPageSelected keeps currentPage and the indicator in
 * step with swipes as well as remote paging.
 */
package com.alranix.ufo;

import android.app.Activity;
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

public class HelpActivity extends Activity {
	/**
	 * Display width in pixels, the distance of one fake drag and therefore exactly one page.
	 */
	private int screenWidth;
	private ViewPager pager;
	private ReccBannerIndicator indicator;// 指示器
	private List<View> pageViews;// 图片的集合
	/**
	 * Only onPageSelected writes this value, so it reflects the page the pager has actually
	 * settled on.
	 */
	private int currentPage = 0;
	/**
	 * One page is built per entry. For this two-image array, the handler treats index 1 as the end
	 * of the help.
	 */
	private static int[] helpImages = { R.drawable.rd_help_info01, R.drawable.rd_help_info02 };

	/**
	 *           控件的初始化
	 */
	private void initViews() {
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(new HelpPageListener());
		// The adapter shares pageViews, which createPages must have filled beforehand; onCreate
		// calls the two methods in that order.
		pager.setAdapter(new HelpPagerAdapter(pageViews));
		indicator = (ReccBannerIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		findViewById(R.id.iv_help_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 *         初始化图片
	 */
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
	 *           跳转下一页
	 */
	private void scrollToNextPage() {
		pager.beginFakeDrag();
		// The negative offset pulls the content left by one screen width, so the pager lands on
		// the following page.
		pager.fakeDragBy(-screenWidth);
		pager.endFakeDrag();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_help);
		// Registering with ActivityCollector lets the handler's backTo call close this screen on
		// the way back to VideoActivity.
		ActivityCollector.getInstance().addActivity(this);
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		screenWidth = outMetrics.widthPixels;
		createPages();
		initViews();
		// From this point on, the handler below receives the paging messages that VideoActivity
		// sends through setHandler.
		VideoActivity.setHandler(handler);
	}

	/**
	 *        处理VideoActivity发来的翻页消息
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.what is ignored. With two pages, the message at page 0 scrolls forward and the
			// message at page 1 exits.
			if (currentPage < helpImages.length - 1) {
				scrollToNextPage();
			} else {
				VideoActivity.inHelp = false;
				ActivityCollector.getInstance().backTo(VideoActivity.class);
			}
		}
	};

	/**
	 * Pages are prebuilt views. instantiateItem returns the view itself as the page key, which is
	 * why isViewFromObject can simply test identity.
	 */
	public class HelpPagerAdapter extends PagerAdapter {
		private List<View> pages;

		public HelpPagerAdapter(List<View> pages) {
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
			// The view is removed from the container but kept in the list, so returning to the
			// page re-adds the same instance.
			container.removeView(pages.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class HelpPageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			indicator.setCurrentPosition(position);
			currentPage = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
