/*
 * Shows one of four legal documents in a full-screen dialog built around a WebView, and records
 * the user's answer to it. onCreateView gets the page address from resolveDocumentUrl. For bundled
 * asset documents, that method tries the full language tag, then the two-letter language, then
 * English; for the privacy policy it returns a string resource URL. The agree and disagree
 * handlers write the answer and the current version into PrefManager, broadcast an app-scoped
 * action, refresh the version info and dismiss. The activity's requested orientation, captured
 * when the dialog first attaches, is put back on dismiss.
 */
package jp.selvedex.mle.soundtune.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import jp.selvedex.mle.soundtune.R;
import jp.selvedex.mle.soundtune.analytics.AnalyticsReporter;
import jp.selvedex.mle.soundtune.convert.CustomTabLauncher;
import jp.selvedex.mle.soundtune.convert.LocaleUtils;
import jp.selvedex.mle.soundtune.preferences.PrefManager;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.widget.SymbolButton;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;

@EFragment(R.layout.fragment_web_view)
public class LegalDocumentDialogFragment extends AppDialogs.SingleShowDialogFragment {

	private static final String TAG = "SoundTune[" + LegalDocumentDialogFragment.class.getSimpleName() + "]";

	/**
	 * Which document to show; the constant names also form the asset file name prefix, so EULA
	 * looks for files starting with "EULA_".
	 */
	public enum DocumentType {
		EULA,
		usageNote,
		OSSLicence,
		privacyPolicy,
	}

	/**
	 * Set in onCreateView; the privacy policy error callbacks and the save and restore methods all
	 * reach it through this field.
	 */
	private WebView webView = null;
	/**
	 * Resolved page address; it is also saved under "url" so onCreateView can read it back when no
	 * address resolves.
	 */
	private String url = null;

	/**
	 * JavaScript run after each page load for bundled documents. It adds a viewport meta tag
	 * fixing the scale to the device width, and a style sheet forcing white text and fixed link
	 * colours, so the page reads against the transparent WebView background. The css text goes
	 * through styleSheet.cssText where that exists, otherwise through a text node.
	 */
	private final String script = ""
			+ "var meta = document.createElement('meta');"
			+ "meta.name = 'viewport';"
			+ "meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';"
			+ "var head = document.getElementsByTagName('head')[0];"
			+ "head.appendChild(meta);"

			+ "var style = document.createElement('style');"
			+ "var css = 'body { color:white !important; word-wrap:break-word !important;} ul li, ol li { color:white !important; }"
			+ "span { color: white !important; } "
			+ "a:link, span.MsoHyperlink {color:#0563C1 !important; text-decoration:none none;} "
			+ "a:visited, span.MsoHyperlinkFollowed {color:#954F72 !important; text-decoration:underline;}';"
			+ "style.type = 'text/css';"
			+ "if (style.styleSheet) {"
			+ "  style.styleSheet.cssText = css;"
			+ "} else {"
			+ "  style.appendChild(document.createTextNode(css));"
			+ "}"
			+ "head.appendChild(style);";

	/**
	 * Base directory URLs of the bundled HTML; resolveDocumentUrl appends a file name such as
	 * EULA_en.html. These paths must match the directories listed in assetExists.
	 */
	public static String getEulaUrl() {
		return "file:///android_asset/html/EULA/";
	}

	public static String getUsageNoteUrl() {
		return "file:///android_asset/html/UsageNote/";
	}

	public static String getOssUrl() {
		return "file:///android_asset/html/OSS/";
	}

	@SuppressLint("DefaultLocale")
	public static String getLanguageCode() {
		// Builds a tag from the display locale: a language of up to three letters gets "-" and the
		// country appended, so Japanese in Japan gives "ja-JP".
		final Locale locale = LocaleUtils.getDisplayLocale();
		String code = locale.getLanguage();
		if (code.length() <= 3) {
			code += "-" + locale.getCountry();
		}
		return code;
	}

	/**
	 * Requested orientation of the activity before this dialog opened, restored in onDismiss; the
	 * subclass keeps it in saved state under "orientation".
	 */
	@InstanceState
	int savedOrientation;

	/**
	 * Filled from the "viewType" argument by the subclass; stays EULA when that argument is
	 * missing.
	 */
	@FragmentArg
	protected DocumentType documentType = DocumentType.EULA;

	/**
	 * True shows the agree and disagree pair and hides close; false shows only close. It is not
	 * saved, so a recreated dialog is back to true.
	 */
	public boolean showAgreeButtons = true;

	public LegalDocumentDialogFragment() {
		setStyle(STYLE_NO_TITLE, R.style.QuickMovieDialogTheme);
	}

	/**
	 * Returns the subclass instance with the type stored as an argument, so the type survives
	 * recreation of the fragment.
	 */
	public static LegalDocumentDialogFragment newInstance(final DocumentType documentType) {
		return LegalDocumentDialogFragmentImpl.newBuilder()
				.setDocumentType(documentType)
				.build();
	}

	@Click(R.id.closeButton)
	void onCloseClicked() {
		dismiss();
	}

	@Click(R.id.agreeButton)
	void onAgreeClicked() {
		// Each type stores its agreement and the current default version, broadcasts its action
		// and refreshes version info before dismissing; OSSLicence matches no branch, so agreeing
		// does nothing for it.
		if (documentType == DocumentType.EULA) {
			PrefManager.getInstance().setEulaAgreed(true);
			// The version stored is the current one that PrefManager checks at start, so a later
			// version change asks for the agreement again.
			PrefManager.getInstance().setEulaVersion(PrefManager.eulaVersionDefault);
			sendAction("ACTION_PREF_AGREED_WITH_EULA_UPDATED");
			PrefManager.getInstance().updateVersionInfo();
			dismiss();
		} else if (documentType == DocumentType.usageNote) {
			PrefManager.getInstance().setUsageNoteAgreed(true);
			PrefManager.getInstance().setUsageNoteVersion(PrefManager.usageNoteVersionDefault);
			sendAction("ACTION_PREF_AGREED_WITH_USAGE_NOTE_UPDATED");
			PrefManager.getInstance().updateVersionInfo();
			dismiss();
		} else if (documentType == DocumentType.privacyPolicy) {
			PrefManager.getInstance().setPrivacyPolicyAgreed(true);
			PrefManager.getInstance().setPrivacyPolicyVersion(PrefManager.privacyPolicyVersionDefault);
			sendAction("ACTION_PREF_CONFIGURED_WITH_PRIVACY_POLICY_UPDATED");
			// Agreeing to the privacy policy also turns analytics collection on; the pref stores
			// the value setCollectionEnabled returns, not a fixed true.
			final boolean allow_diagnostics = AnalyticsReporter.getInstance().setCollectionEnabled(true);
			PrefManager.getInstance().setAllowSendDiagnostics(allow_diagnostics);
			PrefManager.getInstance().updateVersionInfo();
			dismiss();
		}
	}

	@Click(R.id.disagreeButton)
	void onDisagreeClicked() {
		// Declining the EULA or the usage note only closes the dialog and leaves the prefs as they
		// were.
		if (documentType == DocumentType.EULA) {
			dismiss();
		} else if (documentType == DocumentType.usageNote) {
			dismiss();
		} else if (documentType == DocumentType.privacyPolicy) {
			// For the privacy policy, a refusal still counts as an answer: it is marked as settled
			// with the current version, and analytics collection and diagnostics are switched off.
			PrefManager.getInstance().setPrivacyPolicyAgreed(true);
			PrefManager.getInstance().setPrivacyPolicyVersion(PrefManager.privacyPolicyVersionDefault);
			sendAction("ACTION_PREF_CONFIGURED_WITH_PRIVACY_POLICY_UPDATED");
			AnalyticsReporter.getInstance().setCollectionEnabled(false);
			PrefManager.getInstance().setAllowSendDiagnostics(false);
			PrefManager.getInstance().updateVersionInfo();
			dismiss();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Window window = getDialog().getWindow();
		if (window != null) {
			// The dialog window fills the screen without dimming what is behind it:
			// FLAG_DIM_BEHIND is set, but with a dimAmount of 0.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			final WindowManager.LayoutParams attr = window.getAttributes();
			attr.dimAmount = 0;
			window.setAttributes(attr);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		// The orientation is captured only on first creation; after recreation the restored value
		// is kept, so the pre-dialog orientation is not overwritten.
		if (savedInstanceState == null) {
			savedOrientation = getActivity().getRequestedOrientation();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		final Window window = dialog.getWindow();
		if (window != null) {
			// Requests a full-screen, in-screen layout for the dialog window. API 31 and above
			// take their own branch; older versions use the deprecated FLAG_FULLSCREEN.
			if (Build.VERSION.SDK_INT >= 31) {
				window.setFlags(
						WindowInsets.Type.statusBars(),
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			} else {
				//noinspection deprecation
				window.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			}
		}
		return dialog;
	}

	@SuppressLint({"SetJavaScriptEnabled", "DefaultLocale"})
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(layoutInflater, container, savedInstanceState);

		View root = layoutInflater.inflate(R.layout.fragment_web_view, container, false);

		this.url = resolveDocumentUrl(documentType, getLanguageCode());
		this.webView = (WebView) root.findViewById(R.id.webview);
		if (webView != null) {
			// A resolved address always reloads the page. Only when none resolved are the saved
			// address and WebView history restored instead.
			if (url != null) {
				webView.loadUrl(url);
			} else if (savedInstanceState != null){
				this.url = savedInstanceState.getString("url");
				this.webView.restoreState(savedInstanceState);
			}
			webView.setVerticalScrollBarEnabled(false);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// 0x00000000 is fully transparent ARGB, so the dialog background shows through behind
			// the page.
			webView.setBackgroundColor(0x00000000);
			// Needed for evaluateJavascript, which runs the style script in onPageFinished.
			webView.getSettings().setJavaScriptEnabled(true);

			switch (documentType) {
			// The privacy policy keeps link navigation inside the WebView by returning false, and
			// gets no style injection. On a load error the background becomes opaque white. Both
			// overloads of each callback are given for the request-based and older string-based
			// WebView paths.
			case privacyPolicy:
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						return false;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
					}

					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
						LegalDocumentDialogFragment.this.webView.setBackgroundColor(Color.WHITE);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return false;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						LegalDocumentDialogFragment.this.webView.setBackgroundColor(Color.WHITE);
					}

				});
				break;
			// Bundled documents hand every link to CustomTabLauncher and return true, so the
			// WebView stays on the asset page. After each load the style script runs, and its
			// result is only logged.
			default:
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						CustomTabLauncher.launchUrl(getContext(), Uri.parse(String.valueOf(request.getUrl())));
						return true;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						webView.evaluateJavascript(script, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String value) {
								Logger2.log(TAG, "onReceiveValue" + value);
							}
						});
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						CustomTabLauncher.launchUrl(getContext(), Uri.parse(url));
						return true;
					}
				});
				break;
			}
		}

		// All four views are used without null checks, so the layout must contain every one of
		// these ids.
		Button buttonAgree = (Button) root.findViewById(R.id.agreeButton);
		Button buttonDisagree = (Button) root.findViewById(R.id.disagreeButton);
		SymbolButton buttonClose = (SymbolButton) root.findViewById(R.id.closeButton);
		TextView text = (TextView) root.findViewById(R.id.textView);

		switch (documentType) {
		case EULA:
			text.setText(R.string.view_title_eula);
			break;
		case usageNote:
			text.setText(R.string.view_title_usage_note);
			break;
		case OSSLicence:
			// FLAG_SECURE on the window blocks screenshots of the licence text and hides it from
			// non-secure displays.
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			text.setText(R.string.view_title_open_source_software_licence);
			break;
		case privacyPolicy:
			text.setText(R.string.view_title_privacy_policy);
			break;
		default:
			break;
		}

		if (showAgreeButtons) {
			// Close is INVISIBLE and keeps its space, while the agree pair is GONE and is removed
			// from the layout.
			buttonClose.setVisibility(View.INVISIBLE);
			buttonAgree.setVisibility(View.VISIBLE);
			buttonDisagree.setVisibility(View.VISIBLE);
		} else {
			buttonClose.setVisibility(View.VISIBLE);
			buttonAgree.setVisibility(View.GONE);
			buttonDisagree.setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Skipped when the fragment is already detached; otherwise the captured orientation is
		// reapplied before the base dismissal.
		Activity activity = getActivity();
		if (activity != null) {
			activity.setRequestedOrientation(savedOrientation);
		}

		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView history and the resolved address share one bundle; onCreateView reads "url" back
		// only when no address resolves.
		webView.saveState(outState);
		outState.putString("url", url);
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the WebView history again after view state is restored, in addition to the
			// restore path in onCreateView.
			webView.restoreState(savedInstanceState);
		}
	}

	/**
	 * Joins base directory, prefix, language and ".html". For EULA with "ja-JP", it tries
	 * EULA_ja-JP.html; if that is missing, it tries EULA_ja.html, and if that is also missing it
	 * uses EULA_en.html without checking it. A tag of two characters or fewer that has no file is
	 * returned unchanged. The privacy policy skips the lookup entirely.
	 */
	private String resolveDocumentUrl(final DocumentType documentType, @SuppressLint("DefaultLocale") String language) {
		final String filename_prefix = documentType.toString()+"_";
		String url;
		String filename;
		switch (this.documentType) {
		case EULA:
			url = getEulaUrl();
			break;
		case usageNote:
			url = getUsageNoteUrl();
			break;
		case OSSLicence:
			url = getOssUrl();
			break;
		case privacyPolicy:
			return getString(R.string.url_privacy_policy);
		default:
			url = null;
			break;
		}
		filename = filename_prefix + language + ".html";
		/* Fall back to the two-letter language, then to "en", when there is no Html document for the specified language */
		if (!assetExists(documentType, filename) && language.length() > 2) {
			filename = filename_prefix + language.substring(0, 2) + ".html";
			if (!assetExists(documentType, filename)) {
				filename = filename_prefix + "en.html";
			}
		}
		return url + filename;
	}

	/**
	 * Lists the asset directory for the type and looks for an exact file name. An empty directory,
	 * an IOException or the privacy policy type all give false.
	 */
	private boolean assetExists(final DocumentType documentType, String filename) {
		String path = null;
		switch (documentType) {
		case EULA:
			path = "html/EULA";
			break;
		case usageNote:
			path = "html/UsageNote";
			break;
		case OSSLicence:
			path = "html/OSS";
			break;
		case privacyPolicy:
			return false;
		}
		try {
			String[] list = getResources().getAssets().list(path);
			if (list.length > 0) {
				return Arrays.asList(list).contains(filename);
	        }
		} catch (IOException ignore) {
		}
		return false;
	}

	/**
	 * The intent is limited to this app's package, so only receivers inside the app get it; an
	 * attached context is required.
	 */
	private void sendAction(String action) {
		Context context = getContext();
		final Intent eulaIntent = new Intent();
		eulaIntent.setPackage(context.getPackageName());
		eulaIntent.setAction(action);
		context.sendBroadcast(eulaIntent);
	}
}
