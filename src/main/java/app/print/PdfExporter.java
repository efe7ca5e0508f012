/*
 * Turns a note's formatted description into HTML and sends it to the Android print framework under
 * a job name ending in .pdf. exportToPdf checks the platform level and a permission, converts the
 * Spanned text, and hands the result to renderHtmlToPdf. renderHtmlToPdf loads the HTML into an
 * off-screen WebView. Only when that page finishes loading does printView create the print job
 * from the WebView's adapter.
 */
package app.print;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Html;
import android.text.Spanned;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.PermissionHelper;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;

public class PdfExporter {

    /**
     * Holds the loading WebView from the start of the load until its page finishes, keeping it
     * reachable until the print job is created. onPageFinished then clears it.
     */
    public WebView webView;

    /**
     * Starts a print job named fileName with default print attributes. Any failure here, including
     * a missing print service, is reported through Utility.handleException.
     */
    private void printView(Context context, WebView webView, String fileName) {
        try {
            PrintAttributes printAttr = new PrintAttributes.Builder().build();
            ((PrintManager) context.getSystemService(Context.PRINT_SERVICE))
                    .print(fileName, webView.createPrintDocumentAdapter(fileName), printAttr);
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    private void renderHtmlToPdf(Context context, String htmlDoc, String fileName) {
        try {
            final WebView oWebView = new WebView(context);
            oWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load any navigation itself instead of
                    // handing it to another app.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        // Printing starts here, after the content has loaded, rather than right
                        // after loadDataWithBaseURL.
                        printView(context, view, fileName);
                        webView = null;
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                }
            });
            // Both the base URL and the history URL are null, and the HTML is passed inline as
            // UTF-8.
            oWebView.loadDataWithBaseURL(null, htmlDoc, "text/HTML", "UTF-8", null);
            // The assignment runs before loading completes, because onPageFinished is delivered
            // later.
            webView = oWebView;
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }

    public void exportToPdf(AppCompatActivity context, Context baseContext, TaskNotesDatabase.Note note, Spanned noteDesc) {
        try {
            // Android 7.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Either failed check shows a long toast using baseContext and creates no print
                // job.
                if (PermissionHelper.hasPermission(context, 70)) {
                    try {
                        // The job name is Utility.makeSafeFileName(note) with .pdf appended.
                        String fileName = Utility.makeSafeFileName(note) + ".pdf";
                        // Html.toHtml with a flags argument needs API 24, which the version check
                        // above guarantees.
                        String noteHtml = Html.toHtml(noteDesc, Html.FROM_HTML_MODE_LEGACY);
                        renderHtmlToPdf(context, noteHtml, fileName);
                    } catch (Exception ex) {
                        Utility.handleException(ex);
                    }
                } else {
                    Toast.makeText(baseContext, baseContext.getString(R.string.msgStoragePermissionRequired), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(baseContext, baseContext.getString(R.string.msgPdfReqdStorageAPI), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}
