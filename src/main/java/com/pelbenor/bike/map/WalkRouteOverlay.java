/*
 * Draws one walking path on an AMap as a single polyline and zooms the camera to fit it.
 * setWalkPath and setStartAndEndPoint must come first. The latter creates the bounds builder that
 * addToMap extends with every step point, and addToMap reads the path, so if either is missing it
 * throws a NullPointerException. Drawn lines are kept so removeFromMap can take them off the map.
 */
package com.pelbenor.bike.map;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

/**
 * description:步行路线显示
 */
public class WalkRouteOverlay implements RouteOverlay{

	private AMap mAMap;
	private PolylineOptions mPolylineOptions;
	private WalkPath walkPath;
	private LatLng startPoint;
	private LatLng endPoint;
	private LatLng eastLL,westLL;
	private List<Polyline> allPolyLines = new ArrayList<Polyline>(); // 全部路线
	/**
	 * Replaced only by setStartAndEndPoint, so bounds from earlier addToMap calls carry over until
	 * the endpoints are set again.
	 */
	private LatLngBounds.Builder builder;

	public WalkRouteOverlay(AMap amap) {
		mAMap = amap;
	}

	public WalkPath getWalkPath() {
		return walkPath;
	}

	public void setWalkPath(WalkPath walkPath) {
		this.walkPath = walkPath;
	}


	public void setStartAndEndPoint(LatLonPoint startPoint, LatLonPoint endPoint) {
		this.startPoint = convertToLatLng(startPoint);
		this.endPoint = convertToLatLng(endPoint);
		builder = new LatLngBounds.Builder();
		builder.include(this.startPoint);
		builder.include(this.endPoint);
	}
	public void removeFromMap() {
		for (Polyline line : allPolyLines) {
			line.remove();
		}
	}

	public void addToMap() {

		initPolylineOptions();
		List<WalkStep> walkSteps = walkPath.getSteps();
		// The line runs start point, each step's points in order, then end point.
		mPolylineOptions.add(startPoint);
		for (int i = 0; i < walkSteps.size(); i++) {
			WalkStep walkStep = walkSteps.get(i);
			addWalkPolyLines(walkStep);
		}
		mPolylineOptions.add(endPoint);
		showPolyline();
	}

	private void showPolyline() {
		addPolyLine(mPolylineOptions);
	}

	private void addWalkPolyLines(WalkStep walkStep) {
		mPolylineOptions.addAll(convertArrList(walkStep.getPolyline()));
	}
	public ArrayList<LatLng> convertArrList(List<LatLonPoint> shapes) {
		ArrayList<LatLng> lineShapes = new ArrayList<LatLng>();
		for (LatLonPoint point : shapes) {
			LatLng latLngTemp = convertToLatLng(point);
			// Every converted point also widens the zoom bounds, so this method needs the builder
			// set.
			builder.include(latLngTemp);
			lineShapes.add(latLngTemp);
		}
		return lineShapes;
	}

	public LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}

	private void initPolylineOptions() {
		mPolylineOptions = null;
		mPolylineOptions = new PolylineOptions();
		mPolylineOptions.color(getRouteColor()).width(
				getRouteWidth());
	}

	/**
	 * 缩放地图，使所绘制的overlay都在最佳可视区域内
	 */
	public void zoomToSpan() {
		// Without endpoints the builder does not exist, so nothing zooms; camera failures are
		// printed, not thrown.
		if (startPoint != null) {
			if (mAMap == null) {
				return;
			}
			try {
				LatLngBounds bounds = getLatLngBounds();
				mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						100));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public LatLngBounds getLatLngBounds() {
		return builder.build();
	}


	/**
	 * 将线路添加至地图
	 */
	public void addPolyLine(PolylineOptions options) {
		if (options == null) {
			return;
		}
		// Only non-null polylines are kept for later removal.
		Polyline polyline = mAMap.addPolyline(options);
		if (polyline != null) {
			allPolyLines.add(polyline);
		}
	}

	/**
	 * Width and color are applied to each fresh PolylineOptions in initPolylineOptions.
	 */
	public float getRouteWidth() {
		return 18f;
	}

	public int getRouteColor() {
		return Color.parseColor("#6db74d");
	}
}
