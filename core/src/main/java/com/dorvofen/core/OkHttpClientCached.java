package com.dorvofen.core;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**<hr>
 * OkHttpClientCached reads the configuration for the cache and builds an OkHttpClient object based on the properties defined.
 *
 */
public class OkHttpClientCached
{
	/**
	 * Static, so every instance in the process shares one Cache and one directory; only the first
	 * size that creates it takes effect.
	 */
	private static Cache cache;
	private OkHttpClient okHttpClient;
	private Context context;
	private File httpCacheDir;
	private long size;
	private int ttl;
	private URL url;
	//
	private final long DEFAULT_CACHE_DIR_SIZE = 10 * 1024 * 1024;
	/**
	 * 60 * 60 * 24 = 86400 seconds (one day); the cache size above is 10 * 1024 * 1024 = 10485760
	 * bytes.
	 */
	private final int  DEFAULT_TTL = (60 * 60) * 24;
	
	/**
	 * Used by the Builder; the client only gets its cache in build().
	 */
	private OkHttpClientCached()
	{
		size = DEFAULT_CACHE_DIR_SIZE;
		ttl  = DEFAULT_TTL;
		this.okHttpClient = new OkHttpClient();
	}
	
	private OkHttpClientCached(Context context, long cacheSize, int ttl)
	{
		this.size = cacheSize;
		this.ttl  = ttl;		
		
		// Same directory name as in build(), so whichever path creates the shared cache uses the
		// same location.
		this.httpCacheDir = new File(context.getCacheDir(), "http-cache");
		try
		{
			if (cache == null)
			{
				synchronized (OkHttpClientCached.class)
				{
					// double checked locking
					if (cache == null)
						cache = new Cache(httpCacheDir, size);
				}
			}	
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		 
		// The client takes whatever the shared field holds, which stays null if no Cache was ever
		// created.
		this.okHttpClient = new OkHttpClient();
		this.okHttpClient.setCache(cache);
	}
	
	public long getCacheSize()
	{
		return size;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void flush()
	{
		try
		{
			if (cache != null)
			{			
				// The shared cache stays open, so every client built before the flush keeps using it.
				cache.evictAll();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public HttpURLConnection getTTLedConnection()
	{
		// url must already be set through setTTL or setUlr.
		HttpURLConnection connection = new OkUrlFactory(getOkHttpClient()).open(this.url);
		
	    // max-stale lets a cached response be served up to ttl seconds past its expiry; the
	    // default 86400 accepts a copy up to one day stale.
	    connection.setRequestProperty("Cache-Control", String.format("max-stale=%d", this.ttl));
	    
	    return connection;
	}
	
	public OkHttpClient getOkHttpClient()
	{
		return this.okHttpClient;
	}
	
	/* CONFIGURATION BUILDER                 */
	/*---------------------------------------*/
	
	public static class Builder
	{
		private OkHttpClientCached okHttpClientCached = new OkHttpClientCached();
		/**
		 * This method sets the context for your app. The context is used to access 
		 * the cache directory. 
		 * 
		 * @param context
		 * 
		 * @return Builder with reference to the Builder that invoke the method
		 */
		
		public Builder setContext(Context context)
		{
			this.okHttpClientCached.context = context;
			
			return this;
		}
		
		/**
		 * This method sets limit of the cache. Values for cache size are in bytes.
		 * 
		 * @param size
		 * 
		 * @return Builder with reference to the Builder that invoke the method
		 */
		public Builder setCacheSize(long size)
		{
			this.okHttpClientCached.size = size;
			
			return this;
		}
		
		/**
		 * This method sets the URL and the time to live in seconds. 
		 * This is used in the format as follows.
		 * 
		 * <pre>
		 * <code>connection.setRequestProperty("Cache-Control", String.format("max-stale=%d", time));</code>
		 * </pre>
		 * 
		 * @param url
		 * @param ttl
		 * 
		 * @return Builder with reference to the Builder that invoke the method
		 */
		public Builder setTTL(URL url, int ttl)
		{
			assert(url != null);	
			
			this.okHttpClientCached.url = url;
			this.okHttpClientCached.ttl = ttl;
			
			return this;
		}
		
		/**
		 * This sets the URL for this connection.
		 * 
		 * @return Builder with reference to the Builder that invoke the method
		 */
		public Builder setUlr(URL url)
		{
			assert(url != null);
			
			this.okHttpClientCached.url = url;
			
			return this;
		}
		
		/**
		 * Build OkHttpClientCached result
		 * 
		 * This handles the cache and sets up the actual object.
		 * 
		 * @return OkHttpClientCached, or null if the cache could not be created.
		 */
		public OkHttpClientCached build()
		{
			try
			{	
				// Only the first build creates the shared cache; later builds reuse it, and their
				// size and context are not used for it.
				if (OkHttpClientCached.cache == null)
				{
					// lazy – a synchronized block
					synchronized (OkHttpClientCached.class)
					{
						if (OkHttpClientCached.cache == null)
						{
							// setContext must be called before build whenever no cache exists yet.
							this.okHttpClientCached.httpCacheDir = new File(this.okHttpClientCached.context.getCacheDir(), "http-cache");
							OkHttpClientCached.cache = new Cache(this.okHttpClientCached.httpCacheDir, this.okHttpClientCached.size);
						}
					}
				}
				
				this.okHttpClientCached.okHttpClient.setCache(OkHttpClientCached.cache);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Callers must handle null here.
				return null; 
			}
			
			return this.okHttpClientCached;
		}
	}
	
	/**
	 * Clears the cache without needing a configured builder.
	 * 
	 * @param context
	 */
	public static final void flushCache(Context context)
	{
		//create generic cache to clear cache
		OkHttpClientCached okHttpClientCached = new OkHttpClientCached.Builder().setContext(context).build();
		okHttpClientCached.flush();
	}
}
