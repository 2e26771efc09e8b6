/*
 * A WebView that loads a bundled velocity page once and then draws velocity data into it through
 * javascript: URLs. The page-finished callback sets baseVelocityHtmlLoaded. Each VelocityRenderer
 * re-posts itself every 200 ms until that flag is set, so render requests made before the page is
 * ready are delayed rather than lost.
 */
package com.syrira.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class VelocityGraph extends WebViewEx {

	private static final String URL_VELOCITY = "file:///android_asset/html/velocity.html";
	
	private boolean baseVelocityHtmlLoaded = false;
	
	public class VelocityRenderer implements Runnable
	{
		String url;
		public VelocityRenderer(String url)
		{
			this.url = url;
		}
		
		@Override
		public void run() 
		{
			if(baseVelocityHtmlLoaded)
			{
				loadUrl(this.url);
			}
			else
			{
				postDelayed( this, 200L );
			}
		}
		
	}
	
	public VelocityGraph(Context context) {
		super(context);
		init( context );
	}
	
	public VelocityGraph(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init( context );
	}
	
	public VelocityGraph(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init( context );
	}
	
	public VelocityGraph(Context context, AttributeSet attrs,
			int defStyle, boolean privateBrowsing) 
	{
		super(context, attrs, defStyle, privateBrowsing);
		init( context );
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init( Context context )
	{
		setWebViewClient( new WebViewClient()
		{
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                baseVelocityHtmlLoaded = true;
            }
        });
	    setScrollBarStyle( WebView.SCROLLBARS_OUTSIDE_OVERLAY );
	    setHorizontalScrollBarEnabled( false );
	    setVerticalScrollBarEnabled( false );
		loadUrl(URL_VELOCITY);
	}
	
	public void renderVelocity(String velocityString, int w, int h)
	{
		// velocityString is placed into the script unquoted, so callers must pass a JavaScript
		// expression. w and h resize the page's canvas before it renders.
		String url =
			"javascript:$('canvas').width(" + w + ");" + 
			"$('canvas').height(" + h + ");" +
			"canvas.renderVelocity(" + velocityString + ");";
		VelocityRenderer render = new VelocityRenderer( url );
		post(render);
	}
	
}
