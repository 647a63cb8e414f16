/*
 * Reads a key from the search box and shows its results by putting a new
 * ExchangeStoreSearchResultFragment, built with getInstance(key), into fragment_container. The
 * activity keeps no result state of its own; the fragment in the container holds the current
 * search.
 */
package com.valteza.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.fragment.ExchangeStoreSearchResultFragment;
import com.valteza.mlearning.R;

/**
 * 礼品搜索：搜索框，结果由ExchangeStoreSearchResultFragment显示，每次搜索替换上一次的结果。
 */
public class ExchangeStoreSearchActivity extends BaseFragmentActivity implements View.OnClickListener {
    private EditText et_key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_search);
        ((TitleBar) getSystemService("titlebar_service")).setTitle(getString(R.string.store_search_title));
        et_key = (EditText) findViewById(R.id.store_search_key);
        findViewById(R.id.store_search_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_search_btn:
                search(et_key.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    private void search(String key) {
        // The key was trimmed by the caller, so a box holding only spaces counts as empty and gets
        // the same empty-key toast as the courseware search.
        if ("".equals(key)) {
            Toast.makeText(this, R.string.course_search_empty_key, Toast.LENGTH_SHORT).show();
            return;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(et_key.getWindowToken(), 0);
        // replace removes the previous result fragment, and no back-stack entry is added, so back
        // leaves the screen instead of stepping through earlier searches.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ExchangeStoreSearchResultFragment.getInstance(key))
                .commit();
    }
}
