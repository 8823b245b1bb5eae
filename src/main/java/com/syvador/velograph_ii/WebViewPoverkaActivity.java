/*
 * Loads the page from the "url" extra and, after each finished load, scrapes it through a timed
 * chain of scripts. After 3 s it clicks a button.btn-primary if one exists, and after 2 s more it
 * probes for a table. It then reads the first table body row with at least nine cells and stores
 * the values under the "POVERKA" shared preferences. Those values include an HTML summary under
 * "valid_result". Simulator builds close the activity at once, and the "serial" extra is only
 * logged.
 */
package com.syvador.velograph_ii;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewPoverkaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish keeps the WebView from being created or loaded.
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            finish();
            return;
        }

        WebView webview = new WebView(this);
        setContentView(webview);

        String serial = getIntent().getStringExtra("serial");
        String url = getIntent().getStringExtra("url");
        Log.i("POVERKA_UI", "WebViewPoverkaActivity onCreate: serial=" + serial + " url=" + url);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        // Runs on every onPageFinished call, so each finished load starts the whole chain again
        // and can overwrite the stored values.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                super.onPageFinished(view, loadedUrl);
                Log.i("POVERKA_UI", "onPageFinished: url=" + loadedUrl);

                // The delays are fixed: content that appears later than these waits is not yet in
                // the DOM the scripts read.
                new Handler().postDelayed(() -> {
                    // Clicks the first button.btn-primary if present and reports 'modal closed' or
                    // 'no modal'. The result is only logged, and the chain continues either way.
                    webview.evaluateJavascript(
                            "(function() {" +
                                    "  let okBtn = document.querySelector('button.btn-primary');" +
                                    "  if (okBtn) { okBtn.click(); return 'modal closed'; }" +
                                    "  return 'no modal';" +
                                    "})()",
                            modalResult -> {
                                Log.i("POVERKA_UI", "modal check result=" + modalResult);

                                new Handler().postDelayed(() -> {

                                    // Diagnostic step only: the row count is logged, and the
                                    // scrape below runs whatever it reports.
                                    webview.evaluateJavascript(
                                            "(function() {" +
                                                    "const table = document.querySelector('table');" +
                                                    "if (!table) return 'no table';" +
                                                    "const rows = table.querySelectorAll('tbody tr');" +
                                                    "return 'rows found: ' + rows.length;" +
                                                    "})()",
                                            tableResult -> {
                                                Log.i("POVERKA_UI", "table probe result=" + tableResult);

                                                // Rows with fewer than nine cells are skipped and
                                                // only the first matching row is returned. Fields
                                                // are joined as date (cell 6), document (cell 8),
                                                // valid-until (cell 7) and serial (cell 5),
                                                // separated by "::".
                                                webview.evaluateJavascript(
                                                        "(function() {" +
                                                                "const rows = document.querySelectorAll('table tbody tr');" +
                                                                "for (let i = 0; i < rows.length; i++) {" +
                                                                "  const tds = rows[i].querySelectorAll('td');" +
                                                                "  if (tds.length >= 9) {" +
                                                                "    const serial = tds[5].innerText.trim();" +
                                                                "    const date = tds[6].innerText.trim();" +
                                                                "    const doc = tds[8].innerText.trim();" +
                                                                "    const validUntil = tds[7].innerText.trim();" +
                                                                "    return date + '::' + doc + '::' + validUntil + '::' + serial;" +
                                                                "  }" +
                                                                "}" +
                                                                "return 'не найдено';" +
                                                                "})()",
                                                        parseRaw -> {
                                                            // evaluateJavascript hands back the value
                                                            // JSON-encoded, so a string result arrives wrapped
                                                            // in double quotes. The replace strips every quote,
                                                            // including any inside the cell text.
                                                            Log.i("POVERKA_UI", "parse result raw=" + parseRaw);
                                                            String cleaned = parseRaw.replace("\"", "");
                                                            // This must match the script's fallback text
                                                            // exactly, or the fallback would be split as if it
                                                            // were data.
                                                            if (!cleaned.equals("не найдено")) {
                                                                // A limit of −1 keeps trailing empty fields, so
                                                                // "a::b::c::" still yields four parts with an empty
                                                                // serial.
                                                                String[] parts = cleaned.split("::", -1);
                                                                String date = parts[0];
                                                                String doc = parts[1];
                                                                String validUntil = parts[2];
                                                                String serialFromSite = parts[3];
                                                                // apply() writes asynchronously. valid_result embeds
                                                                // the raw cell text inside a green font tag for HTML
                                                                // display.
                                                                getSharedPreferences("POVERKA", MODE_PRIVATE).edit()
                                                                        .putString("date", date)
                                                                        .putString("doc", doc)
                                                                        .putString("validUntil", validUntil)
                                                                        .putString("serial", serialFromSite)
                                                                        .putString("valid_result",
                                                                                "<font color='#00ff00'>Дата поверки: " + date +
                                                                                        "<br>Документ: " + doc +
                                                                                        "<br>Действительна до: " + validUntil +
                                                                                        "<br>Заводской номер: " + serialFromSite + "</font>")
                                                                        .apply();
                                                                Log.i("POVERKA_UI", "saved to prefs: date=" + date + " doc=" + doc + " valid=" + validUntil + " serialFromSite=" + serialFromSite);
                                                            } else {
                                                                Log.w("POVERKA_UI", "parse result: nothing found for serial=" + serial);
                                                            }
                                                        }
                                                );
                                            }
                                    );
                                }, 2000);
                            });
                }, 3000);
            }
        });
        webview.loadUrl(url);
    }
}
