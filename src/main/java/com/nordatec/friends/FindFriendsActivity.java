package com.nordatec.friends;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.nordatec.R;
import com.nordatec.common.XActivity;

/**
 * Hosts the account search, prefilled with the "ARG_USER_NAME" extra when there is one.
 */
public class FindFriendsActivity extends XActivity {

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_find_friends;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.find_friends);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FindFriendFragment.newInstance(getIntent().getStringExtra("ARG_USER_NAME")))
                    .commit();
        }
    }
}
