/*
 * Implements the bookmark manager by delegating each call to a bound remote bookmarks service. The
 * service field is set when the connection is made and cleared when it is lost. Until then, every
 * method returns false, 0 or does nothing. A RemoteException is printed and gives the same default
 * result. Connecting, and each successful call except setLastReadPage, posts
 * "evCloudBookmarksUpdated", which CloudBookmarkManager2 uses to rebuild its list.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.cloud.ICloudBookmarksService;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import java.util.Date;

public class CloudServiceConnection extends CloudBookmarkManager {


	ICloudBookmarksService service;
	
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder s) {
			// The binder is wrapped in the service's stub interface. Listeners are then told, so
			// the list is reloaded now that calls can succeed.
			service = ICloudBookmarksService.Stub.asInterface(s);
	    	EventPoster.post("evCloudBookmarksUpdated",CloudServiceConnection.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	

	@Override
	public boolean storeBookmark(CloudBookmark b) {
		if (service == null)
			return false;
		try {
			// Sends the bookmark as JSON to the service and passes the returned string to
			// saveContent, whose result is returned.
			return b.saveContent(service.fetchBookmarks(b.toJson().toString()));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int getLastReadPage(int id) {
		if (service == null)
			return 0;
		try {
			// The service's count for the given id is returned as the page.
			return service.getBookmarkCount(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean hasAvBookmark(int id, int page, String avId) {
		if (service == null)
			return false;
		try {
			return service.isBookmarkNamed(id, page, avId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean hasBookmark(int id, int page) {
		if (service == null)
			return false;
		try {
			return service.isBookmarked(id, page);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void setAvBookmark(int id, int page, String avId) {
		if (service == null)
			return;
		try {
			service.renameBookmark(id, page, avId);
	    	EventPoster.post("evCloudBookmarksUpdated",this);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBookmark(int id, int page, Date d, int gid) {
		if (service == null)
			return;
		try {
			// The date is sent as milliseconds since the epoch, so d must not be null.
			service.updateBookmark(id, page,d.getTime(),gid);
	    	EventPoster.post("evCloudBookmarksUpdated",this);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLastReadPage(int id, int page) {
		if (service == null)
			return;
		try {
			// This call does not post an update event.
			service.removeBookmark(id, page);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void disconnectService() {
		try {
			// A last sync runs before unbinding. Any failure, including when no service is bound,
			// is printed, and the reference is cleared either way.
			service.syncBookmarks();
			App.getInstance().unbindService(connection);
		} catch (Throwable e) {
			e.printStackTrace();
		}		
		service = null;
	}

	@Override
	public void syncCloud() {
		if (service == null)
			return;
		try {
			service.syncBookmarks();
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void unsetAvBookmark(int id, int page, String avId) {
		if (service == null)
			return;
		try {
			service.createBookmark(id, page, avId);
    		EventPoster.post("evCloudBookmarksUpdated",this);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unsetBookmark(int id, int page) {
		if (service == null)
			return;
		try {
			service.markBookmark(id, page);
    		EventPoster.post("evCloudBookmarksUpdated",this);
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}
}
