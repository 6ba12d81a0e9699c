/*
 * Shows a full-screen in-app ad in one of two modes, chosen by the "demoad" intent extra. With
 * demoad 0 or absent, onCreate builds a white RelativeLayout with a corner close button and a
 * 320x250 dip image button filled from the "creative" asset; a tap goes to clickAd, which opens
 * clickurl or altclickurl. With a positive demoad, onCreate waits 500 ms and then runs
 * setupDemoAd, which lays out a gender or age survey in raw screen pixels. An answer is saved to
 * the "MWAds" preferences and confirmed by showThanks, and closing goes through dismiss, which
 * finishes and notifies MWAdNetController.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MWInternalAdActivity extends Activity {

	/**
	 * Screen width and height in pixels, set by setupDemoAd; every demo layout position is a
	 * fraction of these, so they stay 0 until that runs.
	 */
	private int mw, mh;
	private String creative;
	private String clickurl, altclickurl;
	private String kochavaurl, advertisingid;
	private RelativeLayout relativeLayout;
	private MWInternalCloseButton closeButton;
	private ImageButton imageButton;
	private AlertDialog.Builder builder;
	/**
	 * 0 selects the image ad, 1 the gender survey, and any other positive value the age survey.
	 */
	private int demoAd = 0;
	private ImageView demoBackground;
	private AbsoluteLayout absoluteLayout;
	private Handler handler;
	/**
	 * Set by the first answer in each survey, so more taps before the thanks dialog closes neither
	 * save again nor open a second dialog.
	 */
	private boolean genderPressed, agePressed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Any failure here, including a missing extras Bundle, lands in the catch and closes the
		// ad through dismiss.
		try {
			creative = getIntent().getExtras().getString("creative");
			clickurl = getIntent().getExtras().getString("clickurl");
			altclickurl = getIntent().getExtras().getString("altclickurl");
			kochavaurl = getIntent().getExtras().getString("kochavaurl");
			advertisingid = getIntent().getExtras().getString("advertisingid");
			demoAd = getIntent().getExtras().getInt("demoad", 0);
			if (demoAd > 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				handler = new Handler();
				// The demo layout is built 500 ms later instead of here, and its sizes come from
				// the display metrics read at that time.
				handler.postDelayed(setupDemoAdTask, 500);
				return;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			relativeLayout = new RelativeLayout(this);
			relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
			// set relative layout's background color to white
			relativeLayout.setBackgroundColor(Color.WHITE);
			//create and set close button
			closeButton = new MWInternalCloseButton(this);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// The close button's own RelativeLayout params pin it to the top-right corner,
			// whatever is passed here.
			relativeLayout.addView(closeButton, LayoutParams.MATCH_PARENT);
			imageButton = new ImageButton(this);
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickAd();
				}
			});
			RelativeLayout.LayoutParams ibParams = new RelativeLayout.LayoutParams(convertDipToPx(this, 320), convertDipToPx(this, 250));
			ibParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageButton.setLayoutParams(ibParams);
			relativeLayout.addView(imageButton);
			// Must run after imageButton is created, because loadAdImage sets the bitmap on that
			// field.
			loadAdImage(creative);
			setContentView(relativeLayout);
		}
		catch (Throwable e) {
			e.printStackTrace();
			dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	private Runnable setupDemoAdTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Drops any copy of this task still in the queue, so one post builds the demo
				// layout once.
				handler.removeCallbacks(setupDemoAdTask);
			} catch (Throwable t) { }
			try {
				setupDemoAd();
			}
			catch (Throwable e) {
				e.printStackTrace();
				dismiss();
			}
		}
	};

	private void saveGender(String gender) {
		try {
			// commit writes synchronously; a failure is swallowed, so the answer may not be stored
			// and nothing reports it.
			SharedPreferences settings = getSharedPreferences("MWAds", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putString("MWGender", gender);
			prefsEditor.commit();
		}
		catch (Throwable t) { }
	}

	private void saveAge(String age) {
		try {
			SharedPreferences settings = getSharedPreferences("MWAds", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = settings.edit();
			prefsEditor.putString("MWAgeRange", age);
			prefsEditor.commit();
		}
		catch (Throwable t) { }
	}

	private ImageButton ageButton(String age, int x, int y) {
		// The net width is 0.41 * mw * (9/16) / (mw/mh) = 0.41 * mh * 9/16, so it follows the
		// screen height; at 1080x1920 the aspect factor is 1, giving w = 442 and h = (int)(442 *
		// 1.14) = 503.
		double width = 0.41 * mw;
		double aspect = 9.0 / 16.0;
		double screenaspect = (double)mw / (double)mh;
		aspect /= screenaspect; 
		width *= aspect;
		int w = (int)width;
		int h = (int)(w * 1.14);

		ImageButton ib = new ImageButton(this);		
		ib.setImageBitmap(loadBitmap("AdAge"+age+".png",w,h));
		AbsoluteLayout.LayoutParams linearParams = new AbsoluteLayout.LayoutParams(w, h, x, y);					
		ib.setLayoutParams(linearParams);
		ib.setBackgroundColor(Color.TRANSPARENT);
		ib.setPadding(0, 0, 0, 0);
		ib.setScaleType(ScaleType.CENTER);
		absoluteLayout.addView(ib, LayoutParams.MATCH_PARENT);
		// Darkens the image with a grey multiply while pressed and clears it on release, cancel or
		// outside; returning false lets the click listener still fire.
		ib.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!(v instanceof ImageView)) return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView)v).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
				}
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					((ImageView)v).clearColorFilter();
				}
				return false;
			}
		});
		return ib;
	}

	private void setupDemoButtons() {
		// Header image size and position; at 1080x1920, w = 734, h = 535, x = (1080 - 734) / 2 =
		// 173 to center it, and y = 40.
		double width = 0.68 * mw;
		double aspect = 9.0 / 16.0;
		double screenaspect = (double)mw / (double)mh;
		aspect /= screenaspect; 
		width *= aspect;
		int w = (int)width;
		int h = (int)(w * 0.73);
		int x = (mw - w) / 2;
		int y = (int)(0.021 * mh);

		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		absoluteLayout.addView(iv, LayoutParams.MATCH_PARENT);
		if (demoAd == 1) {
			iv.setImageBitmap(loadBitmap("AdTextGender.png",w,h));
			// The gender buttons are sized from width only, with no aspect correction; at 1080 px
			// wide, w = 442, h = 587, and x = (540 - 442) / 2 = 49 centers the male button in the
			// left half.
			w = (int)(0.41 * mw);
			h = (int)(w * 1.33);
			y = (int)(0.42 * mh);
			x = (mw / 2 - w) / 2;

			ImageButton ib = new ImageButton(this);		
			ib.setImageBitmap(loadBitmap("AdMale.png",w,h));
			AbsoluteLayout.LayoutParams linearParams = new AbsoluteLayout.LayoutParams(w, h, x, y);					
			ib.setLayoutParams(linearParams);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setPadding(0, 0, 0, 0);
			ib.setScaleType(ScaleType.CENTER);
			absoluteLayout.addView(ib, LayoutParams.MATCH_PARENT);

			ib.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!(v instanceof ImageView)) return false;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView)v).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
					}
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						((ImageView)v).clearColorFilter();
					}
					return false;
				}
			});

			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (genderPressed) return;
					genderPressed = true;
					saveGender("M");
					showThanks();
				}
			});

			// Mirrors the left x into the right half: 1080 - 442 - 49 = 589.
			x = mw - w - x;
			ib = new ImageButton(this);		
			ib.setImageBitmap(loadBitmap("AdFemale.png",w,h));
			linearParams = new AbsoluteLayout.LayoutParams(w, h, x, y);					
			ib.setLayoutParams(linearParams);
			ib.setBackgroundColor(Color.TRANSPARENT);
			ib.setPadding(0, 0, 0, 0);
			ib.setScaleType(ScaleType.CENTER);
			absoluteLayout.addView(ib, LayoutParams.MATCH_PARENT);

			ib.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!(v instanceof ImageView)) return false;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView)v).setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
					}
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						((ImageView)v).clearColorFilter();
					}
					return false;
				}
			});

			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (genderPressed) return;
					genderPressed = true;
					saveGender("F");
					showThanks();
				}
			});
		}
		else {
			iv.setImageBitmap(loadBitmap("AdTextAge.png",w,h));

			// Recomputes the same w that ageButton uses, so the mirrored x values line up with the
			// buttons it creates.
			width = 0.41 * mw;
			aspect = 9.0 / 16.0;
			screenaspect = (double)mw / (double)mh;
			aspect /= screenaspect; 
			width *= aspect;
			w = (int)width;
			// At 1080x1920 the first row sits at y = 710, with x = 49 and x = 589.
			y = (int)(0.37 * mh);
			x = (mw / 2 - w) / 2;

			ImageButton ib = ageButton("18-34", x, y);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (agePressed) return;
					agePressed = true;
					saveAge("18-34");
					showThanks();
				}
			});

			x = mw - w - x;
			ib = ageButton("35-44", x, y);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (agePressed) return;
					agePressed = true;
					saveAge("35-44");
					showThanks();
				}
			});

			x = (mw / 2 - w) / 2;
			// The second row starts under the first: 710 + (int)(442 * 1.14) + (int)(0.02 * 1920)
			// = 710 + 503 + 38 = 1251.
			y = y + (int)(w * 1.14) + (int)(0.02 * mh);
			ib = ageButton("45-55", x, y);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (agePressed) return;
					agePressed = true;
					saveAge("45-55");
					showThanks();
				}
			});

			x = mw - w - x;
			ib = ageButton("56+", x, y);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (agePressed) return;
					agePressed = true;
					saveAge("56+");
					showThanks();
				}
			});
		}
	}

	private void setupDemoAd() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mw = metrics.widthPixels;
		mh = metrics.heightPixels;
		// Asks for a fullscreen window to match a layout sized to the whole display in pixels.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		absoluteLayout = new AbsoluteLayout(this);
		absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		absoluteLayout.setBackgroundColor(Color.WHITE);
		demoBackground = new ImageView(this);
		demoBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(mw, mh, 0, 0));
		demoBackground.setImageBitmap(loadBitmap("AdDemoBackground.jpg",mw,mh));
		// Added first, so it sits beneath every button added after it.
		absoluteLayout.addView(demoBackground, LayoutParams.MATCH_PARENT);
		setupDemoButtons();
		ImageButton button = new ImageButton(this);			
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ScaleType.CENTER);
		int w = (int)(mw * 0.38);
		int h = (int)(w * 0.15);
		button.setImageBitmap(loadBitmap("AdPrivacy.png",w,h));
		AbsoluteLayout.LayoutParams buttonParams;
		int x = (int)(mw * 0.02);
		// The privacy button sits 4 px above the bottom edge, inset 2% of the width from the left.
		int y = mh - h - 4;
		buttonParams = new AbsoluteLayout.LayoutParams(w, h, x, y);
		button.setLayoutParams(buttonParams);
		absoluteLayout.addView(button, LayoutParams.MATCH_PARENT);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Uri uri = Uri.parse("https://www.app-vendor.example/androideulaprivacy.php");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(intent);
				}
				catch (Throwable t) {}
			}
		});
		// The close button is a square 9% of the screen width, placed 2 px in from the top-right
		// corner.
		w = (int)(mw * 0.09);
		h = w;
		button = new ImageButton(this);			
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ScaleType.CENTER);
		button.setImageBitmap(loadBitmap("AdDemoClose.png", w, h));
		x = mw - w - 2;
		y = 2;
		buttonParams = new AbsoluteLayout.LayoutParams(w, h, x, y);
		button.setLayoutParams(buttonParams);
		absoluteLayout.addView(button, LayoutParams.MATCH_PARENT);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					dismiss();
				}
				catch (Throwable t) {}
			}
		});
		setContentView(absoluteLayout);
	}

	/**
	 * Sends a fire-and-forget GET to the tracking URL on a new thread, putting the advertising ID,
	 * or "0" when null, in place of the URL's %s. When %s is absent but the URL contains
	 * device_id=device_id, that pair is rewritten to device_id=%s and then formatted; otherwise
	 * the URL is requested unchanged. Any failure, including a null URL, is only logged.
	 */
	public static void triggerKochavaLink(final String advertisingID, final String kochavaURL) {

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try 
				{
					String advId = (advertisingID != null) ? advertisingID : "0" ;
					String kUrl = kochavaURL;
					if ( kochavaURL.contains("%s") ){
						kUrl = String.format(kochavaURL, advId);
					}
					else{
						Log.e("MWInternalAdActivity","triggerKochavaLink() Error: No %s present in Kochava URL (attempting to rectify)");
						Log.e("MWInternalAdActivity","triggerKochavaLink() URL = " + kochavaURL);
						if (kochavaURL.contains("device_id=device_id")) {
							kUrl = String.format(kochavaURL.replace("device_id=device_id", "device_id=%s"), advId);
						}
					}
					HttpURLConnection conn = (HttpURLConnection)new URL(kUrl).openConnection();
					try {
						// Opening the input stream is what sends the request; the response body is
						// never read.
						conn.getInputStream();
					}
					finally {
						conn.disconnect();
					}
				}
				catch (Throwable t) {
					Log.i("MWInternalAdActivity", "Exception", t);
				}
			}
		}).start();
	}

	/**
	 * Opens clickurl when some activity can handle it, first firing the tracking link if
	 * kochavaurl is non-blank and advertisingid is non-null; otherwise it opens altclickurl with
	 * no tracking. internalAdClicked runs only if the chosen startActivity did not throw, and the
	 * ad stays open afterwards.
	 */
	private void clickAd() {
		try {
			Uri uri = Uri.parse(clickurl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (isCallable(intent)) {
				if (kochavaurl != null && kochavaurl.trim().length() > 0 && advertisingid != null) {
					triggerKochavaLink(advertisingid,kochavaurl);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			}
			else {
				uri = Uri.parse(altclickurl);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			}
			MWAdNetController.internalAdClicked();
		}
		catch (Throwable t) { }
	}

	/**
	 * True when at least one activity matches the intent in the default category; any query
	 * failure counts as false.
	 */
	private boolean isCallable(Intent intent) {
		try {
			PackageManager manager = getPackageManager();
			List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() > 0) 	return true;
		}
		catch (Throwable t) { }
		return false;
	}

	/**
	 * Back goes through dismiss, so the controller is told just as it is for the close buttons.
	 */
	@Override
	public void onBackPressed()
	{
		dismiss();
	}

	/**
	 * Decodes an asset and scales it to exactly w x h pixels, ignoring its own aspect ratio. It
	 * returns null if the asset can't be opened or decoded, which leaves the target view with no
	 * image.
	 */
	private Bitmap loadBitmap(String res, int w, int h) {
		InputStream is;
		try {
			is = getAssets().open(res);
			Bitmap b = BitmapFactory.decodeStream(is);
			if ( b != null ){
				b = Bitmap.createScaledBitmap(b, w, h, true);
			}
			is.close();
			return b;
		} 
		catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes the same way but always scales to 320x250 dip for imageButton; on failure the button
	 * stays empty.
	 */
	private void loadAdImage(String res) {
		InputStream is;
		try {
			is = getAssets().open(res);
			Bitmap b = BitmapFactory.decodeStream(is);
			if ( b != null ){
				b = Bitmap.createScaledBitmap(b, convertDipToPx(this, 320), convertDipToPx(this, 250), true);
				imageButton.setImageBitmap(b);
			}
			is.close();
		} 
		catch (Throwable e) { }
	}

	private void log(String txt) {
		Log.e("MWInternalAdActivity", txt);
	}

	/**
	 * A square 50 dip button showing "X", pinned to the parent's top-right corner.
	 */
	class MWInternalCloseButton extends Button {
		private Drawable background;
		/**
		 * Field initializers run after the Button super constructor returns, so the context is
		 * already available here.
		 */
		public final int size = convertDipToPx(super.getContext(), 50); 
		protected MWInternalCloseButton(Context context) {
			super(context);
			this.setWidth(size);
			this.setHeight(size);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
			this.setText("X");
			background = this.getBackground();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				this.setBackgroundDrawable(background);
			else
				this.setBackground(background);
			this.setGravity(Gravity.CENTER);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			this.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Shows a "Thank you." dialog that can't be cancelled; its only way out is Ok, which also
	 * dismisses the ad.
	 */
	private void showThanks() {
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				dismiss();
			}
		});

		AlertDialog alert = builder.setMessage("Thank you. ").setTitle("").create();
		alert.show();
	}

	/**
	 * finish runs first, so the activity is already closing before the controller is notified; all
	 * exceptions are swallowed.
	 */
	private void dismiss() {
		try { 
			finish(); 
			MWAdNetController.internalDismissed();
		}
		catch (Throwable t) { }
	}

	/**
	 * Converts dip to pixels for the current density and truncates the result; at density 3.0, 320
	 * dip becomes 960 px and 250 dip becomes 750 px.
	 */
	private int convertDipToPx(Context context, int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

}
