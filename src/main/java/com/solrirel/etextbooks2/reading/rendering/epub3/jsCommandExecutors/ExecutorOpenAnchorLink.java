package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import android.app.Activity;
import android.util.Log;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows a link tapped in the page. Books up to EPUB 2.0 treat every link as internal; newer
 * books send links starting with "/" to the book's platform URL.
 */
public class ExecutorOpenAnchorLink extends JsCommandsExecutor{

    private static final String OLD_LINK = "oldLink";
	private static final String LOG_TAG = ExecutorOpenAnchorLink.class.getName();


	@Override
	public Map<String, Object> parse(JSONObject objJSON) throws JSONException {
        Map<String, Object> results = new HashMap<String, Object>(1);

        results.put(OLD_LINK, objJSON.getString(OLD_LINK));

		return results;

	}

	@Override
	public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {

        String strContentURL = (String) properties.get(OLD_LINK);

		//Epub2 and Epub3 style books treat the platform URL differently
		EpubBook book = viewFactory.getBook();

		if(book.getEpubVersion() <= 2.0){
			try {
				//remember the current page number before following the link
                viewFactory.getUrlHandler().setCurrentPageNumber(selectionWebView.getPageNumber());
				viewFactory.getUrlHandler().handleInternalLink((String) properties.get(OLD_LINK));

			} catch (HrefNotFoundException e) {
                // A link with no matching target is only logged; no dialog is shown on this path.
                Log.e(LOG_TAG, e.toString());
			}
		} else{

			try {

                //Platform may be used
				String strPlatformValue = book.getPlatformURL();

				//If strContentURL _starts_ with a "/" we know its just meant to be a path from the base domain.
				//otherwise its a normal link.
				if((strContentURL).startsWith("/")) {

					//Did we get the website from the epub?
                    if (strPlatformValue != null && !strPlatformValue.isEmpty()) {
						// The leading "/" is dropped: platform "P" and link "/a/b" give
						// "P?launchURL=a/b".
						String webURL = createExternalURL(strPlatformValue, strContentURL.substring(1));
						viewFactory.getUrlHandler().handleExternalLink(webURL);
					}
					//If we don't have a web domain then we don't expect this epub to have links in that direction!
                    else {
						showInvalidHrefDialog(viewFactory.getViewFactoryContext());
					}
				} else {
					//if it's an href then handle as standard
					viewFactory.getUrlHandler().handleInternalLink((String) properties.get(OLD_LINK));

				}

			}
			catch (HrefNotFoundException e) {
                Log.e(LOG_TAG, e.toString());
			}
		}
	}

	/**
	 * Needs the view factory's activity for both the message string and the fragment manager.
	 */
	private void showInvalidHrefDialog(Activity activity) {
		AlertDialogFragment alertDialog = AlertDialogFragment.create(activity.getString(R.string.error_link_is_not_active));
		alertDialog.show(activity.getFragmentManager(), AlertDialogFragment.DIALOG_TAG);
	}


	private String createExternalURL(String strPlatformURL, String strContentURL){
		// The content path is appended as is, with no URL encoding.
		return strPlatformURL + "?launchURL=" + strContentURL;
	}
}
