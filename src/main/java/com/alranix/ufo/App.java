/*
 * Runs when the app process starts and prepares two shared singletons before any screen needs
 * them. It builds one display-options set and one loader configuration, then initializes the
 * Universal Image Loader with them. It also gives UfoClient the folder where captured photos and
 * videos are saved.
 */
package com.alranix.ufo;

import android.app.Application;
import android.content.Context;

import alranix.ufo.sdk.UfoClient;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.apextoyscn.racedrone.R;

import java.io.File;

/**
 *        应用入口，初始化图片加载器和保存目录
 */
public class App extends Application {

    public static int threadCount;
    public static boolean memoryCacheEnabled;
    public static boolean tiltMode;
    public static boolean fixedHeightMode;
    public static boolean firstLaunch;
    public static boolean lockedHeightMode;

    /**
     * Application.onCreate runs before any activity is created, so every screen finds the loader
     * and the save folder already set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This call must come before any ImageLoader display call, because the library rejects
        // requests made before init.
        configureImageLoader(this);//得到图像缓存配置
        //设置相片录像保存于/DCIM/RaceDrone 目录下
        UfoClient.getInstance().setSaveDir("/DCIM/RaceDrone/");
    }

    /**
     *           创建图像缓存配置并初始化图片加载器
     */
    private void configureImageLoader(Context context) {
        // StorageUtils picks the cache folder for this context, and that folder becomes the root
        // of the disk cache below.
        File cacheDir=StorageUtils.getCacheDirectory(context);
        // These are the per-image defaults: an empty URI shows ic_empty, a failed load shows
        // ic_stub, and results are cached both in memory and on disk.
        DisplayImageOptions options=new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Decoded images are capped at 480x800 for the memory cache, and three worker threads take
        // tasks in FIFO order. The sizes work out as 2*1024*1024 = 2,097,152 bytes for the LRU
        // memory cache and 50*1024*1024 = 52,428,800 bytes for the disk cache, which is also
        // limited to 100 files. Cache file names come from the URI hash code.
        ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480,800)
                .denyCacheImageMultipleSizesInMemory().diskCacheExtraOptions(480,800,null)
                .threadPoolSize(3)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2*1024*1024))
                .memoryCacheSize(2* 1024 *1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheSize(50*1024*1024)
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(options)
                .writeDebugLogs()
                .build();
        // Initializing the process-wide singleton lets other classes reach this configuration
        // through ImageLoader.getInstance().
        ImageLoader.getInstance().init(config);
    }
}
