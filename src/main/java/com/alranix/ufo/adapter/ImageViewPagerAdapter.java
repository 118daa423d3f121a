/*
 * Shows a list of image paths as swipeable, zoomable pages. For each page, instantiateItem
 * inflates a layout holding a PhotoView and a progress bar, then hands the path to the shared
 * ImageLoader. The loader's callbacks show the bar while loading and hide it when loading
 * completes, fails or is cancelled. Each page view carries its PhotoView as its tag, and
 * setPrimaryItem records the page in front so resetRotation can reach that PhotoView;
 * resetRotation therefore needs the pager to have set a primary item first.
 */
package com.alranix.ufo.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.apextoyscn.racedrone.R;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewPagerAdapter extends PagerAdapter
{	
	/**
	 * Options are passed to every displayImage call, so all pages share the same caching and
	 * display rules.
	 */
	private DisplayImageOptions displayOptions = null;
	private List<String>	imagePaths			= null;
	private ImageLoader imageLoader				= null;
	private Context context						= null;

	private View currentView;
	
	public ImageViewPagerAdapter(Context context, List<String> imagePaths, DisplayImageOptions displayOptions)
	{
		this.imagePaths = imagePaths;
		this.displayOptions = displayOptions;
		this.context = context;
		
		imageLoader = ImageLoader.getInstance();
	}	
	
	@Override
	public int getCount() 
	{
		// A null list is treated as zero pages rather than failing.
		return null != imagePaths ? imagePaths.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		// The pager only asks for positions below getCount, so the list must not shrink without
		// notifying the adapter.
		final String 	imagePath 	= imagePaths.get(position);
		
		// attachToRoot is false because the view is added to the container explicitly below, after
		// it is set up.
		View view = LayoutInflater.from(context).inflate(R.layout.viewpager_item, container, false);
		
		final PhotoView 	photoView  	= (PhotoView) view.findViewById(R.id.imageView);
		final ProgressBar progressBar 	= (ProgressBar) view.findViewById(R.id.progressBar);
		
		imageLoader.displayImage(imagePath, photoView, displayOptions, 
						new ImageLoadingListener() {
							
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// After a new bitmap is set, the attacher is updated so its zoom and scale fit the
				// new drawable.
				Log.i("ImageViewPagerAdapter", "onLoadingComplete");
				((PhotoViewAttacher) photoView.getIPhotoViewImplementation()).update();
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)  
			{
				// Every failure type falls to the default branch, so failures end exactly like a
				// completed load.
				switch (failReason.getType()) {
					default:
						((PhotoViewAttacher) photoView.getIPhotoViewImplementation()).update();
						progressBar.setVisibility(View.GONE);
						return;
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				progressBar.setVisibility(View.GONE);
			}
		}, 
		new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current,
					int total) {
				Log.i("ImageViewPagerAdapter", "onProgressUpdate " + current + "/" + total);	
			}
		});
		
		// Storing the PhotoView as the tag lets resetRotation reach it from the page view alone.
		view.setTag(photoView);
		container.addView(view);
		
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view returned by instantiateItem, so removing it undoes the addView there.
		container.removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by the view itself, so the view and the key are the same object.
		return view.equals(object);
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this with the page now in front; it is the only place currentView is
		// set.
		currentView= (View) object;
	}
	
	/**
	 * Sets the front page's rotation back to 0 degrees.
	 */
	public void resetRotation() {
		((PhotoView)currentView.getTag()).setPhotoViewRotation(0);
	}
}
