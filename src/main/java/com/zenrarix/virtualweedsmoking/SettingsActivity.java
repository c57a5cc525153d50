/*
 * Shows the settings screen. onCreate loads the stored preferences into the sound and blow
 * checkboxes and two seek bars. onPause reads the widgets back and saves them, so leaving the
 * screen by any route stores the current values. The sensitivity bar shows the stored percentage
 * mapped through base and range integers from resources, and the saved value is mapped back the
 * same way, while the smoke bar holds its amount directly. A banner ad is loaded in onCreate and
 * destroyed in onDestroy, and its callbacks only log.
 */
package com.zenrarix.virtualweedsmoking;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class SettingsActivity extends Activity implements MoPubView.BannerAdListener {
	
	/**
	 * Loaded once in onCreate. The smoke bar's listener updates it while dragging, and onPause
	 * overwrites every field this screen edits before saving.
	 */
	private AppPreferences preferences;
	private Resources res;
	private CheckBox soundCheckBox;
	private CheckBox blowCheckBox;
	private SeekBar noiseSeekBar;
	private SeekBar smokeSeekBar;
	private MoPubView adView;

	//create of the activity
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	res = getResources();
    	
        setContentView(R.layout.settings_layout);

        soundCheckBox = (CheckBox) findViewById(R.id.soundenabled_checkBox);
        blowCheckBox = (CheckBox) findViewById(R.id.blowEnable_checkbox);
        
        adView = (MoPubView) findViewById(R.id.adview);
        adView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID"); // Enter your MoPub ad unit Id here
        adView.setBannerAdListener(this);
        adView.loadAd();
        	        
        if (preferences == null)
        	preferences = new AppPreferences();
        preferences.load(getSharedPreferences("SHARED_VIRTUAL_WEED", MODE_PRIVATE));

        soundCheckBox.setChecked(preferences.soundEnabled);
        blowCheckBox.setChecked(preferences.blowEnable);
        
        // setup sensitivity seek bar
        noiseSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        int progressBarMax = noiseSeekBar.getMax();
        int noise = preferences.voiceSensitivity;
        // This maps the stored sensitivity to the nearest progress value, then clamps it to
        // [0, max]. With base 20, range 60 and max 100, a sensitivity of 50 gives (50-20)*100/60 = 50.
        int progressBarValue = ((noise - res.getInteger(R.integer.noise_detection_level_percent_base))
        		* progressBarMax + res.getInteger(R.integer.noise_detection_level_percent_range) / 2)
        		/ res.getInteger(R.integer.noise_detection_level_percent_range);
        // For example, a stored 10 gives (10-20)*100+30 = -970, which integer division turns into
        // -16, so the bar is set to 0.
        if (progressBarValue < 0)
        	progressBarValue = 0;
        else if (progressBarValue > progressBarMax)
        	progressBarValue = progressBarMax;
        
        noiseSeekBar.setProgress(progressBarValue);
        
     // setup amount of smoke seek bar
        smokeSeekBar = (SeekBar) findViewById(R.id.seekBar_amount_of_smoke);
        // The smoke amount is used as progress with no scaling, so its range is the bar's own
        // range.
        smokeSeekBar.setProgress(preferences.smokeAmount);
        smokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Kept in step while dragging; onPause reads the same value from the bar again
				// before saving.
				preferences.smokeAmount = progress;				
			}
		});
        
        // only enable sensitivity seekbar when blow enable
        blowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // setChecked ran before this listener was attached, so it did not fire then. The
            // initial enabled state is therefore set separately after this.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {        
                noiseSeekBar.setEnabled(isChecked);
            }
        });
        
        // initial state of sensitivity seekbar
        if (!preferences.blowEnable) 
        	noiseSeekBar.setEnabled(false);        
    }
         
    @Override
    protected void onResume() {        
        super.onResume();
    }
    
    // store the settings when leaving the screen
    @Override
    protected void onPause() {		        
        // Saving here, before super.onPause, writes the values before the menu screen's onResume
        // reloads them once this screen finishes.
        preferences.soundEnabled = soundCheckBox.isChecked();
        preferences.blowEnable = blowCheckBox.isChecked();        

        int progressBarMax = noiseSeekBar.getMax();
        int progressBarValue = noiseSeekBar.getProgress();
        // This is the inverse of the mapping in onCreate, e.g. progress 50 gives 20 + 50*60/100 =
        // 50. Both round to the nearest value, so a stored sensitivity is saved back unchanged. A
        // max of 0 would throw ArithmeticException.
        int noiseValue = res.getInteger(R.integer.noise_detection_level_percent_base)
        		+ (progressBarValue
        		* res.getInteger(R.integer.noise_detection_level_percent_range) + progressBarMax / 2)
        		/ progressBarMax;
        // The ends of the bar round-trip too: progress 0 gives 20 + 50/100 = 20, and progress 100
        // gives 20 + 6050/100 = 80.
        preferences.voiceSensitivity = noiseValue;
        preferences.smokeAmount = smokeSeekBar.getProgress();
        
        preferences.save(getSharedPreferences("SHARED_VIRTUAL_WEED", MODE_PRIVATE).edit());
        
		super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// Releases the banner that was loaded in onCreate.
    	adView.destroy();
    	super.onDestroy();
    }	    
    
    /**
     * Finishing runs onPause, which saves the settings; nothing is saved here directly.
     */
    public void onButtonDone(View view) {    	
		finish();
	}

    // MoPub listeners
	@Override
	public void onBannerCollapsed(MoPubView view) {
        Log.i("Weed", "MoPub: onBannerCollapsed");		
	}

	@Override
	public void onBannerExpanded(MoPubView view) {
        Log.i("Weed", "MoPub: onBannerExpanded(");
		
	}

	@Override
	public void onBannerClicked(MoPubView view) {
        Log.i("Weed", "MoPub: onBannerClicked");
	}

	@Override
	public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
        // Logs the error code only; no retry is made from here.
        Log.i("Weed", "MoPub: onBannerFailed Error=" + errorCode.toString());
	}

	@Override
	public void onBannerLoaded(MoPubView view) {
        Log.i("Weed", "MoPub: onBannerLoaded");
	}
}
