/*
 * Runs a sound level meter screen. A 300 ms handler loop reads the SoundMeter amplitude, turns it
 * into a smoothed decibel value, and shows it as numbers, a scrolling line graph and a stepped
 * text label. A calibration offset from -30 to +30, stored in the default shared preferences under
 * "calibr", is added to the shown level. The offset is edited in a panel that slides up with
 * fades: OK saves it, while Cancel, Back or the settings menu item restore the value held when the
 * panel opened. The menu also saves a JPEG of the main layout and opens store pages or an about
 * dialog.
 */
package com.valdavex.soundmeter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyActivity extends ActionBarActivity {
    /**
     * Delay in milliseconds between amplitude reads, used both for the first post and for each
     * repost.
     */
    private static final int POLL_INTERVAL = 300;
    private int graphX;
    private TextView mCurrentDb;
    /**
     * Keeps onResume from starting the sensor and poll loop a second time while they already run;
     * stop clears it.
     */
    private boolean mRunning = false;
    /**
     * Created during activity construction, so it is bound to the main thread's looper, and the
     * poll task and its view updates run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private SoundMeter mSensor;

    /**
     * Reposts itself after each reading, forming a loop that lasts until stop removes the pending
     * callback.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            updateDisplay(mSensor.getAmplitude());
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };
    

    /**
     * Smoothed level without calibration, carried from one reading to the next.
     */
    private double db = 0;

    private String levelNames[];
    private GraphViewSeries graphSeries;
    private GraphView graphView;
    
    /**
     * Index of the label now shown; -1 makes the first computed level count as a change and as a
     * rise.
     */
    private int current = -1;

    private NumberPicker mypicker;
    /**
     * Offset in dB added to the shown level; oldcalibr is the snapshot taken when the panel opens,
     * restored on cancel.
     */
    private int calibr;
    private int oldcalibr;
    private Handler myHandler = new Handler();
    private View settingsView;
    private View settingsWrapper;
    private final int ANIM_DURATION = 500;
    private ObjectAnimator settingsEnter;
    private ObjectAnimator settingsExit;
    private int screenHeight;
    private ObjectAnimator fadeAppear;
    private ObjectAnimator fadeDisappear;
    private View fadeView;
    private ObjectAnimator settingsFadeIn;
    private ObjectAnimator settingsFadeOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
        
        mStatusView = (TextView) findViewById(R.id.volumelevel);
        mStatusView.setTypeface(myTypeface);

        mCurrentDb = (TextView) findViewById(R.id.settingsdb);
        mCurrentDb.setTypeface(myTypeface);
        TextView dbLabel = (TextView) findViewById(R.id.db); 
        dbLabel.setTypeface(myTypeface);

        mypicker = (NumberPicker) findViewById(R.id.picker);
        switcher = (TextSwitcher)findViewById(R.id.switcher);

        slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

        slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);

        // Set the ViewFactory of the TextSwitcher that will create TextView object when asked
        switcher.setFactory(new ViewSwitcher.ViewFactory() {
        	
            public View makeView() {
                TextView title =new TextView(MyActivity.this);
                title.setGravity(Gravity.CENTER_HORIZONTAL  | Gravity.CENTER_VERTICAL );
                title.setTextSize(15);
                title.setTextColor(Color.BLACK);
                return title;
            }
         });
        
        // Indexed by tens of dB, so index 8 stands for 80 to 89.
        levelNames = new String[15];
    	levelNames[0] = getString(R.string.zero);
        levelNames[1] = getString(R.string.ten);
        levelNames[2] = getString(R.string.twenty);
        levelNames[3] = getString(R.string.thirty);
        levelNames[4] = getString(R.string.forty);
        levelNames[5] = getString(R.string.fifty);
        levelNames[6] = getString(R.string.sixty);
        levelNames[7] = getString(R.string.seventy);
        levelNames[8] = getString(R.string.eighty);
        levelNames[9] = getString(R.string.ninety);
        levelNames[10] = getString(R.string.hundred);
        levelNames[11] = getString(R.string.hundred_ten);
        levelNames[12] = getString(R.string.hundred_twenty);
        levelNames[13] = getString(R.string.hundred_thirty);
        levelNames[14] = getString(R.string.hundred_forty);
    	
        // Shows the level 0 text at once, while current stays -1 until setLevel first runs.
        switcher.setText(levelNames[0]);
        
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        calibr = preferences.getInt("calibr", 0);
        
        // Picker index 0..60 shows the calibration offsets +30..-30
        final String[] nums = new String[61];
        // Picker index i shows 30 - i: i=0 gives "+ 30", i=30 gives "+ 0", i=60 gives "- 30".
        for(int i=0; i<nums.length; i++) {
            int value = 30 - i;
            nums[i] = (value >= 0 ? "+ " : "- ") + Integer.toString(Math.abs(value));
        }      
        
        mypicker.setMinValue(0);
        mypicker.setMaxValue(60);
        mypicker.setDisplayedValues(nums);
        
       mypicker.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Log.i("CALIBR","AAA calibr="+calibr+" picker value ="+mypicker.getValue()+" OldValue=");
            }
       });
                
       // Inverse of the label mapping: calibr 5 selects index 25 ("+ 5"), calibr -3 selects index
       // 33 ("- 3").
       mypicker.setValue(30-calibr); 
       Log.i("CALIBR", "calibr="+calibr+" picker value ="+mypicker.getValue()+" 30-calibr="+(30-calibr));
              
       myHandler.postDelayed(new Runnable() {
        	public void run() {
        		Log.i("CALIBR", "calibr="+calibr+" picker value ="+mypicker.getValue()+" 30-calibr="+(30-calibr));
        	}},1000);
       
       Button ok = (Button) findViewById(R.id.ok);
       ok.setFocusable(true);
       ok.requestFocus();
       
       ok.setOnClickListener(new OnClickListener() {
    	   public void onClick(View v) {
			// commit writes synchronously; the stored value is whatever the picker listener last
			// put in calibr.
			preferences.edit().putInt("calibr", calibr).commit();
			toggleSettings();
    	   }
       });
       
       Button cancel = (Button) findViewById(R.id.cancel);
       cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Acts only while the panel is shown, so a snapshot from an earlier session, or
				// the initial 0, is not copied into calibr.
				if (settingsWrapper.getVisibility() == View.VISIBLE) {
		            calibr = oldcalibr;
					toggleSettings();
				}
			}
       });
       
       mypicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
    	   @Override
    	   public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    		   // Same mapping as the labels: index 25 gives +5, index 33 gives -3.
    		   calibr = 30 - newVal;
    		   Log.i("CALIBR","calibr="+calibr+" picker value ="+mypicker.getValue()+" OldValue="+oldVal+" NewValue="+newVal);
    	   }
       });
		
        mSensor = new SoundMeter();
        // Prefills 100 zero points at x 1..100 so the graph starts at full width; the loop leaves
        // graphX at 100 for the points appended later.
        GraphView.GraphViewData[] array = new GraphView.GraphViewData[100];
        // The field counter is used here so that new graph points continue after the initial ones
        for (graphX=0; graphX<100; graphX++){
            array[graphX] = new GraphView.GraphViewData(graphX+1, 0);
        }
        graphSeries = new GraphViewSeries(array);
        graphSeries.getStyle().color = Color.RED;
        graphView = new LineGraphView(this , "");
        graphView.addSeries(graphSeries);
        graphView.getGraphViewStyle().setGridStyle(GraphViewStyle.GridStyle.HORIZONTAL);
        graphView.setShowHorizontalLabels(false);
        graphView.getGraphViewStyle().setNumVerticalLabels(5);
        // The y axis stays fixed at 0 to 100 whatever the data.
        graphView.setManualYMaxBound(100.0);
        graphView.setManualYMinBound(0);
        FrameLayout layout = (FrameLayout) findViewById(R.id.layout);
        layout.addView(graphView);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Screen height serves as the off-screen y position where the panel starts and ends its
        // slide.
        screenHeight = size.y;

        settingsWrapper = findViewById(R.id.calibrate_wrapper);
        settingsView = findViewById(R.id.calibrate);
        fadeView = findViewById(R.id.fade);
        fadeAppear = ObjectAnimator.ofFloat(fadeView, "alpha", 0, 1);
        fadeAppear.setDuration(ANIM_DURATION);
        fadeDisappear = ObjectAnimator.ofFloat(fadeView, "alpha", 1, 0);
        fadeDisappear.setDuration(ANIM_DURATION);
        settingsFadeIn = ObjectAnimator.ofFloat(settingsView, "alpha", 0, 1);
        settingsFadeIn.setDuration(ANIM_DURATION);
        settingsFadeIn.setInterpolator(new AccelerateInterpolator(5));
        settingsFadeOut = ObjectAnimator.ofFloat(settingsView, "alpha", 1, 0);
        settingsFadeOut.setDuration(ANIM_DURATION);
        settingsFadeOut.setInterpolator(new DecelerateInterpolator(5));
        // Slides the wrapper from y 0 down to the screen height and starts both fade-outs with it.
        // GONE is set only at the end, so the panel stays visible during the slide.
        settingsExit = ObjectAnimator.ofFloat(settingsWrapper, "y", 0, screenHeight);
        settingsExit.setDuration(ANIM_DURATION);
        settingsExit.addListener(new Animator.AnimatorListener() {

			public void onAnimationStart(Animator animator) {
				settingsFadeOut.start();
				fadeDisappear.start();
			}

			public void onAnimationEnd(Animator animator) {
				settingsWrapper.setVisibility(View.GONE);
			}

			public void onAnimationCancel(Animator animator) {
				settingsFadeOut.cancel();
				fadeDisappear.cancel();
			}

			public void onAnimationRepeat(Animator animator) {								
			}
        });
        // Reverse slide. The wrapper is made visible when the animation starts, so the upward
        // movement can be seen.
        settingsEnter = ObjectAnimator.ofFloat(settingsWrapper, "y", screenHeight, 0);
        settingsEnter.setDuration(ANIM_DURATION);
        settingsEnter.addListener(new Animator.AnimatorListener() {

			public void onAnimationStart(Animator animator) {
				settingsWrapper.setVisibility(View.VISIBLE);
				settingsFadeIn.start();
				fadeAppear.start();
			}

			public void onAnimationEnd(Animator animator) {
			}

			public void onAnimationCancel(Animator animator) {
				settingsFadeIn.cancel();
				fadeAppear.cancel();
			}

			public void onAnimationRepeat(Animator animator) {								
			}
        });
        
        AdView ad = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
        .build();
        ad.loadAd(adRequest);

    }

    private void toggleSettings() {
        // Calls during either slide are ignored. During an exit the wrapper is still VISIBLE, so
        // acting then would restart the exit instead of reversing it.
        if (!settingsEnter.isRunning() && !settingsExit.isRunning()) {
            if (settingsWrapper.getVisibility() == View.VISIBLE) {
            	settingsExit.start();
            } else {
            	settingsEnter.start();
            }
        }
    }

    public void onResume() {
        super.onResume();
        if (!mRunning) {
            start();
        }
    }

    public void onStop() {
        super.onStop();
        // Pairs with onResume: stop clears mRunning, so the next onResume restarts the sensor and
        // the loop.
        stop();
    }

    private void start() {
        mRunning = true;
        mSensor.start();
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    private void stop() {
        Log.i("Noise", "==== Stop Noise Monitoring===");
        mHandler.removeCallbacks(mPollTask);
        mSensor.stop();
        mRunning = false;
    }

    private void updateDisplay(double amplitude) {

    	double r=0;

        // A non-positive amplitude leaves r at 0, which pulls db toward 0. Full scale 32767 gives
        // 80, and 3277 gives about 60.
        if (amplitude > 0)
            r = 80+(20.0 * Math.log10(Math.abs(amplitude) / 32767.0));
        // Exponential smoothing that keeps 70% of the old value: db 50 and r 80 give 59.
        db = db * 0.7 + r * 0.3;
        // The main readout shows the calibrated value, while the panel's readout shows the raw
        // smoothed value, so the offset's effect is visible.
        mStatusView.setText((String.valueOf(Math.round(db + calibr))));
        mCurrentDb.setText((String.valueOf(Math.round(db))));

        // graphX rises by one each reading, giving each point a new x; the last argument caps the
        // series at 100 points.
        graphSeries.appendData(new GraphView.GraphViewData(graphX++, db+calibr), false, 100);
        graphView.redrawAll();

        setLevel(db+calibr);
    }

    private TextSwitcher switcher;
    private TextView mStatusView;

    /**
     * Picks the text in levelNames by tens of the calibrated level, updating at most once every 2000 ms
     * so the label does not flicker. The slide direction follows whether the level rose or fell.
     */
    private void setLevel(double measurement)   {
        // The cast truncates toward zero: 87.4 gives 8, and 65 gives 6, which the next line turns
        // into 5.
        int level =   (int) (measurement / 10.0);
        // Levels 60 to 79 share the label at index 5.
        if (level == 6 || level == 7)level=5;
        if (level < 0) level = 0;
        long now = System.currentTimeMillis();
        // lastSwitch starts at 0, so the first change shows at once; later changes wait until 2000
        // ms have passed since the last switch.
        if(level != current &&  now - lastSwitch  >= 2000) {
            // A rising level slides the new text in from the top and the old text out at the
            // bottom; a falling level does the reverse.
            if(level > current)  {
                switcher.setInAnimation(slideInTop);
                switcher.setOutAnimation(slideOutBottom);
            } else {
                switcher.setInAnimation(slideInBottom);
                switcher.setOutAnimation(slideOutTop);
            }
            current = level;
            switcher.setText(levelNames[level]);
            lastSwitch = now;
        }
    }
    private long lastSwitch;
    private Animation slideOutBottom;
    private Animation slideOutTop;
    private Animation slideInBottom;
    private Animation slideInTop;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.screenshot) {
            // Files go in a SoundMeter folder at the external storage root, created if missing.
            File folder = new File(Environment.getExternalStorageDirectory(), "SoundMeter");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

            if(!folder.exists())folder.mkdirs();
            // Name is the timestamp in the pattern above followed by "IMG.jpg".
            File file = new File(folder.getPath() + '/' + df.format(new Date()) + "IMG.jpg");
            View v = findViewById(R.id.mainlinear);
            v.setDrawingCacheEnabled(true);
            // Copies the cache before disabling it, because disabling the cache releases its
            // bitmap.
            Bitmap bmp=Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
             OutputStream fOut = null;
            try {

                fOut = new FileOutputStream(file);
                // JPEG at quality 90; the toast is shown only if writing and closing the file
                // succeed.
                // compress reports a failed write (e.g. full storage) by returning false.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut)) throw new IOException("JPEG not written");
                fOut.flush();
                fOut.close();
                Toast.makeText(getApplicationContext(), R.string.toast_screenshot, Toast.LENGTH_LONG).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.toast_screenshot_failed, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.toast_screenshot_failed, Toast.LENGTH_LONG).show();
            } finally {
                // Closing twice does no harm; this releases the file when writing failed.
                if (fOut != null) try { fOut.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            return true;
        }

        if (id == R.id.settings) {
            // Clearing focus and blocking descendant focus keeps the picker's own text field from
            // holding focus.
            mypicker.clearFocus();
            mypicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // On opening, the picker is synced to the saved offset and a snapshot is taken. On
            // closing through this item, edits are discarded the same way Cancel discards them.
            if (settingsWrapper.getVisibility() == View.GONE) {
            	mypicker.setValue(30-calibr);
            	oldcalibr = calibr;
            } else {
                calibr=oldcalibr;
            }
            toggleSettings();
            return true;
        }

        if (id == R.id.rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market URI opens this app's store listing; the pro item below does the same for
            // the pro package.
            intent.setData(Uri.parse("market://details?id=com.valdavex.soundmeter"));
            startActivity(intent);
            return true;
        }

        if (id == R.id.about) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.about_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
            return true;
        }

        if (id == R.id.pro) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.valdavex.soundmeter_pro"));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel and discards its edits, and only leaves the screen when
        // the panel is gone.
        if (settingsWrapper.getVisibility() == View.VISIBLE) {
            calibr=oldcalibr;
            toggleSettings();
        } else {
            super.onBackPressed();
        }
    }

}
