// Stand-in for the Flow 0.x library (not served by any registry): navigation over a History,
// dispatched to the activity while it is resumed.
package flow;

import android.content.Context;
import android.view.View;

public final class Flow {
    static final String SERVICE_NAME = Flow.class.getName();

    public interface Dispatcher {
        void dispatch(Traversal traversal, TraversalCallback callback);
    }

    public interface TraversalCallback {
        void onTraversalCompleted();
    }

    /** One change of history; origin is null for the first traversal after a (re)start. */
    public static final class Traversal {
        public final History origin;
        public final History destination;

        Traversal(History origin, History destination) {
            this.origin = origin;
            this.destination = destination;
        }
    }

    private History history;
    private History shown;
    private Dispatcher dispatcher;

    Flow(History history) {
        this.history = history;
    }

    public static Flow get(Context context) {
        return (Flow) context.getSystemService(SERVICE_NAME);
    }

    public static Flow get(View view) {
        return get(view.getContext());
    }

    public History getHistory() {
        return history;
    }

    public void set(Object entry) {
        move(history.set(entry));
    }

    /** Returns false, changing nothing, when only one entry is left. */
    public boolean goBack() {
        History back = history.pop();
        if (back == null) {
            return false;
        }
        move(back);
        return true;
    }

    void move(History next) {
        history = next;
        if (dispatcher != null) {
            dispatch();
        }
    }

    private void dispatch() {
        final History destination = history;
        dispatcher.dispatch(new Traversal(shown, destination), new TraversalCallback() {
            @Override
            public void onTraversalCompleted() {
                shown = destination;
            }
        });
    }

    /** Attaching shows the current history at once; changes made while detached show then. */
    void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
        shown = null;
        dispatch();
    }

    void removeDispatcher() {
        dispatcher = null;
    }
}
