package com.example.sample;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Test data: a sample target's pages: a splash, a home page under a full-size ad banner, an ad SDK's page. */
public final class SampleApp {
    private SampleApp() {}

    public static class SplashActivity extends Activity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            setContentView(new TextView(this));
        }
    }

    public static class HomeActivity extends Activity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            FrameLayout root = new FrameLayout(this);
            root.addView(new TextView(this));
            root.addView(new AdvertBanner(this), new FrameLayout.LayoutParams(-1, -1));
            setContentView(root);
        }
    }

    public static class AdActivity extends Activity {}

    public static class AdvertBanner extends View {
        public AdvertBanner(Context c) { super(c); }
    }
}
