package com.evvador.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: hosts SplashFragment, which asks for the runtime permissions through this
 * activity and starts once they are answered.
 */
public class SplashActivity extends AppCompatActivity {

    private static final int PERMISSIONS_REQUEST = 666;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a rotation the retained fragment is put back by the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SplashFragment.newInstance(), SplashFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            // The app starts whether or not the permissions were granted.
            SplashFragment fragment = (SplashFragment) getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG);
            if (fragment != null)
                fragment.initialize();
        }
    }
}
