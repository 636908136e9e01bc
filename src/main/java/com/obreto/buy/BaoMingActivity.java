/*
 * Runs a sign-up form for the product whose id and title arrive in the intent extras. The user
 * asks the server for an SMS code, which starts a countdown on the code button and stores the code
 * from the reply in mCode. Typing a matching 4-character code marks it verified. Submitting posts
 * the form through notifyServer. A successful reply shows okView and sets baoMingOK, after which
 * the submit button or a tap on the root closes the screen. Network replies arrive on OkHttp's
 * thread, so each reply handler moves UI changes onto the main thread.
 */
package com.obreto.buy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obreto.buy.service.ActionService;
import com.obreto.buy.util.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.ya.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaoMingActivity extends AppCompatActivity {
  public static final String EXTRA_ID = "extra_id";
  public static final String EXTRA_TITLE = "extra_title";
  private static final Logger log = LoggerFactory.getLogger(BaoMingActivity.class);

  private EditText nameEdit, telEdit, addrEdit , codeEdit;
  private Button buttonGetCode, buttonSubmit;
  private String mId = null;

  /**
   * Gates the code button. It is false from a send until the countdown ends or the send fails.
   */
  private boolean canGetCode = true;
  /**
   * Seconds left on the countdown. The special values 0 (stopped) and -1 (verified) steer
   * countdownRunnable.
   */
  int mCount = 60;
  /**
   * Once true, both the submit button and a tap on the root view close the screen instead of
   * submitting again.
   */
  boolean baoMingOK = false;

  Handler countdownHandler = new Handler();
  // 验证码倒计时；mCount < 0 表示验证已通过
  Runnable countdownRunnable = new Runnable() {
    @Override
    public void run() {
      if (mCount < 0) {
        canGetCode = true;
        buttonGetCode.setText("验证通过");
        buttonGetCode.setEnabled(false);
        buttonSubmit.setSelected(true);
      }
      else if (mCount == 0) {
        canGetCode = true;
        buttonGetCode.setText("重新获取验证码");
      }
      else {
        // Each tick pre-decrements and reschedules itself. Starting from 60 the button reads 59秒
        // down to 0秒, and the following tick sees 0 and re-enables requests, so a full cycle takes
        // 61 ticks.
        buttonGetCode.setText((--mCount) + "秒");
        countdownHandler.postDelayed(countdownRunnable, 1000L);
      }
    }
  };

  /**
   * The code the server returned for the last sendSms request. It is written on the network thread
   * and stays null until a successful reply.
   */
  private String mCode = null;

  // 启动验证码倒计时
  private void startCountdown() {
    // Nothing is scheduled while a countdown is already running, so repeated clicks can't stack
    // ticks. getSmsCode relies on this check happening before it clears canGetCode.
    if (canGetCode) {
      mCount = 60; // 秒
      countdownHandler.postDelayed(countdownRunnable, 1000L);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_baoming);

    Intent intent = getIntent();
    mId = intent.getStringExtra(EXTRA_ID);

    String title = intent.getStringExtra(EXTRA_TITLE);
    TextView titleView = (TextView) findViewById(R.id.title);
    titleView.setText(title);
    Utils.applyFont(this, titleView);

    View back = findViewById(R.id.my_back);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaoMingActivity.this.finish();
      }
    });

    nameEdit = (EditText) findViewById(R.id.nameEdit);
    telEdit = (EditText) findViewById(R.id.telEdit);
    codeEdit = (EditText) findViewById(R.id.codeEdit);
    addrEdit = (EditText) findViewById(R.id.addrEdit);
    okView = findViewById(R.id.baoming_ok);

    codeEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int cnt) {
        // Running the countdown step directly with mCount at -1 shows the verified state at once.
        // A tick that is still pending later repeats the same verified state.
        if(s.length()==4 && s.toString().equals(mCode)){
          mCount = -1;
          countdownRunnable.run();
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    buttonGetCode = (Button) findViewById(R.id.buttonGetCode);
    buttonGetCode.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(canGetCode)
          BaoMingActivity.this.getSmsCode();
      }
    });
    buttonSubmit = (Button)findViewById(R.id.button);
    buttonSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(baoMingOK)
          BaoMingActivity.this.finish();
        else
          BaoMingActivity.this.submit();
      }
    });

    View rootView = findViewById(R.id.baoming_root);
    rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(baoMingOK)
          BaoMingActivity.this.finish();
      }
    });
  }

  private View okView;

  @Override
  protected void onDestroy() {
    // Removing the pending tick stops the runnable from touching views after the activity is gone.
    countdownHandler.removeCallbacks(countdownRunnable);
    super.onDestroy();
  }

  private void submit(){
    String phone = telEdit.getText().toString().trim();
    if (phone.length() == 0) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(BaoMingActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
        }
      });
      return;
    }
    String code = codeEdit.getText().toString().trim();
    // Besides a blank code, this rejects any code that differs from the stored mCode, including
    // every code typed while mCode is still null.
    if (code.length() == 0 || !code.equals(mCode)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(BaoMingActivity.this, "请输入手机正确的短信验证码", Toast.LENGTH_SHORT).show();
        }
      });
      return;
    }

    // With mCount at 0, the next pending countdown tick, if any, stops and shows the retry text
    // instead of counting down further.
    mCount = 0;
    Map<String, Object> json = new HashMap<>(5);
    json.put("actCode", "saveApplyInfo");
    json.put("name", nameEdit.getText().toString().trim());
    json.put("phone", phone);
    json.put("addr", addrEdit.getText().toString().trim());
    json.put("productid", mId);
    // The server checks the code against the one it sent to this phone.
    json.put("code", code);
    notifyServer(json, new ActionService.OnNotifyResult() {
      @Override
      public void onResult(final String result) {
        if(result != null){
          String err = null;
          try {
            // The reply is expected to be a JSON object with a boolean "ok" and an optional "msg".
            // A missing "ok" or a non-object reply throws, and the catch turns it into an error
            // message.
            final JsonStreamParser parser = new JsonStreamParser(result);
            if(parser.hasNext()) {
              JsonObject el = (JsonObject)parser.next();
              boolean ok = el.get("ok").getAsBoolean();
              if(!ok){
                JsonElement e = el.get("msg");
                if (e != null)
                  err = e.getAsString();
                else
                  err = "错误";
              }
            }
            else
              err = "错误!";
          }
          catch (Exception e) {
            log.warn(e.toString(), e);
            err = "错误:" + e.getMessage();
          }
          final String finalErr = err;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // A null error means the server accepted the sign-up. The countdown is cancelled and
              // the success view is shown.
              if (finalErr == null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                okView.setVisibility(View.VISIBLE);
                baoMingOK = true;
              } else {
                Toast.makeText(BaoMingActivity.this, finalErr, Toast.LENGTH_SHORT).show();
              }
            }
          });
        }
        else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(BaoMingActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
    });
  }

  private void getSmsCode() {
      String phone = telEdit.getText().toString().trim();
      if (phone.length() == 0) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(BaoMingActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
          }
        });
        return;
      }
      // This must run before canGetCode is cleared, because startCountdown only schedules a tick
      // while canGetCode is true.
      startCountdown();
      canGetCode = false;
      Map<String, Object> post = new HashMap<>(2);
      post.put("actCode", "sendSms");
      post.put("phone", phone);

      notifyServer(post, new ActionService.OnNotifyResult() {
        @Override
        public void onResult(final String result) {
          if(result != null){
            String err = null;
            try {
              final JsonStreamParser parser = new JsonStreamParser(result);
              if(parser.hasNext()) {
                JsonObject el = (JsonObject)parser.next();
                boolean ok = el.get("ok").getAsBoolean();
                if(ok) {
                  // On success the code is read from "ext.code". It is only used to check input
                  // locally, in the text watcher and in submit.
                  el = (JsonObject) el.get("ext");
                  mCode = el.get("code").getAsString();
                }
                else {
                  JsonElement e = el.get("msg");
                  if (e != null)
                    err = e.getAsString();
                  else
                    err = "错误";

                }
              }
              else
                err = "错误!";
            }
            catch (Exception e) {
              log.warn(e.toString(), e);
              err = "错误:" + e.getMessage();
            }
            final String finalErr = err;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // On an error the countdown is cancelled and requests are re-enabled so the user
                // can retry at once. On success the countdown keeps running.
                if (finalErr != null) {
                  countdownHandler.removeCallbacks(countdownRunnable);
                  canGetCode = true;
                  buttonGetCode.setText("重新获取验证码");
                  Toast.makeText(BaoMingActivity.this, finalErr, Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
          else {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                countdownHandler.removeCallbacks(countdownRunnable);
                canGetCode = true;
                buttonGetCode.setText("重新获取验证码");
                Toast.makeText(BaoMingActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
              }
            });
          }
        }
      });
  }

  /**
   * Posts the map as an HTML form and hands the response body to cb. It passes null on network
   * failure, a non-success status or an exception while building the request. A null cb is allowed
   * and silently skipped.
   */
  static void notifyServer(Map<String, Object> param, final ActionService.OnNotifyResult cb) {
    log.warn(param.toString());
    try {
      FormEncodingBuilder fb = new FormEncodingBuilder();
      for (String k : param.keySet()) {
        Object v = param.get(k);
        // A null value becomes an empty field, and a List becomes one field per element under the
        // same key. For example, {a=[1,null]} posts a=1&a=.
        if (v == null) {
          fb.add(k, "");
          continue;
        }
        if (v instanceof List) {
          for (Object x : (List) v)
            fb.add(k, x == null ? "" : x.toString());
        } else
          fb.add(k, v.toString());
      }
      // The endpoint can be overridden with the buy.baoming.url system property. Otherwise the
      // built-in address is used.
      Request request = new Request.Builder()
          .url(System.getProperty("buy.baoming.url", "http://www.buyapp.example/app/apiSvc/AjaxActionSvc"))
          .header("X-Requested-With", "XMLHttpRequest")
          .post(fb.build())
          .build();
      HttpUtils.httpClient().newCall(request).enqueue(new com.squareup.okhttp.Callback() {
        @Override
        public void onFailure(Request request, IOException e) {
          log.warn("notify err:" + e.toString(), e);
          if (cb != null)
            cb.onResult(null);
        }

        @Override
        public void onResponse(Response response) throws IOException {
          if (response.isSuccessful()) {
            ResponseBody body = response.body();
            // The body is read fully as a string and closed before the callback runs, so cb
            // receives plain text.
            String s = body.string();
            body.close();
            log.warn("post {} result:\n{}", response.request().httpUrl(), s);
            if (cb != null)
              cb.onResult(s);
          } else {
            log.warn("err status:" + response.code());
            // The body is closed on error statuses too, so the connection is released even though
            // its content is ignored.
            response.body().close();
            if (cb != null)
              cb.onResult(null);
          }
        }
      });
    } catch (Exception e) {
      // This path calls cb on the caller's thread rather than the network thread. The callers post
      // their UI work with runOnUiThread either way.
      log.warn("Exception! " + e.toString(), e);
      if(cb != null)
        cb.onResult(null);
    }
  }
}
