// Stand-in (test host only): the platform's "content" system service for Robolectric.
package com.duowan.system.stubs;

import android.content.ContentResolver;
import android.content.IContentService;
import android.content.ISyncStatusObserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the platform's "content" system service, which Robolectric does not provide. It
 * keeps the sync status listeners that ContentResolver.addStatusChangeListener hands it, drops
 * them on removeStatusChangeListener, and reports a sync settings change to them as the platform
 * would after the master sync switch changes. Other calls are not made by
 * the library and answer null.
 */
public class ContentService implements InvocationHandler {

	private static final List<ISyncStatusObserver> sObservers = new ArrayList<ISyncStatusObserver>();

	private static final IContentService sService = (IContentService) Proxy.newProxyInstance(
			IContentService.class.getClassLoader(), new Class<?>[] { IContentService.class }, new ContentService());

	/**
	 * Registers the stand-in as the "content" service, with no listeners kept.
	 */
	public static void install() {
		sObservers.clear();
		ShadowServiceManager.addBinderService("content", IContentService.class, sService);
	}

	/**
	 * Tells each kept listener that the sync settings changed.
	 */
	public static void reportSyncSettingsChanged() throws Exception {
		for (ISyncStatusObserver observer : new ArrayList<ISyncStatusObserver>(sObservers)) {
			observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("addStatusChangeListener")) {
			sObservers.add((ISyncStatusObserver) args[1]);
		} else if (name.equals("removeStatusChangeListener")) {
			sObservers.remove(args[0]);
		}
		return null;
	}
}
