/*
 * Converts a Context's display metrics into pixel sizes, physical inches and square inches,
 * reading the metrics afresh on each call.
 */
package com.duowan.system.hardware;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceScreen{

	public static int getWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static double getWidthInchs(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		double xdpi = dm.xdpi;
		double screenWidth = dm.widthPixels;
		
		// Physical width is pixels over horizontal dots per inch, e.g. 1080 px at an xdpi of 400
		// gives 2.7 inches.
		return screenWidth / xdpi;
	}
	
	public static double getHeightInchs(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		double ydpi = dm.ydpi;
		double screenHeight = dm.heightPixels;
		
		return screenHeight / ydpi;
	}
	
	public static double getAreaSquareInchs(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		// Equals width inches times height inches: 1080 x 1920 px at 400 dpi both ways gives
		// 2,073,600 / 160,000 = 12.96.
		double area = (double) (dm.widthPixels * dm.heightPixels) / (dm.xdpi * dm.ydpi);
		
		return area;
	}
}
