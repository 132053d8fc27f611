/*
 * Runs an Android service that keeps a map from audio URIs to cached file entries, answers every
 * CacheBinder query by delegating to that map, and drives three worker services by intent:
 * FileDownloader for downloads, AudioCacheSaver for writing the map to a file, and
 * AudioCacheLoader for reading one back. Each worker reports back by broadcast to an inner
 * receiver, which updates the map or the service's load/save state and rebroadcasts the outcome
 * under the AudioCache action names. Switching caches is sequenced: the loaded cache is saved
 * first, the target is remembered as pending, and the saver receiver starts the pending load once
 * that save ends. Status changes on the map reach a listener that sends a STATUS_CHANGE broadcast
 * and forwards them to an optional external listener. onCreate registers the receivers and
 * onDestroy unregisters them, saves the loaded cache and drops the map.
 */
package com.elvaria.sia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.elvaria.sia.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBinder {
	
	// BroadcastReceivers.
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Receivers are created and registered once in onCreate and set back to null in onDestroy, so
	 * a non-null field means the receiver is currently registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * The name of the file being loaded lets the loader receiver match LOADED, CANCELLED and ERROR
	 * results to this request, and lets loadCache skip a repeat request for the same file while it
	 * is in progress.
	 */
	private boolean loading;
	private String loadingFileName;
	
	/**
	 * Same role as the loading pair, for the save started by startSave and matched in the saver
	 * receiver.
	 */
	private boolean saving;
	private String savingFileName;
	
	/**
	 * Name of the file the current map came from; empty means nothing has been loaded, in which
	 * case switchCache loads directly instead of saving first.
	 */
	private String loadedFileName = "";
	/**
	 * Target of a cache switch that is waiting for the save of the current cache to finish; empty
	 * when no switch is waiting.
	 */
	private String pendingFileName = "";
	
	private CacheBinder.CacheListener listener;
	
	/**
	 * Replaced by the map parcelled in a LOADED broadcast and set to null in onDestroy, which is
	 * why the delegating methods check for null.
	 */
	private CacheBinder cacheMap = new AudioCacheMap();
        private final Handler handler = new Handler();
	
	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message, for failures where no URI
	 * or message text is known.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvaria.sia.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}
           
	/**
	 * Called by the map's listener for each status change, so other components can follow an
	 * item's status without binding to the service.
	 */
	final void broadcastStatusChange(String aUri, CacheStatus aStatus) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elvaria.sia.extra.STATUS", aStatus.name());
		broadcastIntent.putExtra("com.elvaria.sia.extra.FILE", aUri);
		sendBroadcast(broadcastIntent);
	}
        
        // Implement methods of CacheBinder interface:
        @Override
        public final void setListener(CacheListener aListener) {
		// The external listener gets the same status changes as the STATUS_CHANGE broadcast,
		// through the listener set on the map in onCreate and after each load.
		listener = aListener;
	}
			
	/**
	 * Each CacheBinder method below forwards to the map and, when the map is null after onDestroy,
	 * answers with a neutral default: false, CacheStatus.NONE, an empty string or
	 * CacheItem.empty().
	 */
	@Override
	public final boolean hasItem(String aUri) {
		
		if (cacheMap != null)
			return cacheMap.hasItem(aUri);

        	return false;
	}
	
	@Override
	public final boolean isCached(String aUri) {
    		if (cacheMap != null)
    			return cacheMap.isCached(aUri);

        	return false;
	}
	
	@Override
	public final CacheStatus getItemStatus(String aUri) {
		
		if (cacheMap != null)
			return cacheMap.getItemStatus(aUri);
		
		return CacheStatus.NONE;
	}
	
	@Override
	public final String getItemPath(String aUri) {

    		if (cacheMap != null)
    			return cacheMap.getItemPath(aUri);
		
		return "";
	}
	
	@Override
	public final String getItemUrl(String aUri) {
		
		if (cacheMap != null)
			return cacheMap.getItemUrl(aUri);
		
		return "";
	}
	
	@Override
	public final CacheItem getItem(String aUri) {
		if (cacheMap != null)
			return cacheMap.getItem(aUri);
		
		return CacheItem.empty();
	}
		
	@Override
	public final String getCacheDirectory() {
    		if (cacheMap != null)
    			return cacheMap.getCacheDirectory();
		        		
		return "";
	}
	
	@Override
	public final String allocatePath(String aUri) {
		
		if (cacheMap != null)
			return cacheMap.allocatePath(aUri);
		
		return "";
	}
	
	/**
	 * Setters do nothing at all when the map is null.
	 */
	@Override
	public final void setItemSize(String aUri, int aSize) {
		if (cacheMap != null)
			cacheMap.setItemSize(aUri, aSize);
	}
	
	@Override
	public final void setItemSizeAndStatus(String aUri, int aSize, CacheStatus aStatus) {
		if (cacheMap != null)
			cacheMap.setItemSizeAndStatus(aUri, aSize, aStatus);
	}
	
        @Override
        public final void setItemStatus(String aUri, CacheStatus aStatus) {
		if (cacheMap != null)
			cacheMap.setItemStatus(aUri, aStatus);
	}
        
        @Override
        public final void setItemPath(String aUri, String aPath) {
		if (cacheMap != null)
			cacheMap.setItemPath(aUri, aPath);
	}
        
	@Override
	public final void setItemDownloaded(String aUri, boolean aDownloaded) {
		if (cacheMap != null)
			cacheMap.setItemDownloaded(aUri, aDownloaded);
	}
	
	/**
	 * Returns true when the file is already cached on disk (ALREADY_IN_CACHE is broadcast and the
	 * item set READY) or when a download was handed to FileDownloader. Returns false for a null or
	 * empty URI, no map, or no network. For example, a cached URI whose file was removed from
	 * storage falls past the first block and is downloaded again.
	 */
	public final boolean startDownload(String aUri, boolean aForceOverwrite, boolean aAutoplay) {
	
		if (cacheMap == null || aUri == null || aUri.length() <= 0)
			return false;
	
		if (!aForceOverwrite && cacheMap.isCached(aUri)) {
			String fileName = cacheMap.getItemPath(aUri);
			
			File file = new File(fileName);
			
			if (file.exists()) {
				
				cacheMap.setItemStatus(aUri, CacheStatus.READY);

				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.elvaria.sia.extra.FROM_URI", aUri);
				broadcastIntent.putExtra("com.elvaria.sia.extra.TO_PATH", fileName);
				broadcastIntent.putExtra("com.elvaria.sia.extra.AUTOPLAY", aAutoplay);
                
				sendBroadcast(broadcastIntent);
	    	
				return true;
			}
		}
	    	
		// Without a network nothing is queued and the item's status is left unchanged.
		if (NetworkState.isAvailable()) {
			// The item stays QUEUED until FileDownloader broadcasts DOWNLOADING for it.
			cacheMap.setItemStatus(aUri, CacheStatus.QUEUED);
		
			// The cache directory is created before a path inside it is allocated, so the
			// downloader can write the file.
			File basePath = new File(cacheMap.getCacheDirectory());
			basePath.mkdirs();
		
			String fileName = cacheMap.allocatePath(aUri);
		
			// Storing the allocated path lets the next lines, later lookups and deleteCachedFile
			// find the downloaded file.
			cacheMap.setItemPath(aUri, fileName);

			// Start FileDownloader service with the requested URI.
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			
			downloaderIntent.putExtra("com.elvaria.sia.extra.FROM_URI", aUri);
			downloaderIntent.putExtra("com.elvaria.sia.extra.TO_PATH", cacheMap.getItemPath(aUri));
			// Accept audio.
			downloaderIntent.putExtra("com.elvaria.sia.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.elvaria.sia.extra.AUTOPLAY", aAutoplay);
			downloaderIntent.putExtra("com.elvaria.sia.extra.OVERWRITE", false);
			// Accept all except text/html
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			// Only text/html is rejected, so a server answering with an HTML page instead of audio
			// does not end up in the cache.
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.elvaria.sia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			startService(downloaderIntent);
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Hands the whole map to AudioCacheSaver as a parcelable extra, which relies on cacheMap being
	 * an AudioCacheMap. A request for the file already being saved is dropped, so repeated save
	 * requests start one save.
	 */
	private void startSave(String aFileName) {
		if (aFileName == null || aFileName.length() <= 0 || cacheMap == null || aFileName.equals(savingFileName))
			return;
		
		Intent cacheSavingIntent = new Intent(this, AudioCacheSaver.class);
		cacheSavingIntent.putExtra("com.elvaria.sia.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
		cacheSavingIntent.putExtra("com.elvaria.sia.extra.FILENAME", aFileName);
	
		saving = true;
		savingFileName = aFileName;
		
		startService(cacheSavingIntent);
	}
        
        /**
         * Starts AudioCacheLoader for the named file; the map is replaced only when the matching
         * LOADED broadcast arrives.
         */
        final void loadCache(String aFileName) {
		if (aFileName == null || aFileName.length() <= 0 || cacheMap == null || aFileName.equals(loadingFileName))
			return;
		
		Intent cacheLoadingIntent = new Intent(this, AudioCacheLoader.class);
		cacheLoadingIntent.putExtra("com.elvaria.sia.extra.FILENAME", aFileName);
	
		loading = true;
		loadingFileName = aFileName;
		
		startService(cacheLoadingIntent);
		
		// Clears the pending switch when this load is the one it was waiting for.
		if (aFileName.equals(pendingFileName))
			pendingFileName = "";
	}
	
	/**
	 * Three cases: nothing loaded yet, so load now; a different file is loaded, so save it first
	 * and load the new one afterwards; the same file is loaded, so any pending switch is dropped.
	 * Example: with a.dat loaded, switchCache("b.dat") sets pending to b.dat and saves a.dat, and
	 * the SAVED broadcast for a.dat then calls loadCache("b.dat").
	 */
	public final void switchCache(String aFileName) {
		if (aFileName.length() <= 0)
			return;
		
		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(aFileName);
		} else if (!aFileName.equals(loadedFileName)) {
			pendingFileName = aFileName;
			startSave(loadedFileName);
		} else {
			pendingFileName = "";
		}
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent to FileDownloader; other statuses are left as
	 * they are. The item becomes CANCELLED when FileDownloader broadcasts its CANCELLED result.
	 */
	public final void cancelDownload(String aFromUri) {
		if (cacheMap == null || aFromUri == null || aFromUri.length() <= 0)
			return;
	
		CacheStatus status = cacheMap.getItemStatus(aFromUri);

		if (status == CacheStatus.QUEUED) {
		} else if (status == CacheStatus.DOWNLOADING) {
			// Stop download.
			Intent intent = new Intent("com.elvaria.sia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.elvaria.sia.extra.FROM_URI", aFromUri);
			startService(intent);
		}
	}
        
	/**
	 * Returns false when there is no map, the URI is empty, there is no network or the URI is not
	 * cached; otherwise returns true before any asynchronous deletion finishes, and the outcome
	 * arrives later as a DELETED or ERROR broadcast. When the file is already gone, the item is
	 * marked not downloaded and READY at once, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		
		if (cacheMap == null || uri == null || uri.length() <= 0 || !NetworkState.isAvailable() || !cacheMap.isCached(uri))
			return false;
	    	
    		final String path = cacheMap.getItemPath(uri);
    	
    		// With no stored path there is nothing to delete, so it reports true and leaves the
    		// item unchanged.
    		if (path == null || path.length() <= 0)
    			return true;
    		
    		File f = new File(path);
    		
    		if (f.exists()) {
    			
	    		// Delete the file from storage asynchronously.
	    		AsyncDeleteTask task = new AsyncDeleteTask(new AsyncDeleteTask.DeleteCallback() {
    	
	    			@Override
	    			public void onResult(boolean result) {
	    				if (result) {
	    					// Set the item to not downloaded; a no-op once onDestroy cleared the map.
	    					setItemDownloaded(uri, false);
	    					setItemStatus(uri, CacheStatus.READY);
	    					// Now broadcast the result.
	    					AudioCacheService.this.broadcastDeleted(uri, path);
	    				} else {
	    					// Broadcast an error result.
	    					AudioCacheService.this.broadcastError(uri, getString(R.string.unable_to_delete_file, path));
	    				}
	            	}
                    }         
                );            
                
		// The path is given to the task here; onResult runs when the deletion result is known.
		task.execute(path);     
    	} else {
	    		// Set the item to not downloaded.
	    		cacheMap.setItemDownloaded(uri, false);
	    		cacheMap.setItemStatus(uri, CacheStatus.READY);
	    	}
    			
    		return true;
    }
    
    /**
     * Tells listeners which URI lost its file and where that file was.
     */
    final void broadcastDeleted(String aFromUri, String aToPath) {
    	Intent broadcastIntent = new Intent();

    	broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.DELETED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.elvaria.sia.extra.FROM_URI", aFromUri);
    	broadcastIntent.putExtra("com.elvaria.sia.extra.TO_PATH", aToPath);
    	sendBroadcast(broadcastIntent);
    }
    
    final void broadcastError(String aFromUri, String aMessage) {
    	Intent broadcastIntent = new Intent();

    	broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.elvaria.sia.extra.ERROR_MESSAGE", aMessage);
    	broadcastIntent.putExtra("com.elvaria.sia.extra.FILE", aFromUri);
    	sendBroadcast(broadcastIntent);
    }
	
    /**
     * Used for both cancelled saves and cancelled loads; only the file name tells them apart.
     */
    final void broadcastCancelled(String aFileName) {
    	Intent broadcastIntent = new Intent();

    	broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.CANCELLED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.elvaria.sia.extra.FILENAME", aFileName);
    	sendBroadcast(broadcastIntent);
    }
        
	/**
	 * Translates FileDownloader results into item statuses and AudioCache broadcasts. Results for
	 * URIs the current map does not hold are ignored, for example a download still finishing after
	 * a switch to another cache file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) 
	    {
			String action = aIntent.getAction();
	        
			if ("com.elvaria.sia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = aIntent.getStringExtra("com.elvaria.sia.extra.FROM_URI");
				
				if (fromUri == null || fromUri.length() <= 0)
					return;
				
				if (!cacheMap.hasItem(fromUri))
					return;
				
	            String toPath = aIntent.getStringExtra("com.elvaria.sia.extra.TO_PATH");
         
	            cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
	            
	            Intent broadcastIntent = new Intent();

	            broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.DOWNLOADING");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra("com.elvaria.sia.extra.FROM_URI", fromUri);
	            broadcastIntent.putExtra("com.elvaria.sia.extra.TO_PATH", toPath);

	            sendBroadcast(broadcastIntent);
	            
	        }
			
	        if ("com.elvaria.sia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
	        	String fromUri = aIntent.getStringExtra("com.elvaria.sia.extra.FROM_URI");
	        	
	        	if (fromUri == null || fromUri.length() <= 0)
	        		return;
	        	
	        	if (!cacheMap.hasItem(fromUri))
	        		return;
	        	
	            String toPath = aIntent.getStringExtra("com.elvaria.sia.extra.TO_PATH");

	            // The item is marked downloaded and set to DOWNLOADED; the AUTOPLAY flag is read
	            // from the incoming broadcast, defaulting to false, and passed on to listeners.
	            cacheMap.setItemDownloaded(fromUri, true);
	            cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
	            
	            boolean autoplay = aIntent.getBooleanExtra("com.elvaria.sia.extra.AUTOPLAY", false);
	            
	            Intent broadcastIntent = new Intent();

	            broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.DOWNLOADED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra("com.elvaria.sia.extra.FROM_URI", fromUri);
	            broadcastIntent.putExtra("com.elvaria.sia.extra.TO_PATH", toPath);
	            broadcastIntent.putExtra("com.elvaria.sia.extra.AUTOPLAY", autoplay);
	            
	            sendBroadcast(broadcastIntent);
	        } else if ("com.elvaria.sia.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        	String fromUri = aIntent.getStringExtra("com.elvaria.sia.extra.FROM_URI");
	        	
	        	if (fromUri == null || fromUri.length() <= 0)
	        		return;
	        	
	        	if (cacheMap.hasItem(fromUri)) {
	        		cacheMap.setItemStatus(fromUri, CacheStatus.CANCELLED);
	        	}
	        } else if ("com.elvaria.sia.FileDownloader.broadcast.ERROR".equals(action)) {
	        	String fromUri = aIntent.getStringExtra("com.elvaria.sia.extra.FROM_URI");
	        	
	        	if (fromUri == null || fromUri.length() <= 0)
	        		return;
	        	
	        	if (cacheMap.hasItem(fromUri)) {
	        		cacheMap.setItemStatus(fromUri, CacheStatus.ERROR);
	        		String errorString = aIntent.getStringExtra("com.elvaria.sia.extra.ERROR_MESSAGE");
	        		
	        		// When the downloader gives no message, the message-less ERROR broadcast is
	        		// used instead.
	        		if (errorString == null || errorString.length() <= 0) {
	        			broadcastError();
	        		} else {
	        			broadcastError(fromUri, errorString);
	        		}
	        	}        	
	        }
	    }

	}

	/**
	 * Accepts only results for the file in savingFileName. Saved, cancelled and failed saves all
	 * clear the saving state and start any pending load, so a cache switch goes ahead even when
	 * saving the old cache did not succeed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) 
	    {
		
			String action = aIntent.getAction();

			if ("com.elvaria.sia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				
				String fileName = aIntent.getStringExtra("com.elvaria.sia.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.elvaria.sia.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					} 
				}
			} else if ("com.elvaria.sia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				
				String fileName = aIntent.getStringExtra("com.elvaria.sia.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingFileName)) {

					broadcastCancelled(fileName);
					
					saving = false;
					savingFileName = "";
					
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					} 
					
				}
			} else if ("com.elvaria.sia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				
				String fileName = aIntent.getStringExtra("com.elvaria.sia.extra.FILENAME");
				
				if (fileName != null && fileName.equals(savingFileName)) {

					broadcastError();
					
					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					} 
				}
			}
	    }

	}

	/**
	 * Accepts only results for the file in loadingFileName. Only LOADED replaces the map; a
	 * cancelled or failed load keeps the current map and loadedFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) 
	    {
		
			String action = aIntent.getAction();

			if ("com.elvaria.sia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				
				String fileName = aIntent.getStringExtra("com.elvaria.sia.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;

					// The parcelled map replaces the current one, so the listener is attached to
					// it in the next step to keep STATUS_CHANGE broadcasts and the external
					// listener working.
					cacheMap = (AudioCacheMap) aIntent.getParcelableExtra("com.elvaria.sia.extra.AUDIO_CACHE");

					if (fileName.equals(pendingFileName))
						pendingFileName = "";
					
					// Add a listener for cache status change events.
					cacheMap.setListener(new CacheListener() {

						@Override
						public void onStatusChanged(String uri, CacheStatus status) {

							broadcastStatusChange(uri, status);
							
				    		if (listener != null)
				    			listener.onStatusChanged(uri, status);
				    	}
					});
					
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction("com.elvaria.sia.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.elvaria.sia.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);

					loading = false;
					loadingFileName = "";
				}
			} else if ("com.elvaria.sia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				
				String fileName = aIntent.getStringExtra("com.elvaria.sia.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingFileName)) {
					
					broadcastCancelled(fileName);
					
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.elvaria.sia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				String fileName = aIntent.getStringExtra("com.elvaria.sia.extra.FILENAME");
				
				if (fileName != null && fileName.equals(loadingFileName)) {
					
					broadcastError();
					
					loading = false;
					loadingFileName = "";
				}
			}
	    }

	}
	
	/**
	 * From API level 33 the receiver is registered as not exported, so it receives broadcasts only
	 * from this app; earlier versions use the plain registration call.
	 */
	private void registerAppReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(aReceiver, aFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(aReceiver, aFilter);
		}
	}
	
	@Override
    public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder wrapping this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again after all had
		// unbound.
		return true;
	}
	
    @Override
    public void onCreate() {
        // NetworkState is set up before any download or delete checks availability.
        NetworkState.init(this);
    	// A missing map or the EMPTY map is replaced by a fresh one so the listener below is set
    	// on a real map.
    	if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
    		cacheMap = new AudioCacheMap();
    	}
	    
	    cacheMap.setListener(new CacheListener() {
        	
        	@Override
        	public void onStatusChanged(String uri, CacheStatus status) {
        		
        		AudioCacheService.this.broadcastStatusChange(uri, status);
        		
        		if (listener != null)
        			listener.onStatusChanged(uri, status);
        	}
		});

	    IntentFilter statusFilter;
    	
    	// Each receiver is registered only while its field is null, so a second onCreate on the
    	// same object does not register it twice.
    	if (downloaderReceiver == null) {
	        statusFilter = new IntentFilter("com.elvaria.sia.FileDownloader.broadcast.DOWNLOADED");
	        statusFilter.addAction("com.elvaria.sia.FileDownloader.broadcast.DOWNLOADING");
	        statusFilter.addAction("com.elvaria.sia.FileDownloader.broadcast.CANCELLED");
	        statusFilter.addAction("com.elvaria.sia.FileDownloader.broadcast.ERROR");
	        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, statusFilter);
			}
    	}
        
        if (saverReceiver == null) {
	        statusFilter = new IntentFilter("com.elvaria.sia.AudioCacheSaver.broadcast.SAVED");
	        statusFilter.addAction("com.elvaria.sia.AudioCacheSaver.broadcast.CANCELLED");
	        statusFilter.addAction("com.elvaria.sia.AudioCacheSaver.broadcast.ERROR");
	        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, statusFilter);
				// Registering the saver receiver starts with no save in progress.
				saving = false;
				savingFileName = "";
			}
    	}
        
        if (loaderReceiver == null) {
	        statusFilter = new IntentFilter("com.elvaria.sia.AudioCacheLoader.broadcast.LOADED");
	        statusFilter.addAction("com.elvaria.sia.AudioCacheLoader.broadcast.CANCELLED");
	        statusFilter.addAction("com.elvaria.sia.AudioCacheLoader.broadcast.ERROR");
	        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, statusFilter);
				loading = false;
				loadingFileName = "";
			}
    	}
	}

    
	@Override
    public void onDestroy() {
    
	// Don't forget to unregister the BroadcastReceivers.
	if (downloaderReceiver != null) {
		// Each field is nulled after unregistering so onCreate can register a new receiver.
		unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;     	
    	}
    
        if (saverReceiver != null) {
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	saving = false;
			savingFileName = "";
        }
        
        if (loaderReceiver != null) {
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loading = false;
			loadingFileName = "";
        }
        
        // Saves the loaded cache to the file it came from. The saver receiver is already
        // unregistered, so this save's result is not handled here; savingFileName was cleared
        // above, so startSave does not drop the request as a repeat. With nothing loaded,
        // startSave returns without saving.
        startSave(loadedFileName);
        
        // Remove the cache listener.
        if (cacheMap != null)
        	cacheMap.setListener(null);
        
        // Drops the map; from here on the delegating methods return their defaults.
        cacheMap = null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the intent action; START and SET_ITEM do nothing beyond having the service
		// created.
		final String action = intent.getAction();

		if (action.equals("com.elvaria.sia.AudioCache.action.START")) {
    	} else if (action.equals("com.elvaria.sia.AudioCache.action.SAVE_CACHE")) {
    		String fileName = intent.getStringExtra("com.elvaria.sia.extra.FILENAME");
    		
    		// A missing or empty file name falls back to the default cache file, for both save and
    		// load.
    		if (fileName == null || fileName.length() == 0)
                fileName = "com.elvaria.sia_cache.dat";
    		
    		startSave(fileName);
   	} else if (action.equals("com.elvaria.sia.AudioCache.action.LOAD_CACHE")) {
    		String fileName = intent.getStringExtra("com.elvaria.sia.extra.FILENAME");
    		
    		if (fileName == null || fileName.length() == 0)
                fileName = "com.elvaria.sia_cache.dat";
    		
    		loadCache(fileName); 
    	} else if (action.equals("com.elvaria.sia.AudioCache.action.SET_ITEM")) {
    		
    	} else if (action.equals("com.elvaria.sia.AudioCache.action.DOWNLOAD")) {
    		startDownload(
    				intent.getStringExtra("com.elvaria.sia.extra.FROM_URI"),
    				intent.getBooleanExtra("com.elvaria.sia.extra.OVERWRITE", false),
    				intent.getBooleanExtra("com.elvaria.sia.extra.AUTOPLAY", false));
    	} else if (action.equals("com.elvaria.sia.AudioCache.action.DELETE")) {
       		deleteCachedFile(intent.getStringExtra("com.elvaria.sia.extra.FROM_URI"));       		
       	}
		
        // START_NOT_STICKY tells Android not to recreate the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

}
