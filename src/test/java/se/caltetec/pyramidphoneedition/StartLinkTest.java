/*
 * Opens the app through VIEW links and checks what the page learns. A link that launches the app
 * is kept as start arguments holding its path, fragment and query parameters. A link arriving
 * later is pushed into the page as a runStartUrl call with the same three parts. An intent with a
 * RESTART extra only reloads the start URL and runs no new script. A launch link survives
 * recreation.
 */
package se.caltetec.pyramidphoneedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class StartLinkTest extends AppTestSupport {
    @Test
    public void linksReachThePageAndARestartOnlyReloads() throws Exception {
        start("https://host.example/portal/",
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://host.example/app/order?customer=K7&type=S#details")));
        JSONObject arguments = new JSONObject((String) main.new NativeInterface().getStartArguments());
        assertEquals("/app/order", arguments.getString("path"));
        assertEquals("details", arguments.getString("fragment"));
        assertEquals("K7", arguments.getJSONObject("arguments").getString("customer"));
        assertEquals("S", arguments.getJSONObject("arguments").getString("type"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host.example/app/invoice?customer=K9&type=F#top")));
        String script = lastScript();
        String call = script.substring(script.indexOf("Pyramid.NativeApp.runStartUrl("));
        // The path is JSON-escaped, so its slashes appear as \/. The query follows as an object
        // and the fragment as the last argument.
        assertTrue(script, call.startsWith("Pyramid.NativeApp.runStartUrl(\"\\/app\\/invoice\",{") && call.contains("},\"top\");"));
        // Cuts out the query object from its opening brace through the brace just before the
        // fragment.
        JSONObject query = new JSONObject(call.substring(call.indexOf('{'), call.indexOf("},\"top\");") + 1));
        assertEquals(2, query.length());
        assertEquals("K9", query.getString("customer"));
        assertEquals("F", query.getString("type"));

        // Loading about:blank first makes the restart's reload of the start URL show as the last
        // load.
        main.webView.loadUrl("about:blank");
        controller.newIntent(new Intent().putExtra("RESTART", "RESTART"));
        assertEquals(script, lastScript());
        assertEquals("https://host.example/portal/", web(main.webView).getLastLoadedUrl());
    }

    @Test
    public void linksAfterARecreationReachThePage() throws Exception {
        start("https://host.example/portal/", new Intent(Intent.ACTION_VIEW, Uri.parse("https://host.example/app/start")));
        recreate();
        assertEquals("/app/start", new JSONObject((String) main.new NativeInterface().getStartArguments()).getString("path"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host.example/app/order#details")));
        assertTrue(lastScript(), lastScript().contains("Pyramid.NativeApp.runStartUrl(\"\\/app\\/order\",{},\"details\");"));
    }

    @Test
    public void withoutALinkTheStartArgumentsAreEmpty() throws Exception {
        start("https://host.example/portal/");
        assertEquals("{}", main.new NativeInterface().getStartArguments());
    }
}
