// Stand-in for html2bitmap's Html2Bitmap (com.izettle.html2bitmap, not served here): renders web
// content in an off-screen WebView of a given width and returns the whole page as a bitmap.
package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.izettle.html2bitmap.content.WebViewContent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Html2Bitmap {

    /**
     * The timeout and the pause before drawing are fixed in this stub, whereas the library's
     * builder lets a caller set both.
     */
    private static final long TIMEOUT_MS = 15000;
    // Lets the page lay out its fonts and images after onPageFinished before it is drawn.
    private static final long RENDER_DELAY_MS = 300;

    private static final Object FAILED = new Object();

    private final Context context;
    private final WebViewContent content;
    private final int bitmapWidth;

    private Html2Bitmap(Context context, WebViewContent content, int bitmapWidth) {
        this.context = context;
        this.content = content;
        this.bitmapWidth = bitmapWidth;
    }

    /**
     * Blocks until the page is drawn, so it must not run on the main thread (the WebView works
     * there). Returns null when rendering fails or takes longer than 15 seconds.
     */
    public Bitmap getBitmap() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Html2Bitmap.getBitmap() must not be called on the main thread");

        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final WebView[] holder = new WebView[1];

        mainHandler.post(() -> {
            WebView.enableSlowWholeDocumentDraw();
            WebView webView = new WebView(context);
            holder[0] = webView;
            webView.setBackgroundColor(Color.WHITE);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    mainHandler.postDelayed(() -> {
                        try {
                            view.measure(View.MeasureSpec.makeMeasureSpec(bitmapWidth, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            int height = Math.max(1, view.getMeasuredHeight());
                            view.layout(0, 0, bitmapWidth, height);
                            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawColor(Color.WHITE);
                            view.draw(canvas);
                            result.offer(bitmap);
                        } catch (RuntimeException e) {
                            result.offer(FAILED);
                        }
                    }, RENDER_DELAY_MS);
                }
            });
            webView.measure(View.MeasureSpec.makeMeasureSpec(bitmapWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, bitmapWidth, Math.max(1, webView.getMeasuredHeight()));
            content.loadContent(webView);
        });

        Object rendered = null;
        try {
            rendered = result.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            mainHandler.post(() -> {
                if (holder[0] != null)
                    holder[0].destroy();
            });
        }
        return rendered instanceof Bitmap ? (Bitmap) rendered : null;
    }

    public static class Builder {

        private Context context;
        private WebViewContent content;
        private int bitmapWidth = 480;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setContent(WebViewContent content) {
            this.content = content;
            return this;
        }

        public Builder setBitmapWidth(int bitmapWidth) {
            this.bitmapWidth = bitmapWidth;
            return this;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(context, content, bitmapWidth);
        }
    }
}
