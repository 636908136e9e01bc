// Stand-in for flow-path (Flow 0.x, not served by any registry): a view that shows the top Path of
// each traversal.
package flow.path;

import flow.Flow;

public interface PathContainerView {
    void dispatch(Flow.Traversal traversal, Flow.TraversalCallback callback);
}
