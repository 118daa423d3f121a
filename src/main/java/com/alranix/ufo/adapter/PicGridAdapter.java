/*
 * Shows picture files as a grid of rounded thumbnails, each with a delete icon that passes its
 * file to a DeleteListener. getView reuses recycled cells through a ViewHolder kept in the view
 * tag and sizes new cells in proportion to the screen. Before loading, it rewrites each file's URI
 * to the image extension, so every cell loads an image file.
 */
package com.alranix.ufo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.apextoyscn.racedrone.R;
import com.alranix.ufo.util.AppUtils;

import java.io.File;
import java.util.List;

public class PicGridAdapter extends BaseAdapter {
	Context 				context 		= null;
	ImageLoader 			imageLoader 	= ImageLoader.getInstance();
	List<File> 				files;
	DeleteListener			deleteListener;

	/**
	 * Rounded corners use a 15 px radius. RGB_565 stores two bytes per pixel instead of four,
	 * which cuts memory for cached thumbnails.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.delayBeforeLoading(260)
		.displayer(new RoundedBitmapDisplayer(15))
		.cacheInMemory(true)
		.showImageForEmptyUri(R.drawable.ic_stub)
		.delayBeforeLoading(200)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	
	/**
	 * Both dimensions are read once in the constructor and used to scale every new cell.
	 */
	int 					screenWidth;
	int 					screenHeight;

	public PicGridAdapter(Context context, List<File> files, DeleteListener listener) {
		this.context		= context;
		this.files 			= files;
		this.deleteListener	= listener;
		screenWidth  		= context.getResources().getDisplayMetrics().widthPixels;
		screenHeight 		= context.getResources().getDisplayMetrics().heightPixels;
	}

	public void setFiles(List<File> files) {
		this.files = files;
		// Invalidating, rather than just notifying a change, makes the grid rebuild its views for
		// the new list.
		notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		// files must be non-null; unlike the pager adapter, there is no null guard here.
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final File 	file = files.get(position); 
		ViewHolder 	holder;
		
		if(convertView == null)
		{
			holder = new ViewHolder();	
			
			convertView = LayoutInflater.from(context).inflate(R.layout.picadapter, null);
			// Cell size scales by 200/960 of the width and 200/640 of the height; on a 1920x1080
			// screen that gives 1920*200/960 = 400 by 1080*200/640 = 337 px, with the multiply
			// before the integer divide.
			convertView.setLayoutParams(new AbsListView.LayoutParams(screenWidth*200/960, screenHeight*200/640));
			
			holder.thumbnail	 	= (ImageView) convertView.findViewById(R.id.iv_pic_gridivew);
			holder.deleteIcon		= (ImageView) convertView.findViewById(R.id.iv_delete_icon_gridview);
			
			// Only new cells get a holder; recycled ones reuse it below.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();			
		}
		
		// Thumbnails are always loaded as the image-extension variant of the file
		String imagePath = Uri.fromFile(file).toString();
		// The check looks for the extension anywhere in the URI, and the replacement drops the
		// last four characters, so "clip.mp4" becomes "clip.png".
		if (!imagePath.contains(AppUtils.imageExtension)) {
			imagePath = imagePath.substring(0, imagePath.length() - 4) + AppUtils.imageExtension;
		}
		
		// The listener is set on every bind so a recycled cell reports its current file, not the
		// one it first showed.
		holder.deleteIcon.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				deleteListener.onDelete(file);
			}
		});

		imageLoader.displayImage(imagePath, holder.thumbnail, displayOptions);
		return convertView;
	}
	
	private static class ViewHolder {
		public ImageView	deleteIcon;
		public ImageView	thumbnail;
	}
	
	/**
	 * Receives the file whose delete icon was tapped; the adapter does not remove anything itself.
	 */
	public static interface DeleteListener {
		public void onDelete(File file);
	}
}
