/*
 * Shows a splash logo, then a control screen, and flashes the camera torch when microphone samples
 * cross a loudness threshold. onCreate binds the views, wires the controls to static flags and
 * creates a UI-thread Handler, then Initialize starts one background AudioListener and schedules
 * the change from splash to controls. The listener loop reads 16-bit mono samples, can keep only
 * the 80 to 120 Hz band through an FFT, passes them to RilevatoreSuoni, and turns the torch on or
 * off; it posts the remaining count and a beat estimate back through the Handler. The UI thread
 * and the listener share state through static fields, and while waiting or paused the listener
 * releases the recorder and camera.
 */
package it.galbevia.flashmusicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.IOException;

import org.jtransforms.fft.FloatFFT_1D;

public class SplashActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Set to the newest instance in onCreate and used as the surface callback and the animation
	 * context.
	 */
	private static SplashActivity Splash = null;
	private static AudioListener AudioThread = null;
	private static boolean firstTime = true;
	/**
	 * True from Initialize until the splash gives way to the controls; the listener stays idle
	 * while it is set, and Clear resets it on exit.
	 */
	private static volatile boolean waiting = false;
	/**
	 * Base threshold and seek bar maximum, compared against signed 16-bit samples that top out at
	 * 32767.
	 */
	private static final int sens = 21000;
	private static Camera camera = null;
	/**
	 * Read once when the camera opens and reused by both torch methods, so every flash mode change
	 * goes through this one object.
	 */
	private static Camera.Parameters parameters;
	private static Handler handler = null;
	/**
	 * Flipped by releases on the power button; while false the listener only keeps the torch off.
	 */
	private static volatile boolean power = true;
	private static boolean filterBass = false;
	private static boolean methodTwo = false;
	private static SurfaceHolder surfaceHolder = null;
	private static AudioRecord m_record = null;
	/**
	 * FilterAudio writes the filtered samples back here, so the detector sees the filtered signal
	 * when bass filtering is on.
	 */
	private static short[] buffer = null;
	private static float[] bufferFloat = null;
	private static int buffersize = 0;
	private static int[] mSampleRates = new int[] { 8000, 11025, 22050, 44100 };
	/**
	 * Fixed at the last entry, 44100 Hz; FilterAudio also uses it to map FFT bins to hertz.
	 */
	private static int SAMPLE_RATE = mSampleRates[3];

	/**
	 * flashed counts down from flashCount; every check tests flashCount >= 0 or < 0, so a negative
	 * flashCount would run with no limit and hide the counter.
	 */
	private static int sensivity = sens, flashCount  = 500, flashed = flashCount;
	private static RelativeLayout SplashLayout = null;
	private static ImageView Logo = null, LogoMusic = null;
	private static Button Power = null;
	private static TextView FlashCountTitle = null, FlashCount = null,
							BPM = null;
	private static CheckBox BassFilter = null, Alternative = null;
	private static TextView SensivityTitle = null,
							SensivityTitle1 = null,
							SensivityTitle2 = null;
	private static SeekBar Sensivity = null;
	private static AdView Ad = null;
	private static ImageView LogoCrystal = null;
	private static SurfaceView surfaceCam = null;

	/**
	 * Samples the torch stays on after a trigger: the hold ends once last passes 5000, about 113
	 * ms at 44100 Hz, or 20000 in the alternative mode. These and the beat fields are per
	 * instance, and the listener uses those of the activity that created it.
	 */
	private int minchange = 5000, last = 0;
	private boolean boomed = false;
	private int nbooms = 5;
	/**
	 * Ring of the last five beat times in milliseconds, indexed by bpos modulo nbooms.
	 */
	private int[] booms = new int[nbooms];
	private int bpos = 0, currentBPM = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_splash);
        Splash = this;

        SplashLayout = (RelativeLayout) findViewById(R.id.splash_layout);
        Logo = (ImageView) findViewById(R.id.logo);
        LogoMusic = (ImageView) findViewById(R.id.logoMusic);
        Power = (Button) findViewById(R.id.power);
        FlashCountTitle = (TextView) findViewById(R.id.flashCountTitle);
        FlashCount = (TextView) findViewById(R.id.flashCount);
        BPM = (TextView) findViewById(R.id.bpm);
        BassFilter = (CheckBox) findViewById(R.id.bassFilter);
        Alternative = (CheckBox) findViewById(R.id.alternative);
        SensivityTitle = (TextView) findViewById(R.id.sensivityTitle);
        SensivityTitle1 = (TextView) findViewById(R.id.sensivityTitle1);
        SensivityTitle2 = (TextView) findViewById(R.id.sensivityTitle2);
        Sensivity = (SeekBar) findViewById(R.id.sensivity);
        Ad = (AdView) findViewById(R.id.ad);
        LogoCrystal = (ImageView) findViewById(R.id.logoCrystal);
        surfaceCam = (SurfaceView) findViewById(R.id.surfaceCam);

        // Disable sounds
        Power.setSoundEffectsEnabled(false);
        // Returning false leaves the event to the button's normal handling. A down shows the
        // pressed image, moves are ignored, and any other action, such as up or cancel, flips
        // power and sets the matching image.
        Power.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					Power.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pressed));
				else if (event.getAction() == MotionEvent.ACTION_MOVE){
					// Do nothing
				}else{
					if(power){
						Power.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
						power = false;
					}
					else{
						Power.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pressed));
						power = true;
					}
				}
				return false;
			}
		});
        Power.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
			}
		});
        BassFilter.setSoundEffectsEnabled(false);
        BassFilter.setChecked(false);
        BassFilter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {	
				filterBass = ((CheckBox)v).isChecked();
				// The beat readout is only meaningful with the filter, since the beat times are
				// recorded only then.
				if(filterBass)
					BPM.setVisibility(View.VISIBLE);
				else
					BPM.setVisibility(View.INVISIBLE);
			}
		});
        Alternative.setSoundEffectsEnabled(false);
        Alternative.setChecked(false);
        Alternative.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {	
				methodTwo = ((CheckBox)v).isChecked();
			}
		});
        Sensivity.setMax(sens);
        // Setting progress before the listener is attached fires no callback, and the static
        // sensivity already equals the 21000 this progress maps to.
        Sensivity.setProgress(sens/2);
        Sensivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Equals progress + 10500: progress 0 gives 10500, the midpoint 10500 gives 21000
				// and the maximum gives 31500. A higher value needs a louder sample to trigger.
				sensivity = (progress - sens/2 + sens);
			}
		});
        if(LogoCrystal != null)
        	LogoCrystal.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {	
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
					startActivity(i);
				}
			});

        // Created on the UI thread, so messages sent by the listener thread run here and can touch
        // views. It is static and replaced on each onCreate, so the listener always posts to the
        // newest one. Case 2 shows dashes when the estimate is zero or less.
        handler = new Handler() {
			@Override 
		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		        case 0:
		        	FlashCount.setText(String.format( "%d", flashed) );
		        	break;
		        case 1:
		        	FlashCount.setVisibility(View.VISIBLE);
		        	FlashCount.setText(String.format("%s", (String)msg.obj));
		        	break;
		        case 2:
		        	BPM.setText(String.format("BPM: %s", ((Integer) msg.obj > 0 ? ("" + msg.obj) : "---")));
		        	break;
		        }
		    }
		};

        surfaceHolder = surfaceCam.getHolder();
        surfaceHolder.addCallback( Splash );
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    	// Runs before firstTime is cleared, so only the first creation gets the 3 second delay and
    	// the fade; later creations switch at once.
    	Initialize( firstTime );

        firstTime = false;
    }

	// Starts the audio listener and schedules the splash transition
	private void Initialize( boolean firstTime ) {
		// Start the background listening process
		if (AudioThread == null) {
			// The thread reference is static, so a recreated activity reuses the running listener
			// instead of starting a second one; exit clears it.
			AudioThread = new AudioListener();
			AudioThread.start();
		}
		// If the splash was not shown yet
		if (waiting == false) {
			// Show the splash for a while before switching to the app
			waiting = true;
			// Posted to the UI thread's looper, so ShowInit can safely update views from it.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					SplashActivity.this.ShowInit( !firstTime );
				}
			}, firstTime ? 3000 : 0);
		}

		if(flashCount >= 0)
			FlashCount.setText(String.format( "%d", flashed) );

	}
	
	/**
	 * Hides the splash logo and reveals the controls, either right away or after fade_effect3
	 * ends, followed by a fade_effect on the new layout.
	 */
	private void ShowInit( boolean fast ) {

		// Hide the splash logo
		Logo.setVisibility(View.INVISIBLE);

		// Runnable that ends the waiting state and shows the app
		final Runnable code = new Runnable() {
			public void run() {
				// Clearing waiting lets the listener open the recorder and camera on its next
				// pass.
				SplashActivity.waiting = false;
				SplashActivity.this.ShowApp();
			}
		};
		// If it needed an animation to be done
		if (fast == false) {
			Animation Fader = AnimationUtils.loadAnimation(Splash,
					R.anim.fade_effect3);
			SplashLayout.startAnimation(Fader);
			Fader.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation arg0) {
					code.run(); // Updates the layout
					SplashLayout.clearAnimation(); // Clears the old animation

					Animation Fader = AnimationUtils.loadAnimation(Splash,
							R.anim.fade_effect);
					SplashLayout.startAnimation(Fader);
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationStart(Animation arg0) {
				}

			});

		} else {
			// Updates the layout
			code.run();
		}
	}

	/**
	 * Only changes background and visibility, so the repeated calls from onTouchEvent leave the
	 * same state.
	 */
	private void ShowApp(){
		SplashLayout.setBackgroundDrawable( getResources().getDrawable(R.drawable.background) );
        LogoMusic.setVisibility(View.VISIBLE);
        Power.setVisibility(View.VISIBLE);
        if(flashCount >= 0){
	        FlashCountTitle.setVisibility(View.VISIBLE);
	        FlashCount.setVisibility(View.VISIBLE);
        }
        else{
	        FlashCountTitle.setVisibility(View.INVISIBLE);
	        FlashCount.setVisibility(View.INVISIBLE);
        }
        Alternative.setVisibility(View.VISIBLE);
        BassFilter.setVisibility(View.VISIBLE);
        SensivityTitle.setVisibility(View.VISIBLE);
        SensivityTitle1.setVisibility(View.VISIBLE);
        SensivityTitle2.setVisibility(View.VISIBLE);
        Ad.setVisibility(View.VISIBLE);
        Sensivity.setVisibility(View.VISIBLE);
        LogoCrystal.setVisibility(View.VISIBLE);
	}

	/** Return all variables to a safe beginning state **/
	private void Clear() {
		// Restores the statics so the next launch shows the splash with its delay and starts with
		// the power on.
		firstTime = true;
		waiting = false;
		power = true;
	}


	/** Called when a touch event was received **/
	public boolean onTouchEvent(android.view.MotionEvent event) {

	
		// Any release or cancel after the splash has ended reveals the controls again; down and
		// move are ignored.
		if (!waiting&& event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
			ShowApp();
		}

		return super.onTouchEvent(event);
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	/** Called when the activity is restarted after being stopped **/
	@Override
	public void onRestart() {
		super.onRestart();
	}

	/** Called when the activity is paused **/
	@Override
	public void onPause() {
		
		// The listener acts on this at the start of its next pass, releasing the microphone and
		// camera until resumed.
		if (AudioThread != null)
				AudioThread.Pause();

		super.onPause();

	}

	/** Called when the activity resumes **/
	@Override
	public void onResume() {
		
		if (AudioThread != null)
				AudioThread.Resume();

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// Back goes straight to exit, without the confirmation dialog.
		this.onExit( false );
		return;

	}


	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {}
	public void surfaceCreated(SurfaceHolder arg0) {}
	public void surfaceDestroyed(SurfaceHolder arg0) {}

	// On Exit method
	private void onExit( boolean confirm ) {

		if (confirm) {
			
		      new AlertDialog.Builder(this)
		      .setIcon(android.R.drawable.ic_dialog_alert)
		      .setTitle("Closing Activity")
		      .setMessage("Are you sure you want to close this activity?")
		      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		              exit();

		          }

		      })
		      .setNegativeButton("No", null)
		      .show();

		}
		else{
			exit();
		}
	}
	
	/**
	 * kill only sets a flag, so the listener finishes its current pass and then releases the
	 * camera and recorder itself.
	 */
	private void exit(){
		// Stop the audio sensor
		if (AudioThread != null) {
			AudioThread.kill();
			AudioThread = null;
		}
		Clear();

		finish();
	}
	
	private void InizializzaCamera(){		 
			try {
				// Camera.open throws a RuntimeException when the camera cannot be opened; it is
				// caught, camera stays null, and the listener tries again on its next pass.
				camera = Camera.open();
				if(camera != null){
					parameters = camera.getParameters();
				    try {  
				        // A failure to attach the preview surface is ignored and the preview is
				        // started anyway.
				        camera.setPreviewDisplay(surfaceHolder);  
				    } catch (IOException e) {  
				    }  
			        camera.startPreview();  
				}
			} catch (RuntimeException e) {
			}
	}

	private void DestroyCamera(){		 
		if(camera != null){
			  camera.release();  
			  camera = null;  
		}
	}

	private void AccendiFlash(){
		if(camera != null){
			// Changes the cached parameters and pushes the whole set back to the camera.
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
		}
	}
	
	private void SpegniFlash(){
		if(camera != null){
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}
	

	/**
	 * Returns whether the hold flag is set after the last sample scanned. A sample above the
	 * threshold starts a hold only when none is running, and since last and boomed are fields a
	 * hold carries across calls. Samples are compared signed, so only positive peaks trigger.
	 */
	private boolean RilevatoreSuoni(short[] sample, int buffersize){

		for(int i = 0; i < buffersize; i++){
			if(boomed){
				last++;
				if(last > minchange * (methodTwo ? 4 : 1))
					boomed = false;
			}
			// With bass filtering the threshold is halved by integer division: 21000 becomes
			// 10500.
			if (sample[i] > (sensivity - ( filterBass ? sensivity / 2 : 0 ))){
				if(!boomed){
					last = 0;
					boomed = true;
					if(filterBass){
						booms[bpos % nbooms] = (int) System.currentTimeMillis();
						// bpos+1 modulo 5 is the oldest of the five stored timestamps, so diff
						// spans the four intervals between the last five beats. The casts to int
						// keep the low 32 bits of the millisecond time.
						int diff = booms[bpos % nbooms] - booms[(bpos+1) % nbooms];
						if(++bpos > nbooms){
							// This is 240000 / diff, so a diff of 2000 ms gives 120. No value is
							// set until the ring has been filled once. Equal timestamps give a
							// diff of 0, and the int cast turns the resulting infinity into
							// Integer.MAX_VALUE.
							currentBPM = (int) (60000.0 * (nbooms - 1) / diff);
						}
						// After bpos passes 20 it returns to 0, and the next five beats only store
						// times, leaving currentBPM unchanged until the sixth.
						if(bpos > 4*nbooms)
							bpos = 0;
					}
				}
			}
		}

		return boomed;
	}
	
	/**
	 * Keeps only one frequency band of the first bufferSize samples, in place: forward real FFT,
	 * zero each bin outside freqMin to freqMax, scaled inverse FFT, then truncating casts into the
	 * shared short buffer. A new FFT object is built on each call, sized to the samples actually
	 * read.
	 */
	private void FilterAudio(float[] bufferFloat,int bufferSize, int freqMin, int freqMax){
		
		int FFT_SIZE = bufferSize;
		FloatFFT_1D mFFT = new FloatFFT_1D( FFT_SIZE );
		mFFT.realForward(bufferFloat);
		for (int fftBin = 0; fftBin < FFT_SIZE / 2; fftBin++) {
            // Each bin step is SAMPLE_RATE / FFT_SIZE. With FFT_SIZE 22050 at 44100 Hz the step is
            // 2 Hz, so only bins 40 to 60 survive the 80 to 120 Hz band, and bin 0 is always
            // cleared.
            float frequency = (float) fftBin * SAMPLE_RATE / FFT_SIZE;
            if (frequency < freqMin || frequency > freqMax) {
            	// zero out all bins outside the frequency range
            	int re = fftBin*2;
	            int im = fftBin*2 + 1;
            	bufferFloat[re] = 0;    
            	bufferFloat[im] = 0;
            }
        }
		// Passing true scales the inverse by 1 / FFT_SIZE, so amplitudes return on the scale of
		// the input.
		mFFT.realInverse(bufferFloat, true);
		//convert to shorts
        for( int i = 0 ; i < bufferSize ; i++ ){
			buffer[i] = (short) bufferFloat[i];
		}
	}
	
	public class AudioListener extends Thread {

		/**
		 * Written by the UI thread and read by this loop, hence volatile.
		 */
		private volatile boolean alive = true, paused = false;
		public AudioListener() { }
		
		public void run() {

			try{
				// The minimum size for 44100 Hz mono 16-bit input; the same value sizes both
				// sample arrays and the recorder.
				buffersize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				buffersize *= 1;

			} catch(Throwable t) {
				Log.e("Error", "Initializing Audio Record and Play objects Failed " + t.getLocalizedMessage() );
			}
			buffer = new short[buffersize];
	        bufferFloat = new float[buffersize];

	        while(alive){
	        	
				// Pausing releases the recorder and camera, and the first pass after resume opens
				// them again.
				if (paused || waiting) {
					DestroyCamera();
					if (m_record != null) {
						m_record.stop();
						m_record.release();
						m_record = null;
					}
	        		// The loop returns here right away, with no wait, until paused and waiting are
	        		// both false.
	        		continue;
				}
	
				// Power off turns a lit torch off.
				if (!power) {
					if (camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()))
						SpegniFlash();
	        		continue;
				}
	
				// Opened lazily, so the first pass after startup or a pause recreates it; on
				// failure it stays null and the pass is skipped until the next try.
				if (m_record == null) {
					try {
						m_record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buffersize * 1);
						m_record.startRecording();
					} catch(Throwable t) {
						m_record = null;
						Log.e("Error", "Initializing Audio Record and Play objects Failed " + t.getLocalizedMessage() );
					}
				}
				if (m_record == null) 
	        		continue;

	        	if(camera == null)
					InizializzaCamera();
	        		
	        	// With a limit set, the loop breaks once flashed reaches zero and falls through to
	        	// the cleanup below.
	        	if(flashCount < 0 || flashed > 0){
		        		
			        // read returns how many shorts arrived, and only that many are copied for
			        // filtering.
			        int res = m_record.read(buffer, 0, buffersize);

			        for( int i = 0 ; i < res ; i++ ){
			        	bufferFloat[i] = buffer[i];
			        }
			        if(filterBass)
			        	FilterAudio(bufferFloat, res, 80, 120); // 80-120 Hz is the bass frequency band

		        	if(RilevatoreSuoni(buffer, buffersize)){
			        	AccendiFlash();
			        	if(flashCount >= 0){
				        	// Decremented once per pass that ends with the hold set, not once per
				        	// beat, so one long hold can use up several counts.
				        	flashed--;
	
							Message msg = new Message();
					        msg.what = 0;
					        msg.obj = flashed;
					        handler.sendMessage(msg); 
			        	}
		        	}
		        	else{
		        		SpegniFlash();
		        	}
		        	// The estimate is posted on each filtered pass, even when it has not changed.
		        	if(filterBass){
						Message msg = new Message();
				        msg.what = 2;
				        msg.obj = currentBPM;
				        handler.sendMessage(msg); 
		        	}
	        	}
		        else
		        	break;
	        }
	        // Reached after kill or when the flash limit runs out; releases whatever the loop
	        // still holds.
	        DestroyCamera();

			if (m_record != null) {
				m_record.stop();
				m_record.release();
				m_record = null;
			}
		}

		/**
		 * These only set flags; the loop reads them at the start of each pass.
		 */
		public void kill() { alive = false; }
		public void Pause() { paused = true; }
		public void Resume() { paused = false; }
	}
}
