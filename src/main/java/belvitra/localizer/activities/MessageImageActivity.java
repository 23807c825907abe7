/*
 * Lets the user review a set of picked images, add a comment, and send both to a contact in one
 * multipart request. Images arrive from the launching intent or from GalleryActivity results. Each
 * image becomes a thumbnail inserted before the trailing child of imagesLayout, and its path is
 * appended to imagePaths at the same index, so the two stay parallel and selectedIndex addresses
 * both. Sending first resizes each decodable image into a temporary JPEG on an AsyncTask, then
 * posts the files while a sleeping worker thread acts as a watchdog and reports a timeout through
 * a main-thread Handler. The flags timerRunning, timerCancelled and timedOut are shared by that
 * thread, the handler and the response callbacks, and a successful reply goes back to the caller
 * through setResult.
 */
package belvitra.localizer.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import cz.msebera.android.httpclient.Header;

import app.util.AppConfig;
import app.util.ImageUtils;
import app.util.NetworkChecker;
import app.util.NetworkRequests;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageImageActivity extends AppCompatActivity {
	private FrameLayout photoLayout;
	private ImageView photoView;
	private ProgressBar imageLoading;
	private LinearLayout imagesLayout;
	private ImageButton addImageButton;
	private EditText commentText;
	private ImageButton backButton;
	private ImageButton sendButton;
	/**
	 * Paths in thumbnail order: entry i belongs to child i of imagesLayout, and the upload builds
	 * its temp file names and form fields from the same index i.
	 */
	private ArrayList<String> imagePaths;
	/**
	 * Taken from the "contact_id" extra, 0 when absent, and sent as the contact_id form field.
	 */
	private int contactId = 0;
	private SharedPreferences userPreferences;
	private SharedPreferences appPreferences;
	public NetworkRequests httpClient;
	private NetworkChecker networkChecker;
	private String locale = "";
	/**
	 * Tags the gallery request so onActivityResult reacts only to results of the add button's
	 * launch.
	 */
	private final int selectionRequestCode = 113;
	/**
	 * Replaced on every startTimer, because a Java Thread can be started only once; onCreate also
	 * creates one so onDestroy always has a thread to interrupt.
	 */
	private Thread timeoutThread;
	/**
	 * With the 20 ms ticks in createTimerThread, the wait is 500000 / 20 = 25,000 ticks, about
	 * 500 seconds.
	 */
	private int timeoutValue = 500000;
	/**
	 * Set on the main thread when the watchdog fires; onSuccess checks it to drop a reply that
	 * arrives after the timeout dialog.
	 */
	private boolean timedOut = false;
	/**
	 * A Handler built without a Looper argument binds to the creating thread's looper, the main
	 * thread here since the activity is constructed there, so handleMessage may touch views
	 * although the message is sent from the watchdog thread.
	 */
	private Handler timeoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			timedOut = true;
			timerRunning = false;
			showTimeoutDialog();
		}
	};
	
	/**
	 * Child index of the thumbnail shown in the large preview; every removal must keep it pointing
	 * at the same or a neighbouring thumbnail.
	 */
	private int selectedIndex = 0;
	int imageCount = 0;
	private boolean serverResponded = false;

	/**
	 * Non-cancelable progress dialog; it stays null until the first send, which is why the timeout
	 * dialog checks it before dismissing.
	 */
	private Dialog uploadDialog = null;
	private boolean timerRunning = false;
	/**
	 * Volatile because the main thread writes it while the watchdog thread polls it between
	 * sleeps.
	 */
	private volatile boolean timerCancelled = false;
	

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		// The app file supplies the locale and the upload URL, the user file supplies user_id.
		appPreferences = getSharedPreferences("app_informations", Context.MODE_PRIVATE);
		userPreferences = getSharedPreferences("user_informations", Context.MODE_PRIVATE);
		locale = appPreferences.getString("locale", "");
		Configuration config = new Configuration();
		// Only "fr" and "en" override the configuration; any other value, including the default
		// "", keeps the device language. It is applied before setContentView so the inflated
		// layout resolves strings in the chosen language.
		switch (locale)
		{
			case "fr":
				config.locale = Locale.FRENCH;
				getResources().updateConfiguration(config, null);
			break;

			case "en":
				config.locale = Locale.ENGLISH;
				getResources().updateConfiguration(config, null);
			break;
		}
		setContentView(R.layout.activity_message_image);
		networkChecker = new NetworkChecker(this);
		httpClient = new NetworkRequests();
		// Created here although no upload runs yet, so the interrupt in onDestroy never meets a
		// null thread.
		createTimerThread();
		Intent intent = getIntent();
		contactId = intent.getIntExtra("contact_id", 0);
		photoLayout = findViewById(R.id.photo_layout);
		photoView = findViewById(R.id.photo);
		commentText = findViewById(R.id.comment_text);
		backButton = findViewById(R.id.back);
		sendButton = findViewById(R.id.send);
		imageLoading = findViewById(R.id.image_loading);
		imagesLayout = findViewById(R.id.images);
		addImageButton = findViewById(R.id.add_other_image);
		imagePaths = new ArrayList<String>();
		String selectionType = intent.getStringExtra("selection_type");
		// "unique_selection" carries one path under "media_path"; "multiple_selection" carries a
		// list under the same key.
		if (selectionType.equals("unique_selection"))
		{
			final String mediaPath = intent.getStringExtra("media_path");
			photoLayout.setVisibility(View.VISIBLE);
			imageLoading.setVisibility(View.VISIBLE);
			// Loading into a CustomTarget hands over the decoded bitmap so
			// ImageUtils.setScaledBitmap can fit it into photoView, and the spinner hides only
			// once the bitmap is ready; onLoadCleared is empty, so photoView keeps whatever was
			// last set.
			Glide.with(this).asBitmap().load("file://" + mediaPath).into(new CustomTarget<Bitmap>()
			{
				@Override
				public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
				{
					ImageUtils.setScaledBitmap(photoView, bitMap);
					imageLoading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadCleared(Drawable placeHolder)
				{
				}
			});
			final View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spot_selector_item, null);
			ImageView imageView = layout.findViewById(R.id.image);
			ImageButton removeButton = layout.findViewById(R.id.remove);
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (selectedIndex == imagesLayout.indexOfChild(layout)) // If this is the already selected image
						return;
					// The index is read at tap time because earlier removals shift positions; the
					// preview reloads the captured mediaPath, not an imagePaths entry.
					selectedIndex = imagesLayout.indexOfChild(layout);
					photoLayout.setVisibility(View.VISIBLE);
					imageLoading.setVisibility(View.VISIBLE);
					Glide.with(MessageImageActivity.this).asBitmap().load("file://" + mediaPath).into(new CustomTarget<Bitmap>()
					{
						@Override
						public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
						{
							ImageUtils.setScaledBitmap(photoView, bitMap);
							imageLoading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadCleared(Drawable placeHolder)
						{
						}
					});
				}
			});
			removeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Taken before removeView, after which indexOfChild would return -1; removing
					// the same index from imagePaths keeps the list parallel to the children.
					int deletedIndex = imagesLayout.indexOfChild(layout);
					imagePaths.remove(deletedIndex);
					imagesLayout.removeView(layout);
					// Releases one unit of the shared AppConfig.pendingCount, the counter the add
					// button compares with AppConfig.thumbnailSize.
					AppConfig.pendingCount--;
					if (deletedIndex == selectedIndex) // If the actual image is deleted
					{
						// Counted after the removal, so 1 means only the trailing child remains;
						// performClick runs the limit check and opens the gallery, and
						// onActivityResult finishes the activity if the user comes back without
						// choosing.
						if (imagesLayout.getChildCount() == 1) // There is not other item to display in the image view
							addImageButton.performClick(); // Proceed as the user had clicked on the AddButton => view the gallery activity if no item where selected yet
						else // There are other items to be displayed in the image view
						{
							// Example: thumbnails A, B, C at 0 to 2 and the trailing child at 3.
							// Removing selected C leaves 3 children, 2 == 3 - 1, so selectedIndex
							// becomes 1 and B is shown. Removing selected B gives 1 != 2, so
							// selectedIndex stays 1, which is now C.
							if (deletedIndex == imagesLayout.getChildCount() - 1) // If this was the last selected image, select then the previous
							{
								selectedIndex--;
								photoLayout.setVisibility(View.VISIBLE);
								imageLoading.setVisibility(View.VISIBLE);
								Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
								{
									@Override
									public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
									{
										ImageUtils.setScaledBitmap(photoView, bitMap);
										imageLoading.setVisibility(View.GONE);
									}

									@Override
									public void onLoadCleared(Drawable placeHolder)
									{
									}
								});
							}
							else // If this was not the last selected image, then beginning of the selection scheme, select the next
							{
								photoLayout.setVisibility(View.VISIBLE);
								imageLoading.setVisibility(View.VISIBLE);
								Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
								{
									@Override
									public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
									{
										ImageUtils.setScaledBitmap(photoView, bitMap);
										imageLoading.setVisibility(View.GONE);
									}

									@Override
									public void onLoadCleared(Drawable placeHolder)
									{
									}
								});
							}
						}
					}
					else if (deletedIndex < selectedIndex)
					{
						// A removal before the selection shifts the selected thumbnail left, e.g.
						// selected 2 and removing 0 gives 1; a removal after it changes nothing.
						selectedIndex--;
					}
				}
			});
			// Inserting at childCount - 1 keeps the existing last child at the end, and the path
			// is appended in the same step so indexes match.
			imagesLayout.addView(layout, imagesLayout.getChildCount() - 1);
			imagePaths.add(mediaPath);
			selectedIndex = imagesLayout.indexOfChild(layout);
			Glide.with(this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
			{
				@Override
				public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
				{
					ImageUtils.setScaledBitmap(photoView, bitMap);
					imageLoading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadCleared(Drawable placeHolder)
				{
				}
			});
			// The thumbnail loads the same file straight into its own ImageView, with no scaling
			// helper.
			Glide.with(this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(imageView);
		}
		else if (selectionType.equals("multiple_selection"))
		{
			final ArrayList<String> mediaPaths = intent.getStringArrayListExtra("media_path");
			photoLayout.setVisibility(View.VISIBLE);
			imageLoading.setVisibility(View.VISIBLE);
			// The preview shows the last path because the loop below leaves selectedIndex on the
			// last thumbnail it adds.
			Glide.with(this).asBitmap().load("file://" + mediaPaths.get(mediaPaths.size()-1)).into(new CustomTarget<Bitmap>()
			{
				@Override
				public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
				{
					ImageUtils.setScaledBitmap(photoView, bitMap);
					imageLoading.setVisibility(View.GONE);
				}

				@Override
				public void onLoadCleared(Drawable placeHolder)
				{
				}
			});
			for (int i = 0; i < mediaPaths.size(); i++)
			{
				final View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spot_selector_item, null);
				final ImageView imageView = layout.findViewById(R.id.image);
				ImageButton removeButton = layout.findViewById(R.id.remove);
				// A focused thumbnail grows to 1.2 times its size and returns to 1.0 when focus
				// leaves.
				imageView.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{

					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						float scale = (hasFocus) ? 1.2f : 1.0f;
						imageView.setScaleX(scale);
						imageView.setScaleY(scale);
					}
				});
				// Index into mediaPaths fixed when the thumbnail is built; it stays correct after
				// removals because mediaPaths is never modified, unlike imagePaths.
				final int position = i;
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (selectedIndex == imagesLayout.indexOfChild(layout)) // If this is the already selected image
							return;

						selectedIndex = imagesLayout.indexOfChild(layout);
						photoLayout.setVisibility(View.VISIBLE);
						imageLoading.setVisibility(View.VISIBLE);
						Glide.with(MessageImageActivity.this).asBitmap().load("file://" + mediaPaths.get(position)).into(new CustomTarget<Bitmap>()
						{
							@Override
							public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
							{
								ImageUtils.setScaledBitmap(photoView, bitMap);
								imageLoading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadCleared(Drawable placeHolder)
							{
							}
						});
					}
				});
				removeButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						int deletedIndex = imagesLayout.indexOfChild(layout);
						imagePaths.remove(deletedIndex);
						imagesLayout.removeView(layout);
						AppConfig.pendingCount--;
						// Same selection rule as the single-image branch: pick the previous
						// thumbnail when the last one goes, otherwise the one that slid into the
						// freed index.
						if (deletedIndex == selectedIndex) // If the actual image is deleted
						{
							if (imagesLayout.getChildCount() == 1) // There is not other item to display in the image view
								addImageButton.performClick(); // Proceed as the user had clicked on the AddButton => view the gallery activity if no item where selected yet
							else // There are other items to be displayed in the image view
							{
								if (deletedIndex == imagesLayout.getChildCount() - 1) // If this was the last selected image, select then the previous
								{
									selectedIndex--;
									photoLayout.setVisibility(View.VISIBLE);
									imageLoading.setVisibility(View.VISIBLE);
									Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
									{
										@Override
										public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
										{
											ImageUtils.setScaledBitmap(photoView, bitMap);
											imageLoading.setVisibility(View.GONE);
										}

										@Override
										public void onLoadCleared(Drawable placeHolder)
										{
										}
									});
								}
								else // If this was not the last selected image, then beginning of the selection scheme, select the next
								{
									photoLayout.setVisibility(View.VISIBLE);
									imageLoading.setVisibility(View.VISIBLE);
									Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
									{
										@Override
										public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
										{
											ImageUtils.setScaledBitmap(photoView, bitMap);
											imageLoading.setVisibility(View.GONE);
										}

										@Override
										public void onLoadCleared(Drawable placeHolder)
										{
										}
									});
								}
							}
						}
						else if (deletedIndex < selectedIndex)
						{
							selectedIndex--;
						}
					}
				});
				imagesLayout.addView(layout, imagesLayout.getChildCount() - 1);
				imagePaths.add(mediaPaths.get(i));
				// Overwritten on each pass, so after the loop it addresses the last thumbnail,
				// matching the preview chosen above.
				selectedIndex = imagesLayout.indexOfChild(layout);
				Glide.with(this).asBitmap().load("file://" + mediaPaths.get(i)).into(imageView);
			}
		}
		addImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked before launching the gallery; the toast text has "nb_item" replaced by
				// the limit, e.g. "10" if thumbnailSize is 10.
				if (AppConfig.pendingCount >= AppConfig.thumbnailSize)
				{
					Toast.makeText(MessageImageActivity.this, getString(R.string.limit_image_selction_reached).replace("nb_item", AppConfig.thumbnailSize+""), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(MessageImageActivity.this, GalleryActivity.class);
				intent.putExtra("extra", "spot_item");
				// The chosen paths come back through onActivityResult under selectionRequestCode.
				startActivityForResult(intent, selectionRequestCode);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a connection nothing is resized, and showTimeoutDialog doubles as the
				// no-network notice.
				if (networkChecker.isConnected())
					uploadImages();
				else
					showTimeoutDialog();
			}
		});
	}
	
	private void startTimer()
	{
		// Guards against a second watchdog while one runs. A fresh thread is created, and
		// timerCancelled is cleared before start so the new loop sleeps instead of running
		// straight through.
		if(!timerRunning)
		{
			createTimerThread();
			timerCancelled = false;
			timeoutThread.start();
			timerRunning = true;
			timedOut = false;
		}
	}
	
	public void createTimerThread()
	{
		timeoutThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Sleeps in 20 ms slices so a cancellation is seen within one slice; once
				// cancelled, the loop keeps counting without sleeping and ends at once. An
				// interrupt only cuts the current sleep short and is swallowed, so the flag is
				// what stops the wait.
				for(int i = 0; i < timeoutValue / 20; i++)
				{
					if(!timerCancelled)
					{
						try
						{
							Thread.sleep(20);
						}
						catch (InterruptedException e)
						{}
					}
				}
				// Posts only when the full wait passed uncancelled; the empty Message just wakes
				// timeoutHandler on the main thread.
				if(!timerCancelled)
				{
					Message message = new Message();
					timeoutHandler.sendMessage(message);
				}
			}
		});
	}
	
	/**
	 * Confirmation shown on back press: the positive button closes the activity with no result
	 * set, the negative one only closes the dialog, and the dialog may also be dismissed by back
	 * or an outside tap.
	 */
	public void showCancelDialog()
	{
		View v = getLayoutInflater().inflate(R.layout.cancel_adding_dialog, null);
		TextView yesButton = v.findViewById(R.id.positive_button);
		TextView noButton = v.findViewById(R.id.negative_button);
		final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
		dialog.setContentView(v);
		dialog.setCancelable(true);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
		yesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				dialog.dismiss();
				finish();
			}
		});
		noButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Not cancelable, so only its button closes it. That button also closes the upload dialog,
	 * which is non-cancelable too and would otherwise stay on screen. The request itself keeps
	 * running, and a late reply is ignored through timedOut.
	 */
	public void showTimeoutDialog()
	{
		View v = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
		TextView okButton = v.findViewById(R.id.positive_button);
		final Dialog dialog = new Dialog(this, R.style.MaterialDialogSheet);
		dialog.setContentView(v);
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				dialog.dismiss();
				if (uploadDialog != null)
					uploadDialog.dismiss();
			}
		});
	}
	
	public void uploadImages()
	{
		View v = getLayoutInflater().inflate(R.layout.advertising_upload_dialog, null);
        final ProgressBar progress = v.findViewById(R.id.uploading);
        uploadDialog = new Dialog(this, R.style.MaterialDialogSheet);
        uploadDialog.setContentView(v);
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Makes the temp names unique per send: batchId + "0.jpg", batchId + "1.jpg" and so on,
        // with the index matching imagePaths and the message_imageN field.
        final String batchId = UUID.randomUUID().toString();
        AsyncTask<Void, Void, String> uploadProgression = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				for (int i = 0; i < imagePaths.size(); i++) // Resize the image
				{
					Bitmap resize;
					// Files that cannot be decoded are skipped, so no temp file is written for
					// them.
					if (BitmapFactory.decodeFile(imagePaths.get(i)) == null)
					{
						continue;
					}
					int height = BitmapFactory.decodeFile(imagePaths.get(i)).getHeight();
					int width = BitmapFactory.decodeFile(imagePaths.get(i)).getWidth();
					// Pixel budget, 1024 × 768; images at or below it keep their size.
					int size = 786432;

					if (height*width > size)
					{
						// Width that keeps the aspect ratio at the budget's area: sqrt(size × w /
						// h). For 4000 × 3000, h / w = 0.75, 786432 / 0.75 = 1048576, and its root
						// is 1024.
						int resizeWidth = (int) Math.sqrt((float) size / ((float) BitmapFactory.decodeFile(imagePaths.get(i)).getHeight()/ BitmapFactory.decodeFile(imagePaths.get(i)).getWidth()));
		    			// Height from the same area, 786432 / 1024 = 768, giving a 1024 × 768
		    			// image for the example above.
		    			int resizeHeight = size/resizeWidth;
		    			resize = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), resizeWidth, resizeHeight);
		    			ImageUtils.compressAndSave(getApplicationContext(), resize, imagePaths.get(i), 50, batchId + i + ".jpg");
					}
					else
					{
						// Images within the budget go through extractThumbnail at their own width
						// and height, so their size is unchanged, and are then saved like the
						// others.
						resize = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePaths.get(i)), width, height);
						ImageUtils.compressAndSave(getApplicationContext(), resize, imagePaths.get(i), 50, batchId + i + ".jpg");
					}
					
				}
				// The return value is ignored by onPostExecute.
				return "";
			}
			
			protected void onPostExecute(String result)
			{
				// Runs on the UI thread after every temp file is written, switching the spinner to
				// a determinate bar that onProgress fills.
				progress.setIndeterminate(false);
		        progress.setProgressDrawable(ContextCompat.getDrawable(MessageImageActivity.this, R.drawable.uploading_progress));
		        final int accountId = userPreferences.getInt("user_id", 0);
				// With no stored user id (0), no request is made.
				if (accountId != 0)
				{
					RequestParams params = new RequestParams(); // Values to send
					params.put("contact_id", contactId);
					params.put("user_id", accountId);
					params.put("message", commentText.getText().toString().trim());
					try
					{
						// Form fields are named message_image0, message_image1 and so on, one per
						// imagePaths entry.
						for (int i = 0; i < imagePaths.size(); i++)
							params.put("message_image" + i, new File(AppConfig.TEMP_DIR_PATH, batchId + i + ".jpg"));
					}
					catch(FileNotFoundException e)
					{
						
					}
					if (networkChecker.isConnected()) // Connected to a network
					{
						// The upload URL is stored in app preferences under a key taken from a
						// string resource, and defaults to "".
						String url = appPreferences.getString(getString(R.string.send_message_), "");
						// The watchdog starts just before the request so its wait covers only the
						// network call.
						startTimer();
						NetworkRequests.putData(500000, url, params, new JsonHttpResponseHandler()
						{
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONArray response) // When the data are successfully sent
							{
								serverResponded = true;
								// True means the watchdog already fired and the timeout dialog is
								// showing, so the reply is dropped.
								if (timedOut)
									return;
								// Interrupting ends the current sleep, and the cancelled flag
								// keeps the thread from posting the timeout message.
								timeoutThread.interrupt();
								timerRunning = false;
								timerCancelled = true;
								// If the activity is already closing, for example after the cancel
								// dialog, no result is set.
								if (isFinishing())
									return;
								try
								{
									// Expects an array whose first object holds "message". Only
									// "success" goes on to delete the temp files and return
									// "comment" and "image" to the caller with RESULT_OK.
									JSONObject responseObject = response.getJSONObject(0);
									String message = responseObject.getString("message");
									if (message.equals("success"))
									{
										for (int i = 0; i < imagePaths.size(); i++)
											new File(AppConfig.TEMP_DIR_PATH, batchId + i + ".jpg").delete();
										Intent intent = new Intent();
										intent.putExtra("message", responseObject.getString("comment"));
										intent.putExtra("image", responseObject.getString("image"));
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								}
								catch(JSONException e)
								{
									// A malformed reply closes the progress dialog and shows a
									// generic error.
									uploadDialog.dismiss();
									Toast.makeText(MessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
								}
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String res, Throwable t) // When the request fails
							{
								// Stops the watchdog the same way as onSuccess, then closes the
								// dialog and shows the error toast.
								timeoutThread.interrupt();
								timerRunning = false;
								timerCancelled = true;
								uploadDialog.dismiss();
								Toast.makeText(MessageImageActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse)
							{
								// The cast to String picks the String overload, so both JSON
								// failure variants end in the same path.
								onFailure(statusCode, headers, (String) null, t);
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable t, JSONArray errorResponse)
							{
								onFailure(statusCode, headers, (String) null, t);
							}

							@Override
							public void onProgress(long bytesWritten, long totalSize)
							{
								super.onProgress(bytesWritten, totalSize);
								// Both values are divided by 1000 so large uploads fit in int;
								// e.g. 3,500,000 of 7,000,000 bytes shows as 3500 of 7000.
								progress.setMax((int) (totalSize/1000));
								progress.setProgress((int) (bytesWritten/1000));
							}
							
							
						});
					}
					else // Not connected to a network, warn the user
					{
						showTimeoutDialog();
					}
				}
			}
			
			@Override
	        protected void onPreExecute()
	        {
	            // Runs on the UI thread before doInBackground, so the dialog is up during the
	            // resizing.
	            uploadDialog.show();
	        }
		};
		
		// The three nulls fill the unused Void parameters.
		uploadProgression.execute(null, null, null);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// The flags are set first so the watchdog exits without posting.
		// removeCallbacksAndMessages(null) then drops any timeout message already queued, so
		// showTimeoutDialog does not run on a destroyed activity.
		timerCancelled = true;
		timerRunning = false;
		timeoutThread.interrupt();
		timeoutHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Back asks for confirmation instead of closing at once.
		showCancelDialog();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Only results of the gallery launched by the add button are handled.
		if (requestCode == selectionRequestCode)
		{
			// On a non-OK result with only the trailing child left, the activity finishes; this
			// happens when the last thumbnail was removed and the gallery was then left without a
			// choice.
			if (resultCode == RESULT_OK)
			{
				String selectionType = intent.getStringExtra("selection_type");
				final String type = intent.getStringExtra("type");
				// Gallery results use the "path" key plus a "type"; only "photo" updates the large
				// preview, while other types still get a thumbnail and an imagePaths entry.
				if (selectionType.equals("unique_selection"))
				{
					final String path = intent.getStringExtra("path");
					if (type.equals("photo"))
					{
						photoLayout.setVisibility(View.VISIBLE);
						imageLoading.setVisibility(View.VISIBLE);
						Glide.with(MessageImageActivity.this).asBitmap().load("file://" + path).into(new CustomTarget<Bitmap>()
						{
							@Override
							public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
							{
								ImageUtils.setScaledBitmap(photoView, bitMap);
								imageLoading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadCleared(Drawable placeHolder)
							{
							}
						});
					}
					// Builds the thumbnail and its listeners the same way onCreate does, except
					// that preview reloads depend on type.
					final View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spot_selector_item, null);
					final ImageView imageView = layout.findViewById(R.id.image);
					ImageButton removeButton = layout.findViewById(R.id.remove);
					imageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (selectedIndex == imagesLayout.indexOfChild(layout)) // If this is the already selected image
								return;
							selectedIndex = imagesLayout.indexOfChild(layout);
							if (type.equals("photo"))
							{
								photoLayout.setVisibility(View.VISIBLE);
								imageLoading.setVisibility(View.VISIBLE);
								Glide.with(MessageImageActivity.this).asBitmap().load("file://" + path).into(new CustomTarget<Bitmap>()
								{
									@Override
									public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
									{
										ImageUtils.setScaledBitmap(photoView, bitMap);
										imageLoading.setVisibility(View.GONE);
									}

									@Override
									public void onLoadCleared(Drawable placeHolder)
									{
									}
								});
							}
						}
					});
					removeButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							int deletedIndex = imagesLayout.indexOfChild(layout);
							imagePaths.remove(deletedIndex);
							imagesLayout.removeView(layout);
							AppConfig.pendingCount--;
							if (deletedIndex == selectedIndex) // If the actual image is deleted
							{
								if (imagesLayout.getChildCount() == 1) // There is not other item to display in the image view
									addImageButton.performClick(); // Proceed as the user had clicked on the AddButton => view the gallery activity if no item where selected yet
								else // There are other items to be displayed in the image view
								{
									if (deletedIndex == imagesLayout.getChildCount() - 1) // If this was the last selected image, select then the previous
									{
										selectedIndex--;
										if (type.equals("photo"))
										{
											photoLayout.setVisibility(View.VISIBLE);
											imageLoading.setVisibility(View.VISIBLE);
											Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
											{
												@Override
												public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
												{
													ImageUtils.setScaledBitmap(photoView, bitMap);
													imageLoading.setVisibility(View.GONE);
												}

												@Override
												public void onLoadCleared(Drawable placeHolder)
												{
												}
											});
										}
									}
									else // If this was not the last selected image, then beginning of the selection scheme, select the next
									{
										if (type.equals("photo"))
										{
											photoLayout.setVisibility(View.VISIBLE);
											imageLoading.setVisibility(View.VISIBLE);
											Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
											{
												@Override
												public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
												{
													ImageUtils.setScaledBitmap(photoView, bitMap);
													imageLoading.setVisibility(View.GONE);
												}

												@Override
												public void onLoadCleared(Drawable placeHolder)
												{
												}
											});
										}
									}
								}
							}
							else if (deletedIndex < selectedIndex)
							{
								selectedIndex--;
							}
						}
					});
					imagesLayout.addView(layout, imagesLayout.getChildCount() - 1);
					imagePaths.add(path);
					selectedIndex = imagesLayout.indexOfChild(layout);
					Glide.with(this).asBitmap().load("file://" + path).into(imageView);
				}
				else if (selectionType.equals("multiple_selection"))
				{
					// The preview shows the last returned path, matching the selectedIndex left by
					// the loop.
					final ArrayList<String> paths = intent.getStringArrayListExtra("path");
					if (type.equals("photo"))
					{
						photoLayout.setVisibility(View.VISIBLE);
						imageLoading.setVisibility(View.VISIBLE);
						Glide.with(this).asBitmap().load("file://" + paths.get(paths.size()-1)).into(new CustomTarget<Bitmap>()
						{
							@Override
							public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
							{
								ImageUtils.setScaledBitmap(photoView, bitMap);
								imageLoading.setVisibility(View.GONE);
							}

							@Override
							public void onLoadCleared(Drawable placeHolder)
							{
							}
						});
					}
					for (int i = 0; i < paths.size(); i++)
					{
						final View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spot_selector_item, null);
						final ImageView imageView = layout.findViewById(R.id.image);
						ImageButton removeButton = layout.findViewById(R.id.remove);
						imageView.setOnFocusChangeListener(new View.OnFocusChangeListener()
						{
							@Override
							public void onFocusChange(View v, boolean hasFocus)
							{
							    float scale = (hasFocus) ? 1.2f : 1.0f;
							    imageView.setScaleX(scale);
							    imageView.setScaleY(scale);
							}
						});
						// Index into paths, which is never modified, so it keeps naming this
						// thumbnail's file after other thumbnails are removed.
						final int position = i;
						imageView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (selectedIndex == imagesLayout.indexOfChild(layout)) // If this is the already selected image
									return;
								selectedIndex = imagesLayout.indexOfChild(layout);
								if (type.equals("photo"))
								{
									photoLayout.setVisibility(View.VISIBLE);
									imageLoading.setVisibility(View.VISIBLE);
									Glide.with(MessageImageActivity.this).asBitmap().load("file://" + paths.get(position)).into(new CustomTarget<Bitmap>()
									{
										@Override
										public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
										{
											ImageUtils.setScaledBitmap(photoView, bitMap);
											imageLoading.setVisibility(View.GONE);
										}

										@Override
										public void onLoadCleared(Drawable placeHolder)
										{
										}
									});
								}
							}
						});
						removeButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								int deletedIndex = imagesLayout.indexOfChild(layout);
								imagePaths.remove(deletedIndex);
								imagesLayout.removeView(layout);
								AppConfig.pendingCount--;
								if (deletedIndex == selectedIndex) // If the actual image is deleted
								{
									if (imagesLayout.getChildCount() == 1) // There is not other item to display in the image view
									{
										addImageButton.performClick();
									}
									else // There are other items to be displayed in the image view
									{
										if (deletedIndex == imagesLayout.getChildCount() - 1) // If this was the last selected image, select then the previous
										{
											selectedIndex--;
											if (type.equals("photo"))
											{
												photoLayout.setVisibility(View.VISIBLE);
												imageLoading.setVisibility(View.VISIBLE);
												Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
												{
													@Override
													public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
													{
														ImageUtils.setScaledBitmap(photoView, bitMap);
														imageLoading.setVisibility(View.GONE);
													}

													@Override
													public void onLoadCleared(Drawable placeHolder)
													{
													}
												});
											}
										}
										else // If this was not the last selected image, then beginning of the selection scheme, select the next
										{
											if (type.equals("photo"))
											{
												photoLayout.setVisibility(View.VISIBLE);
												imageLoading.setVisibility(View.VISIBLE);
												Glide.with(MessageImageActivity.this).asBitmap().load("file://" + imagePaths.get(selectedIndex)).into(new CustomTarget<Bitmap>()
												{
													@Override
													public void onResourceReady(Bitmap bitMap, Transition<? super Bitmap> transition)
													{
														ImageUtils.setScaledBitmap(photoView, bitMap);
														imageLoading.setVisibility(View.GONE);
													}

													@Override
													public void onLoadCleared(Drawable placeHolder)
													{
													}
												});
											}
										}
									}
								}
								else if (deletedIndex < selectedIndex)
								{
									selectedIndex--;
								}
							}
						});
						// Appended after any thumbnails already present, just before the trailing
						// child, keeping imagePaths parallel to the children.
						imagesLayout.addView(layout, imagesLayout.getChildCount() - 1);
						imagePaths.add(paths.get(i));
						selectedIndex = imagesLayout.indexOfChild(layout);
						Glide.with(this).asBitmap().load("file://" + paths.get(i)).into(imageView);
					}
				}
			}
			else if (imagesLayout.getChildCount() == 1) // User returned with no selection and no image is left
				finish(); // Desactivate the activity
		}
	}
	
}
