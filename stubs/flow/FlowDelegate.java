// Stand-in for the Flow 0.x library (not served by any registry): ties a Flow to an activity's
// life cycle.
package flow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class FlowDelegate {
    private static final String HISTORY_KEY = FlowDelegate.class.getName() + ".history";

    /** What the activity retains across a configuration change. */
    public static final class NonConfigurationInstance {
        final Flow flow;

        NonConfigurationInstance(Flow flow) {
            this.flow = flow;
        }
    }

    private final Flow flow;
    private final StateParceler parceler;
    private final Flow.Dispatcher dispatcher;

    private FlowDelegate(Flow flow, StateParceler parceler, Flow.Dispatcher dispatcher) {
        this.flow = flow;
        this.parceler = parceler;
        this.dispatcher = dispatcher;
    }

    /** The history is the retained one, else the saved one, else the intent's, else the default. */
    public static FlowDelegate onCreate(NonConfigurationInstance nonConfig, Intent intent, Bundle savedState,
                                        StateParceler parceler, History defaultHistory, Flow.Dispatcher dispatcher) {
        Flow flow;
        if (nonConfig != null) {
            flow = nonConfig.flow;
        } else {
            History history = load(savedState, parceler);
            if (history == null) {
                history = load(intent == null ? null : intent.getExtras(), parceler);
            }
            flow = new Flow(history == null ? defaultHistory : history);
        }
        return new FlowDelegate(flow, parceler, dispatcher);
    }

    private static History load(Bundle bundle, StateParceler parceler) {
        ArrayList<Parcelable> parcels = bundle == null ? null : bundle.<Parcelable>getParcelableArrayList(HISTORY_KEY);
        if (parcels == null || parcels.isEmpty()) {
            return null;
        }
        List<Object> entries = new ArrayList<>(parcels.size());
        for (Parcelable p : parcels) {
            entries.add(parceler.unwrap(p));
        }
        return History.of(entries);
    }

    /** An intent carrying a history replaces the current one. */
    public void onNewIntent(Intent intent) {
        History history = load(intent.getExtras(), parceler);
        if (history != null) {
            flow.move(history);
        }
    }

    public void onResume() {
        flow.setDispatcher(dispatcher);
    }

    public void onPause() {
        flow.removeDispatcher();
    }

    public void onSaveInstanceState(Bundle outState) {
        ArrayList<Parcelable> parcels = new ArrayList<>();
        for (Object entry : flow.getHistory().entries()) {
            parcels.add(parceler.wrap(entry));
        }
        outState.putParcelableArrayList(HISTORY_KEY, parcels);
    }

    public NonConfigurationInstance onRetainNonConfigurationInstance() {
        return new NonConfigurationInstance(flow);
    }

    /** Answers Flow.get for contexts that reach this activity; null for every other name. */
    public Object getSystemService(String name) {
        return Flow.SERVICE_NAME.equals(name) ? flow : null;
    }
}
