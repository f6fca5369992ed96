/*
 * Runs user-entered JavaScript in a throwaway WebView and shows its printed output. Each run
 * destroys the previous WebView and increments a shared generation counter. Polls carrying an
 * older token then stop, so late results never overwrite newer output. The page starts the code in
 * a blob Worker with a replaced console and a 3-second timeout, and writes the outcome to
 * window.result. poll reads that value back every 100 ms until it appears or the attempts run out.
 * Closing the panel also increments the generation and destroys the WebView.
 */
package ir.renrovel.app;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Opens the runner prefilled with a sample line, whose expected output is "4".
 */
final class CodeRunner{	static void open(MainActivity a){if(!AccessUi.require(a,"code"))return;open(a,"console.log(2 + 2);");}

	/**
	 * The one-element arrays let the click and dismiss lambdas share and replace the current
	 * WebView and generation. Code over 20000 characters is rejected before any WebView is built.
	 * Every resource request gets an empty text response, navigation is refused and network loads
	 * are blocked. Each '<' in the quoted code is escaped so the code text cannot end the script
	 * element. Inside the worker, logging stops once about 20000 characters are collected, and
	 * each result is cut to 20000. If the code logs nothing and returns undefined, the output is
	 * "Done". If the render process dies, the WebView is dropped and the button re-enabled.
	 */
	static void open(MainActivity a,String initialCode){if(!AccessUi.require(a,"code"))return;LinearLayout panel=WorkspaceUi.panel(a,"اجرای JavaScript",false);a.add(panel,a.text("اجرای محلی با محدودیت ۳ ثانیه؛ بدون دسترسی به شبکه، فایل یا حساب.",12,a.muted));EditText editor=a.field("JavaScript",false);editor.setTextDirection(View.TEXT_DIRECTION_LTR);editor.setSingleLine(false);editor.setMinLines(6);editor.setMaxLines(12);editor.setText(initialCode);a.add(panel,editor);TextView output=a.text("",13,a.ink);output.setTextDirection(View.TEXT_DIRECTION_LTR);output.setTextIsSelectable(true);WebView[] runnerRef={null};int[] generation={0};TextView run=a.button("اجرا",true,()->{});a.add(panel,run);a.add(panel,output);run.setOnClickListener(ignored->{if(editor.getText().length()>20000){a.toast("کد را کوتاه‌تر کنید.");return;}generation[0]++;int token=generation[0];if(runnerRef[0]!=null){runnerRef[0].destroy();runnerRef[0]=null;}output.setText("در حال اجرا…");run.setEnabled(false);WebView web=new WebView(a);runnerRef[0] =web;android.webkit.WebSettings settings=web.getSettings();settings.setJavaScriptEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setDomStorageEnabled(false);settings.setBlockNetworkLoads(true);settings.setBlockNetworkImage(true);settings.setJavaScriptCanOpenWindowsAutomatically(false);settings.setSupportMultipleWindows(false);web.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));}@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}@Override public void onPageFinished(WebView view,String url){poll(a,web,output,run,generation,token,0);}@Override public boolean onRenderProcessGone(WebView view,android.webkit.RenderProcessGoneDetail detail){output.setText("اجرای کد متوقف شد.");run.setEnabled(true);view.destroy();runnerRef[0]=null;return true;}});String html="<!doctype html><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline' 'unsafe-eval' blob:; worker-src blob:; connect-src 'none';\"><script>window.result=null;const url=URL.createObjectURL(new Blob([" + JSONObject.quote("onmessage=e=>{let lines=[],size=0;const console={log:(...a)=>{if(size>20000)return;const t=a.map(x=>typeof x==='string'?x:JSON.stringify(x)).join(' ').slice(0,20000);lines.push(t);size+=t.length},error:(...a)=>console.log(...a)};try{const v=Function('console',e.data)(console);if(v!==undefined)console.log(v);postMessage(lines.join('\\n').slice(0,20000)||'Done')}catch(e){postMessage(String(e).slice(0,20000))}}") + "],{type:'application/javascript'}));const worker=new Worker(url);let finished=false;const done=x=>{if(finished)return;finished=true;worker.terminate();URL.revokeObjectURL(url);window.result=String(x).slice(0,20000)};worker.onmessage=e=>done(e.data);worker.onerror=e=>done(e.message||'Execution failed');worker.postMessage(" + JSONObject.quote(editor.getText().toString()).replace("<","\\u003c") + ");setTimeout(()=>done('Execution stopped: time limit exceeded.'),3000);</script>";web.loadDataWithBaseURL(null,html,"text/html","UTF-8",null);});a.activePanel.setOnDismissListener(dialog->{generation[0]++;if(runnerRef[0]!=null){runnerRef[0].stopLoading();runnerRef[0].destroy();runnerRef[0]=null;}});}

	/**
	 * Attempts 0 through 50 each wait 100 ms, so the watchdog ends a run after about five seconds,
	 * beyond the page's own 3-second timeout. evaluateJavascript returns JSON text, so a result of
	 * 4 arrives as "\"4\"" and JSONTokener turns it back into 4. The raw text is shown if parsing
	 * fails. The token is checked again in the callback because a new run may start while
	 * evaluation is pending.
	 */
	static void poll(MainActivity a,WebView web,TextView output,TextView run,int[] generation,int token,int attempt){if(token!=generation[0]||a.isDestroyed())return;if(attempt>50){output.setText("اجرای کد به پایان زمان مجاز رسید.");run.setEnabled(true);web.stopLoading();return;}web.evaluateJavascript("window.result",value->{if(token!=generation[0])return;if(value==null||value.equals("null"))a.app.main.postDelayed(()->poll(a,web,output,run,generation,token,attempt+1),100);else{try{output.setText(String.valueOf(new JSONTokener(value).nextValue()));}catch(Exception ignored){output.setText(value);}run.setEnabled(true);}});}}
