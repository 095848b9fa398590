/*
 * Runs a barcode scanning screen. On resume it opens the camera on the preview surface, or waits
 * for surfaceCreated if that surface does not exist yet, and then builds a CaptureActivityHandler
 * that drives decoding. Decoded results come back through handleDecode, which beeps and vibrates
 * and then either shows a toast for empty text or passes the result to showResult. showResult
 * closes this screen and opens GuildIntroductionActivity with the scanned text. onPause quits the
 * handler and closes the camera driver, so each onResume rebuilds both.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.ui.zxing.camera.CameraManager;
import net.alvolia.meetyou.ui.zxing.decoding.CaptureActivityHandler;
import net.alvolia.meetyou.ui.zxing.decoding.InactivityTimer;
import net.alvolia.meetyou.ui.zxing.view.ViewfinderView;
import net.alvolia.meetyou.utils.Consts;

/**
 * This activity opens the camera and scans a barcode. It draws a viewfinder
 * to help the user place the barcode correctly, and opens the scanned link
 * when a scan is successful.
 * 
 * @see CaptureActivityHandler
 * @see ViewfinderView
 */
public class MipcaActivityCapture extends SwipeBackActivity implements
															SurfaceHolder.Callback
{

	/**
	 * Built in openCamera once the camera driver opens and cleared by stopHandler, so getHandler
	 * returns null while the camera is closed.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; initCamera reads it to decide whether the
	 * camera can open now or must wait for the surface callback.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private SurfaceView previewView;
	private Handler mainHandler;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);

		mainHandler = new Handler();
		// Sets up the CameraManager that openCamera and onPause later reach through
		// CameraManager.get().
		CameraManager.init(getApplication());
		previewView = (SurfaceView) findViewById(R.id.act_capture_preview_view);
		viewfinderView = (ViewfinderView) findViewById(R.id.act_capture_viewfinder_view);

		hasSurface = false;
		// Shut down in onDestroy; handleDecode calls onActivity on it for each decoded result.
		inactivityTimer = new InactivityTimer(this);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		initCamera();
	}


	private void initCamera()
	{
		SurfaceHolder surfaceHolder = previewView.getHolder();
		// When the surface already exists, the camera opens at once; otherwise the callback
		// registered below opens it from surfaceCreated.
		if (hasSurface)
		{
			openCamera(surfaceHolder);
		}
		else
		{
			surfaceHolder.addCallback(this);
			surfaceHolder
					.setType(android.view.SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Both start null and are only ever set to null, so every CaptureActivityHandler is built
		// with null formats and a null character set.
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal turns the beep off for this resume, while vibration
		// stays on regardless.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
		{
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// The handler is quit before the driver closes, so decoding stops before the camera goes
		// away.
		stopHandler();
		CameraManager.get().closeDriver();
	}


	private void stopHandler()
	{
		if (handler != null)
		{
			handler.quitSynchronously();
			handler = null;
		}
	}


	@Override
	protected void onDestroy()
	{
		inactivityTimer.shutdown();
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}


	/**
	 * Handles the scan result.
	 */
	public void handleDecode(Result result, Bitmap barcode)
	{
		// Each decoded result restarts the inactivity timer.
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		// A result with empty text counts as a failed scan and only shows a toast; the beep and
		// vibration have already run.
		if (result.getText().equals(""))
		{
			Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			showResult(result, barcode);
		}
	}


	private void openCamera(SurfaceHolder surfaceHolder)
	{
		try
		{
			CameraManager.get().openDriver(surfaceHolder);
		}
		catch (IOException | RuntimeException ioe)
		{
			Toast.makeText(this, "Unable to open camera!", Toast.LENGTH_SHORT).show();
			return;
		}
		// If a handler already exists it is kept, so a second successful open does not create
		// another one.
		if (handler == null)
		{
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Opens the camera only on the first surfaceCreated after the surface was missing.
		if (!hasSurface)
		{
			hasSurface = true;
			openCamera(holder);
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
	}


	public ViewfinderView getViewfinderView()
	{
		return viewfinderView;
	}


	public Handler getHandler()
	{
		return handler;
	}


	public void drawViewfinder()
	{
		viewfinderView.drawViewfinder();

	}


	private void initBeepSound()
	{
		// The player is created once and reused across resumes, and never created when the ringer
		// was not normal at resume time.
		if (playBeep && mediaPlayer == null)
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try
			{
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once the player has its data source.
				file.close();
				mediaPlayer.setVolume(0.1f, 0.1f);
				mediaPlayer.prepare();
			}
			catch (IOException e)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;


	private void playBeepSoundAndVibrate()
	{
		if (playBeep && mediaPlayer != null)
		{
			mediaPlayer.start();
		}
		if (vibrate)
		{
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}


	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mediaPlayer)
		{
			// Rewinds after each play so the next start plays the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};


	private void showResult(final Result result, final Bitmap barcode)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		barcode.compress(Bitmap.CompressFormat.PNG, 75, baos);
		if (result != null)
		{
			// finish only marks this screen to close, so the new screen below still starts.
			finish();
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(result.toString());
			// Text starting with Consts.HTTP_URL gets "&ctoken=" plus the user credential
			// appended; any other text is passed on unchanged.
			if (result.toString().startsWith(Consts.HTTP_URL))
			{
				urlBuilder.append("&ctoken="
											+ HuiyouApplication.getUserCredential());
			}
			Intent intent = new Intent(this, GuildIntroductionActivity.class);
			// GuildIntroductionActivity reads the link under the key "_URL".
			intent.putExtra("_URL", urlBuilder.toString());
			startActivity(intent);
		}
	}
}
