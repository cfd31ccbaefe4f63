/*
 * Shows a live camera preview under an outline guide, takes or picks a photo, lets the user pan
 * and zoom it, crops it to a 480x640 portrait bitmap and opens the editor with it. onCreate wires
 * the buttons and sizes the preview, onResume opens and configures the camera, and onPause
 * releases it. A shutter press runs mPicture, then bitmapFromData, then didTakeImage; a gallery
 * pick runs onActivityResult, then a background readBitmap, then didTakeImage; a friend pick takes
 * its bitmap from FacebookFriendsGalleryFragment. The current photo, its detected faces, the
 * camera index and the photo id and name are static, so they outlive the activity and other
 * classes read them. Each setPhotoTaken with a new bitmap reruns face detection, and editPhoto
 * needs a photo already set because it crops getPhotoTaken.
 */
package io.kam.app.camera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.activeandroid.query.Select;
import com.crittercism.app.Crittercism;
import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.editor.CAFace;
import io.kam.app.editor.EditorActivity;
import io.kam.app.facebook.FacebookFriendsGalleryFragment;
import io.kam.app.facebook.FriendsPickerActivity;
import io.kam.app.model.Channel;
import io.kam.app.model.Template;
import io.kam.app.util.Analytics;
import io.kam.app.util.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Camera activity with all of the features needed for the game.
 * Also handles the pick a photo button
 */
public class CameraActivity extends SherlockActivity {
	private static final String TAG="NEW CAMERA";

	/**
	 * Static, so the chosen camera survives the activity being recreated; the switch button
	 * advances it modulo the camera count.
	 */
	private static int mCurrentCameraIndex = 0;
	/**
	 * Filled by detectPhotoFaces: the array has MAX_FACES slots and foundFaces counts how many of
	 * them hold a face.
	 */
	private static CAFace[] faces;
	private static int foundFaces = 0;

	/**
	 * onCreate overwrites both with their roles swapped. screenWidth gets the preview's tall side
	 * and screenHeight the device width, so the pair matches the landscape preview sizes in
	 * openCamera. cropCurrentPhoto also uses them as the visible area.
	 */
	int screenWidth = 640;
	int screenHeight = 480;
	/**
	 * Built by setGuideMatrices; openCamera applies one of them to the guide depending on which
	 * way the open camera faces.
	 */
	Matrix backCameraMatrix = new Matrix();
	Matrix frontCameraMatrix = new Matrix();

	private static final int SELECT_PHOTO = 2001;
	private static final int SELECT_PHOTO_FROM_FACEBOOK = 2002;
	/**
	 * Index into mFlashModes; openCamera sets it from the camera's current mode and the flash
	 * button cycles it.
	 */
	int currentFlashModeIndex = 0;

	/**
	 * Set when the editor returns without RESULT_OK; the next onResume then calls retakePicture to
	 * go back to capture mode.
	 */
	boolean fromRetake = false;
	
	private Camera mCamera;
	private CameraPreview mPreview;
	private List<String> mFlashModes;


	private static final int PHOTO_WIDTH = 640;
	private static final int PHOTO_HEIGHT = 480;

	private static String mPhotoId;
	private static Bitmap mPhotoTaken = null;
	private static String mFileName;
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	LinearLayout captureLayout;
	ImageButton galleryButton, photoRollButton;
	ImageButton captureButton;
	ImageButton retakeButton, selectButton, switchCameraButton, flashButton;
	ImageButton pickButton;
	TouchImageView previewImage;
	FrameLayout previewLayout;
	ImageView guide;
	/**
	 * Set when a picked image is shown. The next onResume uses it to skip the capture reset, and
	 * openCamera uses it to keep the flash button hidden.
	 */
	boolean dontStartCamera;
	/**
	 * Blocks a second takePicture while a photo is pending or under review; only retakePicture
	 * clears it.
	 */
	boolean takingPicture;
	Channel channel;

	String friendId;
	String friendName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.kamio_camera_action_bar_layout);
        View actionBarView = actionBar.getCustomView();

		setContentView(R.layout.kamio_camera_layout);

		mPreview = new CameraPreview(this);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);

		captureLayout = (LinearLayout) findViewById(R.id.layout_capture);
        captureButton = (ImageButton) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored until retakePicture clears the flag, so each review screen
				// receives at most one capture.
				if(takingPicture == false) {
					takingPicture = true;
					// get an image from the camera
					if(mCamera != null) {
						// The third argument is the JPEG callback, so mPicture gets compressed
						// image bytes.
						mCamera.takePicture(null, null, mPicture);
					}
				}
			}
		});

		TextView pickFacebookText = (TextView) findViewById(R.id.pick_facebook_text);
		pickFacebookText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPhotoFromFacebook();
			}
		});
		
		galleryButton = (ImageButton) findViewById(R.id.button_gallery);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gallery button opens the friend picker too, the same action as the text
				// above.
				pickPhotoFromFacebook();
			}
		});

		pickButton = (ImageButton) findViewById(R.id.button_photoroll);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The result comes back through the final else branch of onActivityResult, which
                // handles SELECT_PHOTO and any other unmatched request code.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);

				Map<String, String> params = new HashMap<String, String>();
				params.put("source", "camera");
				params.put("channel", channel != null ? channel.name : "Unknown");
		        Analytics.track("Pick From Gallery", params);
			}
		});

		retakeButton = (ImageButton) actionBarView.findViewById(R.id.button_retake);
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retakePicture();
			}
		});

		selectButton = (ImageButton) actionBarView.findViewById(R.id.button_select);
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "EDIT PHOTO");
				editPhoto();
			}
		});

		switchCameraButton = (ImageButton) actionBarView.findViewById(R.id.button_camera);
		switchCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Stops the preview, releases the camera, moves to the next index and reopens.
                // With two cameras the index goes 0 to 1 and back to 0.
                if (Camera.getNumberOfCameras() > 1) {
                	if (mCamera != null) {
                		mCamera.stopPreview();
                	}
                    // release the old camera instance
                    // switch camera, from the front and the back and vice versa
                    releaseCamera();
                    mCurrentCameraIndex = (mCurrentCameraIndex + 1) % Camera.getNumberOfCameras();
                    openCamera();
                    mPreview.updatePreview();
                }
			}
		});

		if (Camera.getNumberOfCameras() > 1) {
			switchCameraButton.setVisibility(View.VISIBLE);
		} else {
			switchCameraButton.setVisibility(View.INVISIBLE);
		}

		flashButton = (ImageButton) actionBarView.findViewById(R.id.button_flash);
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFlashModes != null) {
					// Wraps around the supported modes; with three modes, index 2 goes back to 0,
					// and configureCurrentFlashMode applies the new mode.
					currentFlashModeIndex = (currentFlashModeIndex + 1) % mFlashModes.size();
    				configureCurrentFlashMode();
				}
			}
		});

		previewImage = (TouchImageView) findViewById(R.id.preview_image);

		FrameLayout previewLayout = (FrameLayout) findViewById(R.id.layout_preview);

		//Use the width of the device for the preview size
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        
        // Density is fixed at 1, so these "dp" values are raw pixels.
        float density  = 1.0f;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;

        Log.i(TAG, "WIDTH: " + dpWidth + " " + dpHeight);
        // Gives a 3:4 portrait preview from the device width: a 720-pixel-wide screen gets 720/.75
        // = 960 pixels of height, and the layout and guide both become 720x960.
        dpHeight = Math.round(dpWidth / .75);

        // Swapped so screenWidth=960 and screenHeight=720 in that example, matching the landscape
        // camera preview sizes that openCamera searches.
        screenWidth = (int) dpHeight;
        screenHeight = (int) dpWidth;
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)dpWidth, (int)dpHeight);
        previewLayout.setLayoutParams(params);
        
        guide = (ImageView) findViewById(R.id.guideImage);
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)dpWidth, (int)dpHeight);
        guide.setLayoutParams(params1);

	    LinearLayout friendPickerLayout = (LinearLayout) findViewById(R.id.friend_picker_layout);
        //Remove the friend picker view
        friendPickerLayout.setVisibility(View.INVISIBLE);
        
        // The launching intent must carry extras; when the key is missing, channel_id is 0.
        int channel_id = getIntent().getExtras().getInt("channel_id");

        // Hardcoded channels are tried first; only when none matches is the database queried by
        // remote_id.
        channel = Configuration.getHardcodedChannelFromId(this, channel_id);
        if (channel == null) {
        	channel = new Select().from(Channel.class).where("remote_id = ?", channel_id).executeSingle();
        }
        if (channel != null) {
        	List<Template> templates = channel.templates();
	        // Only the first template's outline becomes the guide. A hardcoded one comes from app
	        // resources; otherwise a file named by local_outline is read from app-private storage.
	        if (templates != null && templates.size() > 0) {
	        	Template template = templates.get(0);
	        	if (template.is_hardcoded) {
	        		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), template.hardcoded_outline);
	        		setGuideMatrices(guide, bitmap, dpWidth, dpHeight);
	        		guide.setImageBitmap(bitmap);
	        	} else if (template.local_outline != null && template.local_outline.length() > 0) {
	        		Log.i(TAG, "OUTLINE: " + template.local_outline);
	        	    try {
	        		    InputStream is = openFileInput(template.local_outline);
	        		    Bitmap bitmap = BitmapFactory.decodeStream(is);

		        		setGuideMatrices(guide, bitmap, dpWidth, dpHeight);
		        		guide.setImageBitmap(bitmap);

	        	        is.close();
	        	    } catch (FileNotFoundException e) {
	        	        e.printStackTrace();
	        	    } catch (IOException e) {
	        	        e.printStackTrace();
	        	    }
	        	}
	        }
        }
        
        String channelName = "Unknown";
        if (channel != null) {
        	channelName = channel.getAnalyticsName();
        }
        // Screen-view analytics; every property includes the channel's analytics name, or
        // "Unknown" when no channel was found.
        Map<String, Object> oparams = new HashMap<String, Object>();
        oparams.put("prop3", "Sharknado");
        oparams.put("prop4", channelName + " Camera");
        oparams.put("prop5", channelName + " Camera");
        oparams.put("prop51", "Sharknado App Camera " + channelName + " Selected");
        oparams.put("prop52", "Sharknado App Camera Selected");
        oparams.put("eVar37", channelName);
        Analytics.trackAction(this, "Sharknado | "+ channelName + " Camera | Home", oparams);
	}

	/**
	 * Ends the activity with RESULT_CANCELED, the same way onBackPressed does.
	 */
	private void gotoGallery(String param) {
        Analytics.track("Exit Camera");

		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();

	}

	/**
	 * Gives the photo a fresh random id and file name, crops it to its final size, then starts the
	 * editor. The editor's result comes back to onActivityResult under request code 16384.
	 */
	public void editPhoto() {
		newPhotoId();
		String filename = photoId() + ".jpg";
		setPhotoName(filename);

		// Must run before the editor starts, because the crop replaces the static photo and its
		// faces that other classes read.
		cropCurrentPhoto();

        int channel_id = getIntent().getExtras().getInt("channel_id");
        
		Intent returnIntent = new Intent(CameraActivity.this, EditorActivity.class);
		returnIntent.putExtra("path", "path_should_be_here");
		returnIntent.putExtra("channel_id", channel_id);
		// The friend extras are only set after a friend pick; camera and gallery images clear them
		// beforehand.
		if (friendId != null) {
			returnIntent.putExtra("friend_id", friendId);
		}
		if (friendName != null) {
			returnIntent.putExtra("friend_name", friendName);
		}
		Intent data = getIntent();
		// Badge, privacy and game flags are forwarded only when the launching intent carried a
		// badge.
		if (data != null && data.getExtras().getString("badge") != null) {
			returnIntent.putExtra("badge", data.getExtras().getString("badge"));
			returnIntent.putExtra("is_private", data.getExtras().getBoolean("is_private"));
			returnIntent.putExtra("from_game", data.getExtras().getBoolean("from_game"));
		}
		startActivityForResult(returnIntent, 16384);

        Analytics.track("Use Photo");
	}
	
	/**
	 * Builds guide matrices that stretch the outline to fill the preview, separately on each axis.
	 * The back-camera matrix also mirrors it horizontally: points are translated by -bWidth and
	 * then scaled by a negative x factor. For a 480-wide outline in a 720-wide preview, x=0 goes
	 * to 720 and x=480 goes to 0. A null or empty bitmap leaves both matrices unchanged.
	 */
	private void setGuideMatrices(ImageView guide, Bitmap bitmap, float dpWidth, float dpHeight) {
		if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
			float bWidth = bitmap.getWidth();
			float bHeight = bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.preScale(-1.0f * dpWidth / bWidth, 1.0f * dpHeight / bHeight);
			matrix.preTranslate(-bWidth, 0);
			
	    	backCameraMatrix = matrix;

	    	Matrix matrix1 = new Matrix();
			matrix1.preScale(1.0f * dpWidth / bWidth, 1.0f * dpHeight / bHeight);

	    	frontCameraMatrix = matrix1;
		}

	}
	
	/**
	 * The picked bitmap comes back through FacebookFriendsGalleryFragment, not through the intent;
	 * onActivityResult handles SELECT_PHOTO_FROM_FACEBOOK.
	 */
	private void pickPhotoFromFacebook() {
			Intent intent = new Intent();
			intent.setData(FriendsPickerActivity.FRIEND_PICKER);
			intent.setClass(this, FriendsPickerActivity.class);
			startActivityForResult(intent, SELECT_PHOTO_FROM_FACEBOOK);
	}
	
	/**
	 * Returns the screen to capture mode: hides the review image, restarts the preview and
	 * re-enables the shutter. The flash button is shown only when the camera reported flash modes,
	 * and the switch button only when there is more than one camera.
	 */
	private void retakePicture() {
		takingPicture = false;
		previewImage.setVisibility(View.GONE);
		if (mCamera != null) {
			mCamera.startPreview();
		}

		retakeButton.setVisibility(View.INVISIBLE);
		selectButton.setVisibility(View.INVISIBLE);
		captureLayout.setVisibility(View.VISIBLE);

		if (mFlashModes != null) {
			flashButton.setVisibility(View.VISIBLE);
			Log.i(TAG, "FLASH VISIBLE 1");
		} else {
			flashButton.setVisibility(View.INVISIBLE);
		}
		if (Camera.getNumberOfCameras() > 1) {
			switchCameraButton.setVisibility(View.VISIBLE);
		} else {
			switchCameraButton.setVisibility(View.INVISIBLE);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("source", "confirmation_screen");
		params.put("channel", channel != null ? channel.name : "Unknown");
        Analytics.track("Show Camera", params);
	}
	
	// If the user scale and tranlsate it
	private void cropCurrentPhoto() {
		// The view's translation is in screen pixels, so dividing by the scale gives the bitmap
		// pixel at the visible top-left corner. Scale 1.5 and translation (-150,-300) give x=100
		// and y=200.
		float scale = previewImage.getRealScale();
		PointF translation = previewImage.getRealTranslation();
		
		Log.i(TAG, "SCALE: " + scale + " TRANSLATION: " + translation.x + " " + translation.y);
		
		int x = (int) (-translation.x / scale);
		int y = (int) (-translation.y / scale);
		
		Bitmap currentPhoto = getPhotoTaken();
		
		// The visible area is screenHeight wide (the device width) and screenWidth tall. With a
		// 720x960 preview at scale 1.5, that is 480x640 bitmap pixels, cut short at the bitmap's
		// edge.
		int width = Math.min(currentPhoto.getWidth() - x, (int)(screenHeight / scale));
		int height = Math.min(currentPhoto.getHeight() - y, (int)(screenWidth / scale));
		Bitmap croppedBitmap = Bitmap.createBitmap(currentPhoto, x, y, width, height);
		// The crop is always scaled to 480 wide by 640 tall. The intermediate crop is recycled
		// only when scaling returned a new bitmap.
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, PHOTO_HEIGHT, PHOTO_WIDTH, true);
		if (croppedBitmap != resizedBitmap) croppedBitmap.recycle();
		
		// Replacing the static photo also reruns face detection, now on the final 480x640 image.
		setPhotoTaken(resizedBitmap);
		
		Log.i(TAG, "CROP: " + " X: " + x + " Y:" + y + " W: " + width + " H: " + height);
	}

	 /**
	  * Writes the selected mode to the camera and updates the button icon. The names are compared
	  * without case, and unknown modes get the flash-on icon. Callers reach this only after
	  * openCamera has set mFlashModes, which happens only when a camera is open.
	  */
	 protected void configureCurrentFlashMode() {
		if(mFlashModes != null)  {
			String flashMode = mFlashModes.get(currentFlashModeIndex);
			Log.i(TAG, "SET FLASH MODE: " + flashMode);
			Camera.Parameters params = mCamera.getParameters();
			params.setFlashMode(flashMode);
			mCamera.setParameters(params);

			if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
				flashButton.setImageResource(R.drawable.actionbar_flashon_button_icon);
			} else if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
				flashButton.setImageResource(R.drawable.actionbar_noflash_button_icon);
			} else if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
				flashButton.setImageResource(R.drawable.actionbar_automaticflash_button_icon);
			} else if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_RED_EYE)) {
				flashButton.setImageResource(R.drawable.actionbar_flashredeye_button_icon);
			} else if (flashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
				flashButton.setImageResource(R.drawable.actionbar_flashtorch_button_icon);
			} else {
				flashButton.setImageResource(R.drawable.actionbar_flashon_button_icon);
			}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is reopened on every resume because onPause always releases it.
		openCamera();
		mPreview.updatePreview();

		// dontStartCamera is used once, to keep the review screen shown after a pick. Otherwise, a
		// pending fromRetake from the editor sends the screen back to capture mode.
		if(dontStartCamera) {
			dontStartCamera = false;
		} else {
			if(fromRetake) {
				retakePicture();
			}
			fromRetake = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Release the Camera because we don't need it when paused
		// and other activities might need to use it.
		releaseCamera();
		// Detaches the preview so it holds no reference to the released camera.
		mPreview.setCamera(null);
	}
    @Override
    protected void onStart()
    {
        super.onStart();

        Analytics.start(this, false);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Analytics.stop(this);
    }    

	/**
	 * Decodes an image from a content URI in two passes. The first reads only the bounds; the
	 * second decodes with a power-of-two sample size that brings the pixel count to the limit or
	 * below. An image already within the limit is loaded at full size through MediaStore. I/O
	 * failures are logged and give null.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
	    Bitmap bm = null;
	    AssetFileDescriptor fileDescriptor = null;
	    try {
	        try {
	            fileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }
	    } finally{
	        try {
	        	
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true;

	            BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
	            
	            Log.i(TAG, "PICK IMAGE W: " + options.outWidth + " H: " + options.outHeight);
	            
	            int sampleSize = 1;
	            int realSize = options.outWidth * options.outHeight;
	            int limitSize = 1228800;
	            
	            // The sample size divides each side, so the pixel count falls by its square. For
	            // example, a 4000x3000 image (12,000,000 pixels) gives sampleSize 4, since
	            // 12,000,000/(4*4) = 750,000 is the first value at or below the limit.
	            while (realSize / (sampleSize * sampleSize) > limitSize) {
	            	sampleSize *= 2;
	            }

	            Log.i(TAG, "PICK SAMPLE SIZE: " + sampleSize);
	            if(sampleSize > 1) {
	                options = new BitmapFactory.Options();
		            options.inSampleSize = sampleSize;
		            bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
	            } else {
		            // sampleSize 1 means the image fits under the limit, so it is read without
		            // subsampling.
		            bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
	            }
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            // Closed also when a decode throws.
	            if (fileDescriptor != null) {
	                try {
	                    fileDescriptor.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
	    return bm;
	}

	/**
	 * Leaves the activity with RESULT_CANCELED so the caller can tell that no photo was produced.
	 */
	@Override
	public void onBackPressed() {
        Analytics.track("Exit Camera");

		Intent resultIntent = new Intent();
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "ON ACTIVITY RESULT: " + requestCode + " " + resultCode);

    	// Editor result. On OK, "pick_again" reopens the friend picker; otherwise the activity
    	// returns OK to its own caller. Any other result code marks a retake for the next
    	// onResume, which runs after this method.
    	if(requestCode == 16384) {
    		if(resultCode == RESULT_OK) {
				boolean pickAgain = data.getBooleanExtra("pick_again", false);
				if (pickAgain) {
		        	pickPhotoFromFacebook();
				} else {
					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					finish();
				}
    		} else {
    			fromRetake = true;
    		}
    	} else if (requestCode == SELECT_PHOTO_FROM_FACEBOOK) {

            if(data != null && data.getExtras() != null) {
            	Log.i(TAG, "FRIEND: " + data.getExtras().getString("id") + " " + data.getExtras().getString("display_name"));
            	// A null picked bitmap means the picker returned without an image; the user gets a
            	// toast and the screen stays as it was.
            	if(FacebookFriendsGalleryFragment.getPickedBitmap() != null) {
                    // Keeps the next onResume from resetting to capture mode, so the friend's
                    // photo stays on the review screen.
                    dontStartCamera = true;
                    friendId = data.getExtras().getString("id");
                    friendName = data.getExtras().getString("display_name");
                    didTakeImage(FacebookFriendsGalleryFragment.getPickedBitmap(), false);
            	} else {
            		Toast.makeText(this, getString(R.string.at145), Toast.LENGTH_LONG).show();
            	}
            }
		} else {
	    	if (resultCode == RESULT_OK) {
	            Uri imageUri = data.getData();
	          
	    		// Decoding and rotating a gallery image can be slow, so it runs off the UI thread
	    		// behind a dialog the user cannot dismiss.
	    		new AsyncTask<Void, Void, Bitmap>() {
	    			ProgressDialog dialog;

	    			@Override
	                protected void onPreExecute() {
	    				dialog = new ProgressDialog(CameraActivity.this);
	    				dialog.setMessage(getString(R.string.at705));
	    				dialog.setCancelable(false);
	    				dialog.show();
	    			}

	                @Override
	                protected Bitmap doInBackground(Void... data) {
	                	Bitmap bitmap = null;

	                	try {
		    	            bitmap = readBitmap(imageUri);
	
		    	            if (bitmap != null) {
				                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
				                // Reads the stored orientation from MediaStore; it stays 0 when
				                // the column or row is missing.
				                Cursor cur = getContentResolver().query(imageUri, orientationColumn, null, null, null);
				                int orientation = 0;
				                if (cur != null && cur.moveToFirst()) {
				                    orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
				                }
				                if (cur != null) {
				                    cur.close();
				                }
				                
				                Log.i(TAG, "ORIENTATION: " + orientation);
		
				                float scaleW, scaleH;
				                
				                // For images stored rotated by 90 or 270, the stored width becomes
				                // the final height, so width is compared with 640 and height with
				                // 480. Otherwise width is compared with 480 and height with 640.
				                switch(orientation) {
						            case 90:
						            case 270:
						                scaleW = bitmap.getWidth() * 1.0f / PHOTO_WIDTH;
						                scaleH = bitmap.getHeight() * 1.0f / PHOTO_HEIGHT;
						                break;
		
						            default:
						                scaleW = bitmap.getWidth() * 1.0f / PHOTO_HEIGHT;
						                scaleH = bitmap.getHeight() * 1.0f / PHOTO_WIDTH;
						                break;
				                }
		
								Matrix matrix = new Matrix();
	
								boolean changed = false;
					            
					            // Shrinks only when both sides exceed the target, by the smaller
					            // factor, so neither side drops below it. A 3000x4000 image gives
					            // 6.25 on both axes and becomes 480x640. A 4000x2000 image gives
					            // 8.33 and 3.125, so it is scaled by 1/3.125 and becomes 1280x640.
					            if(scaleW > 1 && scaleH > 1) {
									changed = true;
					            	if(scaleW < scaleH) {
					            		matrix.postScale(1.0f / scaleW, 1.0f / scaleW);
					            	} else {
					            		matrix.postScale(1.0f / scaleH, 1.0f / scaleH);
					            	}
				                }
				                if(orientation != 0) {
									changed = true;
									matrix.postRotate(orientation);
				                }
				                // A single createBitmap applies the scale and the rotation
				                // together; the source is recycled only when a distinct bitmap
				                // came back.
				                if (changed) {
				     				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				    				if (bitmap != rotatedBitmap && rotatedBitmap != null) {
				    					bitmap.recycle();
				    					bitmap = rotatedBitmap;
				    				}
								}
						        
						        Log.i(TAG, "PICKED IMAGE SIZE: " + bitmap.getWidth() + " " + bitmap.getHeight());
				            }
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
	                	
	                    return bitmap;
	                }

	                @Override
	                protected void onPostExecute(Bitmap bitmap) {
	                	if (bitmap != null) {
	                        dontStartCamera = true;

	                        // A gallery photo is not a friend's photo, so the friend id and name
	                        // from an earlier pick are cleared.
	                        friendName = null;
	                        friendId = null;
	                        didTakeImage(bitmap, false);
	                	} else {
	                		Toast.makeText(CameraActivity.this, getString(R.string.at145), Toast.LENGTH_LONG).show();
	                	}
	                	

	                    // Dismissed on both success and failure, so the non-cancelable dialog
	                    // always goes away.
	                    dialog.dismiss();
	                }
	            }.execute();
	    	 } else { // RESULT CANCELED
	    		 Log.i(TAG, "CANCELLED");
	         }
		}
    }



    /**
     * Resolves a content URI to its file path by reading the DATA column of the first row; the
     * activity manages the cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

	private void openCamera() {
    	// Create an instance of Camera
        mCamera = getCameraInstance();

        // Attach the camera to the preview view
        mPreview.setCamera(mCamera);
        
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraIndex, cameraInfo);
        
        // The guide matrix is chosen from the selected camera's facing, even when opening it
        // failed, so the guide matches the camera the user selected.
        if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    guide.setScaleType(ImageView.ScaleType.MATRIX);
		    guide.setImageMatrix(frontCameraMatrix);
        } else {
		    guide.setScaleType(ImageView.ScaleType.MATRIX);
		    guide.setImageMatrix(backCameraMatrix);
        }

        // Null while another app holds the camera: there is nothing to set up and no flash to
        // offer until a later resume opens it.
        if (mCamera == null) {
        	mFlashModes = null;
        	flashButton.setVisibility(View.INVISIBLE);
        	return;
        }
        
        List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        
        // Uses 640x480 pictures when the camera supports them; otherwise the camera keeps its
        // default picture size.
        for (Camera.Size size : sizes) {
            if(size.height == PHOTO_HEIGHT && size.width == PHOTO_WIDTH) {
                Log.i(TAG, "SUPPORTED SIZE: " + size.width + ", " + size.height);
                Log.i(TAG, "UPDATE PHOTO SIZE");
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPictureSize(size.width, size.height);
                mCamera.setParameters(parameters);
            }
        }
        
       Camera.Size currentSize = mCamera.getParameters().getPictureSize();
       Log.i(TAG, "CURRENT SIZE: " + currentSize.width + ", " + currentSize.height);

        List<Camera.Size> previewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        
        // Looks for a preview size equal to the swapped screen dimensions, e.g. 960x720 on a
        // 720-wide device; with no match, the camera keeps its default preview size.
        for (Camera.Size size : previewSizes) {
            if(size.height == screenHeight && size.width == screenWidth) {
                Log.i(TAG, "PREVIEW SIZE: " + size.width + ", " + size.height);
                Log.i(TAG, "UPDATE PREVIEW SIZE");
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setParameters(parameters);
            }
        }
        
        currentSize = mCamera.getParameters().getPreviewSize();
        Log.i(TAG, "CURRENT PREVIEW SIZE: " + currentSize.width + ", " + currentSize.height);

        mFlashModes = mCamera.getParameters().getSupportedFlashModes();
        if (mFlashModes != null) {
        	// While a picked image is under review, the flash button stays hidden; retakePicture
        	// shows it again later.
        	if(!dontStartCamera) {
        		flashButton.setVisibility(View.VISIBLE);
	        }
			Log.i(TAG, "FLASH VISIBLE 2");
        	int index = 0;
        	String currentFlashMode = mCamera.getParameters().getFlashMode();
        	currentFlashModeIndex = 0;
        	// Finds the index of the camera's current flash mode; when it is absent or not listed,
        	// index 0 is used. configureCurrentFlashMode then applies that index.
        	if (currentFlashMode != null) {
	        	for (String flashMode : mFlashModes) {
	        		if (currentFlashMode.equalsIgnoreCase(flashMode)) {
	        			Log.i(TAG, "CURRENT FLASH MODE: " + flashMode);
	        			currentFlashModeIndex = index;
	        			break;
	        		}
	        		
	        		index++;
	        	}
        	} else {
    			Log.i(TAG, "NO CURRENT FLASH MODE");
        	}
        	configureCurrentFlashMode();
        } else {
        	flashButton.setVisibility(View.INVISIBLE);
        }

	}

    /**
     * Nulls the field after releasing, so the null checks elsewhere skip the camera until
     * openCamera runs again.
     */
    private void releaseCamera(){
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    // Keeps only the parts of the original covered by the mask
    private Bitmap cropImage(Bitmap original) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDensity = original.getDensity();
        Bitmap mask = null;
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Log.i(TAG, "ORIGINAL: " + original.getWidth() + "x" + original.getHeight() + " MASK: " + mask.getWidth() + "x" + mask.getHeight() + " RESULT: " + result.getWidth() + "x" + result.getHeight());
        Canvas c = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(original, 0f, 0f, null);
        c.drawBitmap(mask, 0f, 0f, paint);
        paint.setXfermode(null);
        return result;
    }
    

    /**
     * Writes the bitmap as a JPEG at quality 90 to the public Pictures folder and asks the media
     * scanner to index it. Returns the file, or null when no file could be made or writing failed.
     */
    public static File savePhoto(Context context, Bitmap bitmap) {
    	Log.i(TAG, "TAKE PICTURE: ");
		File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		if (pictureFile == null){
		    Log.d(TAG, "Error creating media file, check storage permissions: ");
		} else {
			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
				fos.close();

			    // Tell the media scanner about the new file so that it is
			    // immediately available to the user.
			    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile));
			    context.sendBroadcast(intent);
			} catch (FileNotFoundException e) {
				Log.d(TAG, "File not found: " + e.getMessage());
		        pictureFile = null;
			} catch (IOException e) {
				Log.d(TAG, "Error accessing file: " + e.getMessage());
		        pictureFile = null;
			}  
		}
		return pictureFile;
    }
    
	/**
	 * A live capture: any friend identity from an earlier pick is cleared, and true tells
	 * didTakeImage to stop the preview.
	 */
	private final Camera.PictureCallback mPicture = new Camera.PictureCallback() {
	    @Override
	    public void onPictureTaken(byte[] data, Camera camera) {
	    	Bitmap bitmap = bitmapFromData(data);
	        friendName = null;
	        friendId = null;
        	didTakeImage(bitmap, true);
	    }
	};
    
	/**
	 * Turns camera JPEG bytes into an upright bitmap. A landscape frame is marked for a 90-degree
	 * turn, and its dimensions are swapped so they describe the upright result.
	 */
	private Bitmap bitmapFromData(byte[] data) {
		Bitmap bMap = null;
		
		int orientation;
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int height = options.outHeight;
        int width = options.outWidth;

        Log.i(TAG, "ORIGINAL WIDTH: " + width + " HEIGHT: " + height);
        if (height < width) {
        	int tempWidth = width;
    		width = height;
    		height = tempWidth;
    		orientation = 90;
		}
		else {
			orientation = 0;
		}

        int sampleSize = 1;
        
        // Halves both sides while the halves still reach 480 and 640. Upright 2448x3264 becomes
        // 1224x1632 (sample 2), then 612x816 (sample 4); 306 is below 480, so the loop stops at 4.
        while (width / 2 >= PHOTO_HEIGHT && height / 2 >= PHOTO_WIDTH) {
            width /= 2;
            height /= 2;
            sampleSize *= 2;
        }

        Log.i(TAG, "SAMPLE SIZE: " + sampleSize);
        
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // The decode gives the frame unrotated, e.g. 816x612; the rotation below makes it 612x816.
        bMap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        
        Log.i(TAG, "WIDTH: " + bMap.getWidth() + " HEIGHT: " + bMap.getHeight());

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraIndex, cameraInfo);
        
        if(orientation != 0) {
        	Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap tempBitmap = bMap;
            bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
            if (bMap != tempBitmap && bMap != null) tempBitmap.recycle();
        }
        
        if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	Matrix matrix = new Matrix();
        	// On API level 14 and above, front-camera shots are flipped on both axes, which is a
        	// 180-degree turn. On older levels they are only mirrored horizontally.
        	if (Build.VERSION.SDK_INT > 13) {
        		matrix.preScale(-1.0f, -1.0f);
        	} else {
        		matrix.preScale(-1.0f, 1.0f);
        	}
            Bitmap tempBitmap = bMap;
            bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
            if (bMap != tempBitmap && bMap != null) tempBitmap.recycle();
        }

		return bMap;
	}
	
	/**
	 * A null bitmap changes nothing. Otherwise the image is shown for panning and zooming, becomes
	 * the static photo, and the review controls replace the capture controls.
	 */
	private void didTakeImage(Bitmap bitmap, boolean stopPreview) {
		if (bitmap != null) {
			previewImage.setImageBitmap(bitmap);
			previewImage.resetConstructing();
			// Runs face detection on the calling thread, here the UI thread.
			setPhotoTaken(bitmap);

			// Only live captures ask for this; the camera is known to be open, since it delivered
			// the picture.
			if (stopPreview) {
				mCamera.stopPreview();
			}
			previewImage.setVisibility(View.VISIBLE);
			retakeButton.setVisibility(View.VISIBLE);
			selectButton.setVisibility(View.VISIBLE);
			flashButton.setVisibility(View.GONE);
			switchCameraButton.setVisibility(View.GONE);

			captureLayout.setVisibility(View.INVISIBLE);
		} 
	}

    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
          // Passes null through from getOutputMediaFile when the folder cannot be created or the
          // type is unknown.
          return Uri.fromFile(getOutputMediaFile(type));
    }
    
    /** Create a File for saving an image or video */
    @SuppressLint("SimpleDateFormat")
   private static File getOutputMediaFile(int type){
          // To be safe, you should check that the SDCard is mounted
          // using Environment.getExternalStorageState() before doing this.

    	File file = null;
       
          // Uses the public Pictures directory, so saved files stay visible to other apps.
          File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "MyCameraApp");
          // This location works best if you want the created images to be shared
          // between applications and persist after your app has been uninstalled.

          // Create the storage directory if it does not exist
          if (! mediaStorageDir.exists()){
              if (! mediaStorageDir.mkdirs()){
                  Log.d("MyCameraApp", "failed to create directory");
                  return null;
              }
          }

          // Create a media file name
          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
          if (type == MEDIA_TYPE_IMAGE){
              file = new File(mediaStorageDir.getPath() + File.separator +
            		  "IMG_"+ timeStamp + ".jpg");
          } else if(type == MEDIA_TYPE_VIDEO) {
              file = new File(mediaStorageDir.getPath() + File.separator +
            		  "VID_"+ timeStamp + ".mp4");
          } else {
              return null;
          }

          return file;
    }
	
	/** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            Log.i(TAG, "Cameras: " + Camera.getNumberOfCameras());
            if(Camera.getNumberOfCameras() > 0 && mCurrentCameraIndex >= 0 && mCurrentCameraIndex < Camera.getNumberOfCameras()) {
	            c = Camera.open(mCurrentCameraIndex);
	    		c.setDisplayOrientation(90);
            }
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Returns null for an out-of-range index or before any detection has run.
     */
    public static CAFace getFace(int index) {
    	if (faces != null && index >= 0 && index < faces.length) {
    		return faces[index];
    	} else {
        	return null;
    	}
    }

    /**
     * foundFaces is reported only while the faces array exists; a null photo resets both to empty.
     */
    public static int faceCount() {
    	if (faces != null) {
    		return foundFaces;
    	} else {
        	return 0;
    	}
    }

    private static final int MAX_FACES = 1;

    /**
     * Finds up to MAX_FACES faces in the current photo and keeps those with confidence of at least
     * .3. The detector needs an RGB_565 bitmap, so a converted copy is searched.
     */
    private static void detectPhotoFaces() {
    	if(mPhotoTaken != null) {
			FaceDetector.Face facesArray[] = new FaceDetector.Face[MAX_FACES];
			int i;
			for (i = 0; i < MAX_FACES; i++) {
					facesArray[i] = null;
			}
			FaceDetector faceDetector = new FaceDetector(getPhotoTaken().getWidth(), getPhotoTaken().getHeight(), MAX_FACES);
			
			int allFoundFaces = faceDetector.findFaces(to565(getPhotoTaken()), facesArray);
			Log.i(TAG, "FOUND FACES: " + allFoundFaces);
			
			faces = new CAFace[MAX_FACES];
			
			foundFaces = 0;
			
			for (i = 0; i < allFoundFaces; i++) {
				if (facesArray[i].confidence() >= .3f) {
					CAFace iFace = new CAFace();
					iFace.midPoint = new PointF();
					iFace.confidence = facesArray[i].confidence();
					iFace.eyesDistance = facesArray[i].eyesDistance();
					facesArray[i].getMidPoint(iFace.midPoint);
					
					faces[foundFaces] = iFace;
					foundFaces++;
				}
			}

			// Fall back to a default face position when none was detected
			if (foundFaces<= 0) {
				CAFace iFace = new CAFace();
				iFace.midPoint = new PointF();
				iFace.confidence = .3f;
				iFace.eyesDistance = 120;
				iFace.midPoint.x = 240;
				iFace.midPoint.y = 150;
				
				faces[foundFaces] = iFace;
				foundFaces++;
			}

    	} else {
    		faces = null;
    		foundFaces = 0;
    	}
    }
    
    /**
     * Draws the source onto a new RGB_565 bitmap of the same size; the source is left unchanged.
     */
    public static Bitmap to565(Bitmap bmpOriginal)
    {        
        int width = bmpOriginal.getWidth();       
        int height = bmpOriginal.getHeight();
        Bitmap bmp565 =Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp565);
        c.drawBitmap(bmpOriginal, 0f, 0f, null);
        return bmp565;
    }

	public static void setPhotoTaken(Bitmap photoTaken) {
		// The identity check keeps detection from rerunning when the same bitmap is set again;
		// setting null clears the faces.
		if(mPhotoTaken != photoTaken) {
			mPhotoTaken = photoTaken;
	
			detectPhotoFaces();
		}
	}

	public static Bitmap getPhotoTaken() {
		return mPhotoTaken;
	}

	public static String photoId() {
		return mPhotoId;
	}

	/**
	 * Each call gives a new random UUID; editPhoto calls it once per editor launch to name the
	 * cropped photo.
	 */
	public static void newPhotoId() {
		mPhotoId = UUID.randomUUID().toString();
	}

	public static void setPhotoName(String fileName) {
		mFileName = fileName;
	}

	public static String getPhotoName() {
		return mFileName;
	}

    /**
     * Returns a new random JPEG name on every call; it is independent of photoId.
     */
    public static String buildFilename() {
        return UUID.randomUUID().toString() + ".jpg";
    }
}
