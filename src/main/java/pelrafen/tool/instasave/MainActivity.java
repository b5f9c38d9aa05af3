/*
 * Main screen of a media-saving app: it takes post links from the clipboard, from text shared to
 * the app, or, on Android 10 and above, from a typed URL, and turns each link into a saved entry.
 * Short links are first resolved through their redirect header, then media details come from the
 * server API or, when server fetch is off or the call fails, from the local MediaDownloader
 * parser. Results go to the front of the static photoList, which the RecyclerView adapter shares
 * by reference and which is written to shared preferences as Gson JSON. Remote config (with a
 * server version call as fallback) fills appVersion and several static Constants fields that drive
 * the update and promo dialogs, ad frequency and URL handling. Network and file work runs on plain
 * threads or AsyncTasks, and the pendingRequests counter decides when the progress bar hides.
 */
package pelrafen.tool.instasave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pelrafen.tool.instasave.analytics.AnalyticsLogger;
import pelrafen.tool.instasave.analytics.HistoryClearedEvent;
import pelrafen.tool.instasave.analytics.PrefsStore;
import pelrafen.tool.instasave.adapter.PostAdapter;
import pelrafen.tool.instasave.api.ApiClient;
import pelrafen.tool.instasave.download.AppPromptHelper;
import pelrafen.tool.instasave.download.BillingManager;
import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.download.DownloadHelper;
import pelrafen.tool.instasave.download.InstaPhotoParser;
import pelrafen.tool.instasave.download.InterstitialAdManager;
import pelrafen.tool.instasave.download.MediaDownloader;
import pelrafen.tool.instasave.download.DownloadUtils;
import pelrafen.tool.instasave.download.ShareHelper;
import pelrafen.tool.instasave.model.InstaPhoto;
import pelrafen.tool.instasave.model.InstaVersion;
import pelrafen.tool.instasave.model.InstatPhotoList;
import pelrafen.tool.instasave.service.InstasaveClipboardService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends Activity {
	@BindView(R.id.adView)
	AdView mAdView;

	@BindView(R.id.switch_service)
	SwitchCompat switchService;

	/**
	 * Made visible by setupUrlInput only on Android 10 and above, where typing or pasting a link
	 * here takes the place of the background clipboard listener.
	 */
	@BindView(R.id.top_fetch_layout)
	LinearLayout android10TopFetchLayout;
	@BindView(R.id.top_fetch_btn)
	TextView topSaveItBtn;

	@BindView(R.id.instruction_btn)
	ImageView instructionBtn;

	@BindView(R.id.love_toolbar_btn)
	ImageView loveToolbarBtn;

	@BindView(R.id.open_guideline_btn)
	TextView openGuidelineBtn;

	@BindView(R.id.open_instagram_btn)
	TextView openIGBtn;

	@BindView(R.id.open_instagram_toolbar_btn)
	ImageView openInstaToolbarBtn;

	@BindView(R.id.open_instagram_icon_btn)
	ImageView openIGIconBtn;

	@BindView(R.id.url_editText)
	EditText urlEdittext;

	@BindView(R.id.main_listview)
	RecyclerView mainListview;
	/**
	 * Static and set in onCreate; checkClipboard tests it for null before use, and the pre-Android
	 * 10 listener reads the clip through it.
	 */
	public static ClipboardManager clipboardManager;
	@BindView(R.id.download_progress_bar)
	ProgressBar progressBar;
	@BindView(R.id.switch_service_layout)
	LinearLayout startServiceLayout;
	@BindView(R.id.setting_start_service)
	TextView switchServiceTv;
	@BindView(R.id.guideline_layout)
	LinearLayout saveItLayout;

	/**
	 * Number of post fetches in flight. fetchPhoto adds one; a server success or the end of a
	 * FetchPhotoTask removes one, and a server failure hands its share to the FetchPhotoTask it
	 * starts. Example: two links sent quickly give 2 and a visible bar; the first result drops it
	 * to 1 and the bar stays; the second drops it to 0 and hides it. Values below zero are reset
	 * to 0.
	 */
	static int pendingRequests = 0;
	public static String premiumMessage;
	/**
	 * Saved posts, newest first because each result is inserted at index 0. PostAdapter holds this
	 * same list object, so each add, remove or clear must be followed by a notify call on
	 * postAdapter, and savePhotoList must run to keep the stored JSON in step.
	 */
	public static ArrayList<InstaPhoto> photoList;
	/**
	 * Static so the HistoryClearedEvent handler and savePhotoList can reach it; set in
	 * setupPostList with photoList as its data.
	 */
	static PostAdapter postAdapter;
	/**
	 * Filled only by fetchRemoteConfig after a successful fetch and activate; readers null-check
	 * it and fall back to defaults, so code that runs in onCreate normally sees null because the
	 * config fetch starts one second later.
	 */
	public static InstaVersion appVersion;
	private FirebaseRemoteConfig remoteConfig;
	Gson gson;
	/**
	 * Last clipboard text seen by the pre-Android 10 listener, used to skip repeated callbacks
	 * that carry the same text; checkClipboard does not consult it.
	 */
	String lastClipboardText = "";
	/**
	 * Kept so onDestroy can unregister the clipboard listener; it stays null on Android 10 and
	 * above, where no listener is added.
	 */
	ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;
	private Handler debounceHandler = new Handler();
	/**
	 * True while a link shared to the app with ACTION_SEND is being fetched. On Android 10 and
	 * above it stops onWindowFocusChanged from also reading the clipboard, which could start a
	 * second fetch; FetchPhotoTask and onResume clear it.
	 */
	boolean handlingSharedIntent = false;


	/**
	 * Rebuilds photoList from the JSON stored under Constants.photoListKey. A new list is created
	 * first, so photoList is non-null even when parsing fails; an empty result or any exception
	 * shows the guideline layout. This must run before setupPostList, because the adapter keeps
	 * the list object it is given.
	 */
	private void loadSavedPhotos() {
		photoList = new ArrayList<>();
		String savedList = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getString(Constants.photoListKey, "");
		try {
			InputStream is = new ByteArrayInputStream(savedList.getBytes(Charset.defaultCharset()));
			// A null result from the parser leaves the list empty; the cast relies on
			// readPhotosFromStream returning an ArrayList.
			ArrayList<InstaPhoto> saved = (ArrayList<InstaPhoto>) InstaPhotoParser.readPhotosFromStream(is);
			if (saved != null)
				photoList.addAll(saved);
			if (photoList.size() == 0) {
				saveItLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			saveItLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showStartInterstitial() {
		// The start interstitial is shown only when the launching intent carries
		// Constants.notificationKey equal to Constants.versionId, the same id toggleService uses
		// when cancelling a notification; with no remote config yet, appVersion is null and the ad
		// is allowed.
		if (getIntent().getExtras() != null && getIntent().getExtras().getInt(Constants.notificationKey) == Constants.versionId) {
			if (appVersion == null || !appVersion.isDisableInterstitialOnStart()) {
				InterstitialAdManager.getInstance(getApplicationContext()).showAdIfReady(MainActivity.this);
			}
		}
	}

	/**
	 * Completion needs no action here; a cancelled purchase and any exception thrown while
	 * launching the flow both show the same failure snackbar.
	 */
	private void startPurchaseFlow() {
		try {
			BillingManager.getInstance(this).launchPurchaseFlow(MainActivity.this, new BillingManager.PurchaseListener() {
				@Override
				public void onPurchaseCompleted() {
				}

				@Override
				public void onPurchaseCanceled() {
					showSnackbar(R.string.txt_setting_remove_ads_failed);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			showSnackbar(R.string.txt_setting_remove_ads_failed);
		}
	}

	private void repostPhoto(InstaPhoto photo, PostAdapter.ViewHolder holder) {
		// Caption is the localized repost prefix with the author name, then the post caption;
		// trimHashtags runs on that text before two fixed tags are appended, and the result is
		// copied to the clipboard so it can be pasted when posting.
		String caption = getString(R.string.txt_repost_prefix, photo.getAuthorName()) + photo.getCaption();
		caption = DownloadUtils.trimHashtags(caption) + " #InstaSaveApp #QuickSaveApp";
		DownloadUtils.copyToClipboard(this, caption);
		// Images are rebuilt from what the row shows: holder.repostLayout is drawn to a bitmap and
		// laid over the displayed photo as a watermark, then shared as <photoId>.png. If the
		// ImageView holds no BitmapDrawable the cast throws and a snackbar is shown instead.
		if (photo.getType().equals(Constants.imageType)) {
			Bitmap originalPhotoBitmap;
			try {
				Bitmap watermark = ShareHelper.getViewBitmap(holder.repostLayout);
				originalPhotoBitmap = ((BitmapDrawable) holder.photo.getDrawable()).getBitmap();
				originalPhotoBitmap = ShareHelper.addWatermark(originalPhotoBitmap, watermark);
				ShareHelper.shareBitmap(MainActivity.this, originalPhotoBitmap, photo.getPhotoId() + ".png");
			} catch (Exception e) {
				showSnackbar(R.string.txt_setting_remove_ads_failed);
			}
			AnalyticsLogger.getInstance(this).logCustomEvent("repost_photo");
		} else {
			// Videos are reused or downloaded and then shared with repost set to true, which makes
			// shareVideo target the Instagram package directly instead of a chooser.
			downloadAndShareVideo(photo, true);
			AnalyticsLogger.getInstance(this).logCustomEvent("repost_video");
		}
	}

	/**
	 * Matches the switch to whether the clipboard service is really running; onResume calls it
	 * because the service can stop while the activity is in the background. Any exception is
	 * ignored and the switch keeps its last state.
	 */
	private void updateServiceSwitch() {
		try {
			final boolean serviceStatus = DownloadUtils.isServiceRunning(this, InstasaveClipboardService.class);
			switchService.setChecked(serviceStatus);
		} catch (Exception e) {
		}
	}

	private void setupClickListeners() {
		openIGBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the Instagram app cannot be opened, a snackbar is shown and its store page
				// is opened instead.
				boolean success = DownloadUtils.openAppByPackage(getApplicationContext(), Constants.instagramPackage);
				if (!success) {
					showSnackbar(R.string.txt_can_not_open_ig);
					AppPromptHelper.openPlayStoreById(MainActivity.this, Constants.instagramPackage);
				} else {
					AnalyticsLogger.getInstance(MainActivity.this).logCustomEvent("instagram_start_click");
				}
			}
		});

		openIGIconBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delegates to the text button so both controls share the same open-or-store
				// logic.
				openIGBtn.performClick();
				AnalyticsLogger.getInstance(MainActivity.this).logCustomEvent("instagram_start_click");
			}
		});

		openGuidelineBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ShowcaseActivity.class);
				startActivity(intent);
				AnalyticsLogger.getInstance(MainActivity.this).logGuidelineShowed();
			}
		});

		openInstaToolbarBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean success = DownloadUtils.openAppByPackage(getApplicationContext(), Constants.instagramPackage);
				if (!success) {
					showSnackbar(R.string.txt_can_not_open_ig);
					AppPromptHelper.openPlayStoreById(MainActivity.this, Constants.instagramPackage);
				}
				AnalyticsLogger.getInstance(MainActivity.this).logInstagramToolbarClick();
			}
		});

		// The rate-app toolbar button needs both the config flag and at least 6 saved media;
		// appVersion is usually still null here, so checkAppVersion repeats this check once config
		// arrives.
		if (appVersion != null && appVersion.isShowLoveAppToolbar()) {
			if (PrefsStore.getMediaCount(this) >= 6)
				loveToolbarBtn.setVisibility(View.VISIBLE);
		}

		loveToolbarBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.getInstance(MainActivity.this).logCustomEvent("rate_app_toolbar_click");
				AppPromptHelper.openPlayStoreForApp(MainActivity.this);
			}
		});

		final boolean serviceStatus = DownloadUtils.isServiceRunning(this, InstasaveClipboardService.class);
		switchService.setChecked(serviceStatus);
		// toggleService decides from the real service state and sets the switch itself; the tint
		// below then reads that new state, clearing the filter when off and applying
		// surfaceTextColor when on.
		switchService.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleService();
				if (!switchService.isChecked()) {
					openIGIconBtn.setColorFilter(0);
				} else {
					openIGIconBtn.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.surfaceTextColor));
				}
			}
		});

		DownloadUtils.tintDrawables(switchServiceTv, R.color.surfaceTextColor);

	}

	/**
	 * The video is exposed through the FileProvider authority "<package>.fileprovider" with a read
	 * grant, so the receiving app can open a file in this app's storage. Any failure, including no
	 * app to handle the intent, shows the can-not-open snackbar.
	 */
	private void shareVideo(InstaPhoto photo, String filePath, boolean sharewithIgFeed) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setType("video/mp4");
			intent.putExtra(Intent.EXTRA_SUBJECT, "Repost @" + photo.getAuthorName());
			intent.putExtra(Intent.EXTRA_TEXT, "Share with " + Constants.appHandle);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath)));

			// With sharewithIgFeed the intent is bound to the Instagram package; otherwise a
			// chooser lets the user pick any target.
			if (sharewithIgFeed) {
				intent.setPackage(Constants.instagramPackage);
				startActivity(intent);
			} else {
				startActivity(Intent.createChooser(intent, "Share Your Video"));
			}
		} catch (Exception e) {
			showSnackbar(R.string.txt_can_not_open_ig);
		}
	}

	private void showRemoveAdsDialog() {
		// Skipped for good once the user ticks the dialog's checkbox, which writes
		// disableAdsDialogKey, and skipped while the activity is finishing, since showing a dialog
		// on a finishing activity can fail.
		if (!PrefsStore.getBoolean(this, Constants.disableAdsDialogKey)) {
			if (!isFinishing()) {
				Dialog dialog = new Dialog(MainActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.setContentView(R.layout.dialog_main_remove_ads);

				TextView subMessage = dialog.findViewById(R.id.unlock_premium_sub_message);
				// TextUtils.isEmpty also covers null, so the sub message is hidden until
				// premiumMessage has text.
				if (TextUtils.isEmpty(premiumMessage)) {
					subMessage.setVisibility(View.GONE);
				} else {
					subMessage.setText(getString(R.string.txt_premium_dialog_button_sub_message, premiumMessage));
				}

				LinearLayout unlockPremiumBtn = dialog.findViewById(R.id.unlock_premium_btn);
				unlockPremiumBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						startPurchaseFlow();
						AnalyticsLogger.getInstance(MainActivity.this).logUnlockProClick();
					}
				});

				CheckBox checkBox = dialog.findViewById(R.id.checkbox);

				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The preference is written on each toggle, so unticking before closing
						// the dialog turns the dialog back on.
						PrefsStore.putBoolean(MainActivity.this, Constants.disableAdsDialogKey, isChecked);
					}
				});

				dialog.show();

				AnalyticsLogger.getInstance(MainActivity.this).logCustomEvent("premium_dialog_show");
			}
		}
	}

	private void setupUrlInput() {
		// On Android 10 and above the top URL bar is shown and the service switch row hidden,
		// since the clipboard is only read while the app has focus there.
		if (DownloadUtils.isQOrAbove()) {
			topSaveItBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = urlEdittext.getText().toString();
					if (!DownloadUtils.isInstagramLink(url)) {
						showSnackbar(R.string.txt_wrong_format);
					} else {
						String shortcode = DownloadUtils.extractShortcode(url);
						// The button requires an Instagram link whose extracted shortcode has at
						// least 2 characters; anything else shows the wrong-format snackbar.
						if (shortcode != null && shortcode.length() > 1) {
							handleUrl(url);
						} else {
							showSnackbar(R.string.txt_wrong_format);
						}
					}
				}
			});
			android10TopFetchLayout.setVisibility(View.VISIBLE);
			startServiceLayout.setVisibility(View.GONE);
			urlEdittext.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String url = urlEdittext.getText().toString();
					if (!TextUtils.isEmpty(url)) {
						url = url.trim();
						if (DownloadUtils.isInstagramLink(url)) {
							handleUrl(url);
						}
					}
				}
			});
		} else {
			android10TopFetchLayout.setVisibility(View.GONE);
		}
	}

	private void autoSavePhoto(InstaPhoto photo) {
		// Runs only when the auto-save preference is on. File names come from buildFileName with a
		// .jpg or .mp4 extension, and image posts are saved from getUrl while videos use
		// getVideoUrl.
		if (PrefsStore.getBoolean(getApplicationContext(), Constants.autoSaveKey)) {
			// Photos are written with saveFileToAppDir and videos with saveVideoWithFallback.
			// The toast in AutoSaveTask reports which kind failed.
			if (photo.getType().equals(Constants.imageType)) {
				AutoSaveTask autoSaveTask = new AutoSaveTask(DownloadUtils.buildFileName(photo, ".jpg"), photo.getUrl(), false);
				autoSaveTask.execute();
			} else {
				AutoSaveTask autoSaveTask = new AutoSaveTask(DownloadUtils.buildFileName(photo, ".mp4"), photo.getVideoUrl(), true);
				autoSaveTask.execute();
			}
			AnalyticsLogger.getInstance(this).logCustomEvent("download_by_autosave");
		}
	}

	private void maybeShowRemoveAdsDialog() {
		// The dialog needs no ad-removal purchase, at least 6 saved media, and ads enabled; all
		// three must hold.
		boolean removeAdStatus = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getBoolean(Constants.removeAdsPurchasedKey, false);
		if (!removeAdStatus && PrefsStore.getMediaCount(this) >= 6 && Constants.adsEnabled) {
			// nextInt() may be negative, so the remainder lies in -7..7 and is 0 only for
			// multiples of 8, which keeps the chance at about one in eight.
			if (new Random().nextInt() % 8 == 0) { // Show with 1/8 probability
				showRemoveAdsDialog();
			}
		}
	}

	/**
	 * Applies a fetched version record: the rate and intro prompts, the server-fetch flag (kept in
	 * Constants and in preferences, which fetchPhoto reads), and the rate-app toolbar button. Only
	 * when the installed versionCode is lower than version.getVersion() does it go on to a promo
	 * or update dialog and the optional backup.
	 */
	private void checkAppVersion(InstaVersion version) throws PackageManager.NameNotFoundException {
		AppPromptHelper.maybeShowRateApp(MainActivity.this, version);
		AppPromptHelper.showQuicksaveIntroDialog(MainActivity.this, version);
		Constants.useServerFetch = version.isUseServerFetch();
		PrefsStore.setUseServerFetch(MainActivity.this, version.isUseServerFetch());

		if (!isFinishing() && version.isShowLoveAppToolbar()) {
			if (PrefsStore.getMediaCount(this) >= 6 && loveToolbarBtn != null) {
				loveToolbarBtn.setVisibility(View.VISIBLE);
			}
		}
		String thisPackageName = getApplicationContext().getPackageName();
		int thisPackageVersion = getApplicationContext().getPackageManager().getPackageInfo(thisPackageName, 0).versionCode;
		final String thisPackageVersionName = getApplicationContext().getPackageManager().getPackageInfo(thisPackageName, 0).versionName;

		// A new campaign resets the cancel counter, giving the next promo three more showings
		// before it stops.
		if (version.isNewCampaign()) {
			PrefsStore.putInt(MainActivity.this, Constants.campaignCancelKey, 0);
		}
		int campaignCancelCount = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getInt(Constants.campaignCancelKey, 0);
		if (thisPackageVersion < version.getVersion()) {
			if (version.isPromo()) {
				// A promo is offered while fewer than 3 cancels are recorded, or at any count when
				// forced. Pressing the positive button sets the count to 3, so the promo does not
				// return until a new campaign resets it or an update is forced.
				if (campaignCancelCount < 3 || version.isForceUpdate()) {
					String message = version.getMessage();
					final String promoPackageName = version.getNewPackage();
					String buttonText = getString(R.string.txt_download);
					long lastShowPopup = PrefsStore.getLong(this, Constants.lastPromoShowKey);
					long currentTime = System.currentTimeMillis();
					long hoursSinceLastPromo = DownloadUtils.hoursBetween(lastShowPopup, currentTime);
					long openFirstTime = PrefsStore.getLong(this, Constants.firstTimeAppOpenKey);
					long hoursSinceFirstOpen = DownloadUtils.hoursBetween(openFirstTime, currentTime);

					// If the promoted package is already installed the method returns here, which
					// also skips the migration backup further down.
					if (DownloadUtils.isPackageInstalled(promoPackageName, this)) {
						return;
					} else if (!version.isForceUpdate() && (photoList.size() <= 3 || !Constants.adsEnabled || hoursSinceLastPromo < 72 || hoursSinceFirstOpen < 48)) {
						return;
					} else {
						// The time is stored before the dialog appears, so the 72-hour gap counts
						// from when it was displayed, whichever button is pressed.
						PrefsStore.putLong(this, Constants.lastPromoShowKey, System.currentTimeMillis());
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
								.setTitle(R.string.app_name)
								.setMessage(message)
								.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										PrefsStore.putInt(MainActivity.this, Constants.campaignCancelKey, 3);
										// new_package holds either a web address starting with
										// "http", opened with ACTION_VIEW, or a package id, opened
										// on the store page.
										if (promoPackageName.startsWith("http")) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(promoPackageName));
											startActivity(intent);
										} else {
											AppPromptHelper.openPlayStoreById(MainActivity.this, promoPackageName);
										}
										AnalyticsLogger.getInstance(MainActivity.this).logPromoDownloadClick(promoPackageName, PrefsStore.getMediaCount(MainActivity.this));
									}
								})
								.setCancelable(false);

						if (!version.isForceUpdate()) {
							builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									int cancelCount = PrefsStore.getInt(MainActivity.this, Constants.campaignCancelKey);
									cancelCount++;
									PrefsStore.putInt(MainActivity.this, Constants.campaignCancelKey, cancelCount);
									dialogInterface.dismiss();
								}
							});
						}
						builder.show();

						AnalyticsLogger.getInstance(MainActivity.this).logPromoDialogShowed(promoPackageName, PrefsStore.getMediaCount(MainActivity.this));
					}
				}
			} else { // Normal dialog
				// The plain update dialog always points at this app's own package and names the
				// installed versionName in its message.
				String message = getString(R.string.txt_update_message, thisPackageVersionName);
				final String uptodatepackagename = getApplicationContext().getPackageName();
				String btnUpdate = getString(R.string.txt_update);

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
						.setTitle(R.string.app_name)
						.setMessage(message)
						.setPositiveButton(btnUpdate, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// User accept to update
								AppPromptHelper.openPlayStoreById(MainActivity.this, uptodatepackagename);
								AnalyticsLogger.getInstance(MainActivity.this).logUpgradeClick(uptodatepackagename, PrefsStore.getMediaCount(MainActivity.this));
							}
						}).setCancelable(false);

				// With force update there is no cancel button and the dialog is not cancelable, so
				// it can only be left through the update button.
				if (!version.isForceUpdate()) {
					builder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					});
				}
				builder.show();

				AnalyticsLogger.getInstance(MainActivity.this).logPromoDialogShowed(uptodatepackagename, PrefsStore.getMediaCount(MainActivity.this));
			}

			// Reached only when the installed version is behind; the early returns in the promo
			// branch skip it.
			if (version.isShouldMigrate()) {
				saveBackup();
			}

		}
	}

	private void initAds() {
		MobileAds.initialize(getApplicationContext());
		// When ads are disabled the banner is hidden and no request is made at all.
		mAdView.setAdListener(null);
		if (!Constants.adsEnabled) {
			mAdView.setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
	}

	public void fetchRemoteConfig() {
		// The config work is posted one second later on a Handler made on the main thread. Fetch
		// is chained to activate, and only a successful chain reads the values; a failed task or
		// any exception while applying them falls back to fetchVersionFromServer.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
						.build();
				remoteConfig = FirebaseRemoteConfig.getInstance();
				remoteConfig.setConfigSettingsAsync(configSettings);

				// The argument is the minimum fetch interval in seconds: 30 * 60 = 1800. Within
				// that window, cached values may be returned instead of hitting the network. The
				// values are read once the fetched config has been activated.
				remoteConfig.fetch(30 * 60).onSuccessTask(new SuccessContinuation<Void, Boolean>() {
					@Override
					public Task<Boolean> then(Void unused) {
						return remoteConfig.activate();
					}
				}).addOnCompleteListener(new OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(Task<Boolean> task) {
						if (task.isSuccessful()) {
							try {
								long version = remoteConfig.getLong("version");
								String message = remoteConfig.getString("message");
								String newPackage = remoteConfig.getString("new_package");
								boolean forceUpdate = remoteConfig.getBoolean("force_update");
								boolean newCampaign = remoteConfig.getBoolean("new_campaign");
								boolean isPromo = remoteConfig.getBoolean("is_promo");
								boolean shouldMigrate = remoteConfig.getBoolean("should_migrate");
								boolean useServerFetch = remoteConfig.getBoolean("use_server_fetch");
								String demoVideoUrl = remoteConfig.getString("demo_video_url");
								boolean disableInterstitialOnStart = remoteConfig.getBoolean("disable_interstitial_onstart");
								boolean shouldShowRateApp = remoteConfig.getBoolean("should_show_rate_app");
								boolean showLoveAppToolbar = remoteConfig.getBoolean("show_love_app_toolbar");
								long interstitialFrequency = remoteConfig.getLong("interstitial_frequency");
								long interstitialFrequencyVideo = remoteConfig.getLong("interstitial_frequency_video");
								String instagramPostPrefix = remoteConfig.getString("instagram_post_prefix");
								boolean defaultProfilePicCrawler = remoteConfig.getBoolean("default_profile_pic_crawler");
								boolean showIntroduceQuicksave = remoteConfig.getBoolean("show_introduce_quicksave");
								long photoNumberLimit = remoteConfig.getLong("photo_number_limit");
								String privacyURL = remoteConfig.getString("policy_url");
								boolean normalizeUnicodeUrl = remoteConfig.getBoolean("normalize_unicode_url");
								boolean omitQuestionMarkUrl = remoteConfig.getBoolean("omit_question_mark_url");
								// A fresh InstaVersion replaces any earlier one, so every field
								// reflects this fetch only.
								appVersion = new InstaVersion();
								appVersion.setMessage(message);
								appVersion.setVersion((int) version);
								appVersion.setNewCampaign(newCampaign);
								appVersion.setNewPackage(newPackage);
								appVersion.setForceUpdate(forceUpdate);
								appVersion.setPromo(isPromo);
								appVersion.setShouldMigrate(shouldMigrate);
								appVersion.setUseServerFetch(useServerFetch);
								appVersion.setDemoVideoUrl(demoVideoUrl);
								appVersion.setDisableInterstitialOnStart(disableInterstitialOnStart);
								appVersion.setInterstitialFrequency(interstitialFrequency);
								appVersion.setInterstitialFrequencyVideo(interstitialFrequencyVideo);
								appVersion.setIgPostPrefix(instagramPostPrefix);
								appVersion.setShouldShowRateApp(shouldShowRateApp);
								appVersion.setShowLoveAppToolbar(showLoveAppToolbar);
								appVersion.setDefaultProfilePicCrawler(defaultProfilePicCrawler);
								appVersion.setShowIntroduceQuicksave(showIntroduceQuicksave);
								appVersion.setPhotoNumberLimit(photoNumberLimit);
								appVersion.setPolicyURL(privacyURL);
								appVersion.setNormalizeUnicodeUrl(normalizeUnicodeUrl);
								appVersion.setOmitQuestionMarkUrl(omitQuestionMarkUrl);
								// Interstitial frequencies are copied into static Constants so
								// code that reads them there sees the new values.
								Constants.adInterval = interstitialFrequency;
								Constants.randomAdModulus = interstitialFrequencyVideo;
								// An empty prefix falls back to the fixed post URL base;
								// openInInstagram appends the shortcode to whichever base is set.
								if (TextUtils.isEmpty(instagramPostPrefix)) {
									Constants.instagramPostUrl = "https://www.instagram.com/p/";
								} else {
									Constants.instagramPostUrl = instagramPostPrefix;
								}
								// checkAppVersion can throw NameNotFoundException from the package
								// lookup; the catch below then asks the server for the version
								// instead.
								checkAppVersion(appVersion);
							} catch (Exception e) {
								fetchVersionFromServer();
								e.printStackTrace();
							}
						} else {
							fetchVersionFromServer();
						}
					}
				});
			}
		}, 1000);
	}

	/**
	 * Finds the first known link prefix in the text, trying the forms in a fixed order and the
	 * bare domain last, and returns "" when none occurs. From that point the link runs to the next
	 * space or to the end of the text.
	 */
	public String extractPostUrl(String postUrl) {

		int firstIndex = postUrl.indexOf(Constants.instagramHttpsBareUrl);

		if (firstIndex == -1) {
			firstIndex = postUrl.indexOf(Constants.instagramHttpsUrl);
		}

		if (firstIndex == -1) {
			firstIndex = postUrl.indexOf(Constants.instagramHttpWwwUrl);
		}

		if (firstIndex == -1) {
			firstIndex = postUrl.indexOf(Constants.instagramHttpBareUrl);
		}

		if (firstIndex == -1) {
			firstIndex = postUrl.indexOf(Constants.instagramDomain);
		}

		if (firstIndex == -1) {
			return "";
		}
		int lastIndex = postUrl.indexOf(" ", firstIndex + 1);
		postUrl = (lastIndex == -1) ? postUrl.substring(firstIndex, postUrl.length()) : postUrl.substring(firstIndex, lastIndex);

		// With no config yet, or with omit_question_mark_url on, the query string is dropped.
		// Example: "see <link>?a=1 now" yields "<link>": the cut at the space removes " now" and
		// the cut at "?" removes "?a=1".
		if (MainActivity.appVersion == null || MainActivity.appVersion.isOmitQuestionMarkUrl()) {
			// Remove everything after question mark, for Instagram
			int questionMarkIndex = postUrl.indexOf("?");
			if (questionMarkIndex != -1) {
				postUrl = postUrl.substring(0, questionMarkIndex);
			}
		}

		return postUrl;
	}

	public void openInInstagram(InstaPhoto photo) {

		// Album entries use their albumId, which FetchPhotoTask sets to the parent post's id, so
		// the link opens the whole post rather than a single child.
		String postURL = photo.getPhotoId();
		if (!TextUtils.isEmpty(photo.getAlbumId())) {
			postURL = photo.getAlbumId();
		}

		String shareURL = Constants.instagramPostUrl + postURL;

		Uri uri = Uri.parse(shareURL);

		Intent share = new Intent(Intent.ACTION_VIEW, uri);

		// The view intent is first bound to the Instagram app; ActivityNotFoundException sends the
		// same URL to any app that can view it.
		share.setPackage(Constants.instagramPackage);
		try {
			startActivity(share);
		} catch (ActivityNotFoundException e) {
			//If Instagram App not found, open on browser.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareURL));
			startActivity(browserIntent);
		}
		AnalyticsLogger.getInstance(MainActivity.this).logOpenInstagramClick();
	}

	/**
	 * Trims photoList in place to the configured limit (0 when there is no config), then stores it
	 * as Gson JSON under photoListKey, the key loadSavedPhotos reads. Because the wrapper holds
	 * the same list object, a trim changes what the adapter shows, hence the notify. Exceptions
	 * are only printed.
	 */
	public void savePhotoList() {
		try {
			InstatPhotoList backupPhotoList = new InstatPhotoList();
			if (photoList != null) {
				backupPhotoList.list = photoList;
			} else {
				return;
			}
			long photoNumberLimit = 0;
			if (appVersion != null) {
				photoNumberLimit = appVersion.getPhotoNumberLimit();
			}
			boolean listChanged = DownloadUtils.trimPhotoList(backupPhotoList.list, photoNumberLimit);
			if (listChanged) {
				postAdapter.notifyDataSetChanged();
			}
			String jsonString = gson.toJson(backupPhotoList);
			PrefsStore.putString(this, Constants.photoListKey, jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the same JSON shape to Constants.backupFileName; an empty list is not written, so an
	 * existing backup is left as it was.
	 */
	public void saveBackup() {
		if (photoList.size() == 0)
			return;
		InstatPhotoList backupPhotoList = new InstatPhotoList();
		backupPhotoList.list = photoList;
		String jsonString = gson.toJson(backupPhotoList);
		DownloadUtils.saveTextToFile(Constants.backupFileName, jsonString);
	}

	// UI Methods

	void setupInstructions() {
		// The info button opens settings rather than the guideline.
		instructionBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openSettings();
			}
		});

		// Below Android 10, the showcase guideline opens on the first launch only;
		// showcaseShowedKey is set right after, so later launches skip it.
		if (!DownloadUtils.isQOrAbove()) {
			// Show the showcase guideline on first launch
			if (getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getBoolean(Constants.showcaseShowedKey, false)) {
				// Do nothing
			} else {
				Intent intent = new Intent(MainActivity.this, ShowcaseActivity.class);
				startActivity(intent);
				PrefsStore.putBoolean(this, Constants.showcaseShowedKey, true);
			}
		}
	}

	public void playVideo(String fileName) {
		// The given string is passed as the data Uri, together with a content_type extra that
		// PlayerActivity reads.
		Intent intent = new Intent(this, PlayerActivity.class)
				.setData(Uri.parse(fileName))
				.putExtra("content_type", 3);
		startActivity(intent);
	}

	public void toggleService() {
		// The real running state decides the action, not the switch, so a switch that is out of
		// step is corrected here.
		final boolean serviceStatus = DownloadUtils.isServiceRunning(MainActivity.this, InstasaveClipboardService.class);

		Intent serviceStartIntent = new Intent(MainActivity.this, InstasaveClipboardService.class);
		if (serviceStatus) {
			stopService(serviceStartIntent);
			switchService.setChecked(false);
			// Stopping also cancels the notification with id Constants.versionId and may show an
			// interstitial.
			DownloadHelper.cancelNotification(this, Constants.versionId);
			Toast.makeText(MainActivity.this, getString(R.string.txt_setting_service_stopped_message), Toast.LENGTH_SHORT).show();
			InterstitialAdManager.getInstance(getApplicationContext()).showAdIfReady(MainActivity.this);
		} else {
			// From Oreo on, a background-start-capable service must be started with
			// startForegroundService, and the service must then call startForeground promptly.
			if (DownloadUtils.isOreoOrAbove()) {
				startForegroundService(serviceStartIntent);
			} else {
				startService(serviceStartIntent);
			}
			switchService.setChecked(true);
			AnalyticsLogger.getInstance(this).logInstasaveServiceStart();
			Toast.makeText(MainActivity.this, getString(R.string.txt_setting_service_started_main_message), Toast.LENGTH_LONG).show();
		}
	}

	public void openSettings() {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);
		AnalyticsLogger.getInstance(this).logSettingClick();
	}

	public void recordFirstTimeOpen() {
		// The first-launch time is stored only while the key still reads 0, so it keeps the very
		// first launch; checkAppVersion uses it for the 48-hour promo rule.
		long openFirstTime = PrefsStore.getLong(this, Constants.firstTimeAppOpenKey);
		if (openFirstTime == 0)
			PrefsStore.putLong(this, Constants.firstTimeAppOpenKey, System.currentTimeMillis());
	}

	public boolean hasPermission() {
		return DownloadUtils.checkStoragePermission(this);
	}


	public void fetchVersionFromServer() {
		// A successful server reply goes straight to checkAppVersion but is not stored in
		// appVersion; failures and any exceptions are silently dropped, so the app just runs
		// without version prompts.
		ApiClient.getService().getVersion(new Callback<InstaVersion>() {
			@Override
			public void success(InstaVersion version, Response response) {
				try {
					checkAppVersion(version);
				} catch (Exception e) {

				}
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	public void showSnackbar(int mess) {
		// The snackbar is anchored to the snackbar_position view and recolored: snackbar
		// background colour and white text.
		Snackbar snackbar = Snackbar
				.make(findViewById(R.id.snackbar_position), mess, Snackbar.LENGTH_SHORT);
		View snackbarView = snackbar.getView();
		snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorSnackBar));
		TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
		snackbarTextView.setTextColor(Color.WHITE);
		snackbar.show();
	}

	public void showToast(int text) {
		Toast.makeText(this, getString(text), Toast.LENGTH_SHORT).show();
	}

	public void saveMedia(InstaPhoto photo, PostAdapter.ViewHolder holder) {

		// Photos are saved from the bitmap already shown in the row, with no new download; this
		// needs the ImageView to hold a BitmapDrawable. Videos are downloaded by
		// DownloadAndPlayVideoTask with playAfter set to false.
		if (Constants.imageType.equals(photo.getType())) {
			String fileName = DownloadUtils.buildFileName(photo, ".jpg");
			Bitmap bitmap = ((BitmapDrawable) holder.photo.getDrawable()).getBitmap();
			DownloadUtils.saveBitmapAsJpeg(this, bitmap, fileName);
			InterstitialAdManager.getInstance(getApplicationContext()).showAdIfAllowed(MainActivity.this);
			AnalyticsLogger.getInstance(this).logPhotoSaved(PrefsStore.getMediaCount(this));
		} else {
			DownloadAndPlayVideoTask task = new DownloadAndPlayVideoTask(DownloadUtils.buildFileName(photo, ".mp4"), photo.getVideoUrl(), false);
			task.execute();
			AnalyticsLogger.getInstance(this).logVideoSaved(PrefsStore.getMediaCount(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When request 10003 returns, the content last shared through ShareHelper is deleted; any
		// failure, such as no saved uri, is ignored.
		if (requestCode == 10003) {
			try {
				getContentResolver().delete(ShareHelper.lastSharedUri, null, null);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order below matters: views are bound before any listener setup, adsEnabled is set before
		// initAds reads it, gson exists before anything saves, and loadSavedPhotos runs before
		// setupPostList hands photoList to the adapter.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);

		// Paired with unregister in onDestroy; the registration lets onEvent receive
		// HistoryClearedEvent.
		EventBus.getDefault().register(this);

		// Ads stay on until the ad-removal purchase flag is stored as true.
		Constants.adsEnabled = !getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getBoolean(Constants.removeAdsPurchasedKey, false);

		initAds();

		pendingRequests = 0;
		progressBar.setVisibility(View.GONE);
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Cannot read Clipboard in Android 10
		if (!DownloadUtils.isQOrAbove()) {
			clipboardManager.addPrimaryClipChangedListener(clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
				@Override
				public void onPrimaryClipChanged() {
					try {
						if (clipboardManager.getPrimaryClip() != null) {
							if (clipboardManager.getPrimaryClip().getItemAt(0) != null) {
								if (clipboardManager.getPrimaryClip().getItemAt(0).getText() != null) {
									String copyText = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
									// The listener can fire several times for one copy; equal text
									// is ignored so one link is not fetched repeatedly.
									if (lastClipboardText.equals(copyText))
										return; // Duplicate clipboard read, return
									lastClipboardText = copyText;
									if (DownloadUtils.isInstagramLink(copyText)) {
										handleUrl(copyText);
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}
			});
		}

		gson = new Gson();
		recordFirstTimeOpen();
		loadSavedPhotos();
		AnalyticsLogger.getInstance(this).setUserProperties(PrefsStore.getMediaCount(this), Constants.adsEnabled);
		setupUrlInput();
		setupClickListeners();
		mainListview.setLayoutManager(new LinearLayoutManager(this));
		mainListview.setHasFixedSize(true);
		setupPostList();
		setupInstructions();
		// Handle intent
		Intent intent = getIntent();
		// A shared link is handled only on a fresh start; with saved state the activity is being
		// recreated and the link was already processed, so only the clipboard is checked.
		if (savedInstanceState == null && intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SEND)) {
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				handlingSharedIntent = true;
				handleUrl(text);
			} else if (action.equals(Intent.ACTION_MAIN)) {
				// Open from launcher
				checkClipboard(); //Check clipboard only when user does not share an url to app
			} else {
				checkClipboard(); //Check clipboard only when user does not share an url to app
			}
		} else {
			checkClipboard(); //Check clipboard only when user does not share an url to app
		}
		// Billing connection and purchase restore run on a separate thread so onCreate is not held
		// up.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BillingManager.getInstance(MainActivity.this).connectAndRestore();
			}
		}).start();
		maybeShowRemoveAdsDialog();
		fetchRemoteConfig();
		showStartInterstitial();
		// appVersion is normally still null at this point because fetchRemoteConfig waits one
		// second before fetching.
		AppPromptHelper.showAndroidQRestrictionDialog(this, appVersion);

		InterstitialAdManager.getInstance(getApplicationContext()).loadAd();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list is saved last of all so edits made in this session reach preferences.
		savePhotoList(); // Save on destroy
		mAdView.destroy();
		EventBus.getDefault().unregister(this);
		if (clipChangedListener != null)
			((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipChangedListener);
	}

	@Subscribe
	public void onEvent(HistoryClearedEvent event) {
		photoList.clear();
		if (postAdapter != null)
			postAdapter.notifyDataSetChanged();
		saveItLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only request code 0 is handled; an empty grantResults array, as when the request is
		// interrupted, is reported as declined.
		switch (requestCode) {
			case 0: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showSnackbar(R.string.txt_request_permission_granted);
				} else {
					showSnackbar(R.string.txt_request_permission_declined);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.resume();
		updateServiceSwitch();
		// An intent other than ACTION_SEND clears the shared-link guard so clipboard checks on
		// focus start again.
		if (getIntent() == null || getIntent().getAction() == null || !getIntent().getAction().equals(Intent.ACTION_SEND)) {
			// Not a share action
			handlingSharedIntent = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Android 10 and above only allow clipboard reads while the app has input focus, so the
		// clipboard is checked each time the window gains focus, unless a shared link is still
		// being fetched.
		if (hasFocus) {
			if (DownloadUtils.isQOrAbove()) {
				if (handlingSharedIntent) {
					return;
				}
				checkClipboard();
			}
		}
	}

	// List Control Logic

	public void repostWithCaptionPrompt(final InstaPhoto photo, final PostAdapter.ViewHolder holder) {
		// With disableCaptionDialogKey set, the repost runs at once; otherwise a dialog explains
		// the copied caption and reposts on OK. The checkbox saves the preference as soon as it
		// changes.
		boolean disableDialog = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getBoolean(Constants.disableCaptionDialogKey, false);
		if (disableDialog) {
			repostPhoto(photo, holder);
		} else {
			View checkboxLayout = View.inflate(this, R.layout.paste_caption_checkbox, null);
			CheckBox checkBox = checkboxLayout.findViewById(R.id.caption_checkbox);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PrefsStore.putBoolean(MainActivity.this, Constants.disableCaptionDialogKey, isChecked);
				}
			});

			// The label reuses the delete dialog's "don't ask again" string.
			checkBox.setText(R.string.txt_delete_checkbox);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(R.string.txt_repost_caption_guideline)
					.setView(checkboxLayout)
					.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							repostPhoto(photo, holder);
						}
					});

			builder.setCancelable(false);
			builder.show();
		}
	}

	public void repostAfterAd(InstaPhoto photo, PostAdapter.ViewHolder holder) {
		// showAdIfReady returns false when no ad was shown; the repost then runs at once, and when
		// an ad is shown nothing more is done here.
		if (!InterstitialAdManager.getInstance(getApplicationContext()).showAdIfReady(MainActivity.this)) {
			// User does not has ReadyAd
			repostWithCaptionPrompt(photo, holder);
		}
	}

	public void sharePost(InstaPhoto photo, PostAdapter.ViewHolder holder) {
		// Images are shared from the displayed bitmap through a chooser; videos go through
		// downloadAndShareVideo with repost off, which also ends in a chooser.
		if (photo.getType().equals(Constants.imageType)) {
			Bitmap originalPhotoBitmap;
			originalPhotoBitmap = ((BitmapDrawable) holder.photo.getDrawable()).getBitmap();
			ShareHelper.shareBitmapWithChooser(MainActivity.this, originalPhotoBitmap, photo.getPhotoId() + ".png");
		} else {
			downloadAndShareVideo(photo, false);
		}
		AnalyticsLogger.getInstance(this).logCustomEvent("share_post");
	}

	public void shareAfterAd(InstaPhoto photo, PostAdapter.ViewHolder holder) {
		// Same pattern as repostAfterAd: the share runs only when no interstitial was shown.
		if (!InterstitialAdManager.getInstance(getApplicationContext()).showAdIfReady(MainActivity.this)) {
			// User does not has ReadyAd
			sharePost(photo, holder);
		}
	}

	public void downloadAndShareVideo(InstaPhoto photo, boolean repost) {
		// The path is built the same way as in DownloadVideoTask, so a video downloaded before is
		// shared from disk without another download.
		String savePath = DownloadUtils.getSavePath(MainActivity.this) + DownloadUtils.buildFileName(photo, ".mp4");
		boolean fileExist = new File(savePath).exists();
		if (fileExist) {
			shareVideo(photo, savePath, repost);
		} else {
			DownloadVideoTask downloadVideoTask = new DownloadVideoTask(photo, repost);
			downloadVideoTask.execute();
		}
	}

	public void checkClipboard() {
		try {
			// coerceToText turns non-text clips such as a uri into text. No last-text check is
			// made here, so each check with a link fetches again; the merge in fetchPhoto and
			// FetchPhotoTask replaces the matching entry rather than adding a duplicate.
			if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
				if (clipboardManager.getPrimaryClip() != null) {
					if (clipboardManager.getPrimaryClip().getItemAt(0) != null) {
						if (clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(this) != null) {
							String copyText = clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(this).toString();
							if (DownloadUtils.isInstagramLink(copyText)) {
								handleUrl(copyText);
							}
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	public void handleUrl(final String url) {
		// The short-host test is case-insensitive; every other link goes straight to fetchPhoto on
		// the calling thread.
		if (url.toLowerCase().contains(Constants.igShortHost)) {
			// this is short url, request to get origin url
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The network call runs on its own thread because network work is not
						// allowed on the main thread; results come back through runOnUiThread.
						URL urlConn = new URL(DownloadUtils.extractShortLink(url));
						HttpURLConnection connection = (HttpURLConnection) urlConn.openConnection();
						// Redirects are not followed, so the Location header of the short link's
						// first response holds the long post URL. That URL is then passed on to
						// fetchPhoto on the UI thread; without one, the link itself is, and its
						// fetch fails visibly.
						connection.setInstanceFollowRedirects(false);
						final String longUrl = connection.getHeaderField("location");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fetchPhoto(longUrl == null ? url : longUrl);
							}
						});
						// Disconnect runs after the UI runnable is posted, since only the header
						// value is needed.
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSnackbar(R.string.txt_save_photo_failed);
							}
						});
					}
				}
			}).start();
		} else {
			// Normal post
			fetchPhoto(url);
		}
	}

	public void fetchPhoto(String postLink) {
		// The link is reduced with extractPostUrl first, and that URL is the one passed on to the
		// server or to FetchPhotoTask.
		String url = extractPostUrl(postLink);
		pendingRequests++;
		progressBar.setVisibility(View.VISIBLE);
		if (PrefsStore.getUseServerFetch(this)) {
			// Server path: the shortcode from the URL becomes the photo id of the saved entry; on
			// failure the local FetchPhotoTask runs with the same URL and takes over the
			// pendingRequests decrement.
			ApiClient.getService().fetchMediaInfo(DownloadUtils.extractShortcode(url), new Callback<InstaPhoto>() {
				@Override
				public void success(InstaPhoto photo, Response response) {
					photo.setPhotoId(DownloadUtils.extractShortcode(url));
					pendingRequests--;
					if (pendingRequests <= 0) {
						progressBar.setVisibility(View.GONE);
						pendingRequests = 0;
					}
					if (photoList != null) {
						// Walks backwards so remove(i) does not shift entries not yet checked;
						// every older entry with the same file name or the same id is removed, and
						// a missing profile photo is taken from it first.
						for (int i = photoList.size() - 1; i >= 0; i--) { // Delete existing post
							if (DownloadUtils.isSameFileName(photoList.get(i).getUrl(), photo.getUrl()) ||
									photoList.get(i).getPhotoId().equals(photo.getPhotoId())) {
								if (photo.getProfilePhoto() == null || photo.getProfilePhoto().isEmpty()) {
									photo.setProfilePhoto(photoList.get(i).getProfilePhoto());
								}
								photoList.remove(i);
							}
						}

						// Only the listed fields are copied into a new entry at the top;
						// savePhotoList then stores it and the guideline is hidden.
						InstaPhoto newPhoto = new InstaPhoto();
						newPhoto.setVideoUrl(photo.getVideoUrl());
						newPhoto.setAuthorName(photo.getAuthorName());
						newPhoto.setCaption(photo.getCaption());
						newPhoto.setPhotoId(DownloadUtils.extractShortcode(url));
						newPhoto.setType(photo.getType());
						newPhoto.setUrl(photo.getUrl());
						newPhoto.setProfilePhoto(photo.getProfilePhoto());
						photoList.add(0, newPhoto); // Add new post to list and notify
						postAdapter.notifyDataSetChanged();
						savePhotoList();
						saveItLayout.setVisibility(View.GONE);
						autoSavePhoto(newPhoto);
					}
					AnalyticsLogger.getInstance(MainActivity.this).logServerDownloadRequest(url, true);
				}

				@Override
				public void failure(RetrofitError error) {
					// Alternatively fallback and use regular fetching
					FetchPhotoTask task = new FetchPhotoTask(url);
					task.execute();
					AnalyticsLogger.getInstance(MainActivity.this).logServerDownloadRequest(url, false);
				}
			});
			// The media count grows when the server request is sent, before its result is known;
			// on the local path FetchPhotoTask counts only successful fetches.
			PrefsStore.addMediaCount(this, 1);
		} else {
			// Use local fetching method
			FetchPhotoTask task = new FetchPhotoTask(url);
			task.execute();
		}
	}

	public void setupPostList() {
		postAdapter = new PostAdapter(this, photoList);
		mainListview.setAdapter(postAdapter);

		// On Android 10 and above any scroll takes focus away from the URL field.
		if (DownloadUtils.isQOrAbove()) {
			mainListview.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					if (urlEdittext.hasFocus())
						urlEdittext.clearFocus();
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					if (urlEdittext.hasFocus())
						urlEdittext.clearFocus();
				}
			});
		}

		ItemTouchHelper.Callback simpleItemTouchCallback = new ItemTouchHelper.Callback() {
			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				int dragFlags = 0;
				// Rows can be swiped away in either direction; dragging is off and onMove never
				// reorders.
				int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
				return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
				try {
					synchronized (photoList) {
						// With the delete dialog turned off, the swiped row is removed and saved
						// at once, and the guideline returns when the list becomes empty.
						boolean disableDialog = getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE).getBoolean(Constants.disableDeleteDialogKey, false);
						if (disableDialog) {
							photoList.remove(viewHolder.getAdapterPosition());
							postAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
							savePhotoList();
							if (photoList.size() == 0) {
								saveItLayout.setVisibility(View.VISIBLE);
							}
						} else {
							View checkboxLayout = View.inflate(MainActivity.this, R.layout.delete_checkbox, null);
							CheckBox checkBox = checkboxLayout.findViewById(R.id.checkbox);

							checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									PrefsStore.putBoolean(MainActivity.this, Constants.disableDeleteDialogKey, isChecked);
								}
							});
							checkBox.setText(R.string.txt_delete_checkbox);

							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
									.setMessage(R.string.txt_delete_confirm_message)
									.setView(checkboxLayout)
									.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
											// Cancelling redraws all rows, which brings back the
											// row the swipe had slid away.
											postAdapter.notifyDataSetChanged();
										}
									})
									.setPositiveButton(R.string.txt_delete_now, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												// The adapter position is read when the user
												// confirms; failures are only printed.
												photoList.remove(viewHolder.getAdapterPosition());
												postAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());
												savePhotoList();
												if (photoList.size() == 0) {
													saveItLayout.setVisibility(View.VISIBLE);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
							builder.setCancelable(false);
							builder.show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(mainListview);
	}

	//Async Task

	public class FetchPhotoTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Local fetch: MediaDownloader.fetchPhoto runs on a background thread and the result is
		 * merged into photoList in onPostExecute on the main thread. url is the already extracted
		 * post URL.
		 */
		String url;
		InstaPhoto photo;
		String caption;
		String albumId;

		public FetchPhotoTask(String url) {
			this.url = url;
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			photo = MediaDownloader.fetchPhoto(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Every local fetch ends here, whether it came straight from fetchPhoto or as a
			// fallback from a failed server call, so the counter is balanced either way.
			pendingRequests--;
			if (pendingRequests <= 0) {
				progressBar.setVisibility(View.GONE);
				pendingRequests = 0;
			}
			if (photo != null) {
				// A post with child items is stored as one entry per child. The loop starts at the
				// last child so that repeated inserts at index 0 leave the children in order:
				// children A, B, C are added as C, then B, then A, and the list reads A, B, C.
				if ((photo.getPosts() != null) && (photo.getPosts().size() > 0)) { // If have multiple posts and has parsed list
					for (int i = photo.getPosts().size() - 1; i >= 0; i--) { // Begin with last item
						InstaPhoto post = photo.getPosts().get(i);
						post.setAuthorName(photo.getAuthorName());
						post.setCaption(photo.getCaption()); //Share caption
						// Each child takes the parent's author, caption and profile photo, and its
						// albumId is set to the parent's id, which openInInstagram uses to open
						// the full post.
						post.setAlbumId(photo.getPhotoId());
						post.setProfilePhoto(photo.getProfilePhoto()); //Share profile url
						// Only the first older entry that matches by file name or id is removed
						// before the child is inserted.
						for (int j = photoList.size() - 1; j >= 0; j--) { // Delete existing post
							if (DownloadUtils.isSameFileName(photoList.get(j).getUrl(), post.getUrl()) || //Use URL to check
									photoList.get(j).getPhotoId().equals(post.getPhotoId())) { // Use PostID to check, also
								photoList.remove(j);
								break;
							}
						}
						photoList.add(0, post); // Add new post to list and notify
						postAdapter.notifyDataSetChanged();
						savePhotoList();
						saveItLayout.setVisibility(View.GONE);
						// Each child counts as one saved media item, so a three-item post adds 3.
						PrefsStore.addMediaCount(MainActivity.this, 1);
						autoSavePhoto(post);
					}
					AnalyticsLogger.getInstance(MainActivity.this).logCustomEvent("album_download");
				} else {
					if (photoList != null) {
						// A single post is identified by the shortcode from the URL, which is the
						// id the next fetch of the same link compares against.
						photo.setPhotoId(DownloadUtils.extractShortcode(url));
						for (int i = photoList.size() - 1; i >= 0; i--) { // Delete existing post
							if (DownloadUtils.isSameFileName(photoList.get(i).getUrl(), photo.getUrl()) ||
									photoList.get(i).getPhotoId().equals(photo.getPhotoId())) {
								if (photo.getProfilePhoto() == null || photo.getProfilePhoto().isEmpty()) { // Use prev profile url if missing
									photo.setProfilePhoto(photoList.get(i).getProfilePhoto());
								}
								photoList.remove(i);
								break;
							}
						}
						if (!TextUtils.isEmpty(albumId)) { // Set the album id
							photo.setAlbumId(albumId);
						}
						if (!TextUtils.isEmpty(caption)) { // Set the caption
							photo.setCaption(caption);
						}
						photoList.add(0, photo); // Add new post to list and notify
						postAdapter.notifyDataSetChanged();
						savePhotoList();
						saveItLayout.setVisibility(View.GONE); // Remove instruction layout
						autoSavePhoto(photo);
					}
					PrefsStore.addMediaCount(MainActivity.this, 1);
				}

				AnalyticsLogger.getInstance(MainActivity.this).logLocalDownloadSuccess(url, true);


			} else {
				// Do not notify adapter when photo fetch is failed
				showSnackbar(R.string.txt_save_photo_failed);
				AnalyticsLogger.getInstance(MainActivity.this).logErrorDownloadFailed(url);
			}
			// Cleared on success and on failure, so focus-based clipboard checks resume after the
			// shared link is handled.
			handlingSharedIntent = false;
			super.onPostExecute(result);
		}

	}

	public class DownloadVideoTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		boolean success = false;
		InstaPhoto photo;
		String videoUrl;
		String filePath;
		boolean shareAfter;

		/**
		 * filePath holds only the built file name; onPostExecute joins getSavePath with the same
		 * name, which is the path downloadAndShareVideo checks before downloading again.
		 */
		public DownloadVideoTask(InstaPhoto p, boolean shareAfterDownload) {
			photo = p;
			videoUrl = p.getVideoUrl();
			filePath = DownloadUtils.buildFileName(p, ".mp4");
			shareAfter = shareAfterDownload;
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			success = MediaDownloader.saveVideoWithFallback(videoUrl, filePath, MainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog is created in onPreExecute; it is cancelable, but dismissing it
			// does not stop the download.
			progressDialog.dismiss();
			if (success) {
				InterstitialAdManager.getInstance(getApplicationContext()).showAdIfAllowed(MainActivity.this);
				String savePath = DownloadUtils.getSavePath(MainActivity.this) + DownloadUtils.buildFileName(photo, ".mp4");
				// shareAfter picks the target: true sends the video to Instagram directly, false
				// opens a chooser.
				shareVideo(photo, savePath, shareAfter);
			} else {
				showSnackbar(R.string.txt_save_video_failed);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(MainActivity.this, "", MainActivity.this.getString(R.string.txt_downloading), true, true);
			new Random().nextInt(100);
		}
	}

	public class DownloadAndPlayVideoTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		boolean success = false;
		String url;
		String filePath;
		boolean playAfter = false;

		/**
		 * Downloads a video for saving; with playAfter true the player opens on success, otherwise
		 * an interstitial may be shown.
		 */
		public DownloadAndPlayVideoTask(String filePath, String url, boolean playAfter) {
			this.url = url;
			this.filePath = filePath;
			this.playAfter = playAfter;
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			success = MediaDownloader.saveVideoWithFallback(url, filePath, MainActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// The dialog is cancelable, so it may already be gone; the check and the catch
				// keep the result handling below from being skipped.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (success) {
				showToast(R.string.txt_save_video_successful);
				if (playAfter) {
					playVideo(url);
				} else {
					InterstitialAdManager.getInstance(getApplicationContext()).showAdIfAllowed(MainActivity.this);
				}
			} else {
				showToast(R.string.txt_save_video_failed);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(MainActivity.this, "", MainActivity.this.getString(R.string.txt_downloading), true, true);
		}

	}

	public class AutoSaveTask extends AsyncTask<Void, Void, Void> {
		boolean success = false;
		String url;
		String filePath;
		boolean isVideo;

		/**
		 * Background save used by auto-save; it shows no progress UI and reports only through a
		 * toast.
		 */
		public AutoSaveTask(String filePath, String url, boolean isVideo) {
			this.url = url;
			this.filePath = filePath;
			this.isVideo = isVideo;
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			if (isVideo) {
				success = MediaDownloader.saveVideoWithFallback(url, filePath, MainActivity.this);
			} else {
				success = MediaDownloader.saveFileToAppDir(url, filePath, MainActivity.this);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Each result toast starts with the auto-save label so it can be told apart from saves
			// the user started.
			String prefix = MainActivity.this.getString(R.string.txt_auto_save_prefix) + " ";
			if (success) {
				if (isVideo) {
					Toast.makeText(MainActivity.this, prefix + MainActivity.this.getString(R.string.txt_save_video_successful), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MainActivity.this, prefix + MainActivity.this.getString(R.string.txt_save_photo_successful), Toast.LENGTH_SHORT).show();
				}
			} else {
				if (isVideo) {
					Toast.makeText(MainActivity.this, prefix + MainActivity.this.getString(R.string.txt_save_video_failed), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MainActivity.this, prefix + MainActivity.this.getString(R.string.txt_save_photo_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

}
