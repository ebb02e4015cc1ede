package com.nordatec.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.nordatec.R;
import com.nordatec.common.XActivity;

/**
 * Edits the group name given under "NAME" and returns the new one under the same key.
 */
public class RenameGroupActivity extends XActivity {
    private static final String NAME = "NAME";

    private EditText mName;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_rename_group;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.group_actions_rename);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mName = (EditText) findViewById(R.id.editText);
        mName.setText(getIntent().getStringExtra(NAME));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.accept, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accept) {
            setResult(RESULT_OK, new Intent().putExtra(NAME, mName.getText().toString().trim()));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
