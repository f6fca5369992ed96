/*
 * Renders message text that needs math or table formatting in a locked-down WebView instead of a
 * plain text view. needed() picks the case; add() builds the view, registers it in the activity's
 * richViews list, loads the bundled message page and, once it finishes, passes the text, ink
 * colour, scaled font size and optional presentation object to the page's showMessage function.
 * height() then sizes the view to the page, and membership in richViews is how later callbacks
 * know the view is still live.
 */
package ir.renrovel.app;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.json.JSONObject;

final class RichContent {
  static boolean needed(String t){
    // Example: "\\(a\\)" matches via the "\\(" check; a table needs a newline, an optional pipe,
    // an optional colon, at least three dashes, and a pipe somewhere later, such as "\n| --- |".
    return t.contains("$$")||t.contains("\\(")||t.contains("\\[")||
      t.matches("(?s).*\\n\\s*\\|?\\s*:?-{3,}.*\\|.*");
  }
  static void add(MainActivity a,LinearLayout c,String t) { add(a,c,t,null); }
  static void add(MainActivity a,LinearLayout c,String t,JSONObject message){
    WebView w=new WebView(a);
    a.richViews.add(w);
    w.setBackgroundColor(Color.TRANSPARENT);
    w.setVerticalScrollBarEnabled(false);
    WebSettings s=w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setDomStorageEnabled(false);
    s.setBlockNetworkLoads(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportZoom(false);
    // Returning null lets the WebView load the request normally, which only happens for message
    // assets without ".." and the one font; everything else gets an empty response.
    w.setWebViewClient(new WebViewClient(){ public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest q){
      String u=q.getUrl().toString();
      if((u.startsWith("file:///android_asset/message/")&&!u.contains(".."))||
         u.equals("file:///android_asset/vazirmatn.ttf")) return null;
      return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
    } 
    // Returning true cancels every navigation; only a tapped main-frame public link is opened
    // externally, checked against the message's sources when a message exists, otherwise refused
    // if live.
    @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest q){
      if(q.isForMainFrame()&&q.hasGesture()&&AnswerMedia.publicLink(q.getUrl().toString())&&
        (message==null ? !AnswerMedia.live(q.getUrl().toString()) : AnswerMedia.sourceAllowed(message,q.getUrl().toString()))){
        a.external(q.getUrl().toString());
      }
      return true;
    }
    @Override public void onPageFinished(WebView v,String url){
      // Keeps the low 24 bits only, e.g. 0xff202124 becomes "#202124".
      String color=String.format(Locale.ROOT,"#%06x",a.ink&0xffffff);
      v.evaluateJavascript("showMessage("+JSONObject.quote(t)+","+JSONObject.quote(color)+","+
        (15f*a.getResources().getConfiguration().fontScale)+","+
        (message!=null&&message.optJSONObject("presentation")!=null?message.optJSONObject("presentation").toString():"null")+")",x -> {
        height(a,w);
        // Measure again later in case the page height changes after the first measurement.
        a.app.main.postDelayed(() -> height(a,w),250);
        a.app.main.postDelayed(() -> height(a,w),700);
      });
    }     @Override public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){
      // Removing the view from richViews before destroying it makes pending height callbacks
      // return early; plain text replaces it.
      c.removeView(v);a.richViews.remove(v);v.destroy();a.add(c,a.text(t,15,a.ink));return true;
    }
    });
    // A starting height of 120 dp that height() replaces once measured.
    c.addView(w,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,a.dp(120)));
    w.loadUrl("file:///android_asset/message/index.html");
  }
  static void height(MainActivity a,WebView w){
    // Checked again inside the callback because the script result arrives later, possibly after
    // removal.
    if(!a.richViews.contains(w)||a.isDestroyed()) return;
    w.evaluateJavascript("document.body.scrollHeight",v->{
      if(!a.richViews.contains(w)) return;
      try{
        float scrollHeight=Float.parseFloat(v);
        // Clamps to 30..20000 before converting to dp, e.g. 12.5 gives 30 dp; a non-numeric result
        // throws and is ignored.
        int h=a.dp(Math.min(20000f,Math.max(30f,scrollHeight)));
        if(w.getLayoutParams().height==h)return;
        // Read before the resize so the chat is scrolled back to the newest item only if it was
        // following; the posted check repeats this in case the scroll view was replaced.
        boolean pinned=a.followLatest;
        w.getLayoutParams().height=h;
        w.requestLayout();
        if(pinned&&a.chatScroll instanceof LatestScroll){LatestScroll s=a.chatScroll;s.post(()->{if(a.chatScroll==s&&a.followLatest)s.latest();});}
      }catch(Exception ignored){}
    });
  }
}
