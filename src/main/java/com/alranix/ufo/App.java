package com.alranix.ufo;

import android.app.Application;
import android.content.Context;

import alranix.ufo.sdk.UfoClient;

import com.a.a.a.a.b.b;
import com.a.a.b.a.g;
import com.a.a.b.b.a;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.a.a.c.e;
import com.apextoyscn.racedrone.R;

import java.io.File;

/**
 *        应用入口，初始化图片加载器和保存目录
 */
public class App extends Application {

    public static int threadCount;
    public static boolean memoryCacheEnabled;
    public static boolean cacheOnDisk;
    public static boolean loggingEnabled;
    public static boolean firstLaunch;
    public static boolean debugMode;

    /**
     * The image loader must be configured before any screen requests an image through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        configureImageLoader(this);//得到图像缓存配置
        //设置相片录像保存于/DCIM/RaceDrone 目录下
        UfoClient.getInstance().setSaveDir("/DCIM/RaceDrone/");
    }

    /**
     *           创建图像缓存配置并初始化图片加载器
     */
    private void configureImageLoader(Context context) {
        File cacheDir=e.a(context);
        c_2 options=new c_2.a()
                .b(R.drawable.ic_empty)
                .c(R.drawable.ic_stub)
                .b(true)
                .c(true)
                .a();
        e_2 config=new e_2.a(context)
                .a(480,800)
                .a().a(480,800,null)
                .a(3)
                .a(g.FIFO)
                .a()
                .a(new com.a.a.a.b.a.b(2*1024*1024))
                .b(2* 1024 *1024)
                .c(13)
                .a(new com.a.a.a.a.a.b(cacheDir))
                .d(50*1024*1024)
                .e(100)
                .a(new b())
                .a(new com.a.a.b.d.a(context))
                .a(new a(true))
                .a(options)
                .b()
                .c();
        // The loader singleton is set up once here, at application start.
        d_2.a().a(config);
    }
}
