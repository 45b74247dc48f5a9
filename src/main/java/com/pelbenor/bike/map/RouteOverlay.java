package com.pelbenor.bike.map;

import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.PolylineOptions;

/**
 * description:路线的绘制抽象
 *  <LI type="circle">由于高德并没有给出各种路线类型的通用类型或接口.
 *  <LI type="circle">因此，我们需要自己定义一个路线的行为接口.
 *  <LI type="circle">通过定义这样一个接口能够带来更小的重复代码和灵活的扩展性.
 */
public interface RouteOverlay {
	/**
	 * 从地图上删除自定义polyline线路
	 */
	public void removeFromMap();

	/**
	 * 添加路线到地图
	 */
	public void addToMap();

	/**
	 * 缩放地图，使所绘制的overlay都在最佳可视区域内
	 */
	public void zoomToSpan();
	
	/**
	 * 将线路添加至地图
	 */
	public void addPolyLine(PolylineOptions mPolylineOptions);

	/**
	 * 路线颜色
	 */
	public int getRouteColor();

	/**
	 * 路线宽度
	 */
	public float getRouteWidth();

	/**
	 * 提供polyline路线点方位集合,添加到地图查看运行轨迹
	 */
	public LatLngBounds getLatLngBounds();
}
