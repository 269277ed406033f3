/*
 * Drives the system mount service by reflection to query and toggle USB mass storage and to mount
 * or unmount the external storage volume. Every public method first checks isInited and, if any
 * handle is missing, runs initReflactMethods, which stores the service proxy and six Method
 * handles in static fields shared by all callers. A failed lookup leaves those handles unset, so
 * it is retried on each later call. Failures are printed and reported as false rather than thrown.
 */
package com.duowan.system.hardware;

import android.content.Context;
import android.os.Environment;

import java.lang.reflect.Method;

public class StorageManager{
	/**
	 * Proxy returned by IMountService$Stub.asInterface, used as the receiver for every reflective
	 * call below.
	 */
	private static Object msMountService = null;
	private static Method setUsbMassStorageEnabled = null;
	private static Method isUsbMassStorageEnabled = null;
	private static Method isUsbMassStorageConnected = null;
	private static Method unmountVolume = null;
	private static Method mountVolume = null;
	private static Method getVolumeState = null;
	
	public static boolean isUsbMassStorageEnabled(Context context)
	{
		if (!isInited())
		{
			if (!initReflactMethods(context))
				return false;
		}
		
		try{
			// Unboxes the service's Boolean result; any reflective or remote failure lands in the
			// catch and yields false.
			return (Boolean)isUsbMassStorageEnabled.invoke(msMountService);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean setUsbMassStorageEnabled(Context context, boolean isEnabled)
	{
		if (!isInited())
		{
			if (!initReflactMethods(context))
				return false;
		}
		
		try{
			Object []para = new Object[1];
			if (isEnabled)
				para[0] = true;
			else
				para[0] = false;
			setUsbMassStorageEnabled.invoke(msMountService, para);
			
			// True means only that the call did not throw; nothing returned by the service is
			// checked here.
			return true;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean isUsbConnected(Context context)
	{
		if (!isInited())
		{
			if (!initReflactMethods(context))
				return false;
		}
		
		try{
			return (Boolean)isUsbMassStorageConnected.invoke(msMountService);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static boolean isSdcardMounted(Context context)
	{
		if (!isInited())
		{
			if (!initReflactMethods(context))
				return false;
		}
	
		// Starts empty so that a failed lookup compares unequal to MEDIA_MOUNTED and the method
		// returns false.
		String state = "";
		try{
			Object []para = new Object[1];
			// The volume is identified by the path string of the external storage directory.
			para[0] = Environment.getExternalStorageDirectory().toString();
			state = (String)getVolumeState.invoke(msMountService, para);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if (state.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		
		return false;
	}
	
	public static boolean setSdcardMountState(Context context, boolean isMounted)
	{
		if (!isInited())
		{
			if (!initReflactMethods(context))
				return false;
		}
		
		String path = Environment.getExternalStorageDirectory().toString();
		Object []para;

		try{
			if (isMounted)
			{
				para = new Object[1];
				para[0] = path;
				int ret = (Integer)mountVolume.invoke(msMountService, para);
				// 0 means the mount operation succeeded
				if (ret == 0)
					return true;
				else
					return false;
			}
			else
			{
				// Unmounting passes the same path plus false as a second argument, and counts as
				// success whenever the call does not throw.
				para = new Object[2];
				para[0] = path;
				para[1] = false;
				unmountVolume.invoke(msMountService, para);
				return true;
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Checks only the six Method handles, not msMountService.
	 */
	private static boolean isInited()
	{
		if (setUsbMassStorageEnabled != null &&
				isUsbMassStorageEnabled != null&&
				isUsbMassStorageConnected != null&&
				unmountVolume != null&&
				mountVolume != null&&
				getVolumeState != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Resolves in order the interface classes by name, ServiceManager.getService(String), the
	 * nested Stub classes, the binder for the "mount" service, its proxy via asInterface, and
	 * finally the six methods by name; any missing step returns false.
	 */
	private static boolean initReflactMethods(Context context)
	{
		Class<?> IMountService = null;
		Class<?> ServiceManager = null;
		Class<?> IMountServiceListener = null;
		
		try{
			IMountService = Class.forName("android.os.storage.IMountService");
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		try{
			ServiceManager = Class.forName("android.os.ServiceManager");
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		try{
			IMountServiceListener = Class.forName("android.os.storage.IMountServiceListener");
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		Method getService = null;
		Class<?>[] param = new Class<?>[1];
		param[0] = String.class;
		
		try{
			getService = ServiceManager.getMethod("getService", param);
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		String className = "";
		Class<?>[] inner = null;
		Class<?> IMountService_Stub = null;
		if (IMountService != null) {
			inner = IMountService.getClasses();
			for (int i = 0; i < inner.length; i++) 
			{
				className = inner[i].getName();
      			// Nested classes report binary names joined with $, so the Stub is matched on its
      			// full binary name.
      			if ((className.equals("android.os.storage.IMountService$Stub")) 
      					||(className == "android.os.storage.IMountService$Stub"))
      			{
      				IMountService_Stub = inner[i];
      				break;
      			}
      		}
		}
		
		if (IMountService_Stub == null)
			return false;
		
		Class<?> IMountServiceListener_Stub = null;
		inner = IMountServiceListener.getClasses();
		for (int i = 0; i < inner.length; i++) 
		{
			className = inner[i].getName();
			if ((className.equals("android.os.storage.IMountServiceListener$Stub")) 
					||(className == "android.os.storage.IMountServiceListener$Stub")){
				IMountServiceListener_Stub = inner[i];
				break;
			}
		}
		
		// The listener Stub only has to exist; nothing from it is used afterwards.
		if (IMountServiceListener_Stub == null)
			return false;
		
		
		Object iBinder = null;
		Object []paraList = new Object[1];
		paraList[0] = "mount";
		if (getService != null){
			try {
				// getService is static, so the receiver is null; the result is the raw binder
				// registered as "mount".
				iBinder = getService.invoke(null, paraList);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}
		
		Method asInterface = null;
		Method method[] = null;
		String m = null;
		method = IMountService_Stub.getMethods();
		for (int i = 0; i < method.length; i++) {
			m = method[i].getName();
			if (m.equals("asInterface")) {
				asInterface = method[i];
				break;
			}
		}
		if (asInterface == null)
			return false;
		
		try{
		// asInterface wraps that binder in an IMountService proxy; the first method of that name
		// found on the Stub is used.
		msMountService = asInterface.invoke(null, iBinder);
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		method = IMountService.getMethods();
    	// Overloads share a name, so for each handle the last match in getMethods order wins.
    	for (int i = 0; i < method.length; i++) {
      		m = method[i].getName();
      		if (m.equals("setUsbMassStorageEnabled")) {
      			setUsbMassStorageEnabled = method[i];
      		}else if (m.equals("isUsbMassStorageEnabled")) {
      			isUsbMassStorageEnabled = method[i];
      		}else if (m.equals("isUsbMassStorageConnected")) {
      			isUsbMassStorageConnected = method[i];
      		}else if (m.equals( "unmountVolume")) {
      			unmountVolume = method[i];
      		}else if (m.equals("mountVolume")) {
      			mountVolume = method[i];
      		}else if (m.equals("getVolumeState")) {
      			getVolumeState = method[i];
      		}
      	}
    	
    	// Success only when all six names were found.
    	return isInited();
	}
	
}
