/*
 * Marker interfaces for tree nodes and child nodes, both extending Kotlin's KMappedMarker.
 */
package treenodes;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface TreeNode extends KMappedMarker {

    public interface ChildNode extends KMappedMarker{
    }

}
