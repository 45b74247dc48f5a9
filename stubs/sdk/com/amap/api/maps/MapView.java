// Stand-in for AMap's MapView (com.amap.api.maps): a plain View that draws its AMap - a background, the lines,
// the markers as dots in their icon's colour and the user's position as a blue dot. A tap on a marker reaches
// the map's marker listener; a drag moves the camera. Not the vendor's code.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends View {
    private static final int BACKGROUND = 0xFFEAF0E2, DEFAULT_MARKER = 0xFFE53935, MY_LOCATION = 0xFF1E88E5;
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Integer> iconColors = new HashMap<>();
    private float downX, downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        map.created();
    }

    /**
     * This does nothing here, and nor do onPause and onSaveInstanceState below; AMap's MapView
     * uses them to resume and pause its rendering and to save the map's state.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.destroyed();
    }

    int mapWidth() {
        return getWidth() > 0 ? getWidth() : 320;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : 480;
    }

    Bitmap snapshot() {
        Bitmap bitmap = Bitmap.createBitmap(mapWidth(), mapHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : map.getPolylines()) {
            List<LatLng> points = line.getPoints();
            if (points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                PointF p = map.toScreen(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() != null) {
                dot(canvas, map.toScreen(marker.getPosition()), colorOf(marker.getIcon()), 10);
            }
        }
        if (map.getMyLocation() != null) {
            dot(canvas, map.toScreen(map.getMyLocation()), MY_LOCATION, 8);
        }
    }

    private void dot(Canvas canvas, PointF p, int color, float radius) {
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, radius + 3, paint);
        paint.setColor(color);
        canvas.drawCircle(p.x, p.y, radius, paint);
    }

    /** The colour at the middle of the marker's icon (the app's icons are plain colours). */
    private int colorOf(BitmapDescriptor icon) {
        if (icon == null) {
            return DEFAULT_MARKER;
        }
        if (icon.getResId() == 0) {
            return DEFAULT_MARKER;
        }
        Integer color = iconColors.get(icon.getResId());
        if (color == null) {
            try {
                color = middle(BitmapFactory.decodeResource(getResources(), icon.getResId()));
            } catch (RuntimeException e) {
                color = DEFAULT_MARKER;
            }
            iconColors.put(icon.getResId(), color);
        }
        return color;
    }

    private static int middle(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return DEFAULT_MARKER;
        }
        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.alpha(color) == 0 ? DEFAULT_MARKER : color | 0xFF000000;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only press and release are read, so a drag pans the map once, when the finger lifts, and
        // two fingers never zoom; AMap's view pans as the finger moves and zooms with a pinch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (Math.hypot(dx, dy) > 16) {
                map.moveCamera(CameraUpdateFactory.newLatLng(map.fromScreen(mapWidth() / 2f - dx, mapHeight() / 2f - dy)));
            } else {
                Marker nearest = null;
                // A tap hits the nearest marker centre within 24 pixels, not the drawn icon's area
                // as in AMap.
                double best = 24;
                for (Marker marker : map.getMarkers()) {
                    if (marker.getPosition() == null) {
                        continue;
                    }
                    PointF p = map.toScreen(marker.getPosition());
                    double d = Math.hypot(p.x - event.getX(), p.y - event.getY());
                    if (d <= best) {
                        best = d;
                        nearest = marker;
                    }
                }
                if (nearest != null) {
                    map.performMarkerClick(nearest);
                }
            }
        }
        return true;
    }
}
