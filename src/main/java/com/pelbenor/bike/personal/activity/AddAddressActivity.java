/*
 * Lets the user search for a place with AMap input tips and pick one to send back as an address.
 * Typing fires a tips query after every text change, and the search button or keyboard search
 * action sends one for the trimmed text; results replace the list through setAdapter. Tapping a
 * result that has a point broadcasts it, restricted to this app's package, under the action
 * CommonAddressActivity listens for, then closes the screen.
 */
package com.pelbenor.bike.personal.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.pelbenor.bike.R;
import com.pelbenor.bike.activity.BaseActivity;
import com.pelbenor.bike.map.SearchAdapter;
import com.pelbenor.bike.utils.CommonUtils;

import java.util.List;

/**
 * 添加地址
 */
public class AddAddressActivity extends BaseActivity implements Inputtips.InputtipsListener, TextWatcher, AdapterView.OnItemClickListener,
         TextView.OnEditorActionListener {
    private EditText searchEdit;
    private ListView listView;
    /**
     * Latest text from onTextChanged, which runs before afterTextChanged reads it.
     */
    private CharSequence searchText;

    @Override
    protected int getContentViewId() {
        return R.layout.add_address_activity;
    }

    @Override
    protected void initView() {
        findViewById(R.id.imb_back).setOnClickListener(this);
        findViewById(R.id.add_search_btn).setOnClickListener(this);
        findViewById(R.id.add_search_delete_image).setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.add_search_edit);
        listView = (ListView) findViewById(R.id.add_list);

        searchEdit.addTextChangedListener(this);
        searchEdit.setOnEditorActionListener(this);
        listView.setOnItemClickListener(this);
        // Brings up the keyboard on the search field so typing can start at once.
        CommonUtils.showSoftInput(searchEdit, 100);
    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imb_back:
                CommonUtils.hideSoftinput(this);
                finish();
                break;

            case R.id.add_search_btn:
                CommonUtils.hideSoftinput(this);
                String content = searchEdit.getText().toString().trim();
                // Blank or whitespace-only input is rejected with a toast, and no query is sent.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                    return;
                }
                sendRequestSearch(content);
                break;

            case R.id.add_search_delete_image:
                // Clearing the field also triggers afterTextChanged, which sends a query for the
                // empty text.
                searchEdit.setText("");
                break;
        }
    }

    @Override
    public void onGetInputtips(List<Tip> list, int i) {
        // Only a result code of 1000 with a non-empty list replaces what is shown; otherwise the
        // previous tips stay on screen.
        if (i == 1000 && list.size() > 0) {
            setAdapter(list);
        }
    }

    /**
     * 设置适配器
     *
     * @param list
     */
    private void setAdapter(List<Tip> list) {
        // The adapter is created on the first result and reused after, so the ListView keeps one
        // adapter and only its list is swapped.
        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(this, list);
            listView.setAdapter(searchAdapter);
        } else {
            searchAdapter.setList(list);
            searchAdapter.notifyDataSetChanged();
        }
    }

    private SearchAdapter searchAdapter;

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning true consumes the search action even when the text is empty; other actions
        // return false and get default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            CommonUtils.hideSoftinput(this);
            String content = searchEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, getResources().getString(R.string.not_null), Toast.LENGTH_LONG).show();
                return true;
            }
            sendRequestSearch(content);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        CommonUtils.hideSoftinput(this);
        Tip tip = searchAdapter.getItem(position);
        // A tip without a point (a district, say) is no address to keep.
        if (tip.getPoint() == null) {
            return;
        }
        Log.i("lalalalalala",""+tip.getPoint().getLatitude());
        Log.i("lolololololo",""+tip.getPoint().getLongitude());
        Intent intent = new Intent();
        // The action string matches CommonAddressActivity.ADD_AND_UPDATE_ADDRESS; the Tip travels
        // as a Parcelable extra under the key tip.
        intent.setAction("add_and_update_address");
        intent.setPackage(getPackageName());
        intent.putExtra("tip", tip);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        searchText = charSequence;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        sendRequestSearch(searchText.toString().trim());
    }

    /**
     * 搜索地址
     *
     * @param content
     */
    private void sendRequestSearch(String content) {
        // Every call starts its own asynchronous request, so quick typing can leave several in
        // flight, and onGetInputtips shows whichever answers last.
        InputtipsQuery inputquery = new InputtipsQuery(content, null);
        inputquery.setCityLimit(true);
        Inputtips inputTips = new Inputtips(this, inputquery);
        inputTips.setInputtipsListener(this);
        inputTips.requestInputtipsAsyn();
    }
}
