package com.dorvivio.diskdiggerpro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Explains why the scan needs access to all files and opens the system's settings for it;
 * returns to the results screen once access is granted.
 */
public final class AllFilesAccessActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_files_access);
        setSupportActionBar(findViewById(R.id.all_files_toolbar));
        getSupportActionBar().setTitle(R.string.str_need_permissions_title);
        // The package: URI opens this app's own access setting rather than the list of all apps.
        findViewById(R.id.all_files_grant_button).setOnClickListener(v -> startActivity(
                new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()))));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Checked on every resume, so coming back from settings with access granted closes this
        // screen with RESULT_OK; without access the screen stays.
        if (Environment.isExternalStorageManager()) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
