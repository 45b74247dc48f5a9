/*
 * Handles AMap route-search callbacks, acting only on walking results: it closes the optional
 * progress dialog, shows the first path's distance and duration in the optional views, and has the
 * WalkRouteOverlay redraw that path on the map. Bus, drive and ride callbacks do nothing.
 */
package com.pelbenor.bike.map;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;

public class WalkRouteListener implements RouteSearch.OnRouteSearchListener {

	private final static String TAG="WalkRouteListener";

	private LinearLayout llRouteInfo ;
	private TextView ritvDistance;
	private TextView ritvMinute;

	private ProgressDialog pd;
	/**
	 * Required by every constructor; onWalkRouteSearched uses it without a null check.
	 */
	private WalkRouteOverlay routeOverlay;

	public WalkRouteListener(WalkRouteOverlay routeOverlay) {
		this.routeOverlay = routeOverlay;
	}

	public WalkRouteListener(WalkRouteOverlay routeOverlay , LinearLayout llRouteInfo) {
		this.routeOverlay = routeOverlay;
		this.llRouteInfo = llRouteInfo;
	}

	public WalkRouteListener(WalkRouteOverlay routeOverlay , LinearLayout llRouteInfo,TextView ritvDistance, TextView ritvMinute) {
		this.routeOverlay = routeOverlay;
		this.llRouteInfo = llRouteInfo;
		this.ritvDistance=ritvDistance;
		this.ritvMinute = ritvMinute;
	}
	public WalkRouteListener(WalkRouteOverlay routeOverlay , LinearLayout llRouteInfo,TextView ritvDistance, TextView ritvMinute , ProgressDialog pd) {
		this.routeOverlay = routeOverlay;
		this.llRouteInfo = llRouteInfo;
		this.ritvDistance=ritvDistance;
		this.ritvMinute = ritvMinute;
		this.pd = pd;
	}

	public void onWalkRouteSearched(WalkRouteResult result , int rCode){
		// Only the longest constructor supplies pd; the others leave it null.
		if (pd != null) pd.dismiss();
		// Only 1000 counts as success; any other code is just logged, and a success with a null or
		// empty path list changes nothing, leaving the dialog closed.
		if (rCode == 1000) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				Log.i(TAG, "onWalkRouteSearched: paths size="+result.getPaths().size());

				// Of several returned paths, only the first is shown.
				WalkPath walkPath = result.getPaths().get(0);
				String distance= String.valueOf(walkPath.getDistance());
				// Duration is divided by 60 for minutes; with an integral duration of 250 the text
				// is 4. Distance is shown unconverted.
				String duration = String.format("%s",walkPath.getDuration()/60);

				Log.i(TAG, "onWalkRouteSearched: distance="+walkPath.getDistance());
				Log.i(TAG, "onWalkRouteSearched: duration="+walkPath.getDuration());

				// The panel and text views are null unless one of the longer constructors was
				// used, so each is set only when it was given.
				if (llRouteInfo != null) llRouteInfo.setVisibility(View.VISIBLE);
				if (ritvDistance != null) ritvDistance.setText(distance);
				if (ritvMinute != null) ritvMinute.setText(duration);

				// Path and endpoints must be set before addToMap, which reads both; old lines are
				// removed first so repeated searches don't stack routes, and zoomToSpan then fits
				// the bounds just built.
				routeOverlay.setWalkPath(walkPath);
				routeOverlay.setStartAndEndPoint(result.getStartPos(),result.getTargetPos());
				routeOverlay.removeFromMap();
				routeOverlay.addToMap();
				routeOverlay.zoomToSpan();
			}
		} else {
			Log.i(TAG, "onWalkRouteSearched: 路径规划失败~！");
		}
	}

	public void onBusRouteSearched(BusRouteResult result , int rCode){

	}
	public void onDriveRouteSearched(DriveRouteResult result , int rCode){

	}

	@Override
	public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

	}
}
