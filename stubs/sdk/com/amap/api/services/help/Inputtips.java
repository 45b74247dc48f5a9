// Stand-in for AMap's Inputtips (com.amap.api.services.help): AMap's tip service can't be reached, so the tips are
// the entries of the stand-in's place table whose name or address contains the keyword (none for a blank
// keyword), answered with code 1000 on the main thread. Not the vendor's code.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public static final int CODE_SUCCESS = 1000;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int code);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final InputtipsListener to = listener;
        if (to == null) {
            return;
        }
        String keyword = query.getKeyword() == null ? "" : query.getKeyword().trim();
        final List<Tip> tips = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (!keyword.isEmpty() && (place.name.contains(keyword) || place.address.contains(keyword))) {
                Tip tip = new Tip();
                tip.setName(place.name);
                tip.setDistrict(place.district);
                tip.setAddress(place.address);
                tip.setPostion(place.point);
                tips.add(tip);
            }
        }
        main.post(() -> to.onGetInputtips(tips, CODE_SUCCESS));
    }
}
