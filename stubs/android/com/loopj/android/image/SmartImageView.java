// Stand-in for the loopj android-smart-image-view library (not served by any registry): only the members this app calls.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An ImageView that shows the picture at a URL: it is fetched with HttpURLConnection on a worker
 * thread, kept in a small memory cache, and set on the main thread if the view still wants that URL
 * (a later setImageUrl or setImageResource wins over a fetch still under way).
 */
public class SmartImageView extends ImageView {

	private static final ExecutorService LOADER = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "SmartImageView");
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private String url;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(final String url) {
		this.url = url;
		if (url == null) {
			return;
		}
		Bitmap cached = CACHE.get(url);
		if (cached != null) {
			super.setImageBitmap(cached);
			return;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				CACHE.put(url, bitmap);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(SmartImageView.this.url)) {
							SmartImageView.super.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	@Override
	public void setImageResource(int resId) {
		url = null;
		super.setImageResource(resId);
	}

	private static Bitmap load(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			try {
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
