/*
 * Base Retrofit callback that first closes the request dialog for the given context and then sorts
 * each reply. An HTTP success whose body code is 200 goes to the subclass's onSuccess, and any
 * other body code goes to onFailure(int). A non-2xx status or a transport error goes to
 * CommonUtils.serviceError.
 */
package com.pelbenor.bike.utils;

import android.content.Context;
import android.util.Log;

import com.pelbenor.bike.net.BaseBean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class RetrofitCallBack<T extends BaseBean> implements Callback<T> {

    private final String TAG = RetrofitCallBack.class.getSimpleName();

    private Context context;

    public RetrofitCallBack(Context context){
        this.context = context;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        RequestDialog.dismiss(context);
        if (response.isSuccessful()){
            int responseCode = response.body().getCode();
            if (responseCode == 200){
                onSuccess(response.body());
            }else{
                onFailure(responseCode);
            }
        }else{
            int code = response.raw().code();
            String msg = response.raw().message();
            Log.i(TAG, "onResponse:http code=" + code + "---msg="+msg);
            // Rerouted through the throwable overload, so a bad HTTP status is reported the same
            // way as a network error.
            onFailure(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        RequestDialog.dismiss(context);
        CommonUtils.serviceError(context,t);
    }

    public abstract void onSuccess(T t);
    /**
     * Subclasses may override this to handle a non-200 body code; by default CommonUtils reports
     * it with this class's tag.
     */
    public void onFailure(int code){
        CommonUtils.onFailure(context,code,TAG);
    }
}
