/*
 * Intercepts every URL navigation in a reader page's WebView and turns it into an app action. URLs
 * with the command prefix are split into a command name and a JSON payload by the nested JsCommand
 * parser. The executor that JsCommandsFactory returns for that name then runs against the owning
 * factory and page. Internal links go to the LinkHandler after the page number is recorded,
 * external links also go to the LinkHandler, and scale changes are forwarded to the page view.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3;

import android.util.Log;
import android.webkit.WebView;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.exceptions.JsCommandException;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.reading.rendering.LinkHandler;
import com.solrirel.etextbooks2.reading.rendering.epub2.Epub2ReaderCallbackClient;
import com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors.JsCommandsExecutor;
import com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors.JsCommandsFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.util.Extensions;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPageCallbackClient extends Epub2ReaderCallbackClient {

    /**
     * Prefix that page script uses to send commands instead of navigating; it is stripped before
     * the rest of the URL is parsed.
     */
    private static final String HMH_COMMAND_URL = "hmhetb://";
    private static final String LOG_TAG = WebPageCallbackClient.class.getSimpleName();

    private final WebPageViewFactory factory;
    private final LinkHandler urlHandler;
    private final SelectionWebView page;
    private final UrlProcessor urlProcessor;

    public WebPageCallbackClient(WebPageViewFactory factory, SelectionWebView page,
            UrlProcessor urlProcessor, LinkHandler urlHandler, EpubBook book) {
        super(book, LOG_TAG);
        this.urlProcessor = urlProcessor;
        this.urlHandler = urlHandler;
        this.page = page;
        this.factory = factory;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView,
            String url) {
        try {
            Log.d(WebPageViewFactory.class.getSimpleName(),
                    String.format("JS return URL: %s", url));
            // The command prefix is checked before any link classification, so a command URL is
            // never treated as a link.
            if (url.startsWith(HMH_COMMAND_URL)) {
                JsCommand jsCommand = JsCommand.parseCommand(url.substring(HMH_COMMAND_URL.length()));
                JSONObject jsonObject = jsCommand.getJsonObject();
                JsCommandsExecutor jsCommandsExecutor = JsCommandsFactory.getFactory(jsCommand.getCommandName());
                // Unknown command names give no executor, and the command is silently ignored.
                if (jsCommandsExecutor != null) {
                    jsCommandsExecutor.executeCommand(factory, page, jsCommandsExecutor.parse(jsonObject));
                }
            } else if (urlProcessor.isInternalLink(url)) {
                // set current page for internal link
                try {
                    // The page number is recorded before the link is handled, so the handler sees
                    // this page as the current one when it follows the link.
                    urlHandler.setCurrentPageNumber(page.getPageNumber());
                    urlHandler.handleInternalLink(url);
                } catch (HrefNotFoundException e) {
                    // A link whose target is not in the book shows an error dialog instead of
                    // propagating the exception.
                    showInvalidHrefDialog();
                }
            } else if (urlProcessor.isExternalLink(url)) {
                urlHandler.handleExternalLink(url);
            }

        } catch (JsCommandException e) {
            // Thrown when the command body has no "/" separator; the URL is only logged.
            Log.e(LOG_TAG, String.format("Can't parse URL: %s", url));
        } catch (JSONException exc) {
            Log.e(LOG_TAG, String.format("%s when parsing URL: %s", exc.getMessage(), url));
        }
        // Returning true stops the WebView from loading the URL itself, including URLs that match
        // none of the branches above, which are dropped.
        return true;
    }

    /**
     * Builds the error dialog from the factory's context, which also supplies the fragment manager
     * used to show it.
     */
    private void showInvalidHrefDialog() {
        AlertDialogFragment alertDialog = AlertDialogFragment.create(
                factory.getContext().getString(R.string.error_link_is_not_active));
        alertDialog.show(factory.getContext().getFragmentManager(), AlertDialogFragment.DIALOG_TAG);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        // The page view is told the old and new scale and then redrawn.
        page.onScaleChanged(oldScale, newScale);
        page.invalidate();
    }

    /**
     * Holds one parsed command: the name before the first "/" and the decoded JSON after it.
     */
    private static class JsCommand {

        private String commandName;

        private JSONObject jsonObject;

        private JsCommand(String commandName, JSONObject jsonObject) {
            this.commandName = commandName;
            this.jsonObject = jsonObject;
        }

        public static JsCommand parseCommand(String commandBody) throws JsCommandException, JSONException {

            // Splits at the first "/" only, so the payload may contain further slashes; for
            // example "go/{"a":"b/c"}" gives the name "go".
            int indexOfCommandSeparator = commandBody.indexOf("/");
            if (indexOfCommandSeparator < 0) {
                throw new JsCommandException();
            }

            String commandName = commandBody.substring(0, indexOfCommandSeparator);
            // The payload passes through Extensions.decode before JSON parsing.
            String commandJson = Extensions.decode(commandBody.substring(indexOfCommandSeparator + 1));

            // A payload that is not valid JSON throws JSONException, which the caller catches and
            // logs.
            JSONObject jsonObject = new JSONObject(commandJson);

            return new JsCommand(commandName, jsonObject);
        }

        public String getCommandName() {
            return commandName;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }
    }
}
