/*
 * Shows a popup over an Activity window that holds either a scaled banner image or a news panel,
 * placed at coordinates the caller supplies. On construction it reads saved settings, builds the
 * PopupWindow with the banner, and, when a network is connected, runs a background version check.
 * The reply decides whether to build the news panel: a collapsed animated icon or an expanded
 * WebView with a close tab. Show and hide calls set mode and viewFlag and post drawRunnable to the
 * UI thread, which shows, moves or dismisses the popup. The expanded or collapsed state (openFlag)
 * is kept in SharedPreferences, and freeAdvView tears down every view.
 */
package syronor.hitpoint.news_lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class syronorAdvPop {
    
    private Activity _this;
    private String _la;
    private WebChromeClient wcc;
    private WebViewClient wvc;
    
    private RelativeLayout advReLayout;
    private LinearLayout advViewLayout;
    private LinearLayout pbarLayout;
    private ProgressBar pbar;
    private WebView set_web;
    private ImageView imageBunner;
    private ImageView imgclosebtn;
    private animeView newsButton;
    private RelativeLayout popLayout;
    private PopupWindow popView;
    /**
     * Base address used twice: the WebView loads base plus access_html, and onPageStarted keeps
     * only URLs under this prefix inside the WebView.
     */
    private final String syronor_web_url = "http://www.game-maker.example/ad/";

    private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
    /**
     * Web panel height in pixels, taken from the server reply. The popup is made webHight +
     * webHight/3 tall, the extra third being the close tab; for example, 150 gives 200.
     */
    public int webHight = 0;
    private String adv_ver = "";
    private String access_html = "";
    /**
     * Whether the caller currently wants the popup shown; drawRunnable shows it when true and
     * dismisses it when false.
     */
    private boolean viewFlag = false;
    /**
     * Set only once a server reply has built the news views, so news mode shows nothing before
     * that reply.
     */
    private boolean checkClear = false;
    private int mode = 0;
    private static final int MODE_NEWS = 0;
    private static final int MODE_BUNNER = 1;
    private int newsX = 0;
    private int newsY = 0;
    private int bunnerX = 0;
    private int bunnerY = 0;
    /**
     * Posted at the end of drawRunnable to reapply immersive flags and call update() once the
     * popup has been placed.
     */
    public final Runnable drawRunnableReview = new Runnable() {
        public void run() {
            Log.d("adv","update");
            //没入型フルスクリーン表示を維持する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            if (popView != null) popView.update();
        }
    };
    /**
     * Must run on the UI thread; adv_view, adv_bunner_view, adv_view_off and the version-check
     * reply reach it through runOnUiThread.
     */
    public final Runnable drawRunnable = new Runnable() {
    	public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
    		if (viewFlag) {
    			if (mode == MODE_NEWS) {
    				// With checkClear still false nothing is shown here; updataOK posts this
    				// runnable again once the views exist.
    				if (popView != null && checkClear) {
    					if (openFlag) {

							newsButton.setVisibility(View.GONE);
							advViewLayout.setVisibility(View.VISIBLE);
							imageBunner.setVisibility(View.GONE);
							
							  //画面サイズ取得
							Rect rect = new Rect();
							Window window = _this.getWindow();
							window.getDecorView().getWindowVisibleDisplayFrame(rect);
							// rect.bottom is the bottom edge of the visible frame, so the panel
							// top is placed one panel height above it. For example, bottom 1920
							// with webHight 150 gives y = 1920 - 200 = 1720.
							int disply_y = rect.bottom;
							
							popView.setWidth(LinearLayout.LayoutParams.FILL_PARENT); 
							popView.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT); 
							popView.setWindowLayoutMode(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);// 幅、高さ
							popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, disply_y-(webHight+webHight/3));
							// The page is requested again each time the panel is shown expanded.
							set_web.loadUrl(syronor_web_url+access_html);
							
    					}else {
    						newsButton.setVisibility(View.VISIBLE);
    						advViewLayout.setVisibility(View.GONE);
    						imageBunner.setVisibility(View.GONE);

    						popView.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT); 
    						popView.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT); 
    						popView.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);// 幅、高さ
    						// Subtracting iconRealHeight puts the icon's bottom edge at newsY; for
    						// example, newsY 500 with a 48 px icon gives a top of 452.
    						popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, newsX, newsY-iconRealHeight);
    					}
    				}
    			}else if (mode == syronorAdvPop.MODE_BUNNER) {
    				if (popView != null) {
    					if (newsButton != null) newsButton.setVisibility(View.GONE);
    					if (advViewLayout != null) advViewLayout.setVisibility(View.GONE);
    					
    					if (imageBunner != null) {
							Locale locale = Locale.getDefault();
							// This branch picks the drawable from the device locale on each show,
							// while create_popwindow picks it from _la.
							if (locale.getLanguage().indexOf("ja") != -1) {
								// getIdentifier returns 0 when the app package has no drawable of
								// that name, and the library's own drawable is used instead.
								int res_bunnerID = _this.getResources().getIdentifier("kemcobanner_up", "drawable", _this.getPackageName());
								if (res_bunnerID == 0) {
									res_bunnerID = R.drawable.kemcobanner;
								}
								imageBunner.setImageResource(res_bunnerID);
							}else {
								int res_bunnerID = _this.getResources().getIdentifier("kemcobanner_up_en", "drawable", _this.getPackageName());
								if (res_bunnerID == 0) {
									res_bunnerID = R.drawable.kemcobanner_en;
								}
								imageBunner.setImageResource(res_bunnerID);
							}
    						imageBunner.setVisibility(View.VISIBLE);
    					}
    					// Sizes come from create_popwindow: the shorter screen side, and that
    					// width times 75/640.
    					popView.setWidth(bannerSizeW); 
    					popView.setHeight(bannerSizeH); 
    					popView.showAtLocation(_this.getWindow().getDecorView(), Gravity.NO_GRAVITY, bunnerX, bunnerY);
    				}
    			}
    			// Posted rather than run directly so the immersive flags and update() apply after
    			// showAtLocation has laid the popup out.
    			_this.getWindow().getDecorView().post(drawRunnableReview);
    		}else { 
    			if (popView.isShowing()) popView.dismiss(); 
    		}
        }
    };

    private SharedPreferences pref;
    /**
     * Keys in the "SYRONOR_ADVER" preferences: version string, web height, page name and the
     * expanded/collapsed flag.
     */
    private final static String KEY = "ADV_VER_KEY";
    private final static String KEY2 = "HIGHT_VER_KEY";
    private final static String KEY3 = "HTML_NAME_KEY";
    private final static String KEY4 = "OPEN_FLAG";
    private SharedPreferences.Editor e;

    private syronor_advUpdata advup;
    /**
     * Reports whether the news panel is in its expanded state.
     */
    public boolean reOpenFlag() {
    	return openFlag;
    }
    /**
     * True means the expanded web panel, false the collapsed icon. Written to KEY4 on each toggle
     * and read with a default of true, so a first run starts expanded.
     */
    private boolean openFlag;
    private int bannerSizeW = 0;
    private int bannerSizeH = 0;

    /**
     * Chooses "ja" when the device language contains "ja", otherwise "en".
     */
    public syronorAdvPop(Activity activity) {
        String setla = "en";
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().indexOf("ja") != -1) {
        	setla = "ja";
        }
		init(activity,setla);
    }
    public syronorAdvPop(Activity activity,String la) {
		init(activity,la);
	}
	/**
	 * Saved values are read before create_popwindow and before the request, because the request
	 * sends adv_ver and create_popwindow needs _la.
	 */
	private void init(Activity activity,String la) {
		_this = activity;
		_la = la;
		pref = activity.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
		e = pref.edit();
		
		adv_ver = pref.getString(KEY,"");
		webHight = pref.getInt(KEY2,0);
		access_html = pref.getString(KEY3,"");
		openFlag = pref.getBoolean(KEY4,true);
		
		create_popwindow();

        ConnectivityManager cm = (ConnectivityManager) _this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        
        // Without a connection no request is made and checkClear stays false, so news mode never
        // appears while banner mode still works.
        if (nInfo != null && nInfo.isConnected()) {
	        if (advup != null) advup = null;
	        advup = new syronor_advUpdata() {
				// Called from onPostExecute, so it runs on the UI thread and may build views
				// directly.
				@Override public void updataOK(String code) {
					if (code != null) {
						//応答形式: UPDATE,バージョン,高さ,HTML名
						if (code.indexOf("UPDATE") != -1) {
							// For a reply "UPDATE,3,150,news3.html", dat holds four fields, giving
							// adv_ver "3", webHight 150 and access_html "news3.html". Fewer than
							// four fields, or a height that is not all digits, leaves everything
							// unchanged.
							String[] dat = code.split(",", 0);
							if (dat.length > 3 && dat[2].matches("[0-9]+")) {
								adv_ver = dat[1];
								webHight = Integer.parseInt(dat[2]);
								access_html = dat[3];
								e.putString(KEY, adv_ver);
								e.putInt(KEY2, webHight);
								e.putString(KEY3,access_html);
								// Stored before the views are built so later launches start with
								// the new height and page.
								e.commit();
								// Because the WebView uses LOAD_CACHE_ELSE_NETWORK, clearing the
								// cache keeps an older cached page from being served for the new
								// version.
								if (set_web != null) set_web.clearCache(true);
								checkClear = true;
								// Passing true makes the collapsed icon animate, marking new
								// content.
								create_newsView(true);
							}
						}else if (code.indexOf("OK") != -1){
							if (!adv_ver.equals("")) {
								create_newsView(false);
								checkClear = true;
							}
						}
						// Covers a show request made before the reply arrived; the isShowing check
						// avoids showing the popup twice.
						if (checkClear && viewFlag && !popView.isShowing()) {
							_this.runOnUiThread(drawRunnable);
						}
					}
				}
			};
			// The "start" argument is not read by doInBackground.
			if (advup != null) advup.execute("start");
        }
	}
	/**
	 * Shows the news popup at (0,0); the boolean parameter is not read anywhere.
	 */
	public void adv_view(){adv_view(0,0,true);}
	public void adv_view(int x,int y){adv_view(x,y,false); }
	/**
	 * The mode and position are stored on every call, but drawRunnable is posted only on the
	 * hidden-to-shown transition. A repeat call while visible only updates newsX/newsY, which the
	 * close tab later uses to place the icon.
	 */
	public void adv_view(int x,int y,boolean defaule){
		mode = MODE_NEWS;
		newsX = x;
		newsY = y;
		if (!viewFlag) {
			viewFlag = true;
    		if (popView != null) _this.runOnUiThread(drawRunnable);
		}
	}
	/**
	 * Banner mode follows the same rule: the position is stored each time, but a redraw happens
	 * only when the popup was hidden.
	 */
	public void adv_bunner_view(int x,int y) {
		mode = MODE_BUNNER;
		bunnerX = x;
		bunnerY = y;
		if (!viewFlag) {
			viewFlag = true;
    		if (popView != null) _this.runOnUiThread(drawRunnable);
		}
	}
	public void adv_view_off(){adv_view_off(false);}
	/**
	 * The boolean parameter is not read.
	 */
	public void adv_view_off(boolean chack){
		if (viewFlag) {
			Log.d("adv", "adv_view_off");
			viewFlag = false;
    		if (popView != null) _this.runOnUiThread(drawRunnable);
		}
	}
	@SuppressLint("NewApi")
	public static Point getRealSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point(0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(point);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				Method getRawWidth = Display.class.getMethod("getRawWidth");
				Method getRawHeight = Display.class.getMethod("getRawHeight");
		
				int width = ((Integer) getRawWidth.invoke(display)).intValue();
				int height = ((Integer) getRawHeight.invoke(display)).intValue();
				point.set(width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return(point);
	}
	/**
	 * Banner width is the shorter screen side, so it matches portrait width even in landscape.
	 * Height keeps a 640:75 ratio; for example, w 1080 gives 1080/640*75 = 126.5, truncated to
	 * 126.
	 */
	private void create_popwindow() {
		
		  Point p = getRealSize(_this);
		  int w = p.x;
		  int h = p.y;
		  if (h < w) w = h;// 幅
		  
		// The decor view passed here is replaced by setContentView at the end of this method.
		popView = new PopupWindow(_this.getWindow().getDecorView());
		// With clipping off, the popup may be placed partly outside the screen bounds.
		popView.setClippingEnabled(false);
		
		popLayout = new RelativeLayout(_this);
		popLayout.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		popLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		int res_bunnerID;
		if (_la.equals("ja")) {
			res_bunnerID = _this.getResources().getIdentifier("kemcobanner_up", "drawable", _this.getPackageName());
			if (res_bunnerID == 0) {
				res_bunnerID = R.drawable.kemcobanner;
			}
		}else {
			res_bunnerID = _this.getResources().getIdentifier("kemcobanner_up_en", "drawable", _this.getPackageName());
			if (res_bunnerID == 0) {
				res_bunnerID = R.drawable.kemcobanner_en;
			}
		}
		imageBunner = new ImageView(_this);
		imageBunner.setImageResource(res_bunnerID);
		imageBunner.setScaleType(ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams ib_param = new RelativeLayout.LayoutParams(w, (int)(w / 640.0f * 75.0f)); 
		ib_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bannerSizeW = w;
		bannerSizeH = (int)(w / 640.0f * 75.0f);
		ib_param.setMargins(0, 0, 0, 0);
		
		popLayout.addView(imageBunner,ib_param);

		popView.setContentView(popLayout);
	}
	public int getBannerSizeW() {return bannerSizeW;}
	public int getBannerSizeH() {return bannerSizeH;}
	/**
	 * Resizes popLayout to full width and webHight + webHight/3 tall, and adds both the icon and
	 * the panel on top of the banner. Only one of the two is then made visible, according to
	 * openFlag.
	 */
	private void add_advView_popwindow(boolean anime) {
		int height = webHight + webHight/3;
		if (popLayout != null) {
			popLayout.setLayoutParams(new LayoutParams(FP,height));
			RelativeLayout.LayoutParams news_param = new RelativeLayout.LayoutParams(WC, WC); 
			news_param.setMargins(0, 0, 0, 0);
			popLayout.addView(newsButton, news_param);
			popLayout.addView(advViewLayout);
			if (openFlag) {
				newsButton.setVisibility(View.GONE);
				advViewLayout.setVisibility(View.VISIBLE);
			}else {
				newsButton.setVisibility(View.VISIBLE);
				advViewLayout.setVisibility(View.GONE);
				// Animation starts only in the collapsed state and only when a new version
				// arrived.
				if (anime) newsButton.flagOn();
			}
		}
		
	}
	/**
	 * Builds a new icon, close tab, WebView and progress bar on every call, then adds them to
	 * popLayout; it is reached from the version-check reply.
	 */
	private void create_newsView(boolean anime) {
		
		// Tapping the icon expands the panel, stores openFlag, and moves the popup to the bottom
		// of the visible frame as drawRunnable does.
		newsButton = new animeView(_this){
			@Override
			public void touch() {
				openFlag = true;
				e.putBoolean(KEY4, true);
				e.commit();
				if (popView != null) {
					if (popView.isShowing()) {
						try{
							newsButton.setVisibility(View.GONE);
							advViewLayout.setVisibility(View.VISIBLE);

							  //画面サイズ取得
							Rect rect = new Rect();
							Window window = _this.getWindow();
							window.getDecorView().getWindowVisibleDisplayFrame(rect);
							int disply_y = rect.bottom;
							
							popView.setWidth(LinearLayout.LayoutParams.FILL_PARENT); 
							popView.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT); 
							popView.setWindowLayoutMode(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);// 幅、高さ
							popView.update(0, disply_y-(webHight+webHight/3), WC, WC);
							set_web.loadUrl(syronor_web_url+access_html);
						}catch(Exception e) {}//exceptionでは何も処理しない
					}
				}
			}
		};
		
		advViewLayout = new LinearLayout(_this);
		advViewLayout.setLayoutParams(new LayoutParams(FP,WC));
		advViewLayout.setOrientation(LinearLayout.VERTICAL);
		advViewLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		advViewLayout.setGravity(Gravity.RIGHT);
		advViewLayout.setVisibility(LinearLayout.GONE);
		
		imgclosebtn = new ImageView(_this);
		imgclosebtn.setImageResource(R.drawable.close_tab);
		// The close tab is two thirds of webHight wide and one third tall in integer steps; for
		// example, 150 gives 150/3*2 = 100 by 50.
		imgclosebtn.setLayoutParams(new LayoutParams(webHight/3*2,webHight/3));
		imgclosebtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Acts on finger release; returning true for every event consumes the whole
				// gesture, which is what delivers ACTION_UP here.
				if (action == MotionEvent.ACTION_UP) {
					openFlag = false;
					e.putBoolean(KEY4, false);
					e.commit();
					if (popView != null) {
						if (popView.isShowing()) {
							try{
								newsButton.setVisibility(View.VISIBLE);
								advViewLayout.setVisibility(View.GONE);

								popView.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT); 
								popView.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT); 
								popView.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);// 幅、高さ
								// Uses the same collapsed position as drawRunnable: the icon's
								// bottom edge at newsY.
								popView.update(newsX, newsY-iconRealHeight, WC, WC);
							}catch(Exception e) {}//exceptionでは何も処理しない
						}
					}
				}
				return true;
			}
		});
		
		advReLayout = new RelativeLayout(_this);
		advReLayout.setLayoutParams(new LayoutParams(FP,webHight));
		advReLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
		advReLayout.setGravity(Gravity.CENTER);
		
		set_web = new WebView(_this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			set_web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		set_web.setBackgroundColor(Color.argb(0, 0, 0, 0));
		set_web.setLayoutParams(new LayoutParams(FP,webHight));
		wvc = new WebViewClient(){
			@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Pages under the base URL stay in the WebView and show the spinner. Any other
				// URL, such as a tapped link, stops loading and is handed to another app through
				// ACTION_VIEW.
				if (url.startsWith(syronor_web_url)) {
					if (pbar != null) pbar.setVisibility(View.VISIBLE);
				}else {
					set_web.stopLoading();
			    	Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			    	_this.startActivity(i);
				}
			}
			@Override public void onPageFinished(WebView view, String url) {
				if (pbar != null) pbar.setVisibility(View.GONE);
			}
			// Returning false lets the WebView start every URL itself, so the outside-link
			// handling takes place in onPageStarted.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {return(false);};
			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (pbar != null) pbar.setVisibility(View.GONE);
			}
		};
		wcc = new WebChromeClient(){
			@Override public void onProgressChanged(WebView view, int newProgress) {
			}
		};
		set_web.getSettings().setJavaScriptEnabled(true);
		set_web.getSettings().setUseWideViewPort(true);
		// Cache first, then network; this is why an UPDATE reply clears the cache.
		set_web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		set_web.setVerticalScrollbarOverlay(true);
		set_web.setHorizontalScrollBarEnabled(false);
		set_web.setWebChromeClient(wcc);
		set_web.setWebViewClient(wvc);
		// The page loads as soon as the views are built, even while the panel is collapsed.
		set_web.loadUrl(syronor_web_url+access_html);

		pbarLayout = new LinearLayout(_this);
		pbarLayout.setLayoutParams(new LayoutParams(FP,webHight));
		pbarLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		pbarLayout.setGravity(Gravity.CENTER);
		
		pbar = new ProgressBar(_this);
		pbar.setBackgroundColor(Color.argb(0, 0, 0, 0));
		pbar.setLayoutParams(new LayoutParams(WC,WC));

		pbarLayout.addView(pbar);
		// The spinner layout is added before the WebView, so the WebView draws over it; the
		// WebView's transparent background leaves the spinner visible until the page paints.
		advReLayout.addView(pbarLayout);
		advReLayout.addView(set_web);
		advViewLayout.addView(imgclosebtn);
		advViewLayout.addView(advReLayout);

		add_advView_popwindow(anime);
	
	}
	/**
	 * Walks the view tree depth first, clearing image, progress, thumb and background drawables on
	 * each view and its children.
	 */
	public static final void cleanupView(View view) {
	    if(view instanceof ImageButton) {
	        ImageButton ib = (ImageButton)view;
	        ib.setImageDrawable(null);
	    }else if(view instanceof ImageView) {
	        ImageView iv = (ImageView)view;
	        iv.setImageDrawable(null);
	    }
	    else if(view instanceof SeekBar) {
	        SeekBar sb = (SeekBar)view;
	        sb.setProgressDrawable(null);
	        sb.setThumb(null);
	    }
		
	    // setBackground exists from API 16; older versions use setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	    	view.setBackground(null);
	    }else {
	    	view.setBackgroundDrawable(null);
	    }
	    if(view instanceof ViewGroup){
	    	ViewGroup vg = (ViewGroup) view;
		    int size = vg.getChildCount();
		    for (int i = 0; i < size; i++) {
		        cleanupView(vg.getChildAt(i));
		    }
	    }
	}
	/**
	 * The task is cancelled first, so onPostExecute, and with it updataOK, is not called on the
	 * fields nulled below. create_popwindow runs only in init, so after this the show methods find
	 * popView null and post nothing.
	 */
	public void freeAdvView() {
		viewFlag = false;
        if (advup != null) {
        	advup.cancel(false);
        	advup = null;
        }
		if (set_web != null) {
			set_web.stopLoading();
			set_web.setWebChromeClient(null);
			set_web.setWebViewClient(null);
			set_web.destroy();
			set_web = null;
		}
		if (imgclosebtn != null) {
			cleanupView(imgclosebtn);
			imgclosebtn = null;
		}
		if (imageBunner != null) {
			cleanupView(imageBunner);
			imageBunner = null;
		}
		if (pbar != null) {
			pbar = null;
		}
		if (pbarLayout != null) {
			cleanupView(pbarLayout);
			pbarLayout = null;
		}
		if (newsButton != null) {
			// free stops the frame handler and recycles the bitmaps before cleanupView clears the
			// drawable.
			newsButton.free();
			cleanupView(newsButton);
			newsButton = null;
		}
		if (advViewLayout != null) {
			cleanupView(advViewLayout);
			advViewLayout = null;
		}
		if (popLayout != null) {
			cleanupView(popLayout);
			popLayout = null;
		}
		if (popView != null) {
			if (popView.isShowing()) {
				popView.setBackgroundDrawable(null);
				popView.dismiss();
			}
			popView = null;
		}
		System.gc();
	}
	/**
	 * doInBackground builds a GET query from the stored version, package name, model, language,
	 * screen size and density, then fetches it. onPostExecute passes the body to updataOK, which
	 * the caller overrides.
	 */
	private class syronor_advUpdata extends AsyncTask<String, Integer, Long> {
		private final String syronor_ver_chack = "http://www.game-maker.example/ad/get_ver.php?";
		public String returnStr = "";
		public void updataOK(String code) {}
		@Override protected Long doInBackground(String... arg0) {

        	DisplayMetrics metrics = new DisplayMetrics();
            _this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float dp = metrics.scaledDensity;
            int disply_x = metrics.widthPixels;
            int disply_y = metrics.heightPixels;
            
            String dev_name = "";
            try {
				// Only the model name is URL-encoded; if encoding fails it stays empty.
				dev_name = URLEncoder.encode(Build.MODEL, "utf-8");
			} catch (UnsupportedEncodingException e1) {}
            
            String url = syronor_ver_chack +
            		"v="+adv_ver+
            		"&pname="+_this.getPackageName()+
            		"&dev="+dev_name+
            		"&la="+_la+
            		"&y="+disply_x+
            		"&t="+disply_y+
            		"&dp="+dp;
            
            returnStr = getData(url);
			return null;
		}
		@Override protected void onPostExecute(Long result) {updataOK(returnStr);}
		/**
		 * Performs a GET with 5-second connect and read timeouts and no redirect following. Lines
		 * are joined without separators, and any IOException returns "", which matches neither
		 * UPDATE nor OK in updataOK.
		 */
		public String getData(String url) {
			HttpURLConnection httpconnection = null;		
			String sReturn="";
			try {
				URL _url = new URL(url);
				httpconnection = (HttpURLConnection) _url.openConnection();
	
				httpconnection.setRequestMethod("GET");
				httpconnection.setConnectTimeout(5000);
				httpconnection.setReadTimeout(5000);
				httpconnection.setInstanceFollowRedirects(false);
				httpconnection.connect();
	
				
				InputStream objStream = httpconnection.getInputStream();
				InputStreamReader objReader = new InputStreamReader(objStream);
				BufferedReader objBuf = new BufferedReader(objReader);
				StringBuilder objJson = new StringBuilder();
				
				String sLine;
				while((sLine = objBuf.readLine()) != null) {
				    objJson.append(sLine);
				}
				
				sReturn=objJson.toString();
				objStream.close();
	
			} catch (IOException e) {}finally {//例外は無視
				httpconnection.disconnect();
			}
			return sReturn;
		}
	}
	/**
	 * An ImageView that cycles nine frames every 100 ms while animeFlag is set. ACTION_DOWN stops
	 * the animation and calls the touch() hook, which the outer class overrides to expand the
	 * panel.
	 */
	public class animeView extends ImageView {
		  private Bitmap news_icon[] = new Bitmap[9]; 
		  public ImageView viewMain;
		  private boolean animeFlag =false;
		  private int index = 0;
		  private loop animeLoop;
		  public animeView(Context context) { 
		    super(context); 
		    viewMain = this;
		    // The frames are scaled so that a 512 px source ends up two thirds of webHight. For
		    // example, webHight 150 gives 100/64 = 1.5625, resize 0.1953125, and 512 becomes 100
		    // px.
		    float size = (webHight*2/3) / 64.0f;
	    	float resize = 0.125f*size;
		    Resources r = context.getResources(); 
		    news_icon[0] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_1),resize); 
		    news_icon[1] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_2),resize); 
		    news_icon[2] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_3),resize); 
		    news_icon[3] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_4),resize); 
		    news_icon[4] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_5),resize); 
		    news_icon[5] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_6),resize); 
		    news_icon[6] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_7),resize); 
		    news_icon[7] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_8),resize); 
		    news_icon[8] = scaledBitmap(BitmapFactory.decodeResource(r,R.drawable.news_icon_01_9),resize); 

		    setImageBitmap(news_icon[index]); 
		  } 
		  public void touch(){}
		  /**
		   * sleep(100) advances one frame at once and schedules the next.
		   */
		  public void flagOn(){animeFlag = true;if (animeLoop == null) animeLoop = new loop(); animeLoop.sleep(100);}
		  public void flagOff(){animeFlag = false;if (animeLoop != null) {animeLoop.stop();animeLoop = null;}}
		  public void free() {
			  animeFlag = false;if (animeLoop != null) {animeLoop.stop();animeLoop = null;}
			  for (int i=0;i<news_icon.length;i++) {
				  if (news_icon[i] != null) {
					  news_icon[i].recycle();
					  news_icon[i] = null;
				  }
			  }
		  }
		  protected void onDraw(Canvas canvas) { 
				super.onDraw(canvas); 
		  } 
		  @Override public boolean onTouchEvent(MotionEvent event)  
		  {  
				int action = event.getAction();  
				if (action == MotionEvent.ACTION_DOWN) {
			    	// Only the first tap after an update stops the animation; touch() runs on
			    	// every press.
			    	if (animeFlag) flagOff();
					touch();
			    }
		    return true;  
		  }
		  public Bitmap scaledBitmap(Bitmap base,float scaled) { 
		    int w = (int) (base.getWidth() * scaled); 
		    int h = (int) (base.getHeight() * scaled); 
		    // Each frame overwrites the outer iconRealHeight, so the height of the last scaled
		    // frame is the one used for icon placement.
		    iconRealHeight = h;
		    Bitmap res = Bitmap.createScaledBitmap(base, w, h, true); 
		    return res; 
		  } 
		  /**
		   * A Handler on the thread that built the icon. Each message calls sleep, which removes
		   * any pending message before queuing one, so at most one stays queued. With animeFlag
		   * false it keeps rescheduling without changing frames until stop() is called.
		   */
		  public class loop extends Handler { 
		    public void handleMessage(Message msg) { 
		      if (this != null) sleep(100); 
		    } 
		    public void sleep(long delayMills) { 
		      if (animeFlag) {
			      index++; 
			      // After frame 8 the index wraps back to 0.
			      if (index >= news_icon.length) 
			        index=0;
			      if (news_icon[index] != null) viewMain.setImageBitmap(news_icon[index]); 
		      }
		      viewMain.invalidate();
		      removeMessages(0); 
		      sendMessageDelayed(obtainMessage(0), delayMills); 
		    } 
		    public void stop() {removeMessages(0);}
		  } 
	}
	/**
	 * Stays 0 until the news icon is built, so the collapsed position has no offset before then.
	 */
	private int iconRealHeight = 0;
}
