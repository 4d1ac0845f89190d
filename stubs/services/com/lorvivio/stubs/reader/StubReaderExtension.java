package com.lorvivio.stubs.reader;

import android.app.Service;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.lorvivio.android.reader.api.internal.IReaderExtension;
import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.reader.api.provider.ISubscription;
import com.lorvivio.android.reader.api.provider.ITag;

import java.util.List;

/**
 * Stands for: an installed reader extension app's service (intent action
 * com.lorvivio.android.reader.api.Extension). Answers IReaderExtension from its account data
 * (StubReaderStore); while the store is set dead, every call throws DeadObjectException as a call into a
 * dead process does.
 */
public class StubReaderExtension extends Service {

	private final IReaderExtension.Stub mBinder = new IReaderExtension.Stub() {

		private void check() throws RemoteException {
			// Here the local stub throws the exception itself. On a device the caller's binder
			// proxy raises DeadObjectException when the transaction to the dead process fails, and
			// no code of the service runs.
			if (StubReaderStore.dead) throw new DeadObjectException("Transaction failed: the process has died");
		}

		@Override
		public List<ISubscription> getSubscriptionList(long syncTime) throws RemoteException {
			check();
			return StubReaderStore.subscriptionList();
		}

		@Override
		public List<ITag> getTagList(long syncTime) throws RemoteException {
			check();
			return StubReaderStore.tagList();
		}

		@Override
		public List<IItem> getItemList(String uid, int max, long newerThan, boolean unreadOnly) throws RemoteException {
			check();
			return StubReaderStore.itemList(uid, max, newerThan, unreadOnly);
		}

		@Override
		public List<String> getUnreadItemUids(int max) throws RemoteException {
			check();
			List<String> uids = StubReaderStore.unreadUids();
			return uids.size() > max ? uids.subList(0, max) : uids;
		}

		@Override
		public boolean markAsRead(String[] itemUids, String[] subUids) throws RemoteException {
			check();
			StubReaderStore.setRead(itemUids, true, false);
			return true;
		}

		@Override
		public boolean markAsUnread(String[] itemUids, String[] subUids, boolean keepUnread) throws RemoteException {
			check();
			StubReaderStore.setRead(itemUids, false, keepUnread);
			return true;
		}

		@Override
		public boolean markAllAsRead(String subUid, String tagUid, long olderThan) throws RemoteException {
			check();
			StubReaderStore.markAll(subUid, tagUid, olderThan);
			return true;
		}

		@Override
		public boolean editItemTag(String[] itemUids, String[] subUids, String[] addTags, String[] removeTags) throws RemoteException {
			check();
			StubReaderStore.editItemTag(itemUids, addTags, removeTags);
			return true;
		}

		@Override
		public boolean editSubscription(String uid, String title, String url, String[] addTags, String[] removeTags, int action) throws RemoteException {
			check();
			StubReaderStore.editSubscription(uid, title, url, addTags, removeTags, action);
			return true;
		}

		@Override
		public boolean renameTag(String tagUid, String oldLabel, String newLabel) throws RemoteException {
			check();
			StubReaderStore.renameTag(tagUid, newLabel);
			return true;
		}

		@Override
		public boolean disableTag(String tagUid, String label) throws RemoteException {
			check();
			StubReaderStore.disableTag(tagUid);
			return true;
		}

		@Override
		public boolean deleteItem(String itemUid) throws RemoteException {
			check();
			StubReaderStore.deleteItem(itemUid);
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
