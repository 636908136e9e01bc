/*
 * Hosts the app's four-tab main screen. Navigation runs through the Flow library inside a Mortar
 * activity scope. The bottom indicator and the back key both move Flow between the fixed tab
 * instances in tabs. Each traversal is forwarded to the container view, and after a back-key
 * traversal the indicator is moved to match the tab on top. onCreate also sets up the HTTP cache,
 * configuration, sharing, login and the update check, and shows a splash image until the splash
 * reply has arrived and three seconds have passed, or until the intro screen opens.
 */
package com.obreto.buy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obreto.buy.adapter.BottonAdapter;
import com.obreto.buy.config.Config;
import com.obreto.buy.config.GsonParceler;
import com.obreto.buy.ctrl.MainTab1Ctrl;
import com.obreto.buy.ctrl.MainTab2Ctrl;
import com.obreto.buy.ctrl.MainTab3Ctrl;
import com.obreto.buy.ctrl.MainTab4Ctrl;
import com.obreto.buy.service.MainService;
import com.obreto.buy.service.SplashService;
import com.obreto.buy.service.UserService;
import com.obreto.buy.util.ShareSDKUtil;
import com.obreto.buy.view.HandlesBack;
import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.google.gson.Gson;
import com.shizhefei.view.indicator.Indicator;
import com.ya.utils.HttpUtils;

import flow.Flow;
import flow.FlowDelegate;
import flow.History;
import flow.path.PathContainerView;

import java.io.File;
import java.util.List;

import mortar.MortarScope;
import mortar.bundler.BundleServiceRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as Flow's dispatcher, so every history change passes through dispatch below.
 */
public class MainActivity extends AppCompatActivity implements Flow.Dispatcher {
    private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

    private FlowDelegate flowDelegate;
    /**
     * The same object as container, seen through HandlesBack. The back key and the home item ask
     * it first.
     */
    private HandlesBack containerAsHandlesBack;
    private Indicator indicator_bottom;
    private ImageView splashView;

    /**
     * Static, so it is shared by every instance. onDestroy sets it and onCreate clears it, and the
     * delayed kill in onDestroy only goes ahead if no new instance was created in the meantime.
     */
    private static boolean destorying=false;

    /**
     * True from a back press until the next traversal completes. Only traversals that finish while
     * it is set move the bottom indicator.
     */
    private boolean onBackeyTaping = false;

    /**
     * Fixed tab keys, one per indicator position. Flow history holds these very instances and
     * dispatch matches the top by identity, so they must not be replaced. Index 0 is the starting
     * history.
     */
    private Object[] tabs = new Object[]{new MainTab1Ctrl(), new MainTab2Ctrl(),new MainTab3Ctrl(), new MainTab4Ctrl()};
    @Override
    public void dispatch(@NonNull Flow.Traversal traversal, @NonNull final Flow.TraversalCallback callback) {
        // The container performs the view change, and the steps below run only once it reports
        // completion.
        container.dispatch(traversal, new Flow.TraversalCallback() {
            @Override public void onTraversalCompleted() {
                // The menu is rebuilt for the new screen before Flow is told that the traversal
                // finished.
                invalidateOptionsMenu();
                callback.onTraversalCompleted();

                // Picking a tab on the indicator drives Flow forward, but a back key pops history
                // without the indicator knowing. The indicator is therefore moved here to the tab
                // now on top. For example, if the top after going back is tabs[1], item 1 is
                // selected.
                if(onBackeyTaping){
                    Flow flow = Flow.get(MainActivity.this);
                    if(flow!=null){
                        History history = flow.getHistory();
                        if(history !=null){
                            Object top = history.top();
                            // A top that is none of the tab instances leaves the indicator
                            // unchanged.
                            for(int i=0;i<tabs.length;i++){
                                if(tabs[i] == top){
                                    indicator_bottom.setCurrentItem(i);
                                    break;
                                }
                            }
                        }
                    }
                    onBackeyTaping = false;
                }
            }
        });
    }

    /**
     * Created along with the activity on the UI thread, so runnables posted to it run on the UI
     * thread, even when posted from other threads.
     */
    Handler mHideHandler = new Handler();
    /**
     * Detaches the splash image from its FrameLayout parent.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            ((FrameLayout)splashView.getParent()).removeView(splashView);
        }
    };
    /**
     * Cancels any pending removal before posting a new one, so the splash is removed only once. A
     * second run would find the view with no parent.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the flag that a finishing earlier instance may have set, which cancels that
        // instance's pending process kill.
        destorying = false;

        // The HTTP cache lives in the http folder under the app cache directory. onStop flushes
        // it.
        HttpUtils.initCache(new File(this.getCacheDir(), "http"), 10);

        Config.init(this);

        ShareSDKUtil.init(this);

        log.debug("onCreate,savedInstanceState={}", savedInstanceState);

        // Both calls start on every creation, and updateDataVersion runs again in onStart.
        MainService.updateDataVersion();
        UserService.doEnsureLogined(null);

        GsonParceler parceler = new GsonParceler(new Gson());
        // Non-null when the activity is recreated after a configuration change. It carries the
        // Flow state returned by onRetainCustomNonConfigurationInstance.
        FlowDelegate.NonConfigurationInstance nonConfig =
                (FlowDelegate.NonConfigurationInstance) getLastCustomNonConfigurationInstance();
        MortarScope parentScope = MortarScope.getScope(getApplication());

        // The scope name joins the local class name and the task id, for example
        // MainActivity-task-12. A recreated activity in the same task therefore finds and reuses
        // the existing scope instead of building a new one.
        String name = getLocalClassName() + "-task-" + getTaskId();
        this.activityScope = parentScope.findChild(name);
        if (this.activityScope == null) {
            this.activityScope = parentScope.buildChild().withService(BundleServiceRunner.SERVICE_NAME, new BundleServiceRunner()).build(name);
        }

        // The bundle service is restored from saved state before any view is inflated.
        BundleServiceRunner.getBundleServiceRunner(this.activityScope).onCreate(savedInstanceState);

        // Views inflated here may look up services through getSystemService, which consults
        // activityScope, so the scope is built first.
        setContentView(R.layout.activity_main);

        // container must be set before the FlowDelegate is created, since dispatch forwards every
        // traversal to it.
        container = (PathContainerView) findViewById(R.id.container);
        containerAsHandlesBack = (HandlesBack) container;

        // Unless earlier Flow state is restored, history starts with just tabs[0]. This activity
        // is the dispatcher.
        this.flowDelegate = FlowDelegate.onCreate(
                nonConfig,
                getIntent(),
                savedInstanceState,
                parceler,
                History.single(tabs[0]),
                this
        );

        indicator_bottom = (Indicator) findViewById(R.id.tabmain_indicator_botton);
        indicator_bottom.setAdapter(new BottonAdapter(this));
        // A tap on an indicator position sets Flow to the matching tab instance. Positions beyond
        // the end of tabs are ignored.
        indicator_bottom.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View selectItemView, int select, int preSelect) {
                if (select < tabs.length) {
                    Flow flow = Flow.get(MainActivity.this);
                    flow.set(tabs[select]);
                }
            }
        });

        splashView = (ImageView)findViewById(R.id.splash);

        //发一个服务请求,检查是否显示引导页
        final long startTime = SystemClock.uptimeMillis();
        // startTime marks when the splash request is sent, so the wait below counts from there.
        SplashService.info(new SplashService.SplashCallback() {
            @Override
            public void onResult(List<String> images) {
                if(images==null){
                    //没有引导图片,看下时间,没有超过3秒,就等一下,否则直接消失
                    long cost = SystemClock.uptimeMillis() - startTime;
                    // Keeps the splash up for three seconds from the request. A reply after 1200
                    // ms leaves 1800 ms to wait, while one after 3500 ms gives -500 and takes the
                    // else branch.
                    long remain = 3000 - cost;
                    if(remain>0) {
                        delayedHide((int) remain);
                    }else {
                        // This callback runs off the UI thread, so the removal is posted there.
                        delayedHide(0);
                    }
                }else {
                    // The images are handed over through a static field before the intro screen
                    // starts.
                    IntroActivity.images = images;
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, IntroActivity.class);
                            startActivity(intent);

                            // Called directly because this runnable already runs on the UI thread,
                            // so the splash goes at once.
                            mHideRunnable.run();
                        }
                    });
                }
            }
        });

        // A failure of the update check is only logged and does not stop startup.
        try {
            // 版本更新功能开启
            BDAutoUpdateSDK.silenceUpdateAction(this);
        } catch (Exception e) {
            log.warn(e.toString(), e);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flowDelegate.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume");
        flowDelegate.onResume();
    }

    @Override
    protected void onPause() {
        log.debug("onPause");
        // Flow is paused before super.onPause, mirroring onResume, where it is resumed after
        // super.
        flowDelegate.onPause();
        super.onPause();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        log.debug("onRetainCustomNonConfigurationInstance");
        // The returned object reaches the next onCreate through
        // getLastCustomNonConfigurationInstance, so Flow history survives a configuration change.
        return flowDelegate.onRetainNonConfigurationInstance();
    }

    private MortarScope activityScope;
    /**
     * Looks up a service first in Flow, then in the Mortar activity scope, then in the platform.
     * The null checks cover calls made before onCreate has set the fields, or after onDestroy has
     * cleared the scope.
     */
    @Override
    public Object getSystemService(String name) {
        Object ret;
        if (this.flowDelegate != null){
            ret = this.flowDelegate.getSystemService(name);
            if(ret != null) {
                return ret;
            }
        }
        ret = this.activityScope != null && this.activityScope.hasService(name)
                ? this.activityScope.getService(name): super.getSystemService(name);
        return ret;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log.debug("onSaveInstanceState,outState={}", outState);
        // Flow history is written through the GsonParceler, and the Mortar bundles follow.
        this.flowDelegate.onSaveInstanceState(outState);
        BundleServiceRunner.getBundleServiceRunner(this).onSaveInstanceState(outState);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        log.debug("onAttachFragment");
        super.onAttachFragment(fragment);
    }

    @Override
    public void onContentChanged() {
        log.debug("onContentChanged");
        super.onContentChanged();
    }

    @Override
    protected void onStart() {
        log.debug("onStart");

        super.onStart();

        // Runs on every start, in addition to the call in onCreate.
        MainService.updateDataVersion();
    }

    @Override
    protected void onRestart() {
        log.debug("onRestart");
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.debug("onActivityResult");
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        log.debug("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        log.debug("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        log.debug("onPostCreate");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        log.debug("onPostResume");
        super.onPostResume();
    }

    @Override
    public void onAttachedToWindow() {
        log.debug("onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        log.debug("onPrepareOptionsMenu");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onStop() {
        log.debug("onStop");
        super.onStop();

        // The HTTP cache and Config are written out each time the activity stops.
        HttpUtils.flushCache();

        Config.save();
    }

    private PathContainerView container;

    @Override
    public void onBackPressed() {
        log.debug("onBackPressed");
        // Set before the container handles back, so the traversal it starts sees the flag in
        // dispatch. When the container declines, the default back behaviour runs and the flag is
        // cleared here, since no traversal will clear it.
        onBackeyTaping = true;
        if (!containerAsHandlesBack.onBackPressed()){
            super.onBackPressed();
            onBackeyTaping = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item goes to the container's back handling without setting onBackeyTaping, so
        // the bottom indicator is not synced after it.
        return item.getItemId() == android.R.id.home ? containerAsHandlesBack.onBackPressed()
                : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        destorying = true;
        log.debug("onDestroy");
        super.onDestroy();
        // After 100 ms, if no new instance has cleared the flag, the Mortar scope is destroyed
        // when the activity is finishing. The whole process is then killed whether or not it is
        // finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destorying) {
                    log.debug("onDestroy kill");
                    if (MainActivity.this.isFinishing() && MainActivity.this.activityScope != null) {
                        MainActivity.this.activityScope.destroy();
                        MainActivity.this.activityScope = null;
                        log.debug("onDestroy finish");
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }, 100);
    }

    @Override
    public void setTitle(CharSequence title) {
        getActionBar().setTitle(title);
    }
}
