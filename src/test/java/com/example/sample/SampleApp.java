/*
 * Supplies a fake target app for the module tests: plain activities whose views give the skip,
 * hide and Compose hooks something to act on. SplashActivity and HomeActivity are the from/to pair
 * a skip rule names. ViewsActivity keeps its three text views in public fields, so a test can read
 * back what a hide rule did to them. ComposeHost answers the reflective semantics calls with a
 * fixed tree of Node and Prop objects, built anew on each call, so no state is shared between
 * calls.
 */
package com.example.sample;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Test data: a sample target's pages: a splash, a home page under a full-size ad banner, an ad SDK's page,
 * a page of three views (an ad by its description, a title by its id, a badge) and a Compose page.
 */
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
            // The banner is added last with MATCH_PARENT (-1) for both width and height, so it
            // lies over the text view beneath it and fills the whole page.
            root.addView(new AdvertBanner(this), new FrameLayout.LayoutParams(-1, -1));
            setContentView(root);
        }
    }

    public static class AdActivity extends Activity {}

    public static class AdvertBanner extends View {
        public AdvertBanner(Context c) { super(c); }
    }

    public static class ViewsActivity extends Activity {
        /**
         * Public so a test can read the text and visibility after the page is built, as
         * ModuleStart does with ad once the hide rule has run.
         */
        public TextView ad, title, third;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            ad = new TextView(this);
            ad.setText("限时优惠");
            // ModuleStart's hide rule desc:广告位 matches this content description, not the visible
            // text, which differs from it.
            ad.setContentDescription("广告位");
            title = new TextView(this);
            // The framework id android.R.id.title gives this view an id that a rule can match,
            // while the other two views keep no id.
            title.setId(android.R.id.title);
            title.setText("原标题");
            // Badge subclasses TextView, so the third view has a class name of its own apart from
            // the two plain TextViews.
            third = new Badge(this);
            third.setText("第三个");
            for (View v : new View[]{ad, title, third}) root.addView(v);
            setContentView(root);
        }
    }

    public static class Badge extends TextView {
        public Badge(Context c) { super(c); }
    }

    public static class ComposeActivity extends Activity {
        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            FrameLayout root = new FrameLayout(this);
            // The host gets a height of 200, the same as the bottom of the root semantics node it
            // reports.
            root.addView(new ComposeHost(this), new FrameLayout.LayoutParams(-1, 200));
            setContentView(root);
        }
    }

    /** A Compose host as ComposeProbe reads it by reflection: semantics owner, unmerged root node. */
    public static class ComposeHost extends View {
        public ComposeHost(Context c) { super(c); }
        /**
         * Returns itself, so one object serves as both the view and its semantics owner; the
         * caller then asks it for the unmerged root node.
         */
        public ComposeHost getSemanticsOwner() { return this; }
        public Node getUnmergedRootSemanticsNode() {
            // The root node 1 spans 0..200 and has no property. Child 2 spans 0..40 and holds a
            // Text property. Child 3 spans 50..90 and holds the TestTag "buy", which leaves a gap
            // from 40 to 50 between the children.
            return new Node(1, 0, 200, null, null,
                    new Node(2, 0, 40, "Text", "横幅"), new Node(3, 50, 90, "TestTag", "buy"));
        }
    }

    /** A semantics node, its own bounds in root (full width, top..bottom) and one config property. */
    public static class Node {
        private final int id, top, bottom;
        /**
         * Holds at most one entry, and the constructor adds it only when prop is non-null, so the
         * root node's list stays empty.
         */
        private final List<Map.Entry<Prop, Object>> config = new ArrayList<>();
        private final List<Node> children;

        Node(int id, int top, int bottom, String prop, Object value, Node... children) {
            this.id = id;
            this.top = top;
            this.bottom = bottom;
            if (prop != null) config.add(new AbstractMap.SimpleEntry<>(new Prop(prop), value));
            // Arrays.asList wraps the varargs array as a fixed-size list; a leaf node gets an
            // empty list.
            this.children = Arrays.asList(children);
        }

        public int getId() { return id; }
        /**
         * The node serves as its own bounds. Left is always 0 and right always 200, so every node
         * spans the full width and only top and bottom differ.
         */
        public Node getBoundsInRoot() { return this; }
        public float getLeft() { return 0; }
        public float getTop() { return top; }
        public float getRight() { return 200; }
        public float getBottom() { return bottom; }
        public List<Map.Entry<Prop, Object>> getConfig() { return config; }
        public List<Node> getChildren() { return children; }
    }

    public static class Prop {
        private final String name;
        Prop(String name) { this.name = name; }
        public String getName() { return name; }
    }
}
